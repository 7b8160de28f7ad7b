/*
 * Stand-in for Fotoapparat's results (io.fotoapparat.result), which no registry serves: a taken
 * photo is a small grey placeholder JPEG, and results are handed over on the main thread.
 */
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

private const val PHOTO_WIDTH = 64
private const val PHOTO_HEIGHT = 48

class PhotoResult internal constructor() {

    /**
     * Writes the placeholder photo to file. The result is null when it could not be written.
     */
    fun saveToFile(file: File): PendingResult<Unit> {
        val bitmap = Bitmap.createBitmap(PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            PendingResult(Unit)
        } catch (e: IOException) {
            Log.e("Fotoapparat", "Could not write the photo to $file", e)
            PendingResult(null)
        } finally {
            bitmap.recycle()
        }
    }
}

class PendingResult<T> internal constructor(private val result: T?) {

    /**
     * The callback runs later on the main thread, as it would once a real camera is done.
     */
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(result) }
    }
}
