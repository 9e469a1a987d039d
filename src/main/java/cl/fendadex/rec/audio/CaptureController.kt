/*
 * Runs one microphone capture session on the calling thread, from consent and storage checks
 * through a blocking read loop to teardown. run sets up the repository session, the voice detector
 * and a SegmentAssembler, opens the mic and hands control to loop. loop reads fixed-size frames,
 * asks the detector whether each is speech and feeds it to the assembler, queuing every sealed
 * segment with the repository along with the current location. Other threads steer the loop only
 * through pauseRequested and stopRequested, and progress reaches the UI through bus. The finally
 * block in run closes the open segment, waits on queued seals, finishes the session and frees mic,
 * callback, detector and wake lock before calling onStopped.
 */
package cl.fendadex.rec.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import cl.fendadex.rec.core.audio.AssemblerConfig
import cl.fendadex.rec.core.audio.AudioSink
import cl.fendadex.rec.core.audio.SegmentAssembler
import cl.fendadex.rec.core.audio.SegmentSpec
import cl.fendadex.rec.core.audio.VoiceActivityDetector
import cl.fendadex.rec.core.model.AudioCodec
import cl.fendadex.rec.core.model.CaptureProfile
import cl.fendadex.rec.core.model.CloseReason
import cl.fendadex.rec.core.model.SessionPhase
import cl.fendadex.rec.core.model.VadLevel
import cl.fendadex.rec.data.RecordingRepository
import cl.fendadex.rec.data.SettingsRepository
import cl.fendadex.rec.location.LocationCapture
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.runBlocking

