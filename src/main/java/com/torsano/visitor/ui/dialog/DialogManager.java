/*
 * Keeps at most one progress dialog in a static field. Showing one dismisses the previous one
 * first, and dismissing clears the field so a second dismiss does nothing.
 */
package com.torsano.visitor.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 全局唯一的加载对话框
 */
public class DialogManager {

    /**
     * Holds a reference to its context until dismissLoading runs.
     */
    private static ProgressDialog loadingDialog;

    public static void showLoading(Context context, String text, boolean cancelable) {
        dismissLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(text);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
