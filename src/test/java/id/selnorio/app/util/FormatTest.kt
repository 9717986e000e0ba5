/*
 * Checks the time, money, size and duration formatting, with the default time zone set to UTC so
 * that wall-clock output is fixed. parseToEpochMs accepts ISO instants with an offset or fraction,
 * local date-times with T or a space, and epoch numbers in seconds or milliseconds. It returns
 * null for null, blank or unreadable input.
 */
package id.selnorio.app.util

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test

class FormatTest {
    companion object {
        /**
         * TimeZone.setDefault changes the whole JVM, so classes run after this one in the same JVM
         * also see UTC.
         */
        @BeforeClass @JvmStatic fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    private val ms = 1_797_404_700_000L // 2026-12-16 07:05 UTC

    @Test fun parsesTheServersTimeForms() {
        assertEquals(ms, parseToEpochMs("2026-12-16T07:05:00Z"))
        assertEquals(ms, parseToEpochMs("2026-12-16T14:05:00+07:00"))
        assertEquals(ms + 250, parseToEpochMs("2026-12-16T07:05:00.250Z"))
        assertEquals(ms, parseToEpochMs("2026-12-16T07:05:00"))
        assertEquals(ms, parseToEpochMs("2026-12-16 07:05:00"))
        // The same instant as seconds and as milliseconds both give ms.
        assertEquals(ms, parseToEpochMs("1797404700"))
        assertEquals(ms, parseToEpochMs("1797404700000"))
        assertNull(parseToEpochMs(null))
        assertNull(parseToEpochMs("  "))
        assertNull(parseToEpochMs("besok pagi"))
    }

    @Test fun formatsMoneySizesAndDurations() {
        assertEquals("Rp35.000", fmtRp(35_000))
        assertEquals("Rp1.234.567", fmtRp(1_234_567))
        assertEquals("Rp5", fmtRp(5))
        assertEquals("500 B", fmtSize(500))
        assertEquals("850 KB", fmtSize(850 * 1024))
        // Sizes step by 1024, with one decimal and a comma from MB up, and none for bytes or KB.
        assertEquals("12,3 MB", fmtSize((12.3 * 1024 * 1024).toLong()))
        assertEquals("1,2 GB", fmtSize((1.2 * 1024 * 1024 * 1024).toLong()))
        assertEquals("1:15", fmtDuration(75))
        assertEquals("1:02:05", fmtDuration(3725))
    }

    @Test fun formatsDatesAndRemainingTime() {
        assertEquals("16 Des 2026", fmtDateId("2026-12-16T07:05:00Z"))
        assertEquals("16 Des 2026 07:05", fmtDateTimeId("2026-12-16T07:05:00Z"))
        assertEquals("16 Des 2026 07:05", fmtDateTimeId(ms))
        assertEquals("", fmtDateTimeId(""))
        // An unreadable date comes back as given, not as an empty string.
        assertEquals("bukan tanggal", fmtDateId("bukan tanggal"))
        // Only the two largest units appear: the extra 59 s is not shown.
        assertEquals("2 hari 3 jam", fmtSisa((2 * 24 + 3) * 3_600_000L + 59_000))
        assertEquals("5 jam 12 menit", fmtSisa(5 * 3_600_000L + 12 * 60_000))
        assertEquals("12 menit", fmtSisa(12 * 60_000L))
    }
}
