/*
 * The camera is opened as soon as the view exists, and the preview starts in startSession, which
 * is called both when the camera opens and when the texture becomes available. It does nothing
 * until it has a camera and at least one surface, so whichever of the two comes last starts the
 * preview. The record button decides what to do from whether mediaRecorder is set. startRecording
 * prepares a recorder and rebuilds the session with the recorder's surface, onConfigured starts
 * the recorder and the timer, and stopRecording ends the session and hands the file on. All
 * camera, session and timer callbacks are posted to one main-looper handler, so the fields are
 * only read and written on the main thread.
 */
package com.lanvora.deepart.presentation.media.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanvora.deepart.R
import com.lanvora.deepart.ext.getSecondsTimer
import com.lanvora.deepart.ext.showToast
import com.lanvora.deepart.presentation.base.BaseFragment
import com.lanvora.deepart.util.AutoFitTextureView
import com.crashlytics.android.Crashlytics
import timber.log.Timber
import java.io.File

/**
 * Records a short video with camera2 into the app's Movies folder: a preview on the texture once it
 * is there, one record/stop control and the elapsed time. Recording stops at MAX_DURATION_MS at the
 * latest, then the activity gets the file.
 */
class CameraFragment : BaseFragment() {
    override val layoutId = R.layout.fr_camera

    /**
     * Camera, session and timer callbacks all run on this handler. Removing tick from it is how
     * stopRecording and onDestroyView cancel the next timer update.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays null until onOpened and becomes null again in onDestroyView. onConfigured checks it to
     * drop a session that arrives after the screen has closed.
     */
    private var cameraDevice: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * A non-null recorder means a recording is being set up or is running. The button and the
     * texture listener both branch on this.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * The output of the current recording. It becomes null when stop() fails, and stopRecording
     * then shows an error instead of handing the file on.
     */
    private var videoFile: File? = null
    /**
     * Starts at 1280x720 and is replaced in openCamera when the camera offers a recorder size no
     * wider than DEFAULT_WIDTH.
     */
    private var videoSize = Size(DEFAULT_WIDTH, DEFAULT_HEIGHT)
    /**
     * The elapsedRealtime value at the moment the recorder started, which tick measures against.
     */
    private var startedAt = 0L

    /**
     * These views are looked up again on every access through requireView, so they only work
     * between onViewCreated and onDestroyView.
     */
    private val textureView get() = requireView().findViewById<AutoFitTextureView>(R.id.texture)
    private val recordButton get() = requireView().findViewById<Button>(R.id.record)

    /**
     * Runs about once a second while recording and shows whole seconds only. At 4300 ms elapsed,
     * 4300 / 1000 gives 4, which is shown as 00:04.
     */
    private val tick = object : Runnable {
        override fun run() {
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            requireView().findViewById<TextView>(R.id.timer).text = (elapsed / 1000).getSecondsTimer()
            // The recording is stopped on the first tick at or past 10000 ms. Before that, the
            // tick posts itself again one second later.
            if (elapsed >= MAX_DURATION_MS) stopRecording() else handler.postDelayed(this, 1000)
        }
    }

    /**
     * The hosting activity has to implement this interface to get the file. Because of the as?
     * cast, any other activity gets nothing.
     */
    interface VideoFileCallback {
        fun onVideoRecorded(file: File)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recordButton.setOnClickListener { if (mediaRecorder == null) startRecording() else stopRecording() }
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // No preview session is started while recording, because startSession without a
                // recorder would close the recording session.
                if (mediaRecorder == null) startSession()
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            // Returning true lets the texture release its SurfaceTexture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // The texture listener is set first, so both routes into startSession are in place before
        // the camera can open.
        openCamera()
    }

