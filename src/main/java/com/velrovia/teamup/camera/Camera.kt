package com.velrovia.teamup.camera

import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front

/**
 * The lenses CameraActivity switches between, each with the configuration it is opened with.
 */
sealed class Camera(
        val lensPosition: LensPositionSelector,
        val configuration: CameraConfiguration
) {

    object Back : Camera(back(), CameraConfiguration())

    object Front : Camera(front(), CameraConfiguration())
}
