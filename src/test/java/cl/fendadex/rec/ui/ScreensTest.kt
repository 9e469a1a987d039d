package cl.fendadex.rec.ui

import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cl.fendadex.rec.MainActivity
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.FileOpusSink
import cl.fendadex.rec.core.audio.ClosedSegment
import cl.fendadex.rec.core.audio.SegmentSpec
import cl.fendadex.rec.core.model.AudioCodec
import cl.fendadex.rec.core.model.AudioQuality
import cl.fendadex.rec.core.model.CloseReason
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** The audio output, held at the start of each segment until the test opens [gate]. */
@Implements(AudioTrack::class)
class GatedAudioTrack : ShadowAudioTrack() {
    @Implementation
    override fun play() {
        gate.await(10, TimeUnit.SECONDS)
        super.play()
    }

    companion object {
        @Volatile var gate = CountDownLatch(0)
    }
}

/** Long enough for a loaded machine; a wait ends as soon as its condition holds. */
private const val WAIT = 20_000L

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [GatedAudioTrack::class])
class ScreensTest {
    private val app: RecApp = ApplicationProvider.getApplicationContext()
    private val graph get() = RecApp.graph(app)

    /** What the host does before the activity starts: WorkManager, and consent already given. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // The view model factory keeps the first Application it saw in a static; each test has a
            // new one, so view models would read an earlier test's graph.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            runBlocking { graph.settings.acceptConsent() }
        }

        // The settings store outlives this test's app; the next test starts from defaults.
        override fun after() = runBlocking<Unit> { graph.settings.update { it.clear() } }
    }

    @get:Rule(order = 1)
    val ui = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = ui.waitUntil(WAIT) { shows(text) }

    /** A session of one-second segments, written and sealed the way capture does it. */
    private fun recordSession(segments: Int): String = runBlocking {
        val repo = graph.repository
        // As CaptureController does: start-up recovery has run before a session begins.
        repo.awaitReady()
        val session = repo.beginSession()
        for (sequence in 1..segments) {
            val id = UUID.randomUUID().toString()
            val file = repo.partialFile(id, "opus")
            repo.registerPartial(SegmentSpec(id, session.id, sequence), file, "opus", 24_000, null)
            FileOpusSink(file, 24_000).run { write(ShortArray(16_000) { (sin(it / 8.0) * 6000).toInt().toShort() }); finish() }
            val now = System.currentTimeMillis()
            repo.sealClosed(ClosedSegment(id, session.id, sequence, now - 1000, now, 16_000, CloseReason.STOP), null, false)
        }
        repo.finishSession(session.id, "STOPPED")
        session.id
    }

    @Test
    fun browsesRecordingsWithAFilter() {
        recordSession(1)
        val favourite = recordSession(1)
        runBlocking { graph.repository.toggleFavorite(favourite, true) }
        ui.onNodeWithText("Grabaciones").performClick()
        ui.waitUntil(WAIT) { ui.onAllNodesWithText("OGG Opus", substring = true).fetchSemanticsNodes().size == 2 }
        ui.onNodeWithText("Favoritos").performClick()
        ui.waitUntil(WAIT) { ui.onAllNodesWithText("OGG Opus", substring = true).fetchSemanticsNodes().size == 1 }
        ui.onNodeWithText("Día exacto").performClick()
        ui.onNodeWithText("Fecha aaaa-mm-dd").performTextReplacement("ayer")
        waitFor("Todavía no hay grabaciones")
    }

