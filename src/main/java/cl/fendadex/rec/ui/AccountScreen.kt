/*
 * Draws the account screen from one state object in AccountViewModel and sends each edit and
 * button press back to that model. New state from the model redraws the screen. The signed-in flag
 * picks between the email and password form and the refresh and logout actions. The busy flag
 * disables all four buttons. The subscription section shows only the account fields the state
 * holds.
 */
package cl.fendadex.rec.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun AccountScreen(model: AccountViewModel = viewModel()) {
    // The by delegate gives the latest state value, and each new value from model.state redraws
    // the screen.
    val state by model.state.collectAsState()
    // Scrolling comes before padding in the modifier chain, so the padding scrolls along with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Cuenta", style = MaterialTheme.typography.headlineMedium)
        Text(state.message)
        Text(
            "Teléfono ${state.deviceId.ifBlank { "…" }}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (!state.signedIn) {
            OutlinedTextField(
                value = state.email,
                onValueChange = model::email,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Correo") },
                singleLine = true,
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = model::password,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // While busy is true this button and the other three are disabled, so no new action
            // can start until the flag clears.
            Button(onClick = model::register, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Crear cuenta")
            }
            OutlinedButton(onClick = model::login, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Entrar")
            }
        } else {
            Button(onClick = model::refresh, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Actualizar datos")
            }
            OutlinedButton(onClick = model::logout, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text("Salir de este teléfono")
            }
        }
        val account = state.account
        Text("Suscripción", style = MaterialTheme.typography.titleMedium)
        // A null account shows a fixed note instead of any plan details.
        if (account == null) {
            Text(
                "El almacenamiento local es gratuito. El precio y la cuota del respaldo remoto los publica el servidor; esta pantalla no inventa un plan activo."
            )
        } else {
            Text(account.email ?: "Correo no informado")
            Text("Estado: ${account.subscriptionStatus ?: "sin dato"}")
            Text("Plan: ${account.planCode ?: "ninguno"}")
            // Price, quota and usage each show only when the server value is not null.
            account.priceClp?.let { Text("Precio informado por el servidor: $it CLP") }
            account.storageBytes?.let { Text("Cuota: ${formatBytes(it)}") }
            account.usedBytes?.let { Text("Usado en la nube: ${formatBytes(it)}") }
            // An empty device list shows a note instead of no rows at all.
            if (account.devices.isEmpty()) {
                Text("El servidor no envió otros dispositivos.")
            } else {
                account.devices.forEach { device ->
                    Text("${device.name ?: "Dispositivo"} · ${device.id ?: "sin id"}")
                }
            }
        }
    }
}
