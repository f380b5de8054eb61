/*
 * Fetches the latest version record from the version service and, when it is newer than the
 * installed build and has a download URL, either shows an update dialog or downloads the APK in
 * the background, then launches the package installer on a checked file. Control runs from
 * checkUpdate to showUpdateDialog; the dialog's confirm button leads to installApk when a valid
 * downloaded file exists, otherwise to confirmDownload and downloadApk, which streams the file
 * through an OkHttp client with a progress listener into downloadPath plus visitor.apk. Whether a
 * download is running is shared through the "is_download" preference and the static isDownloading
 * flag: both are set before a request is enqueued and cleared when it fails or its copy ends, and
 * the constructor first reconciles them with any DownloadManager task stored under "downloadId".
 * Every install through installApk first checks the file with isApkValid for package name, version
 * code and signing certificates.
 */
package com.torsano.visitor.ui.component.updateapp;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.model.config.StoragePaths;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.UpdateBean;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.network.VersionApi;
import com.torsano.visitor.ui.component.updateapp.client.ProgressClientFactory;
import com.torsano.visitor.ui.component.updateapp.listener.impl.ProgressListenerAdapter;
import com.torsano.visitor.ui.dialog.NoticeDialog;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.NetworkUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 应用内升级
 */
public class AppUpdater {
    /**
     * Target directory on external storage; it ends in a separator so that downloadPath +
     * "visitor.apk" and new File(downloadPath, "visitor.apk") name the same file, which is the
     * only file this class downloads, checks and installs.
     */
    public static final String downloadPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + File.separator + StoragePaths.Dirs.apkDirPath + File.separator;
    /**
     * Recreated by each showUpdateDialog call; null until a version check finds a newer build with
     * a URL.
     */
    UpdateDialog updateDialog;
    /**
     * 1 for a download the user asked for (toast, progress notification, install on finish), 2 for
     * a silent download on Wi-Fi; set at the start of downloadApk.
     */
    private int downloadType = 0;
    // 通知
    NotificationManager notificationManager;
    /**
     * Holds the single progress notification posted under id 10000; created by initNotification,
     * which the constructor calls, so it is non-null for the life of an instance.
     */
    NotificationCompat.Builder notificationBuilder;

    Context context;

    /**
     * Built once per instance; checkUpdate uses it for the version request.
     */
    VersionApi updateService;
    /**
     * Private preference file shared by every instance; it holds "is_download" and "downloadId".
     */
    SharedPreferences preferences;
    /**
     * Mirrors the "is_download" preference. It is re-read from preferences before each decision,
     * because another AppUpdater instance may have changed it. Shared by all instances, so while a
     * download of this process runs a new instance keeps the preference set.
     */
    static boolean isDownloading = false;

