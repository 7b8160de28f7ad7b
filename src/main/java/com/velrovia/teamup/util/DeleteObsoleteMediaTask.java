/*
 * Deletes the files passed to the task, but only those whose name also exists in the app's cache
 * directory; the rest are logged and skipped. It can be built from an Application directly or from
 * any Context.
 */
package com.velrovia.teamup.util;

import android.app.Application;
import android.content.Context;

import com.velrovia.teamup.TeamUpApplication;

import java.io.File;

/**
 * Background task that is meant to delete obsolete media files from the
 * cache directory of this app.
 */
public class DeleteObsoleteMediaTask extends MultiThreadedAsyncTask<File, Void, Void> {

    private Application app;

    public DeleteObsoleteMediaTask(Application app) {
        this.app = app;
    }

    public DeleteObsoleteMediaTask(Context context) {
        this.app = TeamUpApplication.get(context);
    }

    @Override
    protected Void doInBackground(File... params) {

        File cacheDir = app.getCacheDir();

        // Without the cache directory no file can be matched against it, so nothing is deleted.
        if (!cacheDir.exists()) {
            L.wtf("Could not retrieve cache dir or does not exist, skip deleting files!");
            return null;
        }

        if (params == null || params.length == 0) {
            L.i("No files given as parameters. See ya next time");
            return null;
        }

        for (File file : params) {
            // Missing paths and directories are skipped; only regular files are deleted.
            if (!file.exists() || !file.isFile()) {
                L.w("file.isFile() == false. This task only deletes files. Skipping file {0}");
                continue;
            }

            // Only the name is compared: a file is deleted if an entry with that name exists
            // directly in the cache directory.
            File fileInCacheDir = new File(cacheDir, file.getName());
            if (fileInCacheDir.exists()) {
                L.i("Deleting {0}", file.toString());
                // The result is only logged; a failed delete does not stop the loop.
                boolean deleted = file.delete();
                L.i("Delete success={0} for {1}", deleted, file);
            } else {
                L.w("Looks like the given file is not in the cache directory of this app. Ignoring file {0}", file.toString());
            }
        }

        return null;
    }
}
