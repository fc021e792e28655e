/*
 * Picks a light or dark Material 3 color scheme from the system dark-mode setting and wraps the
 * given content in it. Both schemes override only the listed slots, and the rest keep the Material
 * defaults. Each scheme uses its own accent value as primary.
 */
package ir.lanbefen.manager.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Accent = Color(0xFF4F46E5)
private val AccentDark = Color(0xFF818CF8)

private val LightColors: ColorScheme = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Color(0xFF64748B),
    background = Color(0xFFF4F6F8),
    onBackground = Color(0xFF0F172A),
    surface = Color.White,
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFEEF2F6),
    outline = Color(0xFFE2E8F0),
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color.White,
    secondary = Color(0xFFA1A1AA),
    background = Color(0xFF09090B),
    onBackground = Color(0xFFF4F4F5),
    surface = Color(0xFF121214),
    onSurface = Color(0xFFF4F4F5),
    surfaceVariant = Color(0xFF1A1A1E),
    outline = Color(0x33FFFFFF),
)

@Composable
fun ManagerTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change in system mode recomposes the
    // content with the other scheme.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, content = content)
}
