package io.fabric.sdk.android;

import android.content.Context;

/**
 * Plain stand-in for Fabric's crash-reporting setup, which no package registry serves: it keeps
 * the kits that the app hands it and sends nothing anywhere.
 */
public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final Object[] kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context, kits);
        return singleton;
    }
}
