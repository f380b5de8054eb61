/*
 * Runs as a background Android service that takes action intents, keeps per-type door, park, lift
 * and park-lock configs in memory, a file cache and preferences, and drives scan and open tasks.
 * onStartCommand hands each intent to executeAction, which saves or clears configs, starts or
 * stops a ScanDoorTask through startScan, or opens one given device through openDoorByDevice. Both
 * of those paths pick a strategy from the config type and give it to the tasks as notifier. The
 * shared AccessControlManager.enabled flag and the two ScanCache queues link scanning and opening.
 * Lifecycle hooks add an overlay window, a daily restart alarm and a self-restart when the task is
 * removed.
 */
package com.torsano.accesscontrol.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.R;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.OperationCallback;
import com.torsano.accesscontrol.task.ScanDoorTask;
import com.torsano.accesscontrol.task.OpenDoorTask;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.strategy.DoorAccessStrategy;
import com.torsano.accesscontrol.strategy.LiftStrategy;
import com.torsano.accesscontrol.strategy.ParkLockStrategy;
import com.torsano.accesscontrol.strategy.ParkStrategy;
import com.torsano.accesscontrol.util.FileCache;
import com.torsano.accesscontrol.util.ScreenUtils;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.ParkConfig;
import com.torsano.accesscontrol.model.ParkLockConfig;
import com.torsano.accesscontrol.receiver.ScreenStateReceiver;

import java.util.Calendar;
import java.util.Locale;

public class DeviceService extends Service implements ScreenStateReceiver.ScreenStateListener {
    private final String callbackAction = "com.torsano.accesscontrol.action_callback";
    // 按配置类型保存当前所有的配置项
    private SparseArray<BaseConfig> configs = new SparseArray<>();
    // 用于配置不同的开门方式对应开门的配置项
    private SparseArray<Integer> openModeTypes = new SparseArray<>();
    /**
     * scanThread is the standing scan made by startScan and cleared by stopScan; openDoorByDevice
     * ends it before an open.
     */
    private ScanDoorTask scanThread;
    private volatile boolean screenOpenDoor;
    private boolean initialized;
    private SharedPreferences preferences;
    private int sensitivity = 1000;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    private RelativeLayout overlayView;
    private OpenDoorTask lockThread;
    /**
     * scanTaskQueue is replaced for each fresh scan, while openTaskQueue is created once and reset
     * for every open.
     */
    private ScanCache scanTaskQueue;
    private ScanCache openTaskQueue;

    private SensorManager sensorManager;
    private boolean sensorRegistered;

    /**
     * Mirrors the stored setting around 3000: 5000 - value + 1000, so the default 3000 gives 3000,
     * 1000 gives 5000 and 5000 gives 1000.
     */
    private int computeSensitivity(int value) {
        return 5000 - value + 1000;
    }

    /**
     * lastEventTime gates operator intents through isCooldownElapsed, and lastOpenTime feeds the
     * 2000 ms guard in openDoorByDevice. Both start at 0, so the first cooldown check passes.
     */
    private long lastEventTime;
    private long lastOpenTime;

    /**
     * 判断距离上次动作是否超过2500毫秒
     */
    public boolean isCooldownElapsed() {
        long currentTime = System.currentTimeMillis();
        // Math.abs also treats a clock set back by more than 2500 ms as elapsed.
        long elapsedTime = Math.abs(currentTime - lastEventTime);
        if (elapsedTime > 2500) {
            return true;
        }
        return false;
    }

