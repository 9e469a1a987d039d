/*
 * Runs account and backup flows against a real HTTP server on the loopback address. The server is
 * either the Python stub started as a child process or an in-process HttpServer whose status code
 * the test controls. Each test points the API base at its server with sync off, records segments
 * through the repository the way capture does, and then drives the view models, WorkManager or the
 * worker directly. The view models post to the main looper, so await idles that looper under
 * Robolectric until a condition holds. tearDown stops whichever server the test started.
 */
package cl.fendadex.rec.sync

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.FileOpusSink
import cl.fendadex.rec.core.audio.ClosedSegment
import cl.fendadex.rec.core.audio.SegmentSpec
import cl.fendadex.rec.core.model.CloseReason
import cl.fendadex.rec.core.sync.AccountOutcome
import cl.fendadex.rec.data.SegmentEntity
import cl.fendadex.rec.data.SettingsRepository
import cl.fendadex.rec.data.SyncDirective
import cl.fendadex.rec.ui.AccountViewModel
import cl.fendadex.rec.ui.SettingsViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cuenta y respaldo contra un servidor HTTP real en 127.0.0.1 (stubs/sync_server.py o uno falso). */
@RunWith(RobolectricTestRunner::class)
class SyncJobsTest {
    private val app = ApplicationProvider.getApplicationContext<RecApp>()
    private val graph = RecApp.graph(app)
    private val repo = graph.repository
    private val dao = graph.database.dao()
    /**
     * Holds whichever server a test starts, so tearDown can stop it.
     */
    private var stub: Process? = null
    private var fake: HttpServer? = null

