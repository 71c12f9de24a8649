/*
 * Stand-in for the Station-Z cloud-save SDK's gate screen, which no registry serves. The gate
 * answers its caller with a result whose boolean extra RESTORED tells that a backup was restored;
 * nothing on this machine opens it, so the host delivers that result.
 */
package br.com.stationz.cloud;

import android.content.Context;
import android.content.Intent;

public final class StationCloudGate {
    private StationCloudGate() {}

    /** The Intent that opens the gate, to be started for a result. */
    public static Intent intent(Context context) {
        return new Intent("br.com.stationz.cloud.GATE").setPackage(context.getPackageName());
    }
}
