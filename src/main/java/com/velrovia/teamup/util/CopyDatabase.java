/*
 * Copies the app's velrovia_teamup.db database file to the root of external storage as a new file,
 * then reports the outcome in a long toast. doInBackground does the copy and records a message,
 * which onPostExecute shows afterwards.
 */
package com.velrovia.teamup.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.velrovia.teamup.database.task.DBTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CopyDatabase extends DBTask<Void, Void, Void> {

    private Context context;
    private String resultMessage;

    public CopyDatabase(Context context) {
        super(context);

        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Any failure here, such as a missing source file or no storage access, is caught
            // below and becomes the toast text instead of propagating.
            File from = context.getDatabasePath("velrovia_teamup.db");

            // The millisecond clock is appended directly, giving names like
            // velrovia_teamup<millis>.db, so each run writes a separate file.
            File newDbFile = new File(Environment.getExternalStorageDirectory(), "velrovia_teamup" + System.currentTimeMillis() + ".db");

            copyFile(from, newDbFile);

            resultMessage = "Database copied!";
        } catch (Exception e) {
            resultMessage = "Database not copied: " + e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // This runs on the UI thread after doInBackground, so resultMessage has already been set.
        Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
    }

    private void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            // Copies the whole source, from position 0 up to its current size, in one call.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Both channels are closed in finally, whether or not the transfer throws.
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }
    }
}