    /**
     * 绑定设备开门
     * @param triggerMode 触发方式
     * @param config 配置项
     * @param deviceData 要操作的设备
     * @param isFromSelf 是否由自己触发
     */
    private void openDoorByDevice(final int triggerMode, BaseConfig config, TallenoDevice deviceData, boolean isFromSelf) {
        // Returns with no side effect when the config, the device or its data is missing.
        if (null == config
                || deviceData == null
                || deviceData.getDeviceData() == null) {
            return;
        }
        // 使用设备的区域号
        config.setAreaId(deviceData.getUnitId());
        config.setFromSelf(isFromSelf);
        // A door config is forced to type 1; any other config keeps its own type, so the switch
        // builds the strategy its class fits. These setters change the caller's object, which may
        // be the one cached in configs.
        if (config instanceof AccessConfig) config.setType(1);
        // 创建不同的策略，disposer
        BaseStrategy disposer = null;
        // Types other than 1 to 4 leave disposer null, and that null is still passed to the tasks.
        // Each type must match the config's class, or the cast throws ClassCastException.
        switch (config.getType()) {
            case 1:
                disposer = new DoorAccessStrategy((AccessConfig) config);
                break;
            case 2:
                disposer = new ParkStrategy((ParkConfig) config);
                break;
            case 3:
                disposer = new LiftStrategy((LiftConfig) config);
                break;
            case 4:
                disposer = new ParkLockStrategy((ParkLockConfig) config);
                break;
        }
        // 停止扫描任务
        if (scanThread != null) {
            // The standing scan is ended before the guard below, so even an open that is skipped
            // stops it and leaves enabled set to true.
            scanThread.endTask();
        }
        AccessControlManager.enabled = true;
        // 开门任务仍在运行且距离上次开门不到2秒, 就不操作
        if (lockThread != null && !lockThread.isStopped() && !lockThread.isFinished() && (System.currentTimeMillis() - lastOpenTime < 2000)) {
            return;
        }
        // 创建开门任务, 停止之前的任务
        if (lockThread != null) {
            // A live task that gets this far is more than 2000 ms old, so it is ended before the
            // new task takes the shared queue.
            lockThread.endTask();
        }
        config.setTriggerMode(triggerMode);
        // Reuses and clears the open queue, then points its target at this device; this must
        // happen before the tasks below receive the queue.
        this.prepareOpenQueue();
        openTaskQueue.setTarget(new AccessTarget(deviceData.getDeviceData()));
        // 创建变量final, 可以在内部类使用
        final ScanDoorTask scanTask = new ScanDoorTask(DeviceService.this, config, openTaskQueue, true);
        scanTask.setNotifier(disposer);
        scanTask.setNotifier(disposer);
        // 重置扫描时间
        scanTask.resetScanInterval(-1);
        // The open task holds the scan task and the same queue; its OperationCallback ends that
        // scan when opening finishes, so the two tasks stop together.
        lockThread = new OpenDoorTask(DeviceService.this, config, openTaskQueue, scanTask);
        lockThread.setNotifier(disposer);
        lockThread.setListener(new OperationCallback() {
            @Override
            public void onFinished() {
                // 开门任务结束后停止扫描任务
                scanTask.endTask();
            }
        });
        Log.d("openDoor", "openDoor 222 == " + System.currentTimeMillis());
        // 开启扫描任务
        scanTask.start();
        // 开启开门任务
        lockThread.start();
        // Set only after both tasks start, so the 2000 ms guard measures from the last open that
        // was actually launched.
        lastOpenTime = System.currentTimeMillis();
    }