    // MediaFragment asks for the camera permission before this screen opens.
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        val manager = requireContext().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // When the device lists no camera, an error toast is shown and nothing is opened.
        val cameraId = manager.cameraIdList.firstOrNull() ?: return showError(null)
        // Takes the first recorder size, in the order the map lists them, whose width is at most
        // 1280. For sizes 1920x1080, 1280x720 and 640x480 that is 1280x720. If no size fits, the
        // default is kept.
        manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(MediaRecorder::class.java)
            ?.firstOrNull { it.width <= DEFAULT_WIDTH }
            ?.let { videoSize = it }
        // The height is passed as the first argument and the width as the second.
        textureView.setAspectRatio(videoSize.height, videoSize.width)
        // The camera opens asynchronously, and the preview can only start once onOpened has stored
        // the device.
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                startSession()
            }

            override fun onDisconnected(camera: CameraDevice) = camera.close()

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                showError(null)
            }
        }, handler)
    }

    /**
     * The preview goes to the texture when it is available, and while recording the frames also go
     * to the recorder, which starts once the session is configured.
     */
    private fun startSession(recorder: MediaRecorder? = null) {
        // Returns when the camera is not open yet; onOpened calls this method again once it is.
        val camera = cameraDevice ?: return
        // The texture surface is included only once the texture exists. Its buffer is sized to
        // videoSize so the preview matches the recording. The recorder's surface is added only
        // while recording.
        val surfaces = listOfNotNull(
            textureView.surfaceTexture?.let { texture ->
                texture.setDefaultBufferSize(videoSize.width, videoSize.height)
                Surface(texture)
            },
            recorder?.surface
        )
        // With no surface at all there is nothing to capture into, so no session is made.
        if (surfaces.isEmpty()) return
        // The previous session is closed before a new one is created on the same device.
        session?.close()
        // TEMPLATE_RECORD is used while recording and TEMPLATE_PREVIEW otherwise. Every surface is
        // a target of the one repeating request.
        val template = if (recorder == null) CameraDevice.TEMPLATE_PREVIEW else CameraDevice.TEMPLATE_RECORD
        val request = camera.createCaptureRequest(template).apply { surfaces.forEach { addTarget(it) } }.build()
        camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
                // The screen may have closed meanwhile.
                if (cameraDevice == null) return configured.close()
                session = configured
                // The recorder starts only after the repeating request is running, once frames
                // flow to its surface. That is also when the elapsed-time count begins.
                configured.setRepeatingRequest(request, null, handler)
                recorder?.run {
                    start()
                    startedAt = SystemClock.elapsedRealtime()
                    recordButton.setText(R.string.stop)
                    handler.post(tick)
                }
            }

            // Failure only shows the error toast. No preview or recording follows.
            override fun onConfigureFailed(failed: CameraCaptureSession) = showError(null)
        }, handler)
    }

    private fun startRecording() {
        // Each file is named by the current time in milliseconds and placed in the app's own
        // Movies directory.
        val file = File(
            requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            "VID_${System.currentTimeMillis()}.mp4"
        )
        try {
            // MediaRecorder requires this order: source, then output format, then file and
            // encoding settings and encoder, then prepare() last.
            val recorder = MediaRecorder().apply {
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(file.absolutePath)
                setVideoEncodingBitRate(VIDEO_BIT_RATE)
                setVideoFrameRate(VIDEO_FRAME_RATE)
                setVideoSize(videoSize.width, videoSize.height)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                prepare()
            }
            // These fields are set only after prepare() succeeded. If it throws, mediaRecorder
            // stays null and the button keeps meaning "start".
            mediaRecorder = recorder
            videoFile = file
            // The session is rebuilt with the recorder's surface, and recording actually begins in
            // onConfigured.
            startSession(recorder)
        } catch (e: Exception) {
            showError(e)
        }
    }

    private fun stopRecording() {
        // The timer is cancelled first so that no further tick can call stopRecording again.
        handler.removeCallbacks(tick)
        val recorder = mediaRecorder ?: return
        // Clearing the field before stopping makes a second call, from the tick or the button,
        // return early.
        mediaRecorder = null
        // The session is closed before stop(), so no repeating request still targets the
        // recorder's surface.
        session?.close()
        session = null
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when no frame was recorded; the file is then useless.
            videoFile = null
            Timber.e(e)
        }
        // The recorder is released whether or not stop() succeeded.
        recorder.release()
        recordButton.setText(R.string.record)
        // Without a usable file the user sees the error toast. Otherwise the file goes to the
        // activity.
        val file = videoFile ?: return showError(null)
        (activity as? VideoFileCallback)?.onVideoRecorded(file)
    }

    private fun showError(e: Exception?) {
        // Only a real exception is logged and reported. The toast is shown for every call,
        // including calls with null.
        e?.let {
            Timber.e(it)
            Crashlytics.logException(it)
        }
        requireContext().showToast(R.string.error_try_again)
    }

    override fun onDestroyView() {
        // Tear-down order: the timer is cancelled, then the recorder, session and device are
        // released. Nulling cameraDevice makes a session configured later close itself.
        handler.removeCallbacks(tick)
        mediaRecorder?.release()
        mediaRecorder = null
        session?.close()
        cameraDevice?.close()
        cameraDevice = null
        super.onDestroyView()
    }

    companion object {
        private const val MAX_DURATION_MS = 10_000L
        private const val DEFAULT_WIDTH = 1280
        private const val DEFAULT_HEIGHT = 720
        private const val VIDEO_BIT_RATE = 5_000_000
        private const val VIDEO_FRAME_RATE = 30
    }
}
