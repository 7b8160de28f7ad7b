/*
 * Runs a camera screen that is started for a result. The output JPEG path and the starting lens
 * are read from the intent, and a Fotoapparat session is built on that lens. Capturing hides the
 * controls, saves the picture, stops the camera and shows the image with accept and reject
 * buttons. Reject restores the controls and restarts the camera, and accept returns the file path.
 * The camera is started and stopped only once permissionsGranted is true, and any camera error
 * finishes the screen with RESULT_CODE_ERROR.
 */
package com.velrovia.teamup.camera

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.velrovia.teamup.R
import com.velrovia.teamup.gone
import com.velrovia.teamup.onCheckedChanged
import com.velrovia.teamup.onClick
import com.velrovia.teamup.visible
import com.velrovia.teamup.util.L
import com.crashlytics.android.Crashlytics
import com.squareup.picasso.Picasso
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.selector.torch
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.File
import java.util.UUID

private const val LOGGING_TAG = "Fotoapparat Example"

class CameraActivity : AppCompatActivity() {

    private val permissionsDelegate = CameraPermissionsDelegate(this)
    /**
     * Guards every start and stop call, so the lifecycle methods never drive the camera before
     * permission is granted.
     */
    private var permissionsGranted = false

    /**
     * Defaults to the back lens, may be switched to the front lens from the intent before the
     * Fotoapparat is built, and is flipped by changeCamera.
     */
    private var activeCamera: Camera = Camera.Back
    private lateinit var fotoapparat: Fotoapparat
    /**
     * Assigned in sanitizeIntentParameters and reused for every capture, so a retake after reject
     * saves to the same path.
     */
    private lateinit var file: File
    private var startFrontFacing = false
    private var useTorch = false

    /**
     * Resolved on first use, so none of these may be read before setContentView.
     */
    private val cameraView by lazy { findViewById<CameraView>(R.id.cameraView) }
    private val focusView by lazy { findViewById<FocusView>(R.id.focusView) }
    private val capture by lazy { findViewById<View>(R.id.capture) }
    private val switchCamera by lazy { findViewById<View>(R.id.switchCamera) }
    private val torchSwitch by lazy { findViewById<CompoundButton>(R.id.torchSwitch) }
    private val accept by lazy { findViewById<View>(R.id.accept) }
    private val reject by lazy { findViewById<View>(R.id.reject) }
    private val result by lazy { findViewById<ImageView>(R.id.result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.camera_activity)

        permissionsGranted = permissionsDelegate.hasCameraPermission()

        if (permissionsGranted) {
            cameraView.visibility = View.VISIBLE
        } else {
            // Without permission the camera view stays hidden until onRequestPermissionsResult
            // reports a grant.
            permissionsDelegate.requestCameraPermission()
        }

        // The intent picks the lens the camera is built on.
        sanitizeIntentParameters()

        // Built even when permission is missing, but only started later from onStart or the
        // permission result.
        fotoapparat = Fotoapparat(
            context = this,
            view = cameraView,
            focusView = focusView,
            lensPosition = activeCamera.lensPosition,
            scaleType = ScaleType.CenterCrop,
            logger = logcat(),
            cameraConfiguration = activeCamera.configuration,
            cameraErrorCallback = onError())

        capture.onClick(takePicture())
        switchCamera.onClick(changeCamera())
        torchSwitch.onCheckedChanged(toggleFlash())
        accept.onClick(accept())
        reject.onClick(reject())
    }

    /**
     * Logs the exception, reports it to Crashlytics, returns it to the caller under EXTRA_ERROR
     * and closes the screen.
     */
    private fun onError(): (CameraException) -> Unit = {
        L.e(it, "Error with camera")
        Crashlytics.logException(it)
        setResult(RESULT_CODE_ERROR, Intent().putExtra(EXTRA_ERROR, it))
        finish()
    }

    private fun sanitizeIntentParameters() {
        L.d("Extras: " + intent.extras)

        // With no extras the picture goes to the cache directory under a random UUID name.
        val dir = intent?.getStringExtra(EXTRA_DIR) ?: cacheDir.path
        val fileName = intent?.getStringExtra(EXTRA_FILENAME) ?: UUID.randomUUID().toString()
        // The check ignores case, so "shot" becomes "shot.jpg" while "SHOT.JPG" is kept as it is.
        val fileNameWithExtension = if (!fileName.endsWith(".jpg", ignoreCase = true)) "$fileName.jpg" else fileName

        file = File(dir, fileNameWithExtension)

        startFrontFacing = intent?.getBooleanExtra(EXTRA_START_WITH_FRONT_FACING_CAMERA, false) ?: false
        if (startFrontFacing)
            activeCamera = Camera.Front

        L.i("Saving file to ${file.path}")
    }

