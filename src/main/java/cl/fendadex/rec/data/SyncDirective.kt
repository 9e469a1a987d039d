/*
 * Defines an enum with exactly two constants, DONE and RETRY.
 */
package cl.fendadex.rec.data

enum class SyncDirective { DONE, RETRY }
