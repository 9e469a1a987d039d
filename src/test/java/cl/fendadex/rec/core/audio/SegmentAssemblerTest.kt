/*
 * Drives SegmentAssembler one frame at a time, using a fake clock and a fake sink, and checks when
 * segments open, which audio each holds and how each closes. Each fed frame is 320 samples that
 * all hold one value, so the sink's list of first samples shows which frames went into which file.
 * The clock moves 20 ms after each frame. The assembler asks the sink factory for every new file,
 * so the sinks list also records how many segments were opened. The three tests cover closing on
 * silence, closing on the size limit and an explicit close.
 */
package cl.fendadex.rec.core.audio

import cl.fendadex.rec.core.model.CloseReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentAssemblerTest {
    /** Keeps the first sample of each frame it got; 100 bytes a frame. */
    private class FakeSink(val spec: SegmentSpec) : AudioSink {
        /**
         * Only the first sample is kept because every frame built by feed holds a single value
         * throughout.
         */
        val frames = ArrayList<Int>()
        var finished = false
        override fun write(pcm: ShortArray) { frames += pcm[0].toInt() }
        /**
         * The byte count grows by exactly 100 per frame, so a maxFileBytes of 500 fits five
         * frames.
         */
        override fun bytesWritten() = frames.size * 100L
        /**
         * The estimate for the next frame is a constant 100 bytes, so the size test can be
         * reasoned about in whole frames.
         */
        override fun estimatedAdditionalBytes() = 100L
        /**
         * The sample count is the frame count times 320, which is what ClosedSegment.samples is
         * checked against.
         */
        override fun samplesWritten() = frames.size * 320L
        override fun finish() { finished = true }
        override fun abort() {}
    }

    /**
     * Every sink the assembler opened, in order. Its size also feeds newId, so the ids run seg0,
     * seg1 and so on.
     */
    private val sinks = ArrayList<FakeSink>()
    /**
     * The clock the assembler reads. feed advances it after each call, so a frame's timestamp is
     * the value before that frame is fed.
     */
    private var now = 10_000L

    /**
     * Frames are 320 samples at 16 kHz, which is 20 ms each. The session starts as s1 with
     * sequence 7, and the first ClosedSegment carries both.
     */
    private fun assembler(maxBytes: Long = 5_242_880L) = SegmentAssembler(
        AssemblerConfig(16_000, 320, prerollFrames = 5, silenceFramesToClose = 3, maxFileBytes = maxBytes, trailingSilenceSamples = 20),
        clock = { now },
        newId = { "seg${sinks.size}" },
        sinkFactory = { FakeSink(it).also(sinks::add) },
    ).apply { startSession("s1", 7) }

    private fun SegmentAssembler.feed(value: Int, speech: Boolean): List<ClosedSegment> =
        onFrame(ShortArray(320) { value.toShort() }, speech).also { now += 20 }

    @Test
    fun silenceClosesTheSegmentWithItsPrerollAndTrailingSilence() {
        val a = assembler()
        (1..8).forEach { assertTrue(a.feed(it, speech = false).isEmpty()) }
        // openedAt is the clock at the first speech frame: 10000 + 8 × 20 = 10160.
        val openedAt = now
        (100..103).forEach { a.feed(it, speech = true) }
        // Two quiet frames, then speech again: the silence run starts over.
        a.feed(0, false); a.feed(0, false); a.feed(104, true)
        // && feeds the second quiet frame only if the first returned empty, which must happen for
        // the assertion to hold.
        assertTrue(a.feed(0, false).isEmpty() && a.feed(0, false).isEmpty())
        // closedAt is 10340, the clock when the third quiet frame is fed. That frame's call is the
        // one that returns the closed segment.
        val closedAt = now
        val closed = a.feed(0, false).single()

        val sink = sinks.single()
        // Under prerollFrames = 5, the four quiet frames 5..8 come ahead of the speech. All three
        // closing quiet frames are kept, giving 4 + 4 + 2 + 1 + 3 = 14 frames.
        assertEquals(listOf(5, 6, 7, 8, 100, 101, 102, 103, 0, 0, 104, 0, 0, 0), sink.frames)
        assertTrue(sink.finished)
        // The start is pulled back four frames, 10160 − 80 = 10080, and samples are 14 × 320 =
        // 4480.
        assertEquals(ClosedSegment("seg0", "s1", 7, openedAt - 4 * 20, closedAt, 14 * 320L, CloseReason.SILENCE), closed)
        assertFalse(a.isWriting)
        // Back to listening: quiet frames open nothing.
        a.feed(1, false)
        // No new sink was requested, so the count stays at one.
        assertEquals(1, sinks.size)
    }

    @Test
    fun sizeLimitCutsAndReopensAtOnceWithoutPreroll() {
        // At 100 bytes a frame, 500 bytes hold five frames.
        val a = assembler(maxBytes = 500)
        a.feed(1, false); a.feed(2, false)
        (10..12).forEach { assertTrue(a.feed(it, true).isEmpty()) }
        val cutAt = now
        // After frame 12 the first file holds 500 bytes. Frame 13 therefore closes it and goes
        // into a new file.
        val closed = a.feed(13, true).single()

        assertEquals(CloseReason.SIZE, closed.closeReason)
        // Only two quiet frames came before the speech, so this file's preroll is two frames
        // rather than four.
        assertEquals(listOf(1, 2, 10, 11, 12), sinks[0].frames)
        assertTrue(sinks[0].finished)
        assertEquals(listOf(13), sinks[1].frames)
        // The new file takes the next sequence, 8.
        assertEquals(8, sinks[1].spec.sequence)
        assertTrue(a.isWriting)
        // The reopened segment starts at frame 13's clock, because it gets no preroll.
        assertEquals(cutAt, a.closeOpen(CloseReason.STOP)!!.startedAtMs)
    }

    @Test
    fun pauseClosesTheOpenSegment() {
        val a = assembler()
        a.feed(1, true); a.feed(2, true)
        val closed = a.closeOpen(CloseReason.PAUSE)!!
        assertEquals(CloseReason.PAUSE, closed.closeReason)
        // Two speech frames of 320 samples each.
        assertEquals(2 * 320L, closed.samples)
        assertTrue(sinks.single().finished)
        assertFalse(a.isWriting)
        // With nothing open, closeOpen returns null.
        assertNull(a.closeOpen(CloseReason.PAUSE))
    }
}
