/*
 * Provides the navigation tab icons as fixed ImageVector values, each built once when the object
 * is first used. Each one passes a display name and an SVG-style path string to glyph, whose
 * result is kept as the icon.
 */
package org.jalvator.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Compose ImageVectors for the navigation tabs. */
object TabIcons {

    /**
     * The path coordinates appear to use a 24 by 24 grid, with values from 1 to 23, so edits
     * should stay inside that range.
     */
    val Matching: ImageVector = glyph(
        "Matching",
        "M12 3 L14.8 8.7 L21 9.6 L16.5 14 L17.6 20.2 L12 17.3 L6.4 20.2 L7.5 14 L3 9.6 L9.2 8.7 Z",
    )

    val Messages: ImageVector = glyph(
        "Messages",
        "M4 5 H20 Q21 5 21 6 V15 Q21 16 20 16 H10 L5 20 V16 H4 Q3 16 3 15 V6 Q3 5 4 5 Z M7 9 H17 M7 12 H14",
    )

    val Profile: ImageVector = glyph(
        "Profile",
        "M12 12 A4 4 0 1 0 12 4 A4 4 0 1 0 12 12 M4 21 V19 Q4 15 8 15 H16 Q20 15 20 19 V21 Z",
    )

    val Settings: ImageVector = glyph(
        "Settings",
        "M10 3 H14 L15 6 L18 7 L21 6 L23 10 L21 12 L21 14 L22 16 L19 20 L16 19 L14 21 H10 L8 19 L5 20 L2 16 L3 14 V12 L1 10 L3 6 L6 7 L9 6 Z M12 15 A3 3 0 1 0 12 9 A3 3 0 1 0 12 15",
    )

    val Moderation: ImageVector = glyph(
        "Moderation",
        "M12 3 L20 6 V11 Q20 17 12 21 Q4 17 4 11 V6 Z M8 12 L11 15 L16 9",
    )
}

/**
 * Builds a 24 by 24 dp outline icon from one SVG-style path string on a 24 by 24 viewport. The
 * path is only stroked, never filled: a fill in the same colour would hide the inner strokes
 * (the lines in Messages, the tick in Moderation, the hole in Settings). The stroke is black;
 * Icon replaces it with its tint.
 */
private fun glyph(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        pathData = PathParser().parsePathString(pathData).toNodes(),
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