    /**
     * 开启扫描任务
     */
    private void startScan(int triggerMode, BaseConfig config, boolean isFromSelf, int scanTimeOut) {
        if (config == null) {
            return;
        }
        config.setFromSelf(isFromSelf);
        BaseStrategy disposer = null;
        switch (config.getType()) {
            case 1:
                disposer = new DoorAccessStrategy((AccessConfig) config);
                break;
            case 2:
                disposer = new ParkStrategy((ParkConfig) config);
                break;
            case 3:
                disposer = new LiftStrategy((LiftConfig) config);
                break;
            case 4:
                disposer = new ParkLockStrategy((ParkLockConfig) config);
                break;
        }

        config.setTriggerMode(triggerMode);

        // needReset is true only when a scan task exists, is not stopped and is not interrupted.
        // In that case the running task is kept, and only its timeout and the enable flag are
        // refreshed.
        boolean needReset = true;
        if (scanThread == null) {
            needReset = false;
        } else if (scanThread.isStopped()) {
            needReset = false;
        } else {
            needReset = !scanThread.isInterrupted();
        }

        if (!needReset) {
            // A fresh scan gets a new queue, so a task that has ended keeps its own old one.
            this.resetScanQueue();
            AccessControlManager.enabled = true;
            // The task is stored even when it is not started below, so the next startScan decides
            // needReset from its state.
            scanThread = new ScanDoorTask(DeviceService.this, config, scanTaskQueue, scanTimeOut);
            scanThread.setNotifier(disposer);
            // 从网关扫描乘梯时不启动扫描任务
            if (!(config.getUseDevice() == 2 && config.getType() == 3)) {
                android.util.Log.d("DeviceService"," scan 1111");
                scanThread.start();
            }
        } else {
            // With a live task only the new timeout is applied; sendAction(0) is sent only when
            // the shared flag was off, and the flag is turned back on first.
            scanThread.resetScanInterval(scanTimeOut);
            if(!AccessControlManager.enabled){
                Log.d("DeviceService", " scan 2222");
                AccessControlManager.enabled=true;
                scanThread.sendAction(0);
            }
        }
    }

    /**
     * 保存配置
     * @param config
     */
    private void saveConfig(BaseConfig config) {

        // Requires a non-null config. It is stored as config_<type> in the file cache and in
        // configs, and then the open modes that point to this type are recorded: openMode 6
        // registers both 4 and 2, and openMode 1 registers neither.
        String name = "config_" + config.getType();
        FileCache.getInstance(this).put(name, config);
        configs.put(config.getType(), config);
        saveOpenModeType(config, 4);
        saveOpenModeType(config, 2);

    }

    private void saveOpenModeType(BaseConfig config, int openMode) {
        // A later config with the same bit overwrites the earlier mapping in both preferences and
        // openModeTypes.
        if ((config.getOpenMode() & openMode) > 0) {
            String name = "typeOfOpenMode_" + openMode;
            preferences.edit().putInt(name, config.getType()).apply();
            openModeTypes.put(openMode, config.getType());
        }
    }

    /**
     * Removes only the stored config; the open-mode mappings in preferences and openModeTypes stay
     * as they were.
     */
    private void clearConfig(int type) {
        configs.remove(type);
        String name = "config_" + type;
        FileCache.getInstance(this).remove(name);
    }

    private BaseConfig loadConfig(int type) {
        // Looks in memory first, then in the file cache; a config read from the file is not put
        // back into configs here.
        BaseConfig config = configs.get(type);
        if (config == null) {
            String name = "config_" + type;
            config = (BaseConfig) FileCache.getInstance(this).getObject(name);
        }
        if (config == null) {
            // The fallback is an AccessConfig with open modes 4|2 = 6, useDevice 2 and empty ids.
            // build sets its type to 1, so saveConfig stores it as config_1 whatever type was
            // asked for.
            config = AccessConfigBuilder.create()
                    .addOpenMode(4)
                    .addOpenMode(2)
                    .setUseDevice(2)
                    .setAreaId("")
                    .setDid("")
                    .setXid("")
                    .build(null, null);
            saveConfig(config);
        }

        // did and xid are overwritten on every return; when this object is the one held in
        // configs, the cached entry changes too.
        config.setDid("DID_PLACEHOLDER");
        config.setXid("XID_PLACEHOLDER");
        return config;
    }