    @Test
    fun playsFavouritesExportsAndDeletesASession() {
        val sessionId = recordSession(2)
        ui.onNodeWithText("Grabaciones").performClick()
        waitFor("OGG Opus")
        ui.onNodeWithText("OGG Opus", substring = true).performClick()
        waitFor("Segmento 2")

        // Pause and resume while the first segment is held at the output.
        GatedAudioTrack.gate = CountDownLatch(1)
        ui.onNodeWithText("Reproducir todo").performClick()
        waitFor("Reproduciendo 1 de 2")
        ui.onNodeWithText("Pausar").performClick()
        waitFor("En pausa 1 de 2")
        ui.onNodeWithText("Reanudar").performClick()
        waitFor("Reproduciendo 1 de 2")
        GatedAudioTrack.gate.countDown()
        ui.waitUntil(WAIT) { !shows("de 2 ·") }

        // Stop one segment mid-play.
        GatedAudioTrack.gate = CountDownLatch(1)
        ui.onAllNodesWithText("Reproducir este")[1].performScrollTo().performClick()
        waitFor("Reproduciendo 1 de 1")
        ui.onNodeWithText("Detener").performClick()
        ui.waitUntil(WAIT) { !shows("Reproduciendo") }
        // Played again while the stopped worker is still held: only the new play's output is written.
        val writers = mutableSetOf<AudioTrack>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> synchronized(writers) { writers += track } }
        ShadowAudioTrack.addAudioDataListener(listener)
        ui.onAllNodesWithText("Reproducir este")[1].performScrollTo().performClick()
        waitFor("Reproduciendo 1 de 1")
        GatedAudioTrack.gate.countDown()
        Thread.getAllStackTraces().keys.filter { it.name == "rec-play" }.forEach { it.join(WAIT) }
        ShadowAudioTrack.removeAudioDataListener(listener)
        assertEquals(1, writers.size)

        ui.onNodeWithText("Marcar favorita").performClick()
        waitFor("Quitar de favoritos")

        ui.onNodeWithText("Exportar y compartir").performClick()
        // The export runs off the main thread; idling lets its result come back to start the chooser.
        ui.waitUntil(WAIT) { ui.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("cl.fendadex.rec.files", "cl.fendadex.rec.files"), uris.map { it.authority })
        File(app.cacheDir, "export").listFiles()!!.forEach { assertEquals("OggS", String(it.readBytes(), 0, 4)) }

        // System back returns to the list, whose card now shows what was listened to.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Escuchado")
        ui.onNodeWithText("OGG Opus", substring = true).performClick()
        ui.onNodeWithText("Borrar sesión").performScrollTo().performClick()
        waitFor("Todavía no hay grabaciones")
        assertTrue(runBlocking { graph.database.dao().segmentsOf(sessionId) }.isEmpty())
    }

    @Test
    fun changesEverySettingFromTheScreen() {
        val before = runBlocking { graph.settings.flow.first() }
        ui.onNodeWithText("Ajustes").performClick()
        waitFor("Calidad")
        val sliders = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(4_500f) }
        ui.onNodeWithText("Alta").performClick()
        ui.onNodeWithText("AAC").performClick()
        ui.onNodeWithText("Personalizado").performScrollTo().performClick()
        waitFor("Tamaño en MB")
        ui.onNodeWithText("Tamaño en MB", substring = true).performTextReplacement("300")
        ui.onNodeWithText("Borrar después de", substring = true).performTextReplacement("30")
        // Each switch is flipped from what it was, and shown flipped before the next. Waits look at
        // the screen: that idles the main thread, where the settings store runs each edit.
        val switches = listOf(
            "Guardar ubicación" to before.locationEnabled, "Respaldo en el servidor" to before.syncEnabled,
            "Subir con datos móviles" to before.syncAllowMobile, "Subir solo mientras carga" to before.syncOnlyWhileCharging,
        )
        for ((label, was) in switches) {
            ui.onNodeWithText(label).performScrollTo().performClick()
            ui.waitUntil(WAIT) { ui.onAllNodes(hasText(label) and if (was) isOff() else isOn()).fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals(
            before.copy(
                sensitivity = 3, silenceMs = 4_500, quality = AudioQuality.HIGH, codec = AudioCodec.AAC, storagePreset = "custom",
                customStorageMb = 300, retentionDays = 30, locationEnabled = !before.locationEnabled, syncEnabled = !before.syncEnabled,
                syncAllowMobile = !before.syncAllowMobile, syncOnlyWhileCharging = !before.syncOnlyWhileCharging,
            ),
            runBlocking { graph.settings.flow.first() },
        )
        // The screen shows the stored values.
        waitFor("Cierre tras silencio: 4.5 s")
        waitFor("Sensibilidad de voz: Estricta")
    }
}
