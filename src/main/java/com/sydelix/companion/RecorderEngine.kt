/*
 * Captures 16-bit mono microphone PCM on a dedicated urgent-audio thread and feeds whole frames to
 * a native VOX engine, which reports each finished segment back through a callback. start
 * configures the native side with the segment directory, mode, slice target and silence break,
 * then spawns captureLoop. stop clears running, stops the AudioRecord to unblock reads and waits
 * up to two seconds for the thread. The running flag is shared between callers and the worker,
 * whose finally block releases the recorder and deinitializes the native engine on every exit. The
 * setters forward new values to the native engine.
 */
package com.sydelix.companion

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import android.util.Log

import androidx.annotation.Keep

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Wrapper around native VOX engine.
 * Pulls PCM frames from AudioRecord, feeds native state machine.
 */
@Keep
class RecorderEngine(
    private val sampleRate: Int = 16000,
    private val frameMs: Int = 20,
) {
    companion object { private const val TAG = "RecorderEngine" }

    private var workerThread: Thread? = null
    @Volatile private var running = false

    /**
     * When this is null, start refuses to run and the forwarding methods do nothing through safe
     * calls.
     */
    private val vox = VoxNative.create()

    /**
     * captureLoop reads this once, at thread start, to choose the buffer multiplier, so a later
     * setPowerMode changes only the native engine.
     */
    @Volatile private var currentMode = 0
    @Volatile private var sliceTargetSeconds = 300
    @Volatile private var silenceBreakMs = 800

    /**
     * Published by the worker once recording starts, so stop can call stop() on it from another
     * thread.
     */
    @Volatile private var activeRecord: AudioRecord? = null
    /**
     * Written from the native callback; stop returns it as the latest finished segment of this
     * run, or null if none finished.
     */
    @Volatile private var lastSegment: SegmentInfo? = null
    var onSegmentDone: (path: String, segStartMs: Long, segEndMs: Long, durationMs: Long, bytesWritten: Long) -> Unit = { _, _, _, _, _ -> }
    /**
     * Called on the capture thread with a level from -60 to 0 dBFS.
     */
    var onAmplitudeUpdate: ((dBFS: Double) -> Unit)? = null

    data class SegmentInfo(
        val path: String, val startMs: Long, val endMs: Long,
        val durationMs: Long, val bytesWritten: Long
    )

    val isRunning: Boolean get() = running

    fun start(
        segmentDir: String,
        powerMode: Int = 0,
        sliceTargetSeconds: Int = 480,
        silenceBreakMs: Int = 800,
    ): Boolean {
        // A second start while capturing reports success and keeps the existing settings.
        if (running) return true

        if (vox == null) {
            Log.e(TAG, "Native vox engine not loaded")
            return false
        }

        // Reset before init so stop cannot return a segment from an earlier run.
        lastSegment = null
        currentMode = powerMode
        this.sliceTargetSeconds = sliceTargetSeconds
        this.silenceBreakMs = silenceBreakMs
        // Set before the thread starts so the capture loop's condition holds on entry; cleared
        // again if native init fails.
        running = true

        val callback = object : VoxNative.SegmentCallback {
            override fun onSegmentDone(
                path: String,
                segStartMs: Long,
                segEndMs: Long,
                durationMs: Long,
                bytesWritten: Long
            ) {
                lastSegment = SegmentInfo(path, segStartMs, segEndMs, durationMs, bytesWritten)
                onSegmentDone.invoke(path, segStartMs, segEndMs, durationMs, bytesWritten)
            }
        }

        val rc = vox.nativeInit(
            segmentDir, powerMode, sampleRate, frameMs,
            sliceTargetSeconds, silenceBreakMs, callback
        )
        if (rc != 0) {
            Log.e(TAG, "nativeInit failed: $rc")
            running = false
            return false
        }

        val th = Thread(::captureLoop)
        th.name = "pasr-vox-capture"
        th.start()
        workerThread = th
        return true
    }

    /**
     * 停止录音。
     * @return 最后完成的片段信息
     */
    fun stop(): SegmentInfo? {
        // Covers a worker that already ended on its own, for example after repeated read errors.
        if (!running) return lastSegment
        running = false
        // Stopping the recorder makes a blocked read return, so the loop can observe that running
        // is false.
        try { activeRecord?.stop() } catch (_: Throwable) {}
        workerThread?.interrupt()
        // If the thread is still finishing after two seconds, its finally block completes the
        // cleanup after this returns.
        try { workerThread?.join(2000) } catch (_: Throwable) {}
        workerThread = null
        return lastSegment
    }

    fun forceSlice() { vox?.nativeForceSlice() }
    fun forceIdle() { vox?.nativeForceIdle() }

    fun setPowerMode(mode: Int) { currentMode = mode; vox?.nativeSetMode(mode) }
    fun setSilenceBreakMs(ms: Int) { silenceBreakMs = ms; vox?.nativeSetSilenceBreakMs(ms) }
    fun setSliceTargetSeconds(sec: Int) { sliceTargetSeconds = sec; vox?.nativeSetSliceTargetSeconds(sec) }

    @SuppressLint("MissingPermission")
    private fun captureLoop() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        val factor = when (currentMode) {
            0 -> 2  // buf = 2x min
            1 -> 4  // buf = 4x min
            3 -> 8  // buf = 8x min
            else -> 6 // buf = 6x min
        }
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // A non-positive size query means failure, so fall back to 3200 bytes, which is 100 ms of
        // 16-bit mono at 16 kHz.
        val fallbackMinBuf = if (minBuf > 0) minBuf else (sampleRate * 2 / 10)
        val bufSize = max(factor * fallbackMinBuf, fallbackMinBuf * 2)

        var record: AudioRecord? = null
        try {
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                // try VOICE_RECOGNITION fallback
                Log.w(TAG, "MIC init failed, falling back to VOICE_RECOGNITION source")
                try { record.release() } catch (_: Throwable) {}
                record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
                )
            }

            // Returning here still runs the finally block, which deinitializes the native engine
            // and clears running.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord failed to initialize on all sources")
                try { record.release() } catch (_: Throwable) {}
                return
            }

            val samplesPerFrame = sampleRate / 1000 * frameMs  // e.g. 320 for 20ms @16kHz
            // bufSize is in bytes, so halving it gives the number of 16-bit samples; with the
            // 3200-byte fallback and factor 2 that is 6400 bytes, or 3200 samples.
            val shortBuf = ShortArray(bufSize / 2)
            var lastAmplitudeMs = 0L

            // Turned off before recording starts so the native engine gets samples without
            // platform echo cancelling, noise suppression or gain control.
            disableAudioEffects(record)
            try {
                record.startRecording()
            } catch (e: Throwable) {
                Log.e(TAG, "record.startRecording() failed: ${e.message}", e)
                try { record.release() } catch (_: Throwable) {}
                return
            }
            activeRecord = record

            // track consecutive read errors
            var consecutiveErrors = 0
            // samples of a partial frame, kept for the next read
            var carry = 0

            while (running) {
                // New samples land after the carried partial frame, so index 0 always begins a
                // frame.
                val read = record.read(shortBuf, carry, shortBuf.size - carry)
                // Zero means nothing arrived and the loop retries; negative values are AudioRecord
                // error codes.
                if (read <= 0) {
                    if (read < 0) {
                        Log.w(TAG, "AudioRecord.read returned error: $read")
                        consecutiveErrors++
                        // give up after too many consecutive errors
                        if (consecutiveErrors > 5) {
                            Log.e(TAG, "Too many read errors, break capture loop")
                            break
                        }
                        // An interrupt from stop is swallowed here; the loop then exits because
                        // running is already false.
                        try { Thread.sleep(50) } catch (_: InterruptedException) {}
                    }
                    continue
                }
                consecutiveErrors = 0

                // Feed whole frames to native engine
                val total = carry + read
                // With carry 60 and read 700, total is 760, giving 2 frames of 320 samples and 120
                // left over.
                val nFrames = total / samplesPerFrame
                if (nFrames > 0) {
                    vox?.nativeProcess(shortBuf, nFrames)
                }

                // amplitude update at most every 150ms
                val now = SystemClock.elapsedRealtime()
                // lastAmplitudeMs starts at 0, so the first successful read reports a level
                // straight away.
                if (now - lastAmplitudeMs >= 150) {
                    lastAmplitudeMs = now
                    var sumSq = 0.0
                    // Only the newly read samples are measured, matching the divisor read.
                    for (i in carry until total) {
                        val s = shortBuf[i].toDouble()
                        sumSq += s * s
                    }
                    val rms = sqrt(sumSq / read)
                    // clamp to render safe range
                    val dB = if (rms > 0.1) {
                        (20.0 * log10(rms / 32767.0)).coerceIn(-60.0, 0.0)
                    } else -60.0
                    onAmplitudeUpdate?.invoke(dB)
                }
                // Continuing the example, carry becomes 120 and samples 640 to 759 move to the
                // front.
                carry = total - nFrames * samplesPerFrame
                shortBuf.copyInto(shortBuf, 0, total - carry, total)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Exception in captureLoop: ${e.message}", e)
        } finally {
            // always release native resources even on exception
            activeRecord = null
            // stop may already have stopped this recorder from the caller's thread; a repeated
            // stop's failure is ignored.
            try { record?.stop() } catch (_: Throwable) {}
            try { record?.release() } catch (_: Throwable) {}

            try {
                // Runs on every exit path, including failed startup and too many read errors.
                vox?.nativeForceIdle()
                vox?.nativeDeinit()
            } catch (e: Throwable) {
                Log.e(TAG, "vox cleanup failed: ${e.message}")
            }
            // cleared last on every exit, so isRunning tells that capture ended
            running = false
        }
    }

    /** 禁用 Android 回声消除/降噪/自动增益 */
    private fun disableAudioEffects(audioRecord: AudioRecord) {
        // Each effect is switched off on this recording's session independently, so one
        // unavailable or failing effect does not skip the others.
        val sessionId = audioRecord.audioSessionId
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler.create(sessionId)?.setEnabled(false)
            }
        } catch (_: Throwable) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(sessionId)?.setEnabled(false)
            }
        } catch (_: Throwable) {}
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl.create(sessionId)?.setEnabled(false)
            }
        } catch (_: Throwable) {}
    }
}
