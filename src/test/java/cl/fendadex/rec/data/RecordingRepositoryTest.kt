/*
 * Exercises RecordingRepository end to end under Robolectric, using the app's real database,
 * crypto and settings, with WorkManager replaced by a synchronous test instance. Segments are made
 * the way recording makes them. An Opus stream is encoded in memory, written to a registered
 * partial file, sealed through sealClosed and then read back through the DAO. The tests cover
 * sealed storage and its integrity checks, freeing space at the storage limit, recovery of a
 * session interrupted mid-write, deleting a session and export. setUp waits until the settings
 * read back sync off, no retention and the 100 preset, because several checks depend on them.
 */
package cl.fendadex.rec.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.LocationFix
import cl.fendadex.rec.core.audio.ClosedSegment
import cl.fendadex.rec.core.audio.OggInspector
import cl.fendadex.rec.core.audio.OggOpusEncoder
import cl.fendadex.rec.core.audio.SegmentSpec
import cl.fendadex.rec.core.model.CloseReason
import cl.fendadex.rec.core.model.StoragePresets.MB
import cl.fendadex.rec.core.storage.SegmentEnvelope
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<RecApp>()
    /**
     * The app-wide graph. Tests go to its DAO directly to seed or inspect rows.
     */
    private val graph = RecApp.graph(app)
    private val repo = graph.repository
    private val dao = graph.database.dao()

    @Before
    fun setUp() = runBlocking {
        // Installs a test WorkManager whose synchronous executor runs enqueued work inline.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        repo.awaitReady()
        // The settings store outlives each test's app, so the values these tests rely on are set.
        graph.settings.update {
            it[SettingsRepository.Keys.sync] = false
            it[SettingsRepository.Keys.retention] = 0
            it[SettingsRepository.Keys.storagePreset] = "100"
        }
        // Polls current() every 10 ms, for up to 5 s, until all three values show. Otherwise it
        // fails with a timeout.
        withTimeout(5_000) {
            while (graph.settings.current().let { it.syncEnabled || it.retentionDays != 0 || it.storagePreset != "100" }) delay(10)
        }
    }

    @Test
    fun sealedAudioReadsBackOnlyWhileItsFileIsIntact() = runBlocking {
        val session = repo.beginSession()
        val audio = opus(16_000)
        // Sealed from 16 000 samples, with a location fix.
        val seg = seal(session.id, 1, audio, LocationFix(-33.45, -70.66, 12f, 5L))

        assertArrayEquals(audio, repo.readAudio(seg))
        // One second: both the 16 000 samples at 16 kHz and the 1000 ms span given to sealClosed
        // come to this.
        assertEquals(1000L, seg.durationMs)
        assertEquals("LOCAL", seg.syncState)
        assertEquals(-33.45, seg.latitude!!, 0.0)
        // Sealing removes the partial file.
        assertFalse(repo.partialFile(seg.id, "opus").exists())
        val stored = File(app.filesDir, seg.relativePath)
        // ISO-8859-1 maps each byte to one char, so this searches the stored file byte for byte
        // for the Ogg Opus header tag. The tag must not appear in plain form.
        assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains("OpusHead"))

        // Sealed with the app's own key, but not the audio the row's sha256 names.
        stored.writeBytes(graph.crypto.seal(SegmentEnvelope.pack("{}".encodeToByteArray(), opus(8_000))))
        assertNull(repo.readAudio(seg))
        // One flipped byte fails AES-GCM's check.
        stored.writeBytes(graph.crypto.seal(SegmentEnvelope.pack("{}".encodeToByteArray(), audio)))
        assertArrayEquals(audio, repo.readAudio(seg))
        stored.writeBytes(stored.readBytes().also { it[40] = (it[40].toInt() xor 1).toByte() })
        // A failed check makes readAudio return null rather than throw.
        assertNull(repo.readAudio(seg))
    }

    @Test
    fun atTheLimitTheOldestFreeableSegmentsGoAndNothingElse() = runBlocking {
        val session = repo.beginSession()
        // A real sealed segment whose row serves as the template. seal gives it endedAt 2000,
        // which is newer than every seeded row.
        val template = seal(session.id, 1, opus(3_200))
        // Copies the template under a new id, size and state. It also writes a placeholder file,
        // so the file's deletion can be observed.
        suspend fun row(name: String, endedAt: Long, mb: Long, state: String, favorite: Boolean = false) {
            val seg = template.copy(
                id = name, endedAt = endedAt, sizeBytes = mb * MB, syncState = state, favorite = favorite,
                relativePath = "segments/$name.rec",
            )
            File(app.filesDir, seg.relativePath).writeText(name)
            dao.insertSegment(seg)
        }
        row("fav", 100, 30, "LOCAL", favorite = true)
        row("pending", 100, 30, "PENDING")
        row("oldLocal", 200, 30, "LOCAL")
        row("synced", 300, 20, "SYNCED")
        row("error", 400, 10, "ERROR")
        row("newLocal", 500, 10, "LOCAL")

        // 130 MB and a 5 MB reserve under 100 MB: the two oldest freeable ones go, files and rows.
        repo.makeRoomForRecording()
        // In end-time order the freeable rows are oldLocal (200), synced (300), newLocal (500) and
        // the template (2000). Dropping oldLocal leaves 100 MB plus the template, still over once
        // the reserve is added. Dropping synced leaves about 80 MB, and 80 + 5 fits, so newLocal
        // and the template stay.
        assertFalse(File(app.filesDir, "segments/oldLocal.rec").exists())
        assertTrue(File(app.filesDir, "segments/newLocal.rec").exists())
        assertEquals(
            setOf("fav", "pending", "error", "newLocal", template.id),
            dao.allSegments().map { it.id }.toSet(),
        )

        // Protected segments alone fill the limit: recording stops.
        row("fav2", 600, 30, "SYNCED", favorite = true)
        // Usage is now about 110 MB. Even without newLocal and the template, fav, pending, error
        // and fav2 hold 100 MB, which with the reserve is over the limit.
        repo.makeRoomForRecording()
        assertFalse(repo.admitMore)
    }

    @Test
    fun aSessionLeftActiveIsClosedAndItsPartialSealedAtTheNextLaunch() = runBlocking {
        val session = repo.beginSession()
        val spec = SegmentSpec("cut", session.id, 1)
        val partial = repo.partialFile(spec.id, "opus")
        // The location fix is given at registration here, and the recovered row must keep it.
        repo.registerPartial(spec, partial, "opus", 24_000, LocationFix(1.0, 2.0, 3f, 4L))
        // 2 s written without finish: two pages of 50 packets; the second is cut mid-write.
        val full = opus(32_000, finish = false)
        // Keeps the bytes before the last Ogg page start, which is every complete page. The
        // partial gets those bytes plus 100 bytes of the final page.
        val written = full.copyOf(String(full, Charsets.ISO_8859_1).lastIndexOf("OggS"))
        partial.writeBytes(full.copyOf(written.size + 100))

        // A new repository over the same DAO, settings and crypto, as at the next launch.
        // awaitReady waits for its launch work to finish.
        val relaunched = RecordingRepository(app, graph.settings, dao, graph.crypto)
        relaunched.awaitReady()

        assertEquals(1, relaunched.interruptedOnLaunch)
        assertEquals("INTERRUPTED", dao.session(session.id)!!.state)
        val seg = dao.segmentsOf(session.id).single()
        assertTrue(seg.recovered)
        assertEquals(2.0, seg.longitude!!, 0.0)
        // 50 packets of 20 ms minus the encoder's pre-skip.
        assertEquals((50 * 960 - OggInspector.inspect(written).preSkip48) / 3 * 1000L / 16_000, seg.durationMs)
        // Only complete pages are kept. The 100 trailing bytes of the cut page are dropped.
        assertArrayEquals(written, relaunched.readAudio(seg))
        assertFalse(partial.exists())
        // The sidecar named after the segment id is removed together with the partial.
        assertFalse(File(partial.parentFile, "cut.json").exists())
    }

    @Test
    fun deletingASessionRemovesItsFilesAndRows() = runBlocking {
        val session = repo.beginSession()
        val files = listOf(seal(session.id, 1), seal(session.id, 2)).map { File(app.filesDir, it.relativePath) }
        assertTrue(files.all { it.exists() })

        repo.deleteSession(session.id)

        assertTrue(files.none { it.exists() })
        assertNull(dao.session(session.id))
        assertEquals(0, dao.countSegments(session.id))
    }

    @Test
    fun exportWritesPlayableOpusAndSkipsWhatFailsIntegrity() = runBlocking {
        val session = repo.beginSession()
        val good = seal(session.id, 1)
        val bad = seal(session.id, 2)
        // 64 zero bytes replace the sealed file, so it cannot be opened.
        File(app.filesDir, bad.relativePath).writeBytes(ByteArray(64))

        // Only the intact segment is exported. The broken one is skipped without failing the call.
        val exported = repo.exportFiles(listOf(good, bad)).single()

        assertEquals(File(app.cacheDir, "export"), exported.parentFile)
        // The file name ends with the segment's sequence number.
        assertTrue(exported.name.endsWith("_1.opus"))
        // Decodes at 16 kHz mono. 1920 samples is 120 ms, the longest Opus frame.
        val decoder = OpusDecoder(16_000, 1)
        val pcm = ShortArray(1920)
        var samples = 0
        var level = 0L
        for (packet in OggInspector.audioPackets(exported.readBytes())) {
            val n = decoder.decode(packet, 0, packet.size, pcm, 0, pcm.size, false)
            samples += n
            for (i in 0 until n) level += abs(pcm[i].toInt())
        }
        // At least the one second of audio that was encoded.
        assertTrue(samples >= 16_000)
        // The mean absolute level of a sine with amplitude 8000 is about 5100. Staying above 1000
        // shows the tone survived rather than silence.
        assertTrue(level / samples > 1_000)
    }

    private fun opus(samples: Int, finish: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        val encoder = OggOpusEncoder(out, 24_000) {}
        // A 440 Hz sine at 16 kHz with amplitude 8000.
        encoder.write(ShortArray(samples) { (sin(it * 2 * PI * 440 / 16_000) * 8_000).toInt().toShort() })
        // With finish false, finish is never called, and the bytes are whatever the encoder had
        // written by then.
        if (finish) encoder.finish()
        return out.toByteArray()
    }

    /**
     * Registers a partial without location, writes audio into it and seals it as a segment closed
     * by silence. The segment spans sequence × 1000 ms to 1000 ms later. samples is always given
     * as 16 000, whatever audio holds.
     */
    private suspend fun seal(sessionId: String, sequence: Int, audio: ByteArray = opus(16_000), fix: LocationFix? = null): SegmentEntity {
        val id = UUID.randomUUID().toString()
        val partial = repo.partialFile(id, "opus")
        repo.registerPartial(SegmentSpec(id, sessionId, sequence), partial, "opus", 24_000, null)
        partial.writeBytes(audio)
        val samples = 16_000L
        repo.sealClosed(ClosedSegment(id, sessionId, sequence, 1_000L * sequence, 1_000L * sequence + 1_000, samples, CloseReason.SILENCE), fix, false)
        return dao.segment(id)!!
    }
}
