/*
 * Stand-in for Fotoapparat's camera failure (io.fotoapparat.exception.camera), which no registry
 * serves.
 */
package io.fotoapparat.exception.camera

class CameraException(message: String) : RuntimeException(message)
