/*
 * Turns access-control events into Android side effects: notifications with sounds, vibration, a
 * trigger sound, and package-scoped service intents and broadcasts that start or stop door scans,
 * operate a device, upload records and restart a process. One lazily created instance holds the
 * application context, four prebuilt sound URIs and a notification manager fetched on first use.
 * showNotice picks the sound, title and tap intent for each Notice. A static helper broadcasts
 * elevator results without needing the instance.
 */
package com.torsano.accesscontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;

import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.util.SoundQueue;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.Record;
import com.torsano.accesscontrol.task.TaskHost;

import java.util.List;

public class AccessControlManager {
    
    /**
     * Each constant may carry a string resource id, used as the notification text and ticker, and
     * an activity action for the tap intent. Constants built with the empty constructor keep id 0
     * and a null action, and showNotice returns early for all of them.
     */
    public enum Notice {
        TRIGGER,
        OPERATE_OVERTIME,
        NO_OPEN_DEVICE,
        PLEASE_RETRY_AFTER_NEAR_THE_DOOR(R.string.notice_please_retry_after_near_the_door),
        BE_TOO_FAR_AWAY(R.string.notice_please_approach_or_pwd),
        PLEASE_RETRY_AFTER_NEAR_THE_ELEVATOR(R.string.notice_please_retry_after_near_the_elevator),
        LOSE_UNAUTHORIZED(R.string.notice_lose_unauthorized),
        UNAUTHORIZED(R.string.notice_unauthorized),
        EMPTY_CONFIG(R.string.notice_empty_config),
        LOSE_AREA_UNMATCHED(R.string.notice_lose_area_unmatched),
        BLE_ERROR(R.string.notice_bluetooth_error),
        NO_LOGIN(R.string.notice_no_login, "com.torsano.android.action.logon"),
        NO_HOUSE(R.string.notice_no_house, "com.torsano.action.ADD_HOUSE"),
        UPLOAD_PLATE_FAILED(R.string.notice_upload_plate_failed),
        VIBRATE,
        FORCE_END,
        FAR_AWAY_DEVICE,
        DO_PARKLOCK_FAILE,
        DO_PARKLOCK_SCAN_SUUCESS;

        /**
         * Null unless the two-argument constructor set it; when set, showNotice opens this action
         * instead of the generic click action.
         */
        private String action;
        private int noticeResId;
        
        Notice() {}
        
        Notice(int noticeResId) {
            this.noticeResId = noticeResId;
        }
        
        Notice(int noticeResId, String action) {
            this.noticeResId = noticeResId;
            this.action = action;
        }
        
        public String getAction() {
            return action;
        }
        
        public int getNotice() {
            return noticeResId;
        }
    }
    
    private static AccessControlManager instance;
    
    public static boolean enabled = true;

    private Context context;
    private NotificationManager notificationManager;
    
    private Uri failureSoundUri;
    private Uri triggerSoundUri;
    private Uri noOpenDoorUri;
    private Uri noApproachDoorUri;
    
    private AccessControlManager(Context context) {
        this.context = context.getApplicationContext();
        String packageName = context.getPackageName();
        failureSoundUri = Uri.parse(String.format("android.resource://%1s/%1d", packageName, R.raw.failure));
        triggerSoundUri = Uri.parse(String.format("android.resource://%1s/%1d", packageName, R.raw.trigger));
        noOpenDoorUri = Uri.parse(String.format("android.resource://%1s/%1d", packageName, R.raw.no_open_door));
        noApproachDoorUri = Uri.parse(String.format("android.resource://%1s/%1d", packageName, R.raw.no_approach_door));
    }
    
