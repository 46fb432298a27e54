/*
 * Shows microphone input level and the most recently closed segment from a RecorderEngine in a
 * single TextView. onCreate connects both engine callbacks and then either starts recording at
 * once, if RECORD_AUDIO is already granted, or requests the permission and starts when the reply
 * is a grant. level and lastSegment hold the two lines, and show() joins them into the screen
 * text. onDestroy stops the engine and shows the segment that stop hands back.
 */
package com.sydelix.companion

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

import java.io.File

/** Records speech segments into filesDir/segments, showing the input level and the last segment. */
class MainActivity : Activity() {
    private val recorder = RecorderEngine()
    private lateinit var screen: TextView
    private var level = ""
    private var lastSegment = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = TextView(this)
        setContentView(screen)
        // Both callbacks go through runOnUiThread, so the two text fields and the view are only
        // changed on the main thread.
        recorder.onAmplitudeUpdate = { dBFS -> runOnUiThread { level = "Level: %.1f dBFS".format(dBFS); show() } }
        recorder.onSegmentDone = { path, _, _, durationMs, _ -> runOnUiThread { showSegment(path, durationMs) } }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecorder()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults counts as a refusal because firstOrNull gives null. The
        // requestCode is not checked.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRecorder()
        else screen.text = "Microphone permission refused: not recording"
    }

    override fun onDestroy() {
        // When stop returns a segment, it is shown here directly, because this already runs on the
        // main thread.
        recorder.stop()?.let { showSegment(it.path, it.durationMs) }
        super.onDestroy()
    }

    private fun startRecorder() {
        val started = recorder.start(File(filesDir, "segments").path)
        screen.text = if (started) "Recording" else "Recorder failed to start: not recording"
    }

    private fun showSegment(path: String, durationMs: Long) {
        lastSegment = "Last segment: ${File(path).name} ($durationMs ms)"
        show()
    }

    /**
     * Empty lines are dropped, so before any level arrives only the segment line shows, and the
     * reverse.
     */
    private fun show() { screen.text = listOf(level, lastSegment).filter { it.isNotEmpty() }.joinToString("\n") }
}
