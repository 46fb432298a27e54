/*
 * Helpers for the Robolectric tests. PcmSource feeds ShadowAudioRecord from a fixed array, and the
 * other helpers generate tone-then-silence audio, read the activity's screen text and wait on the
 * main looper.
 */
package com.sydelix.companion

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

import java.time.Duration
import kotlin.math.sin

/** The microphone's stand-in: reads [samples] in order, advancing the clock by the audio read. */
class PcmSource(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    /**
     * Volatile so that done sees the position written by whichever thread calls readInShortArray.
     */
    @Volatile private var position = 0
    val done get() = position >= samples.size

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        // Once the array is used up, each read returns 0.
        val n = minOf(sizeInShorts, samples.size - position)
        samples.copyInto(audioData, offsetInShorts, position, position + n)
        position += n
        // Assumes 16 samples per ms, so a 512-sample read advances the clock by 32 ms. Integer
        // division drops any remainder under 16.
        ShadowSystemClock.advanceBy(Duration.ofMillis(n / 16L))
        return n
    }
}

/** 16 kHz audio: [speechMs] of a 440 Hz tone at about -15 dBFS, then [silenceMs] of silence. */
fun speechThenSilence(speechMs: Int, silenceMs: Int) = ShortArray((speechMs + silenceMs) * 16) {
    // Peak 8000 gives an RMS of 8000/√2 ≈ 5657, and 20·log10(5657/32767) ≈ -15.3 dBFS.
    if (it < speechMs * 16) (8000 * sin(2 * Math.PI * 440 * it / 16000)).toInt().toShort() else 0
}

fun screenText(activity: Activity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

/** Runs the main looper until [condition] holds, for at most about 10 s. */
fun await(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The sleep gives background threads time to run between idles. 1000 rounds of 10 ms make
        // the timeout of about 10 s.
        Thread.sleep(10)
    }
    fail("timed out")
}
