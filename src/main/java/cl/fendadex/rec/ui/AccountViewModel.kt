/*
 * Holds the account screen state in one MutableStateFlow and rewrites it with copy on every
 * change. At start it waits for settings, reads the stored token, and marks the user signed in,
 * refreshing the profile if a token exists. Register, login, logout and refresh each launch in
 * viewModelScope, set busy, and call repository.accountAction. Each resulting AccountOutcome is
 * then mapped back into state. The token in graph.crypto is saved on a successful register or
 * login and cleared on logout or rejection.
 */
package cl.fendadex.rec.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.core.sync.AccountOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AccountViewModel(app: Application) : AndroidViewModel(app) {

    private val graph = RecApp.graph(app)

    val state = MutableStateFlow(AccountUi())

    init {
        viewModelScope.launch {
            // awaitReady comes before current() so that deviceId is read from loaded settings
            // rather than from whatever current() returns earlier.
            graph.settings.awaitReady()
            val token = graph.crypto.readToken()

            state.value = state.value.copy(
                signedIn = !token.isNullOrBlank(),
                deviceId = graph.settings.current().deviceId,
            )

            // A null or blank token counts as signed out, and no server call is made.
            if (!token.isNullOrBlank()) {
                refresh()
            }
        }
    }

    fun email(value: String) {
        state.value = state.value.copy(email = value)
    }

    fun password(value: String) {
        state.value = state.value.copy(password = value)
    }

    fun register() {
        authenticate(register = true)
    }

    fun login() {
        authenticate(register = false)
    }

    fun logout() {
        viewModelScope.launch {
            state.value = state.value.copy(busy = true)

            val token = graph.crypto.readToken()

            // Without a token, the server is skipped and outcome stays null, so the message falls
            // to the local-only text.
            val outcome = if (token.isNullOrBlank()) {
                null
            } else {
                graph.repository.accountAction { api, base ->
                    api.logout(base, token)
                }
            }

            // The token is cleared whatever the outcome, so the phone is signed out even when the
            // server call fails.
            graph.crypto.saveToken(null)

            state.value = state.value.copy(
                busy = false,
                signedIn = false,
                password = "",
                account = null,
                message = if (outcome is AccountOutcome.SignedOut) {
                    "Sesión cerrada en el servidor y en este teléfono."
                } else {
                    "Se cerró la sesión en este teléfono."
                },
            )
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // A null token returns before busy is set, so the UI never gets stuck busy.
            val token = graph.crypto.readToken() ?: return@launch
            state.value = state.value.copy(busy = true)

            // Each branch copies state.value as read after the suspending call, so fields edited
            // meanwhile (such as email) are kept.
            state.value = when (val outcome = graph.repository.accountAction { api, base ->
                api.account(base, token)
            }) {
                is AccountOutcome.Profile -> state.value.copy(
                    busy = false,
                    account = outcome.account,
                    signedIn = true,
                    message = "Cuenta consultada en el servidor.",
                )

                is AccountOutcome.Rejected -> {
                    // On rejection the stored token is deleted, so the next start also shows the
                    // user signed out.
                    graph.crypto.saveToken(null)
                    state.value.copy(
                        busy = false,
                        signedIn = false,
                        account = null,
                        message = outcome.message,
                    )
                }

                else -> state.value.copy(
                    busy = false,
                    message = outcome.message(),
                )
            }
        }
    }

    private fun authenticate(register: Boolean) {
        val email = state.value.email.trim()
        val password = state.value.password

        // Validation runs before any launch, so busy is never set. For example, "a@b" with a
        // 7-character password is refused here.
        if (!email.contains("@") || password.length < 8) {
            state.value = state.value.copy(
                message = "Usa un correo válido y una contraseña de al menos 8 caracteres.",
            )
            return
        }

        viewModelScope.launch {
            state.value = state.value.copy(busy = true)

            graph.settings.awaitReady()
            val deviceId = graph.settings.current().deviceId
            // Manufacturer and model are joined with one space.
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"

            val outcome = graph.repository.accountAction { api, base ->
                if (register) {
                    api.register(base, email, password, deviceId, deviceName)
                } else {
                    api.login(base, email, password, deviceId, deviceName)
                }
            }

            state.value = when (outcome) {
                is AccountOutcome.Authenticated -> {
                    graph.crypto.saveToken(outcome.token)

                    graph.repository.noteSyncNeeded(false)

                    state.value.copy(
                        busy = false,
                        signedIn = true,
                        password = "",
                        account = outcome.account,
                        deviceId = deviceId,
                        message = "El servidor aceptó este teléfono.",
                    )
                }

                else -> state.value.copy(
                    busy = false,
                    password = "",
                    message = outcome.message(),
                )
            }
        }
    }

    /**
     * Authenticated and Profile get fixed text, while the other outcomes show the message they
     * carry.
     */
    private fun AccountOutcome.message(): String = when (this) {
        is AccountOutcome.Authenticated -> "Sesión aceptada"
        is AccountOutcome.Profile -> "Cuenta actualizada"
        is AccountOutcome.SignedOut -> message
        is AccountOutcome.Rejected -> message
        is AccountOutcome.Unavailable -> message
    }
}
