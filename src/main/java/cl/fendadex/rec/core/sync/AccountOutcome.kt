/*
 * Sealed set of account request results: a token with an optional account, a profile, or a failure
 * carrying a message.
 */
package cl.fendadex.rec.core.sync

sealed class AccountOutcome {
    data class Authenticated(
        val token: String,
        val account: AccountSnapshot?
    ) : AccountOutcome()

    data class Profile(val account: AccountSnapshot) : AccountOutcome()
    /**
     * httpCode defaults to null when no status code is supplied.
     */
    data class Rejected(val message: String, val httpCode: Int? = null) : AccountOutcome()
    data class Unavailable(val message: String, val httpCode: Int? = null) : AccountOutcome()
    data class SignedOut(val message: String) : AccountOutcome()
}
