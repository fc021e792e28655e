/*
 * Holds one offered update as parsed from the server's update response.
 */
package ir.lanbefen.manager.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val sizeMb: Double,
)