    /**
     * The controls are hidden first so the lens or torch cannot change while the picture is taken,
     * focused and written. The whenAvailable block runs only after the file is saved, and stopping
     * the camera there freezes the preview behind the result.
     */
    private fun takePicture(): () -> Unit = {
        capture.gone()
        switchCamera.gone()
        torchSwitch.gone()

        fotoapparat
                .autoFocus()
                .takePicture()
                .saveToFile(file)
                .whenAvailable {
                    fotoapparat.stop()
                    loadTakenPicture(file)
                }
    }

    private fun loadTakenPicture(file: File) {
        // Keeps the view changes on the main thread whichever thread the save callback runs on.
        runOnUiThread {
            // Accept and reject are offered only once the file is written, and the picture view
            // that reject() hid is shown again.
            accept.visible()
            reject.visible()
            result.visible()
            // The memory cache is skipped because a retake overwrites the same path, and a cached
            // bitmap would show the old shot.
            Picasso.with(this)
                    .load(file)
                    .skipMemoryCache()
                    .into(result)
        }
    }

    /**
     * Undoes takePicture. The torch switch follows useTorch alone here, not the lens capabilities.
     * The pending Picasso load is cancelled so a late load cannot refill the hidden view, and the
     * file itself is left in place.
     */
    private fun reject(): () -> Unit = {
        accept.gone()
        reject.gone()
        capture.visible()
        switchCamera.visible()
        if (useTorch)
            torchSwitch.visible()
        else
            torchSwitch.gone()

        result.gone()
        Picasso.with(this).cancelRequest(result)
        result.setImageBitmap(null)

        fotoapparat.start()
    }

    /**
     * The full path is returned under the same key that carried the input file name.
     */
    private fun accept(): () -> Unit = {
        setResult(RESULT_CODE_ACCEPTED, Intent().putExtra(EXTRA_FILENAME, file.path))
        finish()
    }

    /**
     * switchTo moves the running session to the other lens. The views are checked again because
     * the new lens may lack a torch, and the switch is reset to off.
     */
    private fun changeCamera(): () -> Unit = {
        activeCamera = when (activeCamera) {
            is Camera.Front -> Camera.Back
            is Camera.Back -> Camera.Front
        }
        fotoapparat.switchTo(
                lensPosition = activeCamera.lensPosition,
                cameraConfiguration = activeCamera.configuration
        )

        adjustViewsVisibility()
        torchSwitch.isChecked = false

        Log.i(LOGGING_TAG, "New camera position: " + when (activeCamera) {
            is Camera.Front -> "front"
            is Camera.Back -> "back"
        })
    }

    private fun toggleFlash(): (CompoundButton, Boolean) -> Unit = { _, isChecked ->
        fotoapparat.updateConfiguration(UpdateConfiguration(
                flashMode = if (isChecked) {
                    // Uses the torch if the current lens supports it and otherwise leaves the
                    // flash off.
                    firstAvailable(
                            torch(),
                            off()
                    )
                } else {
                    off()
                }
        ))

        Log.i(LOGGING_TAG, "Flash is now " + if (isChecked) "on" else "off")
    }

    override fun onStart() {
        super.onStart()
        // On the first launch without permission nothing starts here, so
        // onRequestPermissionsResult has to start the camera itself.
        if (permissionsGranted) {
            fotoapparat.start()
            adjustViewsVisibility()
        }
    }

    override fun onStop() {
        super.onStop()
        if (permissionsGranted) {
            fotoapparat.stop()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A denial leaves the camera stopped and its view hidden.
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            permissionsGranted = true
            fotoapparat.start()
            adjustViewsVisibility()
            cameraView.visible()
        }
    }

    private fun adjustViewsVisibility() {
        // Capabilities arrive asynchronously. The torch switch is shown only when useTorch is set
        // and the lens lists Flash.Torch, and null capabilities leave its visibility unchanged.
        fotoapparat.getCapabilities().whenAvailable {
            if (it != null) {
                torchSwitch.visibility = when (useTorch && it.flashModes.contains(Flash.Torch)) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            } else {
                Log.e(LOGGING_TAG, "Couldn't obtain capabilities.")
            }
        }

        // The switch button is only ever shown here and never hidden, so it stays hidden on
        // devices without a front lens.
        if (fotoapparat.isAvailable(front()))
            switchCamera.visible()
    }

    companion object {
        // Inputs
        const val EXTRA_DIR = "dir"
        /**
         * Serves both as the input name of the file and as the output key for its full path.
         */
        const val EXTRA_FILENAME = "filename"
        const val EXTRA_START_WITH_FRONT_FACING_CAMERA = "start_with_front_facing_camera"

        // Outputs
        const val RESULT_CODE_ACCEPTED = 2 // Photo accepted, path to file included in filename parameter
        const val RESULT_CODE_REJECTED = 3
        const val RESULT_CODE_CANCELLED = 4
        const val RESULT_CODE_ERROR = 5 // Error
        const val EXTRA_ERROR = "error"
    }
}
