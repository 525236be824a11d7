// Stand-in for the Crashlytics crash reporting kit: this build sends no crash reports, so the kit
// only exists to be handed to Fabric.with.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
