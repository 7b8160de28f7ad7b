/*
 * Stand-in for Fotoapparat's lens capabilities (io.fotoapparat.capability), which no registry
 * serves.
 */
package io.fotoapparat.capability

import io.fotoapparat.parameter.Flash

class Capabilities(val flashModes: Set<Flash>)
