package net.zenmelor.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Material 3 light theme with the restaurant's accent as primary colour. */
@Composable
fun RiftTheme(accent: Color, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(primary = accent), content = content)
}

/** Parses "#RRGGBB" or "#AARRGGBB"; [default] for null or anything else. */
fun parseHexColor(text: String?, default: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(text!!)) }.getOrDefault(default)
