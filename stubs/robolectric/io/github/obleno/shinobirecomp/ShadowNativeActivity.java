/*
 * Stand-in for the device's native-activity host under Robolectric: NativeActivity.onCreate needs
 * a dex class loader and loads the game's native code, which the JVM cannot do. This shadow runs
 * Activity's own onCreate instead, so GameActivity starts and its Java side runs.
 */
package io.github.obleno.shinobirecomp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Unlike Android's NativeActivity, whose onCreate takes the window's surface and loads the
 * manifest-named native library, this runs only Activity.onCreate.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
