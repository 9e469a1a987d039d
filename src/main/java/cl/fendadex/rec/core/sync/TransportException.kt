/*
 * Exception holding a message and an optional cause, both handed unchanged to Exception.
 */
package cl.fendadex.rec.core.sync

class TransportException(message: String, cause: Throwable? = null) : Exception(message, cause)
