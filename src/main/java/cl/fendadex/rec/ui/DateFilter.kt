/*
 * Lists the date ranges that a caller can select between.
 */
package cl.fendadex.rec.ui

enum class DateFilter {
    ALL,
    TODAY,
    YESTERDAY,
    WEEK,
    MONTH,
    DAY,
}
