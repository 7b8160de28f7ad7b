/*
 * Manages the camera permission for one activity. A caller checks hasCameraPermission, asks with
 * requestCameraPermission, and passes the activity's permission callback to resultGranted.
 * resultGranted accepts only results for REQUEST_CODE whose first entry is the camera. On a grant
 * it hides the no_permission label. On a denial it shows that label and a dialog that either asks
 * again, opens the app's system settings, or finishes the activity.
 */
package com.velrovia.teamup.camera

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.velrovia.teamup.R

class CameraPermissionsDelegate(private val activity: Activity) {

    fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE)
    }

    /**
     * Returns true only for a granted camera result of this delegate's request. Every other case
     * returns false, including a denial that opens a dialog, so the caller learns of a later grant
     * only through another callback.
     */
    fun resultGranted(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CODE)
            return false

        // An empty result array returns false before the label lookup, so no dialog is shown.
        if (grantResults.size < 1)
            return false

        // Only the first entry is compared, matching the single-permission array sent by
        // requestCameraPermission.
        if (permissions[0] != Manifest.permission.CAMERA)
            return false

        val noPermissionLabel = activity.findViewById<TextView>(R.id.no_permission)

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            noPermissionLabel.visibility = View.GONE
            return true
        } else {
            // ask the user for the camera permission
            val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)

            // Rationale is offered while the system will still prompt again. When it is false, a
            // new request is answered without a prompt, so only the settings route remains.
            if (shouldShowRationale) {
                AlertDialog.Builder(activity)
                    .setTitle("Permissie gevraagd")
                    .setMessage("Om een foto te maken heeft de app uw toestemming nodig om de camera te gebruiken.")
                    .setPositiveButton("Toestaan", DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // Asking again sends a fresh result back through the activity to
                        // resultGranted.
                        requestCameraPermission()
                    })
                    .setNegativeButton("Weigeren", DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()

                        // The guard skips finish when the activity is already ending or gone.
                        if (!activity.isDestroyed && !activity.isFinishing)
                            activity.finish()
                    })
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle("Camera permissie geweigerd")
                    .setMessage("Om een foto te maken heeft de app uw permissie nodig om de camera te gebruiken. U heeft geen permissie gegeven. Klik op 'Instellingen' om alsnog permissie te geven.")
                    .setPositiveButton("Sluiten", DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()

                        // A new request would be refused without a prompt, so closing ends the
                        // activity.
                        if (!activity.isDestroyed && !activity.isFinishing)
                            activity.finish()
                    })
                    .setNegativeButton("Instellingen", DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()

                        // The app's page in the system settings is where the permission can still
                        // be given.
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null)))
                        // The activity ends right after the settings page opens, so coming back
                        // from settings does not resume it.
                        if (!activity.isDestroyed && !activity.isFinishing)
                            activity.finish()
                    })
                    .show()
            }

            // set the camera permission label again
            noPermissionLabel.visibility = View.VISIBLE
        }

        return false
    }

    companion object {
        /**
         * The request code that resultGranted compares with the callback's requestCode.
         */
        private var REQUEST_CODE = 10
    }
}
