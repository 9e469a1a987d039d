package cl.fendadex.rec.data

import cl.fendadex.rec.RecApp
import cl.fendadex.rec.audio.LocationFix
import cl.fendadex.rec.core.audio.ClosedSegment
import cl.fendadex.rec.core.audio.OggInspector
import cl.fendadex.rec.core.audio.SegmentSpec
import cl.fendadex.rec.core.integrity.sha256Hex
import cl.fendadex.rec.core.integrity.sha256Matches
import cl.fendadex.rec.core.model.CaptureProfile
import cl.fendadex.rec.core.model.CloseReason
import cl.fendadex.rec.core.model.SegmentMeta
import cl.fendadex.rec.core.model.SyncState
import cl.fendadex.rec.core.storage.CapacityDecision
import cl.fendadex.rec.core.storage.RetentionPlanner
import cl.fendadex.rec.core.storage.SegmentEnvelope
import cl.fendadex.rec.core.sync.RecApi
import cl.fendadex.rec.core.sync.SegmentAnnounce
import cl.fendadex.rec.core.sync.UploadOutcome
import cl.fendadex.rec.sync.OkHttpTransport
import cl.fendadex.rec.sync.SyncScheduler
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Guarda las grabaciones: sesiones y segmentos en la base, cada segmento sellado (metadatos y
 * audio en un [SegmentEnvelope], cifrado con [LocalCrypto]) en los archivos privados de la app.
 *
 * Mientras se graba, cada segmento abierto es un archivo parcial en files/partial con su
 * SegmentMeta al lado (`<id>.json`). Al arrancar, las sesiones que quedaron ACTIVE se cierran como
 * INTERRUPTED y sus parciales se sellan como recuperados.
 */
