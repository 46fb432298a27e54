/*
 * Robolectric tests of RecorderEngine. The first feeds speech and silence through PcmSource and
 * checks segment length, file size, reported levels and that the registered AEC, NS and AGC
 * effects are created but left disabled. The second checks that start fails when the directory
 * cannot be made and that a capture error stops a started engine. CreatedAudioEffects intercepts
 * effect setup so the test can count the instances.
 */
package com.sydelix.companion

import android.media.audiofx.AudioEffect
import android.os.Parcel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowAudioRecord

import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecorderEngineTest.CreatedAudioEffects::class])
class RecorderEngineTest {
    /** ShadowAudioEffect lists created effects only up to SDK 29; this lists them on SDK 35. */
    @Implements(AudioEffect::class)
    class CreatedAudioEffects : ShadowAudioEffect() {
        @RealObject lateinit var effect: AudioEffect

        /**
         * Returns 0 so that effect construction succeeds, and records every instance created.
         */
        @Implementation
        protected fun native_setup(
            self: Any, type: String, uuid: String, priority: Int, session: Int, deviceType: Int,
            deviceAddress: String, id: IntArray, desc: Array<Any>, attribution: Parcel, probe: Boolean
        ): Int { created += effect; return 0 }

        /**
         * Lives in the companion object, so the list is shared across tests and never cleared
         * here.
         */
        companion object { val created = mutableListOf<AudioEffect>() }
    }

    @get:Rule val tmp = TemporaryFolder()

    @Test fun recordsSpeechInWholeFramesWithEffectsDisabled() {
        for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS, AudioEffect.EFFECT_TYPE_AGC)) {
            // Registers an AEC, an NS and an AGC descriptor so the engine finds all three
            // available.
            ShadowAudioEffect.addEffect(AudioEffect.Descriptor("$type", "${UUID.randomUUID()}", AudioEffect.EFFECT_INSERT, "", ""))
        }
        ShadowAudioRecord.setSource(PcmSource(speechThenSilence(1000, 1000)))
        // 30 ms at 16 kHz is 480 samples, and a 500 ms read of 8000 samples leaves 320 over for
        // the next frame.
        val engine = RecorderEngine(frameMs = 30)  // reads of 500 ms hold 16 2/3 frames
        val levels = CopyOnWriteArrayList<Double>()
        val paths = CopyOnWriteArrayList<String>()
        engine.onAmplitudeUpdate = { levels += it }
        engine.onSegmentDone = { path, _, _, _, _ -> paths += path }
        assertTrue(engine.start(tmp.root.path))
        await { paths.isNotEmpty() }
        val last = engine.stop()!!
        assertEquals(paths.single(), last.path)
        // 1830 ms is 61 frames of 30 ms, because segments only ever hold whole frames.
        assertEquals(1830L, last.durationMs)
        // The reported byte count includes the 44-byte header.
        assertEquals(File(last.path).length(), last.bytesWritten)
        // The tone reads about -15.3 dBFS, and silence reads as exactly -60.0.
        assertEquals(-15.3, levels.first(), 0.1)
        assertEquals(-60.0, levels.last(), 0.0)
        assertEquals(3, CreatedAudioEffects.created.size)
        assertTrue(CreatedAudioEffects.created.none { it.enabled })
    }

    @Test fun failedStartOrCaptureLeavesItStopped() {
        // The parent is an ordinary file, so the directory cannot be created and start must return
        // false.
        assertFalse(RecorderEngine().start(File(tmp.newFile(), "segments").path))
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // -3 is AudioRecord's ERROR_INVALID_OPERATION, so capture fails after start has
            // already returned true.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = -3
        })
        val engine = RecorderEngine()
        assertTrue(engine.start(tmp.root.path))
        await { !engine.isRunning }
    }
}
