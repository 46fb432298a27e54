/*
 * Splits a stream of 16-bit PCM frames into voice segments on disk. nativeInit must return 0
 * before nativeProcess does anything. Each frame then either tests for voice while idle or extends
 * the open segment while recording. write opens the file lazily with a placeholder header, and
 * nativeForceSlice patches that header and reports the segment through the callback.
 * nativeForceIdle and nativeDeinit both close through nativeForceSlice. position counts samples
 * since init and, added to baseMs, gives each segment's timestamps and file name.
 */
package com.sydelix.companion

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * VOX engine, written in Kotlin: no native library is loaded.
 * Opens a segment on voice, closes it after silenceBreakMs of silence or at sliceTargetSeconds,
 * and writes each one as a 16-bit mono WAV file. Calls are serialised on this object.
 */
class VoxNative private constructor() {
    companion object {
        /** A frame whose RMS level is at least this is voice. */
        const val VOICE_THRESHOLD_DBFS = -40.0

        /**
         * Never returns null, despite the nullable type.
         */
        fun create(): VoxNative? = VoxNative()
    }

    interface SegmentCallback {
        /**
         * Start and end times are baseMs plus sample offsets. durationMs comes from the sample
         * count alone. bytesWritten is the file length, including the 44-byte header.
         */
        fun onSegmentDone(path: String, segStartMs: Long, segEndMs: Long, durationMs: Long, bytesWritten: Long)
    }

    private var dir: File? = null
    private var callback: SegmentCallback? = null
    /**
     * While idle, only one frame in every mode + 1 is tested for voice.
     */
    private var mode = 0
    private var sampleRate = 0
    private var frameSamples = 0
    private var sliceTargetSeconds = 0
    private var silenceBreakMs = 0
    private var baseMs = 0L
    /**
     * Sample index of the next frame since nativeInit. It advances for every frame, recorded or
     * not.
     */
    private var position = 0L
    private var idleFrames = 0L
    private var recording = false
    /**
     * Run of consecutive silent samples inside the current segment. A voice frame resets it to 0.
     */
    private var silentSamples = 0L
    private var out: RandomAccessFile? = null
    private var segPath = ""
    private var segStart = 0L
    private var segSamples = 0L

    @Synchronized
    fun nativeInit(
        segmentDir: String, powerMode: Int, sampleRate: Int, frameMs: Int,
        sliceTargetSeconds: Int, silenceBreakMs: Int, callback: SegmentCallback
    ): Int {
        // Returns -1 on any non-positive setting, leaving earlier state untouched.
        if (sampleRate <= 0 || frameMs <= 0 || sliceTargetSeconds <= 0 || silenceBreakMs <= 0) return -1
        val d = File(segmentDir)
        // Returns -2 when the directory can neither be found nor created, or is not writable.
        if (!(d.isDirectory || d.mkdirs()) || !d.canWrite()) return -2
        dir = d
        this.callback = callback
        mode = powerMode
        this.sampleRate = sampleRate
        // The integer ms rate comes first: 16000 Hz with 30 ms gives 16 × 30 = 480 samples, and
        // 1000 Hz with 10 ms gives 10.
        frameSamples = sampleRate / 1000 * frameMs
        this.sliceTargetSeconds = sliceTargetSeconds
        this.silenceBreakMs = silenceBreakMs
        baseMs = System.currentTimeMillis()
        position = 0
        idleFrames = 0
        recording = false
        return 0
    }