class RecordingRepository(
    private val app: RecApp,
    private val settings: SettingsRepository,
    private val dao: RecDao,
    private val crypto: LocalCrypto,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val partialDir = File(app.filesDir, "partial")
    private val planner = RetentionPlanner()
    private val api by lazy { RecApi(OkHttpTransport(OkHttpClient())) }

    // One worker seals in the order segments closed.
    private val sealer = Executors.newSingleThreadExecutor { Thread(it, "rec-seal") }

    private val ready = CompletableDeferred<Unit>()

    /** Sesiones que quedaron abiertas al arrancar y se cerraron como interrumpidas. */
    @Volatile
    var interruptedOnLaunch: Int = 0
        private set

    /** false cuando la última decisión de capacidad no deja espacio para otro segmento. */
    @Volatile
    var admitMore: Boolean = true

    init {
        app.applicationScope.launch(Dispatchers.IO) {
            try {
                recoverInterrupted()
            } finally {
                ready.complete(Unit)
            }
        }
    }

    suspend fun awaitReady() {
        ready.await()
    }

    suspend fun beginSession(): SessionEntity {
        val session = SessionEntity(UUID.randomUUID().toString(), System.currentTimeMillis(), null, "ACTIVE")
        dao.insertSession(session)
        return session
    }

    suspend fun nextSequence(sessionId: String): Int = dao.maxSequence(sessionId) + 1

    suspend fun finishSession(sessionId: String?, state: String) {
        if (sessionId == null) return
        dao.updateSession(sessionId, System.currentTimeMillis(), state)
    }

    fun partialFile(id: String, ext: String): File = File(partialDir.apply { mkdirs() }, "$id.$ext")

    /** Deja junto al parcial lo necesario para sellarlo, también después de un cierre forzado. */
    fun registerPartial(spec: SegmentSpec, file: File, codec: String, bitrate: Int, fix: LocationFix?) {
        val meta = SegmentMeta(
            id = spec.id,
            sessionId = spec.sessionId,
            sequence = spec.sequence,
            startedAt = System.currentTimeMillis(),
            sampleRate = CaptureProfile.SAMPLE_RATE,
            bitrate = bitrate,
            codec = codec,
            latitude = fix?.latitude,
            longitude = fix?.longitude,
            accuracyMeters = fix?.accuracyMeters,
            locationAt = fix?.time,
        )
        metaFile(partialDir, spec.id).writeText(json.encodeToString(SegmentMeta.serializer(), meta))
    }

    fun enqueueSeal(closed: ClosedSegment, fix: LocationFix?) {
        sealer.execute { runBlocking { sealAndMakeRoom(closed, fix) } }
    }

    /** Bloquea hasta que se sellaron todos los segmentos encolados. */
    fun awaitSeals() {
        sealer.submit {}.get()
    }

    suspend fun sealClosed(closed: ClosedSegment, fix: LocationFix?, recovered: Boolean) = withContext(Dispatchers.IO) {
        val metaFile = metaFile(partialDir, closed.id)
        val registered = json.decodeFromString(SegmentMeta.serializer(), metaFile.readText())
        val partial = partialFile(closed.id, registered.codec)
        val audio = partial.readBytes()
        val durationMs = closed.samples * 1000 / CaptureProfile.SAMPLE_RATE
        // A fix taken at close wins; otherwise the one kept when the segment opened.
        val meta = registered.copy(
            endedAt = closed.endedAtMs,
            reason = closed.closeReason.name,
            durationMs = durationMs,
            latitude = fix?.latitude ?: registered.latitude,
            longitude = fix?.longitude ?: registered.longitude,
            accuracyMeters = fix?.accuracyMeters ?: registered.accuracyMeters,
            locationAt = fix?.time ?: registered.locationAt,
        )
        val envelope = SegmentEnvelope.pack(json.encodeToString(SegmentMeta.serializer(), meta).encodeToByteArray(), audio)
        val relativePath = "segments/${closed.id}.rec"
        val stored = File(app.filesDir, relativePath)
        stored.parentFile?.mkdirs()
        stored.writeBytes(crypto.seal(envelope))

        val sync = settings.current().syncEnabled
        dao.insertSegment(
            SegmentEntity(
                id = closed.id,
                sessionId = closed.sessionId,
                sequence = closed.sequence,
                startedAt = closed.startedAtMs,
                endedAt = closed.endedAtMs,
                durationMs = durationMs,
                sizeBytes = stored.length(),
                sha256 = sha256Hex(audio),
                relativePath = relativePath,
                codec = meta.codec,
                sampleRate = CaptureProfile.SAMPLE_RATE,
                bitrate = meta.bitrate,
                syncState = if (sync) SyncState.PENDING.name else SyncState.LOCAL.name,
                syncError = null,
                favorite = false,
                latitude = meta.latitude,
                longitude = meta.longitude,
                accuracyMeters = meta.accuracyMeters,
                locationAt = meta.locationAt,
                recovered = recovered,
                syncAttempts = 0,
                syncNextAt = 0,
            ),
        )
        wipe(partial)
        wipe(metaFile)
        if (sync) noteSyncNeeded(false)
    }

    /** El audio del segmento, o null si falta, no se puede abrir o no coincide con su sha256. */
    suspend fun readAudio(seg: SegmentEntity): ByteArray? = withContext(Dispatchers.IO) {
        val audio = runCatching {
            SegmentEnvelope.unpack(crypto.open(File(app.filesDir, seg.relativePath).readBytes())).audio
        }.getOrNull()
        audio?.takeIf { sha256Matches(it, seg.sha256) }
    }

    /**
     * Aplica la retención: borra lo que la decisión indica, dejando sitio para un segmento más.
     * admitMore sigue la decisión, también al reanudar tras una pausa por espacio.
     */
    suspend fun makeRoomForRecording(): CapacityDecision = withContext(Dispatchers.IO) {
        settings.awaitReady()
        val current = settings.current()
        val all = dao.allSegments()
        val decision = planner.decide(
            all.map { it.toStored() },
            current.storageBytes,
            current.retentionDays,
            System.currentTimeMillis(),
            reserveBytes = CaptureProfile.MAX_FILE_BYTES,
        )
        val byId = all.associateBy { it.id }
        for (id in decision.deleteIds) {
            val seg = byId[id] ?: continue
            wipe(File(app.filesDir, seg.relativePath))
            dao.deleteSegment(id)
        }
        admitMore = decision.admitNewRecording
        decision
    }

    suspend fun toggleFavorite(sessionId: String, value: Boolean) {
        dao.favoriteSession(sessionId, value)
    }

    /** Borra los archivos de la sesión y luego sus filas (los segmentos caen en cascada). */
    suspend fun deleteSession(sessionId: String) = withContext(Dispatchers.IO) {
        dao.segmentsOf(sessionId).forEach { wipe(File(app.filesDir, it.relativePath)) }
        dao.deleteSession(sessionId)
    }

    /** Escribe en caché/export un archivo reproducible por segmento íntegro; omite los demás. */
    suspend fun exportFiles(segments: List<SegmentEntity>): List<File> = withContext(Dispatchers.IO) {
        val dir = File(app.cacheDir, "export").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        segments.mapNotNull { seg ->
            val audio = readAudio(seg) ?: return@mapNotNull null
            val sessionStart = dao.session(seg.sessionId)?.startedAt ?: seg.startedAt
            val ext = if (seg.codec == "aac") "m4a" else "opus"
            File(dir, "${stamp.format(Date(sessionStart))}_${seg.sequence}.$ext").apply { writeBytes(audio) }
        }
    }

    fun deviceFreeBytes(): Long = app.filesDir.usableSpace

    suspend fun <T> accountAction(block: (RecApi, String) -> T): T = withContext(Dispatchers.IO) {
        settings.awaitReady()
        block(api, settings.current().apiBase)
    }

    fun noteSyncNeeded(manual: Boolean) {
        SyncScheduler.enqueue(app, settings.current(), manual)
    }

    suspend fun enableSync() {
        settings.update { it[SettingsRepository.Keys.sync] = true }
        dao.promoteLocal()
        // The stored flag reaches current() a moment later, so the run is queued with it set.
        SyncScheduler.enqueue(app, settings.current().copy(syncEnabled = true), false)
    }

    /**
     * Sube los segmentos PENDING que tocan. RETRY deja el reintento a la espera de WorkManager; un
     * segmento que agota [MAX_ATTEMPTS] queda en ERROR. Un disparo manual vuelve a intentar los ERROR.
     */
    suspend fun uploadPending(manual: Boolean): SyncDirective = withContext(Dispatchers.IO) {
        settings.awaitReady()
        val token = crypto.readToken()
        if (token.isNullOrBlank()) {
            dao.notePending("Inicia sesión para respaldar")
            return@withContext SyncDirective.DONE
        }
        if (manual) dao.resetErrors()
        // Rows left SYNCING by a run that died are due again.
        dao.resetSyncing()
        val current = settings.current()
        while (true) {
            val seg = dao.nextPending(System.currentTimeMillis()) ?: break
            dao.updateSync(seg.id, SyncState.SYNCING.name, null, seg.syncAttempts)
            val audio = readAudio(seg)
            if (audio == null) {
                dao.updateSync(seg.id, SyncState.ERROR.name, "No se pudo verificar la integridad del segmento", seg.syncAttempts)
                continue
            }
            val announce = SegmentAnnounce(
                id = seg.id,
                sessionId = seg.sessionId,
                sequence = seg.sequence,
                startedAt = seg.startedAt,
                endedAt = seg.endedAt,
                durationMs = seg.durationMs,
                sha256 = seg.sha256,
                codec = seg.codec,
                sampleRate = seg.sampleRate,
                bitrate = seg.bitrate,
                sizeBytes = audio.size.toLong(),
                deviceId = current.deviceId,
                latitude = seg.latitude,
                longitude = seg.longitude,
                accuracyMeters = seg.accuracyMeters,
                locationAt = seg.locationAt,
            )
            val attempts = seg.syncAttempts + 1
            when (val outcome = api.upload(current.apiBase, token, announce, audio)) {
                is UploadOutcome.Synced -> dao.updateSync(seg.id, SyncState.SYNCED.name, null, attempts)
                is UploadOutcome.Retry -> {
                    val state = if (attempts >= MAX_ATTEMPTS) SyncState.ERROR else SyncState.PENDING
                    dao.updateSync(seg.id, state.name, outcome.message, attempts)
                    return@withContext SyncDirective.RETRY
                }
                is UploadOutcome.AuthRequired -> {
                    dao.updateSync(seg.id, SyncState.PENDING.name, outcome.message, seg.syncAttempts)
                    return@withContext SyncDirective.DONE
                }
                is UploadOutcome.Failed -> dao.updateSync(seg.id, SyncState.ERROR.name, outcome.message, attempts)
            }
        }
        SyncDirective.DONE
    }

    /** Cierra como INTERRUPTED las sesiones que quedaron ACTIVE y sella sus parciales. */
    private suspend fun recoverInterrupted() {
        settings.awaitReady()
        val active = dao.activeSessions()
        if (active.isEmpty()) return
        val metas = partialDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            // A meta cut off while it was being written can't be read; its partial is left alone.
            .mapNotNull { runCatching { json.decodeFromString(SegmentMeta.serializer(), it.readText()) }.getOrNull() }
        for (session in active) {
            for (meta in metas.filter { it.sessionId == session.id }.sortedBy { it.sequence }) {
                val partial = partialFile(meta.id, meta.codec)
                if (!partial.exists() || partial.length() == 0L) {
                    wipe(metaFile(partialDir, meta.id))
                    continue
                }
                val endedAtMs = partial.lastModified().coerceAtLeast(meta.startedAt)
                val samples = if (meta.codec == "opus") trimOggToCompletePages(partial) else (endedAtMs - meta.startedAt) * 16
                val closed = ClosedSegment(
                    id = meta.id,
                    sessionId = meta.sessionId,
                    sequence = meta.sequence,
                    startedAtMs = meta.startedAt,
                    endedAtMs = endedAtMs,
                    samples = samples,
                    closeReason = CloseReason.INTERRUPT,
                )
                sealClosed(closed, null, recovered = true)
            }
            val ended = dao.segmentsOf(session.id).maxOfOrNull { it.endedAt } ?: session.startedAt
            dao.updateSession(session.id, ended, "INTERRUPTED")
        }
        interruptedOnLaunch = active.size
    }

    /**
     * Un Opus cortado por un cierre forzado se lee página a página: se conservan las páginas
     * completas y se devuelven sus muestras a 16 kHz según la última posición de gránulo.
     */
    private fun trimOggToCompletePages(file: File): Long {
        val bytes = file.readBytes()
        var pos = 0
        var granule = 0L
        while (pos + 27 <= bytes.size && bytes.copyOfRange(pos, pos + 4).contentEquals(OGG_MAGIC)) {
            val lacing = bytes[pos + 26].toInt() and 0xFF
            if (pos + 27 + lacing > bytes.size) break
            var size = 27 + lacing
            for (i in 0 until lacing) size += bytes[pos + 27 + i].toInt() and 0xFF
            if (pos + size > bytes.size) break
            val pageGranule = ByteBuffer.wrap(bytes, pos + 6, 8).order(ByteOrder.LITTLE_ENDIAN).long
            if (pageGranule > 0) granule = pageGranule
            pos += size
        }
        if (pos < bytes.size) file.writeBytes(bytes.copyOf(pos))
        if (granule == 0L) return 0L
        val preSkip = OggInspector.inspect(bytes.copyOf(pos)).preSkip48
        // Granule positions count 48 kHz samples, pre-skip included.
        return ((granule - preSkip) / 3).coerceAtLeast(0)
    }

    private fun metaFile(dir: File, id: String) = File(dir, "$id.json")

    companion object {
        private const val MAX_ATTEMPTS = 5
        private val OGG_MAGIC = "OggS".encodeToByteArray()

        fun wipe(file: File) {
            file.delete()
        }
    }
}
