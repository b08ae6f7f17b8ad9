package app.welnoro.android.util

import kotlin.math.roundToLong

/**
 * Converts between a stored pence value (Long) and the UK price strings shown in
 * the UI.
 */
object Money {

    /** 450 -> "£4.50"; 0 -> "£0.00". Always two decimal places. */
    fun format(pence: Long): String {
        // The sign is split off so whole and frac come from the absolute value: -450 gives "-", 4
        // and 50, printed as "-£4.50".
        val sign = if (pence < 0) "-" else ""
        val abs = kotlin.math.abs(pence)
        val whole = abs / 100
        val frac = abs % 100
        return "%s£%d.%02d".format(sign, whole, frac)
    }

    /**
     * Format without the currency symbol, e.g. "4.50". 0 or a negative value is
     * empty (no price to show).
     */
    fun plain(pence: Long): String {
        if (pence <= 0) return ""
        val whole = pence / 100
        val frac = pence % 100
        return "%d.%02d".format(whole, frac)
    }

    /**
     * Parse a user-entered price string into pence.
     * Accepts "4.50", "£4.50", "4", " £4.5 " (whitespace trimmed, leading £ allowed).
     * Blank input means "no price" and returns 0. A malformed or negative value
     * returns null.
     */
    fun parse(input: String): Long? {
        var s = input.trim()
        if (s.startsWith("£")) s = s.substring(1)
        s = s.replace(",", "").trim() // tolerate thousands separators
        // A lone "£" or "," also ends up empty here and counts as no price.
        if (s.isEmpty()) return 0
        val value = s.toDoubleOrNull() ?: return null
        if (value < 0) return null
        // Rounds rather than truncates, since 0.29 * 100 is 28.999… as a Double and must become
        // 29.
        return (value * 100).roundToLong()
    }
}
