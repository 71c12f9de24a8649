/*
 * Stand-in for the Station-Z cloud-save SDK, which no registry serves. No cloud account exists
 * here: the save only lives on this phone, and backups are the .zip files in a local folder that
 * this stand-in owns under the app's files dir.
 */
package br.com.stationz.cloud;

import android.content.Context;

import java.io.File;

public final class StationCloud {
    private StationCloud() {}

    /** Where achievements are saved: 2 = the cloud, 1 = only on this phone, 0 = no footer. */
    public static int footerMode(Context context) {
        return 1;
    }

    /** The newest backup .zip, or null when there is none. */
    public static File lastBackup(Context context) {
        File[] zips = new File(context.getFilesDir(), "stationz_cloud")
                .listFiles((dir, name) -> name.endsWith(".zip"));
        File newest = null;
        if (zips != null) for (File f : zips) {
            if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
        }
        return newest;
    }
}
