/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat), which no registry serves. It drives
 * no camera device: it offers a back and a front lens without a torch, keeps track of which lens
 * is open, and its "photo" is a small grey placeholder JPEG (see PhotoResult). Only what
 * com.velrovia.teamup.camera uses is here.
 */
package io.fotoapparat

import android.content.Context
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPosition
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView

class Fotoapparat(
        context: Context,
        view: CameraView,
        focusView: FocusView?,
        private var lensPosition: LensPositionSelector,
        scaleType: ScaleType,
        private var cameraConfiguration: CameraConfiguration,
        private val cameraErrorCallback: (CameraException) -> Unit,
        private val logger: Logger
) {

    private var openLens: LensPosition? = null
    private var flash: Flash = Flash.Off

    /**
     * Opens the lens the selector picks. When it picks none, the error callback gets a
     * CameraException and nothing is opened.
     */
    fun start() {
        val lens = lensPosition(LENSES)
        if (lens == null) {
            cameraErrorCallback(CameraException("No lens matches the selector"))
            return
        }
        openLens = lens
        flash = cameraConfiguration.flashMode(FLASH_MODES) ?: Flash.Off
        logger.log("Started lens $lens, flash $flash")
    }

    fun stop() {
        logger.log("Stopped lens $openLens")
        openLens = null
    }

    fun autoFocus(): Fotoapparat {
        logger.log("Focused")
        return this
    }

    fun takePicture(): PhotoResult {
        logger.log("Took a picture with lens $openLens")
        return PhotoResult()
    }

    /**
     * Reopens on the lens and configuration given when the camera is open; otherwise they are
     * used by the next start.
     */
    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        this.cameraConfiguration = cameraConfiguration
        if (openLens != null) {
            stop()
            start()
        }
    }

    fun updateConfiguration(newConfiguration: UpdateConfiguration) {
        flash = newConfiguration.flashMode(FLASH_MODES) ?: flash
        logger.log("Flash is $flash")
    }

    fun getCapabilities(): PendingResult<Capabilities> {
        return PendingResult(Capabilities(FLASH_MODES))
    }

    fun isAvailable(selector: LensPositionSelector): Boolean {
        return selector(LENSES) != null
    }

    private companion object {
        val LENSES = listOf(LensPosition.Back, LensPosition.Front)
        val FLASH_MODES = setOf(Flash.Off)
    }
}
