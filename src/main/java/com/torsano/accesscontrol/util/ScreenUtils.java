/*
 * Static helpers that read the display metrics once and cache them, remove scanned devices that
 * repeat an id, and check runtime permissions. All screen fields are filled together on the first
 * getDensity call. A handler on the main thread clears the loginPending flag when it receives
 * message 1.
 */
package com.torsano.accesscontrol.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torsano.accesscontrol.model.TallenoDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScreenUtils {
    private static int screenWidth, screenHeight, screenDpi;
    private static float density;
    public static String loginToOriginalAct = "LoginToOriginalAct";
    private static boolean loginPending = false;

    private static String pendingAct = null;
    /**
     * Runs on the main looper; only what == 1 is handled, and it clears loginPending. Other
     * message codes are ignored.
     */
    private static Handler resetHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: {
                    loginPending = false;
                }
                break;
            }
        }
    };
    private static double earthRadius = 6378.137;


    public static int getScreenWidth(Context cxt) {

        // A width of zero means the metrics have not been loaded; getDensity fills width, height,
        // dpi and density in one pass.
        if (screenWidth == 0) {
            getDensity(cxt);
        }

        return screenWidth;
    }

    /**
     * 对扫描结果进行去重类操作。
     */
    public static void removeDuplicateDevices(ArrayList<TallenoDevice> scanResults) {
        // Lists with fewer than two entries cannot hold duplicates.
        if (scanResults == null || scanResults.size() < 2)
            return;
        Iterator<TallenoDevice> iterator = scanResults.iterator();
        // The first device seen for each id is kept, and later ones are removed through the
        // iterator, e.g. ids A, B, A become A, B. Null entries stay in place, and HashMap accepts
        // a null id, so a second device with a null id is also removed.
        Map<String, TallenoDevice> deviceMap = new HashMap<>(scanResults.size());
        while (iterator.hasNext()) {
            TallenoDevice next = iterator.next();
            if (next != null) {
                final String key = next.getDeviceId();
                if (deviceMap.get(key) != null) {
                    iterator.remove();
                } else {
                    deviceMap.put(key, next);
                }
            }

        }
        if (deviceMap.size() > 0)
            deviceMap.clear();

    }

    /**
     * 是否支持运行时权限的API
     */
    public static boolean supportsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 检查运行时权限
     *
     * @param cxt  上下文
     * @param perm 权限
     */
    public static boolean hasPermission(Context cxt, String perm) {
        // Below API 23 permissions are granted at install, so the check returns true without
        // asking the context.
        return !supportsRuntimePermission() || cxt.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;

    }

    public static float getDensity(Context cxt) {


        // Density 0 marks the first call; the context must supply WINDOW_SERVICE to read the
        // default display.
        if (density == 0) {
            // 获取WindowManager
            WindowManager windowManager = (WindowManager) cxt
                    .getSystemService(Context.WINDOW_SERVICE);
            // 获得DisplayMetrics对象
            DisplayMetrics dm = new DisplayMetrics();
            // 获取默认显示对象到dm
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenDpi = dm.densityDpi;
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            density = dm.density;

        }

        return density;
    }
}
