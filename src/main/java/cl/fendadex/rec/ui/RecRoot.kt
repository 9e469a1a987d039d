package cl.fendadex.rec.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Pestañas de la barra inferior: etiqueta y un signo como icono. */
private val tabs = listOf("Inicio" to "⌂", "Grabaciones" to "☰", "Ajustes" to "⚙", "Cuenta" to "@")

/**
 * Raíz de la interfaz: las cuatro pestañas y, encima de ellas, la sesión abierta desde
 * Grabaciones. Scaffold's inner padding keeps every screen clear of the system bars, which
 * MainActivity draws behind (edge to edge).
 */
@Composable
fun RecRoot() {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // The open session's id; null shows the tabs. Back (system or "Volver") clears it.
    var openSession by rememberSaveable { mutableStateOf<String?>(null) }
    Scaffold(
        bottomBar = {
            if (openSession == null) {
                NavigationBar {
                    tabs.forEachIndexed { i, (label, glyph) ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { tab = i },
                            icon = { Text(glyph) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            val session = openSession
            if (session != null) {
                SessionScreen(session, onBack = { openSession = null })
            } else {
                when (tab) {
                    0 -> HomeScreen()
                    1 -> RecordingsScreen(onOpen = { openSession = it })
                    2 -> SettingsScreen()
                    else -> AccountScreen()
                }
            }
        }
    }
}
