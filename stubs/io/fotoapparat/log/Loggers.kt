/*
 * Stand-in for Fotoapparat's logging (io.fotoapparat.log), which no registry serves.
 */
package io.fotoapparat.log

import android.util.Log

interface Logger {
    fun log(message: String)
}

/**
 * Logs to the device log.
 */
fun logcat(): Logger = object : Logger {
    override fun log(message: String) {
        Log.d("Fotoapparat", message)
    }
}
