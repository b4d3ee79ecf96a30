package com.crashlytics.android;

/**
 * Plain stand-in for the Crashlytics kit, which no package registry serves: the app only hands
 * it to Fabric.with at start.
 */
public class Crashlytics {
}
