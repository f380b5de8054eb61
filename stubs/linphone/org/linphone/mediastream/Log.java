package org.linphone.mediastream;

/**
 * Stand-in for the liblinphone SDK's logger (org.linphone.mediastream.Log): writes to the Android log.
 */
public final class Log {
    private static final String TAG = "Linphone";

    public static void i(Object... objects) {
        android.util.Log.i(TAG, join(objects));
    }

    public static void w(Object... objects) {
        android.util.Log.w(TAG, join(objects));
    }

    public static void d(Object... objects) {
        android.util.Log.d(TAG, join(objects));
    }

    private static String join(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        return sb.toString();
    }
}
