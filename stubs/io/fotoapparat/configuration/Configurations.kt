/*
 * Stand-in for Fotoapparat's configurations (io.fotoapparat.configuration), which no registry
 * serves: the flash mode a lens opens with, and a change of it while open.
 */
package io.fotoapparat.configuration

import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.off

class CameraConfiguration(val flashMode: FlashSelector = off())

class UpdateConfiguration(val flashMode: FlashSelector)