    /**
     * Returns null unless target is non-null with a positive device number and a non-null unit id;
     * on null the caller falls back to a generic intent.
     */
    private Intent buildNotifyIntent(AccessTarget target) {
        Intent intent = null;
        if (target != null && target.getDeviceNo() > 0 && target.getUnitId() != null) {
            intent = new Intent("com.torsano.oeshop.action.DOOR_NOTIFY");
            intent.putExtra("flag", 1);
            intent.putExtra("unitID", target.getUnitId());
            intent.putExtra("deviceId", target.getDeviceNo());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
    
    /**
     * The first caller's context is the one kept; later calls return the same instance whatever
     * context they pass.
     */
    public static AccessControlManager getInstance(Context context) {
        if(instance == null) {
            instance = new AccessControlManager(context);
        }
        
        return instance;
    }

    /**
     * Needs only the TaskHost's context, not the singleton. On success it sends Notice.VIBRATE as
     * a Serializable extra along with the config's floors; on failure it sends only
     * OPERATE_OVERTIME.
     */
    public static void notifyOpenElevatorResult(TaskHost taskHost, LiftConfig config, boolean result) {
        Context context = taskHost.getContext();
        Intent intent = new Intent("com.torsano.accesscontrol.action.OPEN_ELEVATOR_RESULT");
        if (result) {
            intent.putExtra("extra_result", Notice.VIBRATE);
            
            List<Integer> floorList = config.getFloors();
            // Each element is unboxed into an int array, so floors [3, 5] become int[]{3, 5}; a
            // null element would throw NullPointerException.
            int[] floors = new int[floorList.size()];
            for(int i = 0; i < floorList.size(); i++) {
                floors[i] = floorList.get(i);
            }
            intent.putExtra("extra_config", floors);
        } else {
            intent.putExtra("extra_result", Notice.OPERATE_OVERTIME);
        }

        taskHost.log("notifySuccess sendBroadcast " + intent.getAction());

        // FLAG_RECEIVER_FOREGROUND exists only from API 16, so older versions send the broadcast
        // without it.
        if (Build.VERSION.SDK_INT >= 16) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        context.sendBroadcast(intent);
    }
    
    /**
     * Lazy lookup; showNotice and cancelAllNotices both call this before using the manager.
     */
    private void initNotificationManager() {
        if(notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }
    
    /**
     * 关闭扫描设备controller
     */
    public void stopScanDoor() {
        Intent intent = new Intent("com.torsano.accesscontrol.action_stop_scan_door");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }
    
    /**
     * 扫描设备controller
     */
    public void startScanDoor(int time){
        Intent intent = new Intent("com.torsano.accesscontrol.action_scan_door");
        intent.setPackage(context.getPackageName());
        // The timeout is forwarded unchanged; this method neither checks nor converts it.
        intent.putExtra("extra_scan_time_out", time);
        context.startService(intent);
    }
    
    /**
     * 上传开门记录
     */
    public void uploadDoorRecord(int type, Record record) {
        // Only types 1 and 3 start the upload service; any other type returns without doing
        // anything.
        switch (type) {
            case 1:
            case 3:
                
                Intent intent = new Intent("com.torsano.accesscontrol.action.UPLOAD_DOOR_RECORD");
                intent.addCategory("com.torsano.accesscontrol.category.UPLOAD_DOOR_RECORD");
                intent.putExtra("extra_config", record);
                intent.setPackage(context.getPackageName());
                context.startService(intent);
                break;
        }
    }
    
    /**
     * Only nine constants reach the notification code: BE_TOO_FAR_AWAY,
     * PLEASE_RETRY_AFTER_NEAR_THE_DOOR, LOSE_UNAUTHORIZED, BLE_ERROR, NO_LOGIN, NO_HOUSE,
     * UNAUTHORIZED, UPLOAD_PLATE_FAILED and LOSE_AREA_UNMATCHED. VIBRATE and TRIGGER act and then
     * return, every other constant returns silently, and target is read only by the two proximity
     * cases.
     */
    public void showNotice(Notice notice, AccessTarget target) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String contentTitle = null;
        // The failure sound is the default; only the two proximity cases replace it.
        Uri sound = failureSoundUri;
        Intent intent = null;
        PendingIntent pIntent = null;

        switch (notice) {
            case BE_TOO_FAR_AWAY:
                sound = noApproachDoorUri;
                intent = buildNotifyIntent(target);
                contentTitle = context.getString(R.string.notice_too_far);
                break;
            case PLEASE_RETRY_AFTER_NEAR_THE_DOOR:
                sound = noOpenDoorUri;
                intent = buildNotifyIntent(target);
                break;
            case LOSE_UNAUTHORIZED:
                break;
            case BLE_ERROR:
                break;
            case NO_LOGIN:
            case NO_HOUSE:
                break;
            case UNAUTHORIZED:
                break;
            case UPLOAD_PLATE_FAILED:
                break;
            case LOSE_AREA_UNMATCHED:
                break;
            case VIBRATE:
                Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern is 0 ms delay, 200 ms on, 300 ms off, 400 ms on; repeat index -1 plays
                // it once.
                vibrator.vibrate(new long[] {0, 200, 300, 400}, -1);
                return;
            case TRIGGER:
                // Returns right after starting playback, so no notification is posted for this
                // notice.
                new SoundQueue(context).play(R.raw.trigger);
                return;
            default:
                return;
        }
        
        // Reached when no target intent was built. NO_LOGIN and NO_HOUSE open the action stored on
        // their Notice, and the rest open the generic click action. NEW_TASK plus CLEAR_TOP lets
        // the tap start or reuse the activity from outside any activity.
        if (intent == null) {
            String action = notice.getAction();
            if (action == null) {
                intent = new Intent("com.torsano.oeshop.action.DOORSERVICE_NOTIFY_CLICK");
            } else {
                intent = new Intent(action);
            }
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT makes equal intents share one PendingIntent, and
        // the latest notice replaces its extras.
        pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Only BE_TOO_FAR_AWAY sets a title; every other posted notice shows the app name.
        contentTitle = contentTitle == null ? context.getString(R.string.app_name) : contentTitle;
        
        builder.setSmallIcon(R.drawable.ic_oe_app)
                .setContentTitle(contentTitle)
                .setContentText(context.getText(notice.getNotice()))
                .setTicker(context.getText(notice.getNotice()))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pIntent)
                .setSound(sound);
        
        initNotificationManager();
        
        try {
            // The id 168 is fixed, so each notice cancels and replaces the previous one and at
            // most one is shown. Any Throwable from the manager is printed and swallowed.
            notificationManager.cancel(168);
            notificationManager.notify(168, builder.build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public void operateDoor(TallenoDevice config) {
        // The extra key is spelled extra_operator_deivce; a receiver must read exactly that key.
        Intent intent = new Intent("com.torsano.accesscontrol.action_operator_door");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_operator_deivce", config);
        context.startService(intent);
    }

    public void restartProcess() {
        Intent intent = new Intent("com.torsano.accesscontrol.action.RESTART_PROCESS");
        intent.setPackage(context.getPackageName());
        // The broadcast is limited to this package, so only this app's receivers get it.
        context.sendBroadcast(intent);
    }
 
    public void cancelAllNotices() {
        initNotificationManager();
        // Removes every notification this app has posted, not only id 168.
        notificationManager.cancelAll();
    }
}
