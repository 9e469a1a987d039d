/*
 * Lists the three phases a session can be in.
 */
package cl.fendadex.rec.core.model

enum class SessionPhase { IDLE, RECORDING, PAUSED }
