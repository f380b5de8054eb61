/*
 * Turns scan and open outcomes into Intents. Scan results, failures and timeouts go to a service
 * in this app's own package under the scan-result action. Open outcomes go out as local broadcasts
 * under the open-result action. A status code of 1 marks success and 0 marks failure, and nothing
 * is sent when the context is null.
 */
package com.torsano.accesscontrol.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.task.ScanCache;

import java.util.ArrayList;
import java.util.List;

public class AccessBroadcaster {
    public static void startScanService(Context context, Intent target){
        if(context!=null&&target!=null){
            target.setAction("com.torsano.accesscontrol.action_scan_result_service");
            // Android 5.0 and later reject implicit service intents, and naming the package lets
            // this one resolve inside the app.
            target.setPackage(context.getPackageName());
            context.startService(target);
        }
    }
    public static void broadcastOpenFailed(Context context, String message){
        if(context!=null){
            Intent openResultIntent = new Intent();
            openResultIntent.putExtra("extra_msg", message);
            openResultIntent.putExtra("extra_open_status_code", 0);
            sendOpenResult(context, openResultIntent);
        }
    }

    public static void broadcastScanFailed(Context context, String message,boolean isManual){
        if(context!=null){
            Intent scanResultIntent = new Intent();
            scanResultIntent.putExtra("extra_msg", message);
            scanResultIntent.putExtra("extra_scan_status_code", 0);
            // The isManual argument travels under the extra_is_scan_timeout key, which is where
            // receivers read it.
            scanResultIntent.putExtra("extra_is_scan_timeout", isManual);
            startScanService(context,scanResultIntent);
        }
    }
    /**
     * The device list is not put into the Intent; receivers get only status code 1.
     */
    public static void broadcastOpenSuccess(Context context,List<ScanCache.ScannedDevice> devices){
        if(context!=null){
            Intent openResultIntent = new Intent();
            openResultIntent.putExtra("extra_open_status_code", 1);
            sendOpenResult(context, openResultIntent);
        }

    }
    /**
     * 发送扫描结果广播
     * @param context 发送者
     * @param scannedDevices 扫描结果
     * @param isManual 是否是手动触发的扫描，目前用于控制处理结束之后的恢复扫描按钮的状态
     */
    public static void broadcastScanResult(Context context,List<ScanCache.ScannedDevice> scannedDevices,boolean isManual){
        if(context!=null){
            //对扫描的设备信息做过滤用于传送
            int cacheListSize = scannedDevices == null ? 0 : scannedDevices.size();
            ArrayList<TallenoDevice> arrayList = new ArrayList<>(cacheListSize);
            if (cacheListSize > 0) {
                for (ScanCache.ScannedDevice scanned : scannedDevices) {
                    if (scanned != null) {
                        // Only entries with a target become TallenoDevice objects; the rest are
                        // dropped before deduplication.
                        if (scanned.getTarget() != null) {
                            arrayList.add(new TallenoDevice(scanned));
                        }
                    }
                }
                //进行去重
                ScreenUtils.removeDuplicateDevices(arrayList);
            }
            Intent scanResultIntent = new Intent();
            // For example, three scanned devices where two share an id arrive here as two entries.
            scanResultIntent.putParcelableArrayListExtra("extra_devices", arrayList);
            scanResultIntent.putExtra("extra_scan_status_code", 1);
            scanResultIntent.putExtra("extra_is_scan_timeout", isManual);
            startScanService(context,scanResultIntent);
        }
    }
    /**
     * 发送扫描设备超时广播
     * @param context 发送者
     */
    public static void broadcastScanTimeout(Context context,boolean isManual){
        if(context!=null){
            Intent scanResultTimeoutIntent = new Intent();
            scanResultTimeoutIntent.putExtra("extra_scan_status_code", 0);
            scanResultTimeoutIntent.putExtra("extra_is_scan_timeout", isManual);
            startScanService(context,scanResultTimeoutIntent);
        }
    }
    public static void sendOpenResult(Context context,Intent target){
        if(context!=null && target!=null){
            target.setAction("com.torsano.accesscontrol.action_open_result");
            // Local broadcasts reach only receivers registered with LocalBroadcastManager in the
            // same process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(target);
        }
    }

}
