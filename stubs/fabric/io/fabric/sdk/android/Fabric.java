package io.fabric.sdk.android;

import android.content.Context;

/**
 * Plain stand-in for Fabric's crash-reporting setup, which no package registry serves: it takes
 * the kits that the app hands it at start and sends nothing anywhere.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
