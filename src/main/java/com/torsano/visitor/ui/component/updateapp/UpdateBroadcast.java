/*
 * Handles DownloadManager broadcasts for the app's own update download and starts the system
 * installer when the archive passes checks. onReceive clears the download flags in the "torsano"
 * preferences and reads a per-download status saved under the download id. For a completion
 * broadcast it calls handleDownloadStatus, which installs only when the download succeeded and
 * that saved status is 1, and otherwise removes the download. installUpdate launches the installer
 * only if isNewerArchive accepts the file's package name, signatures and version code.
 */
package com.torsano.visitor.ui.component.updateapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * 接收下载应用完成
 *
 */
public class UpdateBroadcast extends BroadcastReceiver {

    /**
     * Loaded again on each onReceive from the context it is given.
     */
    private SharedPreferences preferences;

    /**
     * status is the value saved in preferences for this id (-1 if none); a successful download
     * leads to install only when it is 1.
     */
    private void handleDownloadStatus(long id, Context context, int status) {
        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = null;
        try {
            query.setFilterById(id);
            cursor = manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int downloadstatus = cursor.getInt(columnIndex);
                switch (downloadstatus) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if (status == 1) {
                            installUpdate(context);
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                    // Every state other than success, including still running or pending, removes
                    // the download and any partial file.
                    default:
                        manager.remove(id);
                        break;
                }
            } else {
                // An id with no row in DownloadManager is also removed.
                manager.remove(id);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 安装更新
     */
    public void installUpdate(Context context) {
        // The existence check uses File(dir, name), but isNewerArchive gets a concatenated string,
        // so both refer to the same file only when downloadPath ends with a separator.
        File destFile = new File(AppUpdater.downloadPath, "oesy.apk");
        int clientVersion = 0;
        try {
            // If the installed package can't be found, clientVersion stays 0, so any archive that
            // passes the other checks is accepted.
            clientVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (destFile.exists()) {
            //检查下载的应用版本号
            if(isNewerArchive(AppUpdater.downloadPath + "oesy.apk", clientVersion, context)){
                Intent installApkIntent = new Intent();
                installApkIntent.setAction(Intent.ACTION_VIEW);
                installApkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // A new-task flag is set because the context here is a receiver context, not an
                // activity.
                installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                installApkIntent.setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive");
                context.startActivity(installApkIntent);
            }
        }

    }

    public boolean isNewerArchive(String archiveFilePath,int clientVersion,Context context) {
        try {
            //新apk版本号
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(archiveFilePath,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Log.i("tom", "download apk version code is:"+packageInfo.versionCode);
                String packageName = packageInfo.applicationInfo.packageName;
                // An archive for a different package is never installed.
                if (!context.getPackageName().equals(packageName)) {
                    return false;
                }
                PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // The archive must carry signatures that exactly match the installed app's,
                // element by element and in the same order.
                if (packageInfo.signatures == null || packageInfo.signatures.length == 0
                        || !Arrays.equals(packageInfo.signatures, installedInfo.signatures)) {
                    return false;
                }
                // Equal versions pass too: installed 12 and archive 12 gives true, archive 11
                // gives false.
                if (packageInfo.versionCode >= clientVersion) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is used when the broadcast carries no download id.
        long id = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        preferences = context.getSharedPreferences("torsano", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // These two flags are cleared for any broadcast, not only completions, but take effect
        // only at the commit below.
        editor.putBoolean("is_download", false);
        editor.putLong("downloadId", -1);
        // The per-download status is stored under the id turned into a string, for example "42".
        int status = preferences.getInt(id + "", -1);
        Log.i("tom", intent.getAction());
        // The saved status entry is removed only after a completion has been handled.
        if (intent.getAction() == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            handleDownloadStatus(id, context, status);
            editor.remove(id + "");
        }
        // commit writes the flag changes and the key removal together, synchronously.
        editor.commit();
    }
}
