/*
 * Stand-in for Fotoapparat's camera parameters (io.fotoapparat.parameter), which no registry
 * serves.
 */
package io.fotoapparat.parameter

enum class Flash { Off, Torch }

enum class ScaleType { CenterCrop }
