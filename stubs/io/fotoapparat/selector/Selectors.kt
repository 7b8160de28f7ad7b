/*
 * Stand-in for Fotoapparat's selectors (io.fotoapparat.selector), which no registry serves: a
 * selector picks one of the values a lens offers, or null when none fits.
 */
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash

enum class LensPosition { Back, Front }

typealias LensPositionSelector = Iterable<LensPosition>.() -> LensPosition?

typealias FlashSelector = Iterable<Flash>.() -> Flash?

fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }

fun front(): LensPositionSelector = { firstOrNull { it == LensPosition.Front } }

fun torch(): FlashSelector = { firstOrNull { it == Flash.Torch } }

fun off(): FlashSelector = { firstOrNull { it == Flash.Off } }

/**
 * The value of the first selector that picks one.
 */
fun <T> firstAvailable(vararg selectors: Iterable<T>.() -> T?): Iterable<T>.() -> T? = {
    selectors.asSequence().mapNotNull { it(this) }.firstOrNull()
}