class CaptureController(
    private val context: Context,
    private val repository: RecordingRepository,
    private val settingsRepository: SettingsRepository,
    private val location: LocationCapture,
    private val bus: CaptureBus,
    private val onStopped: () -> Unit,
) {
    /**
     * Volatile because these flags are written outside the loop thread, by the recording callback
     * or by holders of this controller, while the loop polls them between frames and every 150 ms
     * during a pause.
     */
    @Volatile
    var pauseRequested = false

    /**
     * Checked only between frames and in the pause wait, so a read already in progress finishes
     * first.
     */
    @Volatile
    var stopRequested = false

    /**
     * Set only after openMic confirms recording has started, and cleared by releaseMic; the
     * recording callback uses its audio session id to find this client's configuration.
     */
    private var recorder: AudioRecord? = null
    private var assembler: SegmentAssembler? = null
    private var sessionId: String? = null
    /**
     * Sample total of segments already sealed; publish adds the assembler's open samples to show
     * the live duration.
     */
    private var recordedSamples = 0L
    /**
     * Counts segments sealed in loop and enterPause; the closing segment from endSession adds
     * samples but is not counted here.
     */
    private var segmentCount = 0
    private var lastUi = 0L
    /**
     * Elapsed-realtime milliseconds of the last wake-lock acquire, read by renewWake.
     */
    private var lastRenew = 0L
    private var wakeLock: PowerManager.WakeLock? = null
    private var usingWebRtc = true
    /**
     * 320 samples is 20 ms at 16 kHz, the frame size that the assembler config also takes.
     */
    private val frame = ShortArray(CaptureProfile.FRAME_SAMPLES)
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Chooses CloseReason.INTERRUPT and the status "INTERRUPTED" in run's finally block; otherwise
     * STOP and "STOPPED" are used.
     */
    private var interrupted = false

    fun run() {
        var vad: VoiceActivityDetector? = null
        try {
            // Each repository suspend call runs under runBlocking, so this thread waits for it to
            // return.
            runBlocking { repository.awaitReady() }

            val settings = settingsRepository.current()
            // Early returns still run the finally block; with no assembler yet there is no closing
            // segment to seal.
            if (!settings.consentAccepted) {
                fail("Acepta el aviso antes de grabar. La grabación solo empieza cuando tú la inicias.")
                return
            }

            val room = runBlocking { repository.makeRoomForRecording() }
            if (!room.admitNewRecording) {
                fail(room.reason ?: "No hay espacio para una grabación nueva")
                return
            }

            val session = runBlocking { repository.beginSession() }
            sessionId = session.id
            val sequence = runBlocking { repository.nextSequence(session.id) }

            val vadResult = createVad(VadLevel.fromSlider(settings.sensitivity))
            vad = vadResult.first
            // The second value of the pair is kept only to report usingWebRtc to the UI.
            usingWebRtc = vadResult.second

            val assemblerConfig =
                AssemblerConfig(
                    sampleRate = CaptureProfile.SAMPLE_RATE,
                    frameSamples = CaptureProfile.FRAME_SAMPLES,
                    prerollFrames = CaptureProfile.prerollFrames(),
                    silenceFramesToClose = CaptureProfile.silenceFrames(settings.silenceMs),
                    maxFileBytes = CaptureProfile.MAX_FILE_BYTES,
                    trailingSilenceSamples = 20L,
                )
            // Wall-clock time, random UUID ids and createSink are injected, so each new segment
            // gets its own file through the repository.
            val startedAssembler =
                SegmentAssembler(
                    config = assemblerConfig,
                    clock = { System.currentTimeMillis() },
                    newId = { UUID.randomUUID().toString() },
                    sinkFactory = { spec -> createSink(spec) },
                )
            startedAssembler.startSession(session.id, sequence)
            assembler = startedAssembler

            location.refreshAsync(settings.locationEnabled)
            audioManager.registerAudioRecordingCallback(recordingCallback, null)
            acquireWake()
            openMic()
            // force bypasses the 250 ms throttle so the RECORDING phase shows at once.
            publish(SessionPhase.RECORDING, voice = false, writing = false, force = true)

            loop(vad)
        } catch (error: Throwable) {
            // Any throwable, including the IllegalStateException from openMic, marks the session
            // interrupted and posts its message through fail.
            interrupted = true
            fail(error.message ?: "La captura se interrumpió")
        } finally {
            // Errors from endSession are swallowed so sealing, finishing the session and releasing
            // resources still happen.
            val closing =
                try {
                    assembler?.endSession(if (interrupted) CloseReason.INTERRUPT else CloseReason.STOP)
                } catch (_: Exception) {
                    null
                }
            closing?.let {
                recordedSamples += it.samples
                repository.enqueueSeal(it, location.current())
            }
            repository.awaitSeals()
            runBlocking {
                repository.finishSession(sessionId, if (interrupted) "INTERRUPTED" else "STOPPED")
            }
            releaseMic()
            try {
                audioManager.unregisterAudioRecordingCallback(recordingCallback)
            } catch (_: Exception) {
            }
            vad?.close()
            releaseWake()
            // Reset last; message is left untouched, so any error or limit text posted earlier
            // stays visible.
            bus.update { it.copy(phase = SessionPhase.IDLE, sessionId = null, voiceActive = false, writing = false) }
            onStopped()
        }
    }

    /**
     * Each pass blocks on one frame from the mic, so pause and stop requests take effect only
     * between frames.
     */
    private fun loop(vad: VoiceActivityDetector) {
        while (!stopRequested) {
            if (pauseRequested) {
                enterPause()
                while (pauseRequested && !stopRequested) {
                    Thread.sleep(150)
                }
                if (stopRequested) return
                // Storage is checked again before resuming; with no room the loop returns with
                // interrupted false, so the session ends as STOPPED and the repository's reason is
                // shown.
                val room = runBlocking { repository.makeRoomForRecording() }
                if (!room.admitNewRecording) {
                    interrupted = false
                    bus.update { it.copy(message = room.reason) }
                    return
                }
                acquireWake()
                openMic()
                publish(SessionPhase.RECORDING, voice = false, writing = false, force = true)
            }

            // A failed read ends capture as interrupted; segments sealed before it are already
            // queued.
            if (!readFrame()) {
                interrupted = true
                bus.update {
                    it.copy(message = "El micrófono se interrumpió. Se guardó lo que ya estaba cerrado.")
                }
                return
            }

            val speech = vad.isSpeech(frame)
            // A null assembler yields an empty list, so nothing is sealed.
            val sealed = assembler?.onFrame(frame, speech).orEmpty()
            sealed.forEach { closed ->
                recordedSamples += closed.samples
                segmentCount += 1
                repository.enqueueSeal(closed, location.current())
            }

            // Setting pauseRequested makes the next pass call enterPause, which seals the open
            // segment and frees the mic; resuming then depends on makeRoomForRecording admitting
            // again.
            if (!repository.admitMore) {
                pauseRequested = true
                bus.update {
                    it.copy(message = "Se alcanzó el límite de almacenamiento. La sesión quedó en pausa.")
                }
            }

            publish(SessionPhase.RECORDING, voice = speech, writing = assembler?.isWriting == true, force = false)
            // Re-acquires the wake lock at most once every 30 minutes.
            renewWake()
        }
    }

    /**
     * Seals the open segment with reason PAUSE and counts it, then releases mic and wake lock so
     * nothing is held while paused.
     */
    private fun enterPause() {
        val closed = assembler?.closeOpen(CloseReason.PAUSE)
        closed?.let {
            recordedSamples += it.samples
            segmentCount += 1
            repository.enqueueSeal(it, location.current())
        }
        releaseMic()
        releaseWake()
        publish(SessionPhase.PAUSED, voice = false, writing = false, force = true)
    }

    /**
     * Settings are read for each new segment, so a codec or quality change applies from the next
     * segment. If building the AAC sink or registering it throws, the partial file is wiped, a
     * notice is posted and this segment falls back to Opus; errors on the Opus path are not caught
     * here.
     */
    private fun createSink(spec: SegmentSpec): AudioSink {
        val settings = settingsRepository.current()
        if (settings.codec == AudioCodec.AAC) {
            val aacFile = repository.partialFile(spec.id, "aac")
            try {
                val sink = AacFileSink(aacFile, CaptureProfile.SAMPLE_RATE, settings.quality.aacBitrate)
                repository.registerPartial(spec, aacFile, "aac", settings.quality.aacBitrate, location.current())
                return sink
            } catch (_: Exception) {
                RecordingRepository.wipe(aacFile)
                bus.update {
                    it.copy(message = "AAC no está disponible en este teléfono. Se usa Opus.")
                }
            }
        }
        val opusFile = repository.partialFile(spec.id, "opus")
        repository.registerPartial(spec, opusFile, "opus", settings.quality.opusBitrate, location.current())
        return FileOpusSink(opusFile, settings.quality.opusBitrate)
    }

    // Pauses the session when the system silences this client's microphone.
    private val recordingCallback =
        object : AudioManager.AudioRecordingCallback() {
            // isClientSilenced and clientAudioSessionId need API 29, so older versions return at
            // once. Only the configuration matching this recorder's session counts, and the
            // callback just sets pauseRequested so the loop pauses on its own thread.
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
                val session = recorder?.audioSessionId ?: return
                val silenced =
                    configs.any {
                        it.clientAudioSessionId == session && it.isClientSilenced
                    }
                if (silenced && !pauseRequested) {
                    pauseRequested = true
                    bus.update {
                        it.copy(
                            message = "El sistema silenció el micrófono. La sesión quedó en pausa.",
                        )
                    }
                }
            }
        }

    /**
     * Any previous recorder is released first, so reopening on resume never leaves two open.
     */
    private fun openMic() {
        releaseMic()
        val minimum =
            AudioRecord.getMinBufferSize(
                CaptureProfile.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        // For example, a minimum of 1280 with a 320-sample frame gives max(1280, 2560) = 2560.
        val buffer = max(minimum, frame.size * 8)
        val created =
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                CaptureProfile.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffer,
            )
        // Both checks release the half-built recorder before throwing, so nothing stays open when
        // run's catch takes over.
        if (created.state != AudioRecord.STATE_INITIALIZED) {
            created.release()
            throw IllegalStateException("El micrófono no está disponible")
        }
        created.startRecording()
        if (created.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            created.release()
            throw IllegalStateException("Android no permitió abrir el micrófono")
        }
        recorder = created
    }

    private fun readFrame(): Boolean {
        val active = recorder ?: return false
        var read = 0
        // read can return fewer samples than asked, so it repeats from the current offset until
        // the frame is full, e.g. 200 then 120 fills 320; a negative count is an error code.
        while (read < frame.size) {
            val count = active.read(frame, read, frame.size - read)
            if (count < 0) return false
            read += count
        }
        return true
    }

    private fun releaseMic() {
        val active = recorder ?: return
        // Errors from stop are ignored so release and clearing recorder still happen.
        try {
            active.stop()
        } catch (_: Exception) {
        }
        active.release()
        recorder = null
    }

    private fun acquireWake() {
        val manager = context.getSystemService(PowerManager::class.java)
        val lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rec:capture")
        // Not reference counted, so renewWake's repeated acquire only resets the timeout and one
        // release frees the lock.
        lock.setReferenceCounted(false)
        lock.acquire(8 * 60 * 60 * 1000L)
        wakeLock = lock
        lastRenew = SystemClock.elapsedRealtime()
    }

    private fun renewWake() {
        val lock = wakeLock ?: return
        val now = SystemClock.elapsedRealtime()
        // With an 8-hour timeout renewed after 30 minutes, the lock does not lapse while the loop
        // keeps running.
        if (now - lastRenew > 30 * 60 * 1000L) {
            lock.acquire(8 * 60 * 60 * 1000L)
            lastRenew = now
        }
    }

    /**
     * Errors from release are ignored so wakeLock is cleared regardless.
     */
    private fun releaseWake() {
        try {
            wakeLock?.release()
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    /**
     * Unforced calls within 250 ms of the last publish are dropped. recordedMs at 16000 Hz: 48000
     * sealed plus 16000 open samples give 64000 * 1000 / 16000 = 4000 ms, and segments counts the
     * open one while writing.
     */
    private fun publish(phase: SessionPhase, voice: Boolean, writing: Boolean, force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastUi < 250L) return
        lastUi = now
        val openSamples = assembler?.openSamples() ?: 0L
        val total = recordedSamples + openSamples
        bus.update {
            it.copy(
                phase = phase,
                sessionId = sessionId,
                recordedMs = total * 1000L / CaptureProfile.SAMPLE_RATE,
                voiceActive = voice,
                writing = writing,
                segments = segmentCount + if (writing) 1 else 0,
                usingWebRtc = usingWebRtc,
            )
        }
    }

    /**
     * Sets phase IDLE and the message but leaves sessionId, which run's finally block clears.
     */
    private fun fail(message: String) {
        bus.update {
            it.copy(
                phase = SessionPhase.IDLE,
                voiceActive = false,
                writing = false,
                message = message,
            )
        }
    }
}