    /**
     * Only the constructor reconciles the flag with DownloadManager, so a flag left set by a
     * process that stopped mid-download is cleared when the next instance is created, unless a
     * stored DownloadManager task is still running.
     */
    public AppUpdater(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.torsano.visitor",
                Context.MODE_PRIVATE);
        updateService = ApiClient.createVersionApi();
        // 检查系统下载任务状态
        if (!isDownloading) {
            isDownloadInProgress(this.context);
        }
        // This must be read after isDownloadInProgress. That call resets "is_download" to false
        // unless the DownloadManager task stored under "downloadId" is still running; it is
        // skipped while this process downloads, since that download stores no id.
        isDownloading = preferences.getBoolean("is_download", false);
        // 初始化通知栏
        initNotification();
    }

    /**
     * Read only by unregisterDownloadReceiver, and only when non-null.
     */
    BroadcastReceiver downloadReceiver;

    /**
     * Set by downloadApk: true for type 1 so the listener posts progress, false for type 2 so it
     * cancels the notification instead.
     */
    boolean showProgress = false;

    /**
     * 更新通知栏下载进度
     */
    public void updateProgress(long current, long total) {
        // Called from the download listener on each progress event. Between 0 and total the text
        // reads "downloading"; when current reaches total the text switches to "complete" and
        // tapping the notification opens the installer for visitor.apk; with current at 0 only the
        // bar is updated.
        if (current != total && current > 0) {
            notificationBuilder.setContentText(context
                    .getString(R.string.update_downing));
        } else if (current == total && current > 0) {
            // 下载完毕后，变换通知形式
            notificationBuilder.setContentText(context
                    .getString(R.string.down_complete));

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Points at the same file that downloadApk writes.
            Uri uri = Uri.fromFile(new File(downloadPath, "visitor.apk"));
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // 执行动作
            PendingIntent resultIntent = PendingIntent.getActivity(context, 0,
                    install, 0);
            notificationBuilder.setContentIntent(resultIntent);
        }

        // Percentage of bytes done, truncated: 512000 of 2048000 bytes gives 0.25 * 100 = 25, and
        // 2047999 of 2048000 stays at 99 until the last chunk arrives.
        int realProgress = (int) (current * 1.0 / total
                * 1.0 * 100);
        notificationBuilder.setProgress(100, realProgress, false);
        // Id 10000 is the one the listener cancels, so every update replaces a single
        // notification.
        notificationManager.notify(10000, notificationBuilder.build());

    }

    /**
     * Launches the system installer only when visitor.apk exists and isApkValid accepts it against
     * the server's version code; otherwise, or on any exception such as no activity handling the
     * intent, shows the error_apk_file toast.
     */
    private void installApk(UpdateBean updateInfo) {
        try {
            File apkFile = new File(downloadPath, "visitor.apk");
            if (apkFile != null && apkFile.exists()
                    && isApkValid(downloadPath + "visitor.apk", updateInfo.getVerCodeIntVal())) {
                Intent it = new Intent("android.intent.action.VIEW");
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse("file://" + apkFile.toString());
                it.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(it);
            } else {
                Toast.makeText(context,
                        context.getString(R.string.error_apk_file), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_apk_file), Toast.LENGTH_SHORT).show();
        }
    }

    public interface UpdateCallback {
        //1-开始更新，2-没有网络或者已是最新版或服务错误
        void onUpdateState(int state);
        }

        /**
         * 检查是否要升级
         */
        public void checkUpdate (final Context context, final UpdateCallback callback){
            // Requests the version record on an io thread and handles the result on the main
            // thread, where dialogs and toasts must be created. A successful response goes to
            // showUpdateDialog, which reports state 1 or 2 itself; a failed response or a stream
            // error reports 2; a null success response reports nothing.
            updateService.getVersion("3").subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseAction<BaseResponse<UpdateBean>>(context) {
                        @Override
                        public void onSuccessedCall(BaseResponse<UpdateBean> response) {
                            handleSuccess(response);
                        }

                        @Override
                        public void onFailedCall(BaseResponse<UpdateBean> response) {
                            handleFailure(response);
                        }

                        public void handleSuccess (BaseResponse < UpdateBean > response) {
                            if (response != null) {
                                UpdateBean updateInfo = response.getData();
                                // Any exception escaping showUpdateDialog is dropped here.
                                try {
                                    // 升级处理
                                    showUpdateDialog(updateInfo, callback);
                                } catch (Exception e) {
                                }

                            }
                        }

                        public void handleFailure (BaseResponse < UpdateBean > response) {
                            if (callback != null) {
                                callback.onUpdateState(2);
                            }
                        }
                    }, new ErrorAction(context) {
                        @Override
                        public void onError(Throwable error) {
                            if (callback != null) {
                                callback.onUpdateState(2);
                            }
                        }
                    });


        }


        /**
         * When false, a Wi-Fi check without a valid local APK shows the dialog instead of starting
         * a silent download; it starts out true.
         */
        private boolean dialogShowable = true;

        /**
         * 显示更新对话框
         */
        private void showUpdateDialog (UpdateBean updateInfo, final UpdateCallback callback){
            // Any exception, such as the package lookup failing or a null force-upgrade field in
            // updateInfo, is printed and leaves the callback without a state.
            try {
                // 获取版本信息
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                // 比较版本,应用版本>=服务器版本，不升级
                if (pinfo.versionCode >= updateInfo.getVerCodeIntVal()) {
                    // Example: installed versionCode 12 against a server code of 12 ends here with
                    // state 2; against 13 the check goes on.
                    if (callback != null) {
                        callback.onUpdateState(2);
                    }
                    return;
                }
                final String url = updateInfo.getDownLoadUrl();
                // A null or empty download URL also ends with state 2; state 1 is reported before
                // any dialog or download, whichever follows.
                if (url != null && !url.equals("")) {
                    if (callback != null) {
                        callback.onUpdateState(1);
                    }
                    // 强制升级
                    final boolean isForce = updateInfo.getForceUpgrade().equals("1");
                    // 升级版本如果是强制升级，不可取消，不可返回
                    String title = String.format(context.getString(R.string.update_dialog_title), updateInfo.getVersion());
                    // The result is cast to UpdateDialog, so createDialog must return that class
                    // for these arguments; a ClassCastException would land in the outer catch.
                    updateDialog =
                            (UpdateDialog) BaseDialog.createDialog(context,
                                    3, title, new BaseDialog.DialogListener() {
                                        // UpdateDialog calls onConfirm when the confirm button is
                                        // pressed, not when the dialog appears.
                                        @Override
                                        public void onConfirm(Dialog dialog) {
                                            // For forced updates, sets the mShowing field declared
                                            // on the dialog's direct superclass to false by
                                            // reflection before anything else; if the field is
                                            // missing or cannot be set, the exception is ignored
                                            // and the handler continues.
                                            if (isForce) {
                                                try {
                                                    //反射修改底层mShowing变量
                                                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                                    field.setAccessible(true);
                                                    field.set(dialog, false);
                                                } catch (Exception e) {
                                                }
                                            }
                                            // Re-read at click time because a download may have
                                            // started or ended since the dialog appeared; while
                                            // one runs, the click goes to confirmDownload, where
                                            // downloadApk, once reached, shows the "downloading"
                                            // toast instead of installing a half-written file.
                                            isDownloading = preferences.getBoolean("is_download", false);
                                            File apk = new File(downloadPath, "visitor.apk");

                                            // 强制升级
                                            if (isForce) {
                                                // Installs straight away only when the file exists,
                                                // no download is running and isApkValid accepts it
                                                // for the server version; any other case asks for a
                                                // download of type 1.
                                                if (apk != null && apk.exists() && !isDownloading
                                                        && isApkValid(downloadPath + "visitor.apk", updateInfo.getVerCodeIntVal())) {
                                                    installApk(updateInfo);
                                                } else {
                                                    confirmDownload(updateInfo, 1);
                                                }
                                            } else {
                                                // 可退出升级
                                                if (apk != null && apk.exists() && !isDownloading
                                                        && isApkValid(downloadPath + "visitor.apk", updateInfo.getVerCodeIntVal())) {
                                                    installApk(updateInfo);
                                                } else {
                                                    confirmDownload(updateInfo, 1);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onDismiss(Dialog dialog) {

                                        }

                                        @Override
                                        public void onClose(Dialog dialog) {
                                            // Closing only dismisses; for forced updates
                                            // setForceUpdate hides the cancel button that triggers
                                            // this.
                                            dialog.dismiss();
                                        }
                                    });

                    // Off Wi-Fi, or for a forced update, the dialog is always shown. On Wi-Fi it
                    // is shown when a valid visitor.apk is already on disk or dialogShowable is
                    // false; otherwise confirmDownload runs with type 2, which downloads silently
                    // without showing the dialog.
                    if (!NetworkUtils.isWifiConnected(context) || isForce) {
                        updateDialog.show();
                    } else {
                        File apk = new File(downloadPath, "visitor.apk");
                        if (apk != null && apk.exists() && isApkValid(downloadPath + "visitor.apk", updateInfo.getVerCodeIntVal())) {
                            updateDialog.show();
                        } else if (!dialogShowable) {
                            updateDialog.show();
                        } else {
                            confirmDownload(updateInfo, 2);
                        }
                    }

                    //设置显示内容
                    if (updateDialog.isShowing()) {
                        // Message and force mode are applied only when the dialog is showing,
                        // since the views they set are assigned in UpdateDialog.onContentCreated;
                        // after a silent download start neither is set.
                        updateDialog.setMessage(updateInfo.getContent());
                        updateDialog.setForceUpdate(isForce);
                    }
                    // 获取window
                    Window dialogWindow = updateDialog.getWindow();
                    // 获得屏幕宽高
                    // 获得窗口的布局参数管理器
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    // The window is sized even when not shown: width is 80% of the screen and
                    // height 1.2 times that, e.g. a 1080-pixel-wide screen gives 864 by 1036 (864
                    // * 1.2 = 1036.8, truncated).
                    lp.width = (int) (DeviceUtils.getScreenWidth(context) * 0.8);
                    lp.height = (int) (lp.width * 1.2);
                    dialogWindow.setAttributes(lp);
                } else {
                    if (callback != null) {
                        callback.onUpdateState(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 下载最新的安装包
         */
        private void downloadApk (final UpdateBean updateInfo,final int type){
            // Runs on the main thread, from a dialog click or from showUpdateDialog; only the body
            // copy in onResponse runs on an OkHttp thread.
            try {
                downloadType = type;
                //判断是否正在下载
                isDownloading = preferences.getBoolean("is_download", false);
                // A user-started request while another download runs only shows the "downloading"
                // toast; a silent one returns quietly just below.
                if (isDownloading && downloadType == 1) {
                    Toast.makeText(context, R.string.update_downing, Toast.LENGTH_LONG).show();
                    return;
                }

                if (isDownloading && downloadType == 2) {
                    return;
                }


                // 下载
                File downloadDir = new File(downloadPath);
                // The result of mkdirs is not used; if the directory cannot be made, opening the
                // output stream in onResponse throws and the download is reported as failed.
                if (downloadDir != null && !downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                // 手动下载时在通知栏显示进度
                if (downloadType == 1) {
                    // A user-requested download shows progress in the notification and a "started"
                    // toast.
                    showProgress = true;
                    Toast.makeText(context, R.string.update_start, Toast.LENGTH_LONG).show();
                } else {
                    showProgress = false;
                    // A silent download is dropped if Wi-Fi has gone since the check in
                    // showUpdateDialog, before the flag is set.
                    if (!NetworkUtils.isWifiConnected(context)) {
                        return;
                    }
                }
                // Receives progress from the client made by ProgressClientFactory; it reads the
                // showProgress field on each event, so a later downloadApk call on the same
                // instance changes what an earlier download displays.
                ProgressListenerAdapter listener = new ProgressListenerAdapter() {
                    @Override
                    public void onProgressChanged(long current, long total, boolean isDone) {
                        // Progress shows only while the app is in the foreground; otherwise the
                        // notification is cancelled on each event, so it stays hidden while the
                        // app is in the background.
                        if (showProgress && isAppInForeground(context)) {
                            updateProgress(current, total);
                        } else {
                            if (notificationManager != null) {
                                notificationManager.cancel(10000);
                            }
                        }
                    }

                    @Override
                    public void onStart(long current, long total, boolean isDone) {
                        super.onStart(current, total, isDone);
                    }

                    @Override
                    public void onFinish(long current, long total, boolean isDone) {
                        super.onFinish(current, total, isDone);
                        // Installs automatically only for a type 1 download that reports done with
                        // current equal to total while the app is in the foreground; installApk
                        // still checks the file.
                        if (current == total && isDone && isAppInForeground(context) && type == 1) {
                            installApk(updateInfo);
                        }
                    }
                };
                String downLoadUrl = updateInfo.getDownLoadUrl();
                // Request.Builder.url throws for a malformed or null URL; that exception reaches
                // this method's outer catch before the flag is set.
                Request request = new Request.Builder()
                        .url(downLoadUrl).build();
                //删除旧版本文件
                File apk = new File(downloadPath, "visitor.apk");
                // The old file is deleted before the flag is set, so a stale APK can no longer be
                // installed while the new one downloads.
                if (apk != null && apk.exists()) {
                    apk.delete();
                }
                // Flag and preference are committed before enqueueing, so another instance or a
                // later dialog click sees the download as running.
                isDownloading = true;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("is_download", true);
                editor.commit();
                //使用自定义progressClient
                ProgressClientFactory.createClient(listener)
                        .newCall(request)
                        .enqueue(new Callback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                // Clears the flag on a network failure and also when onResponse
                                // fails to copy the body.
                                isDownloading = false;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("is_download", false);
                                editor.commit();
                                // This runs on an OkHttp thread; the toast needs the main one.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.update_faile, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // Only the builder text is changed; no notify call follows, so the
                                // shown notification changes only if another progress event posts
                                // it.
                                if (notificationBuilder != null) {
                                    notificationBuilder.setContentText(context.getString(R.string.update_faile));
                                }
                            }

                            @Override
                            public void onResponse(Response response) {
                                // Runs on an OkHttp worker thread and copies the response body
                                // into visitor.apk.
                                int bytesRead;
                                long totalRead = 0;
                                InputStream is = null;
                                FileOutputStream fos = null;
                                try {
                                    byte[] buf = new byte[1024];
                                    is = response.body().byteStream();
                                    response.body().contentLength();
                                    // 下载地址 文件名
                                    File downloadDir = new File(downloadPath);
                                    if (downloadDir != null && !downloadDir.exists()) {
                                        downloadDir.mkdirs();
                                    }
                                    File apkFile = null;
                                    apkFile = new File(downloadPath, "visitor.apk");
                                    //删除旧版本文件
                                    File apk = new File(downloadPath, "visitor.apk");
                                    if (apk != null && apk.exists()) {
                                        apk.delete();
                                    }
                                    fos = new FileOutputStream(apkFile);

                                    // read returns -1 at end of stream; each chunk of bytesRead
                                    // bytes is appended, e.g. a 2500-byte body is written as 1024,
                                    // 1024 and 452 bytes.
                                    while ((bytesRead = is.read(buf)) != -1) {
                                        fos.write(buf, 0, bytesRead);
                                        totalRead += bytesRead;
                                    }
                                    fos.flush();
                                } catch (Exception e) {
                                    // A failed copy is reported like a failed request, and its
                                    // partial file is removed.
                                    new File(downloadPath, "visitor.apk").delete();
                                    // Wrapping the exception lets onFailure clear the flag and
                                    // post the failure toast; the finally block then clears the
                                    // flag once more.
                                    onFailure(response.request(), new IOException(e));
                                } finally {

                                    // The flag is cleared whether the copy succeeded or not.
                                    // Installs go through isApkValid before using a file.
                                    isDownloading = false;
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("is_download", false);
                                    editor.commit();
                                    // Close errors are ignored; the preference was already cleared
                                    // above.
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    } catch (IOException e) {

                                    }
                                    try {
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    } catch (IOException e) {

                                    }
                                }
                            }
                        });

            } catch (Exception e) {
            }

        }


        /**
         * The field is not cleared afterwards, and Context.unregisterReceiver throws
         * IllegalArgumentException for a receiver that is no longer registered, so this should run
         * once per registration.
         */
        public void unregisterDownloadReceiver () {
            if (downloadReceiver != null) {
                context.unregisterReceiver(downloadReceiver);
            }
        }


        /**
         * 确认是否下载
         */
        public void confirmDownload ( final UpdateBean updateInfo, final int type){
            //提示是否连接网络等
            if (!DeviceUtils.isNetworkAvailable(context)) {
                // With no network at all, only the service error toast is shown and nothing
                // downloads. On mobile data a notice dialog asks first; on Wi-Fi the download
                // starts at once. The type passes through unchanged to downloadApk.
                Toast.makeText(context, R.string.msg_service_error, Toast.LENGTH_LONG).show();
            } else if (!NetworkUtils.isWifiConnected(context) && DeviceUtils.isNetworkAvailable(context)) {
                ((NoticeDialog) NoticeDialog.createDialogWithResId(context,
                        2,
                        R.string.down_title_tip,
                        new BaseDialog.DialogListener() {
                            @Override
                            public void onConfirm(Dialog dialog) {
                                // On mobile data the download starts only from the notice dialog's
                                // onConfirm callback.
                                downloadApk(updateInfo,type);
                            }

                            @Override
                            public void onDismiss(Dialog dialog) {

                            }

                            @Override
                            public void onClose(Dialog dialog) {

                            }
                        })).setMessage(R.string.down_title)
                        .setCancelText(R.string.cancel)
                        .setConfirmText(R.string.down_continue)
                        .show();
            } else {
                downloadApk(updateInfo,type);
            }
        }


        /**
         * Reconciles the preferences with the DownloadManager task whose id is stored under
         * "downloadId", and returns whether it is running. No stored id (-1) or no matching row
         * resets the id to -1 and "is_download" to false.
         */
        public boolean isDownloadInProgress (Context context){

            boolean isDownloadInProgress = false;
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            SharedPreferences.Editor editor = preferences.edit();
            try {
                long downloadId = preferences.getLong("downloadId", -1);
                downloadQuery.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(downloadQuery);
                if (cursor == null || !cursor.moveToFirst()) {
                    editor.putLong("downloadId", -1);
                    editor.putBoolean("is_download", false);
                    editor.commit();
                } else {
                    int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    switch (cursor.getInt(columnReason)) {
                        // A task that has failed, finished, paused or is still pending is removed
                        // from DownloadManager and forgotten, so only a running task keeps the
                        // flag set.
                        case DownloadManager.STATUS_FAILED:
                        case DownloadManager.STATUS_SUCCESSFUL:
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING: {
                            downloadManager.remove(downloadId);
                            editor.putLong("downloadId", -1);
                            editor.putBoolean("is_download", false);
                            editor.commit();
                            isDownloadInProgress = false;
                            break;
                        }
                        // A running task sets "is_download" to true even if it was false.
                        case DownloadManager.STATUS_RUNNING: {
                            isDownloadInProgress = true;
                            preferences.edit().putBoolean("is_download", true).commit();
                            break;
                        }
                        // Any other status returns false and leaves both preferences as they were.
                        default:
                            isDownloadInProgress = false;

                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                // Any exception, such as a missing status column, resets both preferences as if no
                // task existed.
                editor.putLong("downloadId", -1);
                editor.putBoolean("is_download", false);
                editor.commit();

            }

            return isDownloadInProgress;
        }

        /**
         * 验证apk文件的有效性
         *
         * @param apkPath APK文件路径
         */
        public boolean isApkValid (String apkPath,int vercode){
            // Reads the archive's package info from the file without installing it; null info, as
            // for a missing or partial file, counts as invalid.
            boolean isValid = false;
            try {
                PackageManager pManager = context.getPackageManager();
                PackageInfo pInfo = pManager.getPackageArchiveInfo(apkPath,
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                if (pInfo != null) {
                    Log.i("updater", "download apk version code is:" + pInfo.versionCode);
                    String packageName = pInfo.applicationInfo.packageName;
                    PackageInfo installedInfo = pManager.getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
                    // Valid only if the archive's versionCode is at least the server's, its
                    // package name is this app's and its signer set equals the installed one; e.g.
                    // archive 13 against server 13 passes the version test, 12 fails it.
                    isValid = pInfo.versionCode >= vercode && packageName.equals(context.getPackageName())
                            && signaturesMatch(pInfo.signatures, installedInfo.signatures);
                }
            } catch (Exception e) {
                isValid = false;
            }
            return isValid;
        }

        private boolean signaturesMatch (Signature[] archive, Signature[] installed){
            // Null or empty arrays never match.
            if (archive == null || installed == null || archive.length == 0 || installed.length == 0) {
                return false;
            }
            // Compares as sets, so order and duplicates are ignored: {A, B} matches {B, A}, but
            // {A} does not match {A, B}.
            return new HashSet<Signature>(Arrays.asList(archive))
                    .equals(new HashSet<Signature>(Arrays.asList(installed)));
        }

        /**
         * Called from the constructor; sets the icon and "download started" title shared by every
         * progress update.
         */
        public void initNotification () {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_oe_app);
            notificationBuilder.setContentTitle(context.getString(R.string.down_start));
            Notification note = notificationBuilder.build();
            note.flags = Notification.FLAG_AUTO_CANCEL;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        /**
         * Foreground here means that some running task, among up to 100 returned by
         * getRunningTasks, has both its top and base activity in this package; an empty list gives
         * false.
         */
        public boolean isAppInForeground (final Context context) {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(100);
            boolean isInForeground = false;
            for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
                if (taskInfo.topActivity.getPackageName().equals(context.getPackageName())
                        && taskInfo.baseActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                } else {
                    isInForeground = false;
                }
            }
            return isInForeground;
        }
    }
