/*
 * Maps a latitude and longitude to a coarse grid cell string, and checks whether a string names an
 * existing cell in that grid. Both functions use the same per-row column count, so rows near a
 * pole have fewer, wider cells than rows near the equator.
 */
package org.jalvator.app.city

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Zamiana współrzędnych na zgrubny identyfikator komórki siatki,
 * by nie ujawniać dokładnego położenia.
 *
 * [cellId] — komórka w formacie `g1:<wiersz>:<kolumna>`; wiersze
 * mają wysokość 1/40 stopnia szerokości geograficznej.
 */
object LocationPrivacy {
    private const val ROWS = 7200
    fun cellId(
        lat: Double,
        lon: Double,
    ): String {
        require(lat >= -90.0 && lat <= 90.0 && lon >= -180.0 && lon <= 180.0)
        // For example, lat 52.0 gives floor(142 * 40) = 5680, and lat 90 gives 7200, which is
        // clamped to the last row, 7199.
        val row = min(ROWS - 1, floor((90.0 + lat) * 40.0).toInt())
        val columns = columns(row)
        // Longitude 180 is folded to -180, so both edges of the date line fall in column 0.
        val normalizedLongitude = if (lon == 180.0) -180.0 else lon
        // For row 5680 there are 6751 columns, so lon 21.0 gives floor(201 * 6751 / 360) = 3769.
        val col = min(columns - 1, floor((180.0 + normalizedLongitude) * columns / 360.0).toInt())
        return "g1:$row:$col"
    }

    fun isCanonical(cell: String): Boolean {
        // The pattern rejects signs and leading zeros, so each cell has only one accepted
        // spelling.
        if (!Regex("g1:(0|[1-9][0-9]{0,3}):(0|[1-9][0-9]{0,4})").matches(cell)) return false
        val parts = cell.split(':')
        val row = parts[1].toInt()
        if (row !in 0..<ROWS) return false
        val columns = columns(row)
        return parts[2].toInt() in 0..<columns
    }

    // Liczba kolumn rośnie od biegunów ku równikowi, przynajmniej jedna.
    private fun columns(row: Int): Int {
        require(row in 0..<ROWS)
        // This uses integer arithmetic: row 5680 gives 1519 * 16000 / 3600 = 6751, while rows 0
        // and 7199 give 0, which is raised to 1.
        return max(1, min(row, ROWS - 1 - row) * 16000 / 3600)
    }
}
