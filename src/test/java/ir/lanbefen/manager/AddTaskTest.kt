/*
 * Drives the quick add-task sheet in MainActivity against PanelServer and checks three outcomes in
 * turn. An empty title is rejected inside the sheet. A task aimed at the holding manager fails on
 * the server and keeps the sheet open. A task for the signed-in user is then stored with the
 * fields checked here, after which the sheet closes, a toast appears and one-off sync work is
 * queued.
 */
package ir.lanbefen.manager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper

class AddTaskTest : PanelTest() {
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun sheetShowsErrorsThenSendsTheTaskWithItsWireKindAndCloses() {
        // Setting version_code to 6 matches the value that UpdateTest shows is offered nothing, so
        // no update dialog covers the sheet.
        panel.version.put("version_code", 6)
        signIn("reza")
        launch()
        compose.onNodeWithContentDescription("افزودن تسک سریع").performClick()
        // Lets the click's posted work run so the sheet is open before its buttons are tapped.
        ShadowLooper.idleMainLooper()
        tap("ثبت")
        compose.onNodeWithText("عنوان را وارد کنید").assertExists()

        // reza's organisation has no holding manager: the server's error stays in the open sheet.
        tap("مدیر")
        // The padded title comes back trimmed below; PanelServer's createTask trims it as well, so
        // this alone does not prove the app trims.
        compose.onNodeWithText("عنوان تسک").performTextInput("  بازدید انبار ")
        tap("ثبت")
        await { compose.onAllNodes(hasText("برای این پنل مدیر تعریف نشده است.")).fetchSemanticsNodes().isNotEmpty() }
        // Still the seed's three tasks, so the failed request added nothing.
        assertEquals(3, panel.tasks.length())

        tap("مسئول")
        // These chip taps and the single "+" are what produce the kind, weekday_mask [2, 3] and
        // target_count 2 asserted below; no time is entered, so 09:00 is the sheet's own default.
        listOf("ش", "ی", "چ", "پ").forEach(::tap)
        tap("+")
        tap("ثبت")
        await { panel.tasks.length() == 4 }
        val task = panel.tasks.getJSONObject(3)
        assertEquals("بازدید انبار", task.getString("title"))
        assertEquals("srps_wed", task.getString("kind"))
        assertEquals("09:00", task.getString("time_hint"))
        assertEquals(2, task.getInt("target_count"))
        assertEquals(JSONArray(listOf(2, 3)).toString(), task.getJSONArray("weekday_mask").toString())
        assertEquals(false, task.getBoolean("for_holding_manager"))
        // The sheet counts as closed once its title field is gone from the tree.
        await { compose.onAllNodes(hasText("عنوان تسک")).fetchSemanticsNodes().isEmpty() }
        assertEquals("تسک ذخیره شد", ShadowToast.getTextOfLatestToast())
        // Exactly one manager-sync-now work item proves that the successful save asked for an
        // immediate sync.
        assertEquals(1, uniqueWork("manager-sync-now").size)
    }
}
