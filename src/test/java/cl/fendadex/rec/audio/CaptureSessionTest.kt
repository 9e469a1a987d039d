package cl.fendadex.rec.audio

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaCodec
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cl.fendadex.rec.RecApp
import cl.fendadex.rec.core.audio.OggInspector
import cl.fendadex.rec.data.SettingsRepository
import cl.fendadex.rec.service.RecordingService
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.File
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

/** An encoder that has no free input buffer on every other try, as a busy one on a phone may. */
@Implements(MediaCodec::class)
class BusyMediaCodec : ShadowMediaCodec() {
    private var busy = false

    @Implementation
    override fun native_dequeueInputBuffer(timeoutUs: Long): Int {
        busy = !busy
        return if (busy) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)
    }
}

@RunWith(AndroidJUnit4::class)
class CaptureSessionTest {
    private val random = Random(3)

    /** Frames of room noise, or of a 140 Hz voice whose loudness wavers but never drops out. */
    private fun frames(count: Int, voice: Boolean) = ShortArray(count * 320) { i ->
        val s = i / 16_000.0
        val loud = if (voice) 6000 * (0.7 + 0.3 * sin(2 * PI * 4 * s)) * sin(2 * PI * 140 * s) else 0.0
        (loud + random.nextGaussian() * 100).toInt().toShort()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    @Test
    fun aSessionFromStartToStopSealsOneOpusSegmentPerBurst() {
        val app = ApplicationProvider.getApplicationContext<RecApp>()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val graph = RecApp.graph(app)
        runBlocking {
            graph.settings.acceptConsent()
            graph.settings.update { it[SettingsRepository.Keys.location] = true }
        }
        waitFor("settings") { graph.settings.current().run { consentAccepted && locationEnabled } }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -33.45; longitude = -70.66; time = System.currentTimeMillis() },
        )

        // 1.5 s of noise, a 1 s burst, 3 s of noise, a 0.6 s burst, 3 s of noise; then only noise.
        val bursts = listOf(50, 30)
        val pcm = listOf(frames(75, false), frames(50, true), frames(150, false), frames(30, true), frames(150, false))
            .reduce { a, b -> a + b }
        var read = 0
        val fed = CountDownLatch(1)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // The session asked for a location as it opened; the audio waits for that fix.
                    if (read == 0) waitFor("location") { graph.location.current() != null }
                    for (i in 0 until size) data[offset + i] = if (read < pcm.size) pcm[read++] else 0
                    if (read == pcm.size) fed.countDown()
                    return size
                }
            }
        }

        val service = Robolectric.buildService(
            RecordingService::class.java,
            Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_START),
        ).create().startCommand(0, 1)
        assertTrue(fed.await(60, TimeUnit.SECONDS))
        service.withIntent(Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP))
            .startCommand(0, 2)
        waitFor("capture end") { shadowOf(service.get()).isStoppedBySelf }

        val segments = runBlocking { graph.database.dao().allSegments() }.sortedBy { it.sequence }
        assertEquals(bursts.size, segments.size)
        segments.zip(bursts).forEach { (segment, burst) ->
            assertEquals("opus", segment.codec)
            assertEquals(-33.45, segment.latitude!!, 0.0)
            val audio = runBlocking { graph.repository.readAudio(segment) }!!
            val decoder = OpusDecoder(16_000, 1)
            val out = ShortArray(1920)
            val decoded = OggInspector.audioPackets(audio).flatMap { packet ->
                out.take(decoder.decode(packet, 0, packet.size, out, 0, out.size, false))
            }.drop(OggInspector.inspect(audio).preSkip48 / 3)
            // 49 frames of preroll before the burst's first frame, the burst, then 100 frames (2 s)
            // of silence; the encoder's padding adds less than one frame.
            val expected = (49 + burst + 100) * 320
            assertTrue("${decoded.size} vs $expected", decoded.size in expected..expected + 320)
            // The burst sits right after the preroll.
            fun energy(from: Int, frames: Int) = decoded.subList(from * 320, (from + frames) * 320).sumOf { it * it.toDouble() }
            assertTrue(energy(49, 10) > 100 * energy(30, 10))
            assertTrue(energy(49 + burst - 10, 10) > 100 * energy(49 + burst + 10, 10))
        }
    }

    @Test
    @Config(shadows = [BusyMediaCodec::class])
    fun anAacSegmentKeepsEveryChunkWhileTheEncoderIsBusy() {
        // A pass-through encoder with buffers of the size the sink asks for: it writes the PCM as it is.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(2048, 2048) { pcm, out -> out.put(pcm) })
        val file = File(ApplicationProvider.getApplicationContext<RecApp>().cacheDir, "busy.m4a")
        val sink = AacFileSink(file, 16_000, 32_000)
        sink.write(frames(160, true))
        sink.finish()
        // 160 frames of 320 samples, 2 bytes each.
        assertEquals(160 * 320 * 2L, file.length())
    }
}
