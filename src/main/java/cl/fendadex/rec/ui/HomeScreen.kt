/*
 * Renders the recorder's home screen from three HomeViewModel flows: capture state, settings and
 * storage usage. Starting a session is a permission chain: the main button asks for RECORD_AUDIO,
 * that callback may ask for POST_NOTIFICATIONS on Android 13+, and only then is RecordingService
 * started in the foreground with ACTION_START. Pause, resume and stop go to the same service as
 * plain startService intents, chosen from the current SessionPhase. Until settings report consent
 * as accepted, a consent dialog is shown and the main button is disabled.
 */
package cl.fendadex.rec.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import cl.fendadex.rec.core.model.SessionPhase
import cl.fendadex.rec.service.RecordingService

@Composable
fun HomeScreen(model: HomeViewModel = viewModel()) {
    val capture by model.capture.collectAsState()
    // settings is null until the first emission, so every check compares with true or false
    // explicitly. A null value hides the consent dialog, disables the main button and treats sync
    // as off.
    val settings by model.settings.collectAsState(initial = null)
    val storage by model.storage.collectAsState()
    val context = LocalContext.current
    // Both permission callbacks share this single start path, and it is the only place that uses
    // startForegroundService.
    fun startAfterPermission() {
        ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_START))
    }
    // This launcher is declared before the microphone launcher because a local val must exist
    // before the microphone callback can refer to it. A denial does not start anything; it only
    // posts a message through model.report.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startAfterPermission() else model.report("Sin el permiso de notificaciones no se inicia la sesión: el aviso de micrófono tiene que poder verse.")
    }
    // On Android 13+ the notification permission is also required before the session starts.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) return@rememberLauncherForActivityResult
        // Below TIRAMISU, or when the permission is already granted, the service starts at once
        // with no second prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else startAfterPermission()
    }

    // The dialog appears only once settings have loaded with consentAccepted false. Its
    // onDismissRequest does nothing, so tapping outside or pressing back does not close it, and it
    // stays while that flag is false.
    if (settings?.consentAccepted == false) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(model::acceptConsent) { Text("Entiendo") } },
            title = { Text("Antes de grabar") },
            text = { Text("Esta app graba el entorno desde el micrófono del teléfono. La visibilidad permanente del sistema solo indica que Rec se encuentra activo. Depende de usted informar o recoger el consentimiento exigido por la ley en cada conversación. Si graba en el lugar de trabajo, también puede depender de la política interna del empleador.") },
        )
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Rec", style = MaterialTheme.typography.headlineLarge)
        // The phase label also depends on the writing and voice flags; see phaseLabel below.
        Text(phaseLabel(capture.phase, capture.writing, capture.voiceActive), style = MaterialTheme.typography.headlineMedium)
        Text(formatDuration(capture.recordedMs), style = MaterialTheme.typography.headlineLarge)
        // voiceActive is checked first, so "Actividad vocal detectada" wins whatever the phase is.
        // The remaining branches fall back to the phase.
        Text(
            if (capture.voiceActive) "Actividad vocal detectada" else if (capture.phase == SessionPhase.RECORDING) "En escucha, sin voz sostenida" else if (capture.phase == SessionPhase.PAUSED) "Micrófono liberado" else "Sesión detenida",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            if (capture.usingWebRtc) "Detección WebRTC en el teléfono" else "Detección local de respaldo",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    when (capture.phase) {
                        // Only IDLE goes through the permission chain. PAUSED and RECORDING send
                        // their intents directly, without checking permissions again.
                        SessionPhase.IDLE -> microphone.launch(Manifest.permission.RECORD_AUDIO)
                        SessionPhase.PAUSED -> context.startService(Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_RESUME))
                        SessionPhase.RECORDING -> context.startService(Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_PAUSE))
                    }
                },
                enabled = settings?.consentAccepted == true,
            ) { Text(when (capture.phase) { SessionPhase.IDLE -> "Iniciar"; SessionPhase.PAUSED -> "Reanudar"; SessionPhase.RECORDING -> "Pausar" }) }
            // Detener is not gated by consent, so any session that is not IDLE can always be
            // stopped.
            if (capture.phase != SessionPhase.IDLE) {
                OutlinedButton(onClick = {
                    context.startService(Intent(context, RecordingService::class.java).setAction(RecordingService.ACTION_STOP))
                }) { Text("Detener") }
            }
        }
        // The card stays visible while capture.message is non-null, and dismissMessage is the only
        // action offered for it.
        capture.message?.let { message -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(message); TextButton(model::dismissMessage) { Text("Entendido") } } } }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Almacenamiento", style = MaterialTheme.typography.titleMedium)
                // The guard keeps a zero or negative limit from reaching the division. For
                // example, used 750 and limit 1000 gives 0.75, used 1200 is clamped to 1.0, and
                // limit 0 gives 0.
                val progress = if (storage.limit <= 0) 0f else (storage.used.toFloat() / storage.limit).coerceIn(0f, 1f)
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Text("${formatBytes(storage.used)} de ${formatBytes(storage.limit)}")
                Text("Libre en el teléfono: ${formatBytes(storage.deviceFree)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sincronización", style = MaterialTheme.typography.titleMedium)
                // The count of pending or failed uploads is shown only when sync is enabled.
                Text(if (settings?.syncEnabled == true) "Respaldo activado. Pendientes o con error: ${storage.outstanding}." else "El respaldo remoto está desactivado. Todo queda en el teléfono.")
                Text("La subida espera confirmación del servidor. Hoy subidas.example todavía no recibe archivos.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The retry button is disabled both while settings are still null and when sync is
                // off.
                OutlinedButton(onClick = model::syncNow, enabled = settings?.syncEnabled == true) { Text("Reintentar subida ahora") }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Inside RECORDING, writing decides between the labels, and voice matters only while writing. For
 * example, writing true with voice false gives "Grabando silencio breve", and writing false gives
 * "Escuchando" whatever voice is.
 */
private fun phaseLabel(phase: SessionPhase, writing: Boolean, voice: Boolean): String = when (phase) {
    SessionPhase.RECORDING -> if (writing && voice) "Grabando" else if (writing) "Grabando silencio breve" else "Escuchando"
    SessionPhase.PAUSED -> "En pausa"
    SessionPhase.IDLE -> "Detenido"
}
