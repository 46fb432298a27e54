/*
 * Robolectric tests of MainActivity's two permission paths. With RECORD_AUDIO granted, one second
 * of tone followed by one second of silence must give a level line, a last-segment line and
 * exactly one file in filesDir/segments. With no grant, the activity must request the permission,
 * and a denial must show the refusal text and create no directory.
 */
package com.sydelix.companion

import android.Manifest
import android.content.pm.PackageManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun grantedRecordsAndShowsSegment() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(PcmSource(speechThenSilence(1000, 1000)))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Polls the main looper, because the segment text arrives through runOnUiThread.
        await { "Last segment: seg_" in screenText(activity) }
        assertTrue("Level: " in screenText(activity))
        // A single file means the tone became one segment.
        assertEquals(1, File(activity.filesDir, "segments").list()!!.size)
        controller.destroy()
    }

    @Test fun refusedRecordsNothing() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Nothing was granted, so onCreate must have asked for exactly this permission.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue("refused" in screenText(activity))
        // start was never called, so the segments directory was never made.
        assertFalse(File(activity.filesDir, "segments").exists())
        controller.destroy()
    }
}
