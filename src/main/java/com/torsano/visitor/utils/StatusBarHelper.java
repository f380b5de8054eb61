/*
 * Changes the status bar of one activity's window. setTranslucent lets content draw under the bar
 * by toggling layout flags on the decor view, and setColor sets the bar color directly, which
 * needs API 21 as the class annotation marks.
 */
package com.torsano.visitor.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * 状态栏设置
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StatusBarHelper {

    private Window window;

    public StatusBarHelper(Activity activity) {
        window = activity.getWindow();
    }

    /**
     * 内容是否延伸到状态栏下
     */
    public void setTranslucent(boolean translucent) {
        View decorView = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int visibility = decorView.getSystemUiVisibility();
        // Only the two layout flags are added or cleared; any other visibility bits already set
        // are kept.
        decorView.setSystemUiVisibility(translucent ? visibility | flags : visibility & ~flags);
    }

    public void setColor(int color) {
        window.setStatusBarColor(color);
    }
}
