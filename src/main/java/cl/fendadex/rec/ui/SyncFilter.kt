/*
 * Five filter choices: ALL plus four further enum values.
 */
package cl.fendadex.rec.ui

enum class SyncFilter { ALL, LOCAL, PENDING, SYNCED, ERROR }