    @Before
    fun setUp() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        repo.awaitReady()
    }

    @After
    fun tearDown() {
        stub?.destroy()
        fake?.stop(0)
    }

    private fun startStub(): String {
        // Port 0 lets the stub pick a free port, which it reports as its first stdout line after a
        // LISTENING prefix; stderr is discarded. python3 must be on the path, and the relative
        // script path resolves from the working directory.
        val process = ProcessBuilder("python3", "stubs/sync_server.py", "--port", "0", "--quiet")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
            .also { stub = it }
        // readLine blocks until the stub prints that line.
        return "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().removePrefix("LISTENING ")
    }

    /** Points api_base at [base] with sync off (the settings store outlives each test's app). */
    private suspend fun pointAt(base: String) {
        graph.settings.update {
            it[SettingsRepository.Keys.apiBase] = base
            it[SettingsRepository.Keys.sync] = false
        }
        // Waits until current() shows both values.
        await { graph.settings.current().let { it.apiBase == base && !it.syncEnabled } }
    }

    /** Runs what the view models posted to the main thread until [done] holds. */
    private suspend fun await(done: suspend () -> Boolean) = withTimeout(10_000) {
        // Gives up after 10 s with a timeout exception, which fails the test.
        while (!done()) {
            // Idling runs every task queued on the main looper, which the view models' state
            // updates need.
            shadowOf(Looper.getMainLooper()).idle()
            delay(10)
        }
    }

    /** A segment recorded as CaptureController does: a registered Opus partial, sealed. */
    private suspend fun record(): SegmentEntity {
        val session = repo.beginSession()
        val spec = SegmentSpec(UUID.randomUUID().toString(), session.id, repo.nextSequence(session.id))
        val file = repo.partialFile(spec.id, "opus")
        repo.registerPartial(spec, file, "opus", 24_000, null)
        val sink = FileOpusSink(file, 24_000)
        // 25 frames of 320 samples, 8000 samples in all. The span given to sealClosed is 500 ms.
        val tone = ShortArray(320) { (sin(it * 0.3) * 6_000).toInt().toShort() }
        repeat(25) { sink.write(tone) }
        sink.finish()
        val now = System.currentTimeMillis()
        repo.sealClosed(
            ClosedSegment(spec.id, session.id, spec.sequence, now - 500, now, sink.samplesWritten(), CloseReason.STOP),
            null,
            false,
        )
        repo.finishSession(session.id, "STOPPED")
        return dao.segment(spec.id)!!
    }

    @Test
    fun accountIsCreatedRefreshedAndClosedOnTheServer() = runBlocking {
        pointAt(startStub())
        val model = AccountViewModel(app)
        val state = model.state
        // deviceId is filled in asynchronously, so the test waits for it before submitting.
        await { state.value.deviceId.isNotBlank() }

        // Fills the form, sends it, waits for busy to clear and returns the message shown.
        suspend fun submit(email: String, password: String, register: Boolean): String {
            model.email(email)
            model.password(password)
            if (register) model.register() else model.login()
            await { !state.value.busy }
            return state.value.message
        }

        // The form's check answers before any call.
        val formError = "Usa un correo válido y una contraseña de al menos 8 caracteres."
        // With no @ in the address the model answers with its form error, and signedIn stays
        // false.
        assertEquals(formError, submit("ana.correo.cl", "secreta123", register = true))
        assertFalse(state.value.signedIn)

        assertEquals("El servidor aceptó este teléfono.", submit("ana@correo.cl", "secreta123", register = true))
        assertTrue(state.value.signedIn)
        assertEquals("ana@correo.cl", state.value.account?.email)
        // The account lists exactly one device: this one.
        assertEquals(listOf(state.value.deviceId), state.value.account?.devices?.map { it.id })
        assertEquals("Correo o contraseña incorrectos.", submit("ana@correo.cl", "otraclave1", register = false))
        assertEquals("El servidor aceptó este teléfono.", submit("ana@correo.cl", "secreta123", register = false))
        // The token from the last sign-in, kept to check revocation after logout.
        val token = graph.crypto.readToken()!!

        model.refresh()
        await { !state.value.busy && state.value.message == "Cuenta consultada en el servidor." }
        // Nothing has been uploaded, so the server reports 0 bytes used.
        assertEquals(0L, state.value.account?.usedBytes)

        model.logout()
        await { !state.value.busy && !state.value.signedIn }
        assertEquals("Sesión cerrada en el servidor y en este teléfono.", state.value.message)
        // Logout also clears the stored token.
        assertNull(graph.crypto.readToken())
        // The server revoked the token too.
        val after = repo.accountAction { api, base -> api.account(base, token) }
        // The cast fails the test if the answer is anything other than Rejected.
        assertEquals(401, (after as AccountOutcome.Rejected).httpCode)
    }

    @Test
    fun turningSyncOnBacksUpTheLocalSegments() = runBlocking {
        pointAt(startStub())
        // Signs up directly through the API as device tel-1, then stores the returned token.
        val signedIn = repo.accountAction { api, base -> api.register(base, "bea@correo.cl", "secreta123", "tel-1", "Prueba") }
        val token = (signedIn as AccountOutcome.Authenticated).token
        graph.crypto.saveToken(token)
        val recorded = listOf(record(), record())
        assertEquals(listOf("LOCAL", "LOCAL"), recorded.map { it.syncState })

        // Turning sync on enqueues the unique work rec-sync and marks the local segments PENDING.
        SettingsViewModel(app).sync(true)
        // The run waits in WorkManager for SyncScheduler's constraints; once they hold it uploads.
        val manager = WorkManager.getInstance(app)
        // Waits until the unique work exists.
        await { manager.getWorkInfosForUniqueWork("rec-sync").get().isNotEmpty() }
        assertEquals(listOf("PENDING", "PENDING"), dao.allSegments().map { it.syncState })
        val work = manager.getWorkInfosForUniqueWork("rec-sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The test driver reports the constraints met, and the synchronous executor then runs the
        // worker.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        await { manager.getWorkInfoById(work.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, manager.getWorkInfoById(work.id).get()!!.state)

        assertEquals(listOf("SYNCED", "SYNCED"), dao.allSegments().map { it.syncState })
        val account = (repo.accountAction { api, base -> api.account(base, token) } as AccountOutcome.Profile).account
        // The server's used bytes equal the sizes readAudio returns, so the server counts the
        // audio itself.
        assertEquals(recorded.sumOf { repo.readAudio(it)!!.size.toLong() }, account.usedBytes)
    }

    @Test
    fun failedUploadsStayPendingOrTurnToError() = runBlocking {
        // The status the fake answers with. It is atomic because the server thread reads it while
        // the test sets it.
        val code = AtomicInteger(503)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { fake = it }
        // Every path gets the same answer. The request body is read through first, then a JSON
        // message naming the code is sent.
        server.createContext("/") { exchange ->
            exchange.requestBody.readAllBytes()
            val body = """{"message":"respuesta ${code.get()}"}""".encodeToByteArray()
            exchange.sendResponseHeaders(code.get(), body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        pointAt("http://127.0.0.1:${server.address.port}")
        // The fake server never checks this token.
        graph.crypto.saveToken("token-de-prueba")
        val id = record().id
        repo.enableSync()
        // State, last error and attempt count of the one segment.
        suspend fun row() = dao.segment(id)!!.let { Triple(it.syncState, it.syncError, it.syncAttempts) }

        // A busy server: kept PENDING with one more attempt, and the worker asks WorkManager to retry.
        val worker = TestListenableWorkerBuilder<SyncWorker>(app).build()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        assertEquals(Triple("PENDING", "respuesta 503", 1), row())
        // A refused token: kept PENDING with the message until the next sign-in.
        code.set(401)
        // The 401 run ends as DONE rather than retry, and the attempt count stays at 1.
        assertEquals(SyncDirective.DONE, repo.uploadPending(false))
        assertEquals(Triple("PENDING", "respuesta 401", 1), row())
        // A refused segment: ERROR, and the run goes on.
        code.set(409)
        assertEquals(SyncDirective.DONE, repo.uploadPending(false))
        // Unlike the 401, the refused segment raises the count to 2.
        assertEquals(Triple("ERROR", "respuesta 409", 2), row())
    }
}
