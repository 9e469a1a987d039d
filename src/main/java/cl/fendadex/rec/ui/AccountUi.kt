package cl.fendadex.rec.ui

import cl.fendadex.rec.core.sync.AccountSnapshot

/** Estado del bloque de sincronización y cuenta. */
data class AccountUi(
    val email: String = "",
    val password: String = "",
    val busy: Boolean = false,
    val signedIn: Boolean = false,
    val message: String = "Sin sesión en el servidor. El almacenamiento local no la necesita.",
    val account: AccountSnapshot? = null,
    val deviceId: String = "",
)
