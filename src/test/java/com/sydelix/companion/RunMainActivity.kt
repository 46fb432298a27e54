/*
 * Runs MainActivity end to end on the WAV file named by the wav system property. It prints the
 * screen text before and after onDestroy, then each segment file's name and size. The input is
 * converted and fed through PcmSource with the microphone permission granted.
 */
package com.sydelix.companion

import android.Manifest
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

/** The start command (see README): MainActivity under Robolectric, fed the WAV file given with -Dwav. */
@RunWith(RobolectricTestRunner::class)
class RunMainActivity {
    @Test fun run() {
        // Converts to 16 kHz, 16-bit, mono, signed little-endian, which matches PcmSource's
        // assumption of 16 samples per ms.
        val wav = AudioSystem.getAudioInputStream(AudioFormat(16000f, 16, 1, true, false),
            AudioSystem.getAudioInputStream(File(checkNotNull(System.getProperty("wav")) { "Give a WAV file: -Dwav=FILE" })))
        val bytes = wav.readBytes()
        val samples = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val source = PcmSource(samples)
        ShadowAudioRecord.setSource(source)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits only until every sample has been read. A segment still open at that point is
        // closed by onDestroy through stop.
        await { source.done }
        println("Screen:\n" + screenText(controller.get()))
        controller.destroy()
        // Runs any callbacks still queued on the main thread before the screen is read again.
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen after onDestroy:\n" + screenText(controller.get()))
        // Names are seg_<ms>.wav with equal digit counts, so sorting by name sorts by start time.
        File(controller.get().filesDir, "segments").listFiles()!!.sorted().forEach { println("${it.name}: ${it.length()} bytes") }
    }
}
