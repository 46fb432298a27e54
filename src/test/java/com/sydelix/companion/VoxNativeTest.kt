/*
 * Plain JUnit tests of VoxNative at 1000 Hz with 10-sample frames. A constant-level frame of 328
 * is voice and one of 327 is not, which makes every count below exact. The tests cover closing on
 * silence and the resulting WAV bytes, slicing at the target and on demand without gaps, and the
 * idle sampling set by the mode.
 */
package com.sydelix.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VoxNativeTest {
    @get:Rule val tmp = TemporaryFolder()
    private val vox = VoxNative.create()!!
    private val segments = mutableListOf<RecorderEngine.SegmentInfo>()
    private val callback = object : VoxNative.SegmentCallback {
        override fun onSegmentDone(path: String, segStartMs: Long, segEndMs: Long, durationMs: Long, bytesWritten: Long) {
            segments += RecorderEngine.SegmentInfo(path, segStartMs, segEndMs, durationMs, bytesWritten)
        }
    }

    /** 1 kHz, 10 ms frames, 1 s slices, 30 ms silence break. */
    private fun init(mode: Int = 0) = vox.nativeInit(tmp.root.path, mode, 1000, 10, 1, 30, callback)

    /** One frame of 10 samples a level: 328 is just voice (-40 dBFS), 327 just below. */
    private fun feed(vararg levels: Int) =
        vox.nativeProcess(ShortArray(levels.size * 10) { levels[it / 10].toShort() }, levels.size)

    @Test fun silenceBreakClosesSegmentAsWav() {
        val before = System.currentTimeMillis()
        assertEquals(0, init())
        // The first frame is below threshold. Two voice frames then open the segment, and three
        // silent frames reach the 30 ms break: 5 frames, 50 ms.
        feed(327, 328, 328, 0, 0, 0, 0)
        val seg = segments.single()
        // Frame 0 was skipped, so the segment starts 10 ms after baseMs.
        assertTrue(seg.startMs - 10 in before..System.currentTimeMillis())
        assertEquals(RecorderEngine.SegmentInfo(seg.path, seg.startMs, seg.startMs + 50, 50, 144), seg)
        assertEquals("seg_${seg.startMs}.wav", File(seg.path).name)
        val wav = ByteBuffer.wrap(File(seg.path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 144 = 44 + 50 × 2 bytes and the RIFF size is 136. The first sample is 328, because the
        // skipped frame was never written.
        assertEquals(listOf(144, 136, 1000, 100, 328), listOf(wav.limit(), wav.getInt(4), wav.getInt(24), wav.getInt(40), wav.getShort(44).toInt()))
    }

    @Test fun sliceTargetAndForcedSlicesLeaveNoGap() {
        init()
        // 2500 samples are sliced at 1000 and 2000, leaving 500 open. That 500 is closed by force,
        // then one more frame forms a 10 ms segment. The second nativeForceIdle finds nothing
        // open.
        feed(*IntArray(250) { 1000 })
        vox.nativeForceSlice()
        feed(1000)
        vox.nativeForceIdle()
        vox.nativeForceIdle()
        assertEquals(listOf(1000L, 1000L, 500L, 10L), segments.map { it.durationMs })
        // Each segment starts exactly where the previous one ended.
        segments.zipWithNext { a, b -> assertEquals(a.endMs, b.startMs) }
    }

    @Test fun idleLooksAtOneFrameInModePlusOne() {
        init(mode = 1)
        // Mode 1 tests idle frames 0 and 2, so the voice frame at index 1 is never tested.
        feed(0, 1000, 0)
        vox.nativeSetMode(0)
        // With mode 0 every idle frame is tested, so this one opens a segment, which nativeDeinit
        // then closes.
        feed(1000)
        vox.nativeDeinit()
        assertEquals(10L, segments.single().durationMs)
    }
}
