/*
 * Turns millisecond durations, epoch timestamps and byte counts into display strings. Dates use a
 * Spanish (Chile) pattern in the device time zone, and durations and sizes treat negative input as
 * zero.
 */
package cl.fendadex.rec.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The zone is read once when the file loads, so formatWhen and sameDay keep the old zone after a
 * device zone change.
 */
private val zone: ZoneId = ZoneId.systemDefault()
private val dateTime: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("es", "CL"))

/** Length as h:mm:ss or m:ss. */
fun formatDuration(ms: Long): String {
    // Cuts to whole seconds; 3,725,000 ms gives total 3725, so h=1, m=2, s=5 and "1:02:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

fun formatWhen(epochMs: Long): String =
    dateTime.format(Instant.ofEpochMilli(epochMs).atZone(zone))

fun formatBytes(bytes: Long): String {
    // Units are binary and chosen by threshold; 500 bytes prints "0 KB".
    val b = bytes.coerceAtLeast(0).toDouble()
    val mb = 1024.0 * 1024
    val gb = mb * 1024
    return when {
        b >= gb -> String.format(Locale.US, "%.1f GB", b / gb)
        b >= mb -> String.format(Locale.US, "%.0f MB", b / mb)
        else -> String.format(Locale.US, "%.0f KB", b / 1024)
    }
}

/** True if [epochMs] falls on [day] in the local zone. */
fun sameDay(epochMs: Long, day: LocalDate): Boolean =
    Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate() == day