    private void showForegroundNotification() {
        Intent clickIntent = new Intent("com.torsano.oeshop.action.DOORSERVICE_NOTIFY_CLICK");
        clickIntent.setPackage(getPackageName());
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.door_service_launched))
                .setSmallIcon(R.drawable.ic_oe_app)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();

        // Moves the service to the foreground under a fixed notification id. Tapping the ongoing
        // notification starts the click action's activity in a new task and clears any activities
        // above it.
        startForeground(0x270f, notification);
    }

    private int readSensitivity() {
        // Reads the raw setting, 3000 by default, and converts it through computeSensitivity.
        int res = preferences.getInt("pref_adjust_sensitivity", 3000);
        return computeSensitivity(res);
    }

    /**
     * 注册传感器监听
     */
    private void registerSensor() {
        if (!sensorRegistered) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            }
            Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Records whether registration succeeded, so a device with no accelerometer leaves the
            // flag false and the next call tries again.
            sensorRegistered = sensorManager.registerListener(sensorListener, defaultSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterSensor() {
        if (sensorRegistered) {
            sensorManager.unregisterListener(sensorListener);
            sensorRegistered = false;
        }
    }

    /**
     * 传感器监听, 目前不处理任何事件
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
        }
    };

    // 处理服务收到的动作
    private BaseConfig executeAction(Intent intent) {
        String action = intent.getAction();
        BaseConfig res = null;
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "com.torsano.accesscontrol.action.INIT_DATA": {
                    // This is the only branch that sets res, so executeAction returns null for
                    // every other action.
                    res = (BaseConfig) intent.getSerializableExtra("init_config");
                    saveConfig(res);
                    break;
                }
                case "com.torsano.accesscontrol.action_scan_door": {
                    int type = intent.getIntExtra("execute_type", 1);
                    BaseConfig config = (BaseConfig) intent.getSerializableExtra("init_config");
                    // 扫描超时时间
                    int scanTimeOut = intent.getIntExtra("extra_scan_time_out", 10000);
                    // A config carried in the intent is used only when execute_type is not 1;
                    // otherwise the stored config for that type is loaded. from_lock selects
                    // trigger mode 4 with isFromSelf false; otherwise mode 1 with isFromSelf true
                    // is used.
                    if (config != null && type != 1) {
                        startScan(1, config, true, scanTimeOut);
                    } else {
                        config = loadConfig(type);
                        boolean hasCard = intent.getBooleanExtra("from_lock", false);
                        if (hasCard) {
                            startScan(4, config, false, scanTimeOut);
                        } else {
                            startScan(1, config, true, scanTimeOut);
                        }
                    }
                    break;
                }
                case "com.torsano.accesscontrol.action_stop_scan_door": {
                    stopScan();
                    break;
                }
                case "com.torsano.accesscontrol.action_operator_door": {
                    // 距离上次动作超过2500毫秒才操作
                    if (isCooldownElapsed()) {
                        // The cooldown stamp is set before the device check, so an intent without
                        // a device still blocks further operator intents for 2500 ms.
                        lastEventTime = System.currentTimeMillis();
                        int type = intent.getIntExtra("execute_type", 1);
                        BaseConfig config = (BaseConfig) intent.getSerializableExtra("init_config");
                        TallenoDevice operatorDevice = intent.getParcelableExtra("extra_operator_deivce");
                        if (operatorDevice == null) {
                            // Returns straight out of executeAction; onStartCommand ignores the
                            // value.
                            return null;
                        }
                        if (config != null && type != 1) {
                            openDoorByDevice(1, config, operatorDevice, true);
                        } else {
                            config = loadConfig(type);
                            boolean hasCard = intent.getBooleanExtra("from_lock", false);
                            if (hasCard) {
                                openDoorByDevice(4, config, operatorDevice, false);
                            } else {
                                openDoorByDevice(1, config, operatorDevice, true);
                            }
                        }
                    }
                    break;
                }
                case "com.torsano.accesscontrol.action.CLEAR_CONFIG": {
                    int type = intent.getIntExtra("execute_type", 1);
                    clearConfig(type);
                    break;
                }
                case "com.torsano.accesscontrol.action.CLOSE": {
                    // Ends the whole process from a separate thread after a 30 ms pause, rather
                    // than on the calling thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(30);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).start();

                    break;
                }
            }
        }
        return res;
    }

    @Override
    public void onScreenOn() {
    }

    @Override
    public void onScreenOff() {
        // Stops accelerometer updates while the screen is off. On devices whose manufacturer
        // string contains the name checked below, the foreground notification is skipped.
        unregisterSensor();
        if (!Build.MANUFACTURER.contains("OPPO")) {
            showForegroundNotification();
        }
    }

    private void shutdown() {
    }

    private void startup() {
    }

    /**
     * 停止扫描
     */
    private void stopScan() {
        if (scanThread != null) {
            // Clearing the shared flag and nulling scanThread makes the next startScan build a new
            // task instead of reusing this one.
            AccessControlManager.enabled=false;
            scanThread.endTask();
            scanThread = null;
        }
    }


    private void resetScanQueue() {
        scanTaskQueue = new ScanCache();
    }

    private void prepareOpenQueue() {
        if (openTaskQueue == null) {
            // Created on first use and reset on later opens, so openDoorByDevice always hands the
            // tasks a non-null queue.
            openTaskQueue = new ScanCache();
        } else
            openTaskQueue.reset();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Preferences must be loaded before readSensitivity, which reads from them.
        preferences = getSharedPreferences("torsano", MODE_PRIVATE);
        screenOpenDoor = preferences.getBoolean("pref_screen_open_door", true);
        sensitivity = readSensitivity();
        showOverlayIfPermitted();
        scheduleRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccessControlManager.getInstance(this).cancelAllNotices();
        shutdown();
        unregisterSensor();
        if (lockThread != null) {
            lockThread.endTask();
            lockThread = null;
        }
        stopScan();
        initialized = false;
        // 守护组件 销毁
        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        // The broadcast is wrapped so that a failure while sending is only printed and does not
        // escape onDestroy.
        try {
            Intent intent = new Intent("com.community.talleno.service.rouse");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static final String TAG = "haha";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first command after creation registers the sensor once; onDestroy clears
        // initialized.
        if (!initialized) {
            startup();
            registerSensor();
            initialized = true;
        }
        // START_STICKY lets the system restart the service with a null intent, and this check
        // skips such intents.
        if (intent != null && intent.getAction() != null) {
            Log.i(TAG, "executeAction " + intent.getAction());
            executeAction(intent);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Starts this service again when the app's task is removed.
        Intent intentService = new Intent(this, DeviceService.class);
        this.startService(intentService);
    }

    public void showOverlayIfPermitted() {
        if (hasOverlayPermission()) {
            showOverlay();
        }
    }

    /**
     * 准备覆盖视图
     */
    private void showOverlay() {
        // Added only once per service instance; onDestroy removes it.
        if (overlayView == null) {
            overlayParams = new WindowManager.LayoutParams();
            overlayParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            overlayParams.format = PixelFormat.RGBA_8888;
            overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            overlayParams.gravity = Gravity.RIGHT | Gravity.TOP;
            overlayParams.x = 0;
            overlayParams.y = 0;
            overlayParams.width = ScreenUtils.getScreenWidth(this);
            overlayParams.height = 1;
            // The later assignment wins, so the overlay is as tall as its layout and as wide as
            // the screen. It sits at the top right and never takes focus.
            overlayParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            overlayParams.windowAnimations = R.style.OnePiexlDialog;
            overlayView = (RelativeLayout) LayoutInflater.from(getApplication()).inflate(R.layout.service_one_pixel, null);
            windowManager.addView(overlayView, overlayParams);
        }
    }

    private boolean hasOverlayPermission() {
        if (ScreenUtils.hasPermission(this, android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            return true;
        }
        // Permission counts as granted when the manifest permission check passes, on API levels
        // below 23, or when drawing over other apps is allowed.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
    }

    public void scheduleRestart() {
        Intent i = new Intent("com.torsano.accesscontrol.action.RESTART_PROCESS");
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Locale.CHINA sets only the locale; hours come from the default time zone.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Targets the next day in the 3 o'clock hour and keeps the current minutes. At 14:25 it
        // fires tomorrow at 03:25, and at 01:10 it also fires tomorrow at 03:10, not later today;
        // during 3:xx it just adds a day.
        if (hour == 3) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 3);
        }
        // RTC_WAKEUP wakes the device to deliver the restart broadcast.
        mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
    }

    @Override
    public boolean startInstrumentation(ComponentName className, String profileFile, Bundle arguments) {
        return super.startInstrumentation(className, profileFile, arguments);
    }
}
