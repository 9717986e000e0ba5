package id.selnorio.app.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale

private val MONTHS_ID = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

/**
 * Waktu server → epoch ms. ISO-8601 dengan offset atau Z, tanpa zona (zona perangkat), spasi
 * sebagai pengganti T, atau angka polos (detik bila < 1e11, selain itu ms). Null bila kosong atau
 * tidak terbaca.
 */
fun parseToEpochMs(raw: String?): Long? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    if (s.all { it.isDigit() }) return s.toLongOrNull()?.let { if (it < 100_000_000_000L) it * 1000 else it }
    val iso = if (s.length > 10 && s[10] == ' ') s.substring(0, 10) + "T" + s.substring(11) else s
    return runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
}

/** 35000 → "Rp35.000". */
fun fmtRp(amount: Long): String = "Rp" + "%,d".format(Locale.US, amount).replace(',', '.')

/** Byte → "850 KB", "12,3 MB", "1,2 GB". */
fun fmtSize(bytes: Long): String {
    val kb = 1024.0
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < kb * kb -> "${Math.round(bytes / kb)} KB"
        bytes < kb * kb * kb -> "%.1f MB".format(Locale("in", "ID"), bytes / (kb * kb))
        else -> "%.1f GB".format(Locale("in", "ID"), bytes / (kb * kb * kb))
    }
}

/** Detik → "m:ss", atau "h:mm:ss" mulai satu jam. */
fun fmtDuration(seconds: Long): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

private fun localOf(ms: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())

private fun dateId(t: LocalDateTime): String = "${t.dayOfMonth} ${MONTHS_ID[t.monthValue - 1]} ${t.year}"

/** Waktu server → "16 Des 2026"; teks yang tidak terbaca kembali apa adanya. */
fun fmtDateId(raw: String): String = parseToEpochMs(raw)?.let { dateId(localOf(it)) } ?: raw

/** Epoch ms → "16 Des 2026 14:05" (zona perangkat). */
fun fmtDateTimeId(ms: Long): String = localOf(ms).let { "${dateId(it)} %02d:%02d".format(it.hour, it.minute) }

/** Waktu server → "16 Des 2026 14:05"; teks yang tidak terbaca kembali apa adanya. */
fun fmtDateTimeId(raw: String): String = parseToEpochMs(raw)?.let { fmtDateTimeId(it) } ?: raw

/** Sisa waktu (ms) → "2 hari 3 jam", "5 jam 12 menit", "12 menit". */
fun fmtSisa(ms: Long): String {
    val minutes = ms / 60_000
    val days = minutes / (24 * 60)
    val hours = minutes / 60 % 24
    return when {
        days > 0 -> "$days hari $hours jam"
        hours > 0 -> "$hours jam ${minutes % 60} menit"
        else -> "$minutes menit"
    }
}
