package com.torsano.visitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 reads android.os.Build through the system class loader, whose plain android-all copy cannot
 * initialise outside Robolectric; under Robolectric it reads the SDK level of the sandbox instead.
 */
@Implements(className = "rx.internal.util.PlatformDependent")
public class ShadowRxPlatform {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
