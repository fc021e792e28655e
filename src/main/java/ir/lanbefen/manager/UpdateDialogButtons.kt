package ir.lanbefen.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Compose lambda instances held as singletons so that the same reference
 * is reused across recompositions.
 *
 * These lambdas are passed as the content of `TextButton`s in MainActivity.
 */

// Content of the download-and-install button.
internal val downloadAndInstallButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628")
}

// Content of the "later" button.
internal val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text("\u0628\u0639\u062f\u0627\u064b")
}