    @Synchronized
    fun nativeProcess(pcm: ShortArray, nFrames: Int) {
        // Before init or after nativeDeinit, input is dropped.
        if (dir == null) return
        for (f in 0 until nFrames) {
            // pcm must hold nFrames × frameSamples samples, with the frames laid out back to back.
            val off = f * frameSamples
            if (recording) {
                silentSamples = if (isVoice(pcm, off)) 0 else silentSamples + frameSamples
            } else if (idleFrames++ % (mode + 1) == 0L && isVoice(pcm, off)) {
                recording = true
                silentSamples = 0
            }
            if (recording) {
                // The opening voice frame and any trailing silent frames are all written, up to
                // the break.
                write(pcm, off)
                // Equivalent to silentSamples / sampleRate × 1000 ≥ silenceBreakMs, without
                // division. At 1000 Hz with a 30 ms break, three silent 10-sample frames give 30
                // 000 ≥ 30 000, which closes the segment. A target slice leaves recording true, so
                // the next frame opens a new file at the same position.
                if (silentSamples * 1000 >= silenceBreakMs.toLong() * sampleRate) nativeForceIdle()
                else if (segSamples >= sliceTargetSeconds.toLong() * sampleRate) nativeForceSlice()
            }
            position += frameSamples
        }
    }

    @Synchronized
    fun nativeForceSlice() {
        // With no open segment this is a no-op, so repeated calls are harmless. out is cleared
        // before the file is finalised.
        val o = out ?: return
        out = null
        o.seek(0)
        // Rewrites the placeholder header with the final data size.
        o.write(header(segSamples * 2))
        val bytes = o.length()
        o.close()
        callback?.onSegmentDone(
            segPath, ms(segStart), ms(segStart + segSamples), segSamples * 1000 / sampleRate, bytes
        )
    }

    @Synchronized
    fun nativeForceIdle() {
        nativeForceSlice()
        // A slice keeps recording going. Going idle requires the next segment to pass a voice test
        // again.
        recording = false
    }

    @Synchronized
    fun nativeDeinit() {
        // Any open segment is closed, and its callback fires, before the callback is dropped.
        nativeForceIdle()
        dir = null
        callback = null
    }

    /**
     * These setters are not validated and apply from the next frame onward.
     */
    @Synchronized fun nativeSetMode(mode: Int) { this.mode = mode }
    @Synchronized fun nativeSetSilenceBreakMs(ms: Int) { silenceBreakMs = ms }
    @Synchronized fun nativeSetSliceTargetSeconds(sec: Int) { sliceTargetSeconds = sec }

    /**
     * Converts a sample offset to wall-clock ms. At 1000 Hz, sample 10 maps to baseMs + 10.
     */
    private fun ms(samples: Long) = baseMs + samples * 1000 / sampleRate

    private fun isVoice(pcm: ShortArray, off: Int): Boolean {
        var sumSq = 0.0
        for (i in off until off + frameSamples) sumSq += pcm[i].toDouble() * pcm[i]
        // RMS against full scale 32767. A constant 328 gives about -39.99 dBFS, which counts as
        // voice, and 327 gives about -40.02, which does not. An all-zero frame gives log10(0) =
        // -Infinity, which counts as silence.
        return 20.0 * log10(sqrt(sumSq / frameSamples) / 32767.0) >= VOICE_THRESHOLD_DBFS
    }

    private fun write(pcm: ShortArray, off: Int) {
        // Named by the wall-clock ms of the first frame written. setLength(0) empties any existing
        // file of that name.
        val o = out ?: File(dir, "seg_${ms(position)}.wav").let {
            segPath = it.path
            segStart = position
            segSamples = 0
            // Zero-size placeholder header, patched when the segment closes.
            RandomAccessFile(it, "rw").apply { setLength(0); write(header(0)) }
        }.also { out = it }
        // WAV samples are little-endian.
        val buf = ByteBuffer.allocate(frameSamples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.asShortBuffer().put(pcm, off, frameSamples)
        o.write(buf.array())
        segSamples += frameSamples
    }

    /**
     * Canonical 44-byte PCM header: RIFF size 36 + data, 16-byte fmt chunk, format 1, one channel,
     * byte rate sampleRate × 2, block align 2, 16 bits, then the data size. For 100 data bytes at
     * 1000 Hz, the RIFF size is 136.
     */
    private fun header(dataBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataBytes.toInt()).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(dataBytes.toInt()).array()
}
