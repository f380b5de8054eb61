/*
 * Provides static helpers for an Android visitor app: deduplicated toasts, cached display metrics,
 * runtime-permission checks, a hashed device identifier, a signed form POST, bookkeeping for lists
 * of scanned TallenoDevice records, and device codes built from building, unit, floor and room
 * fields. State is shared through static fields: one reusable Toast with its suppression flag
 * cleared by a main-looper handler, and display metrics cached on first use. getScreenWidth and
 * getScreenHeight rely on getDensity to fill that cache, and generateUuid combines getDeviceId,
 * getBuildSignature and getMacAddress. mergeDevices, removeExpiredDevices and isDeviceRecent all
 * measure staleness against getExpireTime, while the parse helpers fill the fields that the code
 * builders read back.
 */
package com.torsano.visitor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.model.storage.AppPrefs;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeviceUtils {

    public static String loginToOriginalAct = "LoginToOriginalAct";

    /**
     * One Toast is reused by every call, so new text replaces the toast on screen instead of
     * queuing behind it.
     */
    private static Toast toast;
    /**
     * Set by each show and cleared only when the handler receives message 1, which is posted 1500
     * ms after the latest show.
     */
    private static boolean toastShowing = false;
    /**
     * Text of the latest toast shown; new text is compared against it to suppress repeats.
     */
    private static String lastToastText = null;
    /**
     * Bound to the main looper, so message 1 is handled on the UI thread; it only clears
     * toastShowing, and any other message code is ignored.
     */
    private static Handler toastHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    toastShowing = false;
                    break;
                default:
                    break;
            }
        }
    };

    // Skips the toast while the same text is still being shown
    public static void showToast(Context context, CharSequence resString) {
        // A null text shows nothing and leaves the suppression state as it was.
        if (resString == null) {
            return;
        }

        String text = resString.toString();
        // For example, showing "Saved" twice within 1500 ms displays it once; different text, or
        // the same text after the timer has cleared toastShowing, is displayed.
        if (toastShowing && lastToastText != null
                && lastToastText.equals(text)) {
            return;
        } else {
            toastShowing = true;
        }

        lastToastText = text;

        // The first call creates the toast with that call's context; later calls only change its
        // text, so any context passed afterwards is not used.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resString);
        }

        toast.show();

        // Removing the pending message first restarts the 1500 ms window from this show, so a run
        // of rapid shows keeps the flag set until 1500 ms after the last one.
        toastHandler.removeMessages(1);
        toastHandler.sendEmptyMessageDelayed(1, 1500);
    }

    /**
     * Resolves the string resource and then goes through the same duplicate check as the text
     * overload.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /**
     * Display metrics are cached here by getDensity; a value of zero means they have not been read
     * yet.
     */
    private static int densityDpi;
    private static int screenWidth;
    private static int screenHeight;
    private static float density;

    /**
     * Reads the default display's metrics once and fills all four cached fields together; later
     * calls return the cached density without using the context, and nothing in this class
     * refreshes the cache afterwards.
     */
    public static float getDensity(Context context) {
        if (density == 0) {
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            densityDpi = dm.densityDpi;
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            density = dm.density;
        }

        return density;
    }

    /**
     * Calls getDensity while the width is still zero, so the result is the pixel width recorded at
     * that first read.
     */
    public static int getScreenWidth(Context context) {
        if (screenWidth == 0) {
            getDensity(context);
        }

        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        if (screenHeight == 0) {
            getDensity(context);
        }

        return screenHeight;
    }

    /**
     * Uses the resources' current metrics rather than the cached density, then truncates; for
     * example, 10 dp at density 1.5 gives 15 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Looks up the platform dimension status_bar_height by name; when the identifier is not found,
     * the result is 0.
     */
    public static int getStatusBarHeight(Resources res) {
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private static double EARTH_RADIUS_KM = 6378.137;

    /**
     * Formats with the device's default time zone and locale.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return sdf.format(date);
    }

    // Upper-case MD5 of device id, build signature and MAC address
    public static String generateUuid(Context appContext) {
        String uuid = null;
        // Returns null unless the device id, the build signature and the MAC address are all
        // non-empty; they are checked in that order, and the first missing one stops generation.
        String deviceId = DeviceUtils.getDeviceId(appContext);
        if (!TextUtils.isEmpty(deviceId)) {
            String buildSignature = DeviceUtils.getBuildSignature(appContext);
            if (!TextUtils.isEmpty(buildSignature)) {
                // When the device id equals this fixed value, the build signature takes its place,
                // so the hash input then contains the signature twice.
                if (deviceId.equals("000000000000000")) {
                    deviceId = buildSignature;
                }

                String macAddress = DeviceUtils.getMacAddress(appContext);
                if (!TextUtils.isEmpty(macAddress)) {
                    String uuidSource = deviceId + buildSignature + macAddress;

                    try {
                        MessageDigest messageDigester = MessageDigest.getInstance("MD5");
                        messageDigester.update(uuidSource.getBytes(), 0, uuidSource.length());
                        byte[] md5Data = messageDigester.digest();
                        String md5String = new String();
                        // Each digest byte becomes two hex digits, with values up to 0xF getting a
                        // leading zero (byte 0x0A gives "0a"), so the 16-byte MD5 yields 32
                        // characters before upper-casing.
                        for (int i = 0; i < md5Data.length; i++) {
                            int b = (0xFF & md5Data[i]);
                            if (b <= 0xF) {
                                md5String = md5String + "0";
                            }
                            md5String = md5String + Integer.toHexString(b);
                        }
                        md5String = md5String.toUpperCase();
                        uuid = md5String;
                    } catch (Exception e) {
                        e.printStackTrace();
                        uuid = null;
                    }

                    LogUtils.debug("generateUUID() => uuid = " + uuid);
                }
            }
        }

        return uuid;
    }


    /**
     * True only when there is an active network that reports itself both available and connected;
     * a missing ConnectivityManager or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.isAvailable()) {
                    return info.isConnected();
                }
            }
        }

        return false;
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasPermission(Context c, String permission) {
        // Below API 23 permissions are granted at install time, so this is true without a check.
        return !isAtLeastMarshmallow() || c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes varargs of arrays so callers can pass several permission groups; on SDKs below 23, or
     * with no groups, it returns true, and otherwise the first denied permission returns false.
     */
    public static boolean hasPermissions(Context c, String[]... permissions) {
        if (isAtLeastMarshmallow()) {
            for (String[] group : permissions) {
                for (String perm : group) {
                    if (c.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Flattens all groups, in the order given, into one array sized by a first counting pass, and
     * requests them under one request code; below API 23 it does nothing.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[]... permissions) {
        if (isAtLeastMarshmallow()) {
            int count = 0;
            for (String[] group : permissions) {
                count += group.length;
            }

            String[] permissionSet = new String[count];
            // The counter is reset so it can serve as the write index in the copy pass.
            count = 0;
            for (String[] group : permissions) {
                for (String perm : group) {
                    permissionSet[count++] = perm;
                }
            }
            activity.requestPermissions(permissionSet, requestCode);
        }
    }

    /**
     * Returns null without READ_PHONE_STATE or when the telephony call throws; generateUuid then
     * produces no id.
     */
    public static String getDeviceId(Context appContext) {
        String deviceId = null;
        if (hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
            try {
                TelephonyManager tm = (TelephonyManager) appContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            } catch (Exception e) {
                deviceId = null;
                e.printStackTrace();
            }
        }

        return deviceId;
    }

    /**
     * Returns null without ACCESS_WIFI_STATE or when the Wi-Fi call throws, which also stops
     * generateUuid.
     */
    public static String getMacAddress(Context appContext) {
        String macAddress = null;
        if (hasPermission(appContext, "android.permission.ACCESS_WIFI_STATE")) {
            try {
                WifiManager wm = (WifiManager) appContext
                        .getSystemService(Context.WIFI_SERVICE);
                macAddress = wm.getConnectionInfo().getMacAddress();
            } catch (Exception e) {
                macAddress = null;
                e.printStackTrace();
            }
        }

        return macAddress;
    }

    // "35" followed by the last digit of the length of each build property
    public static String getBuildSignature(Context appContext) {
        String buildSignature = null;

        try {
            // Each of the 13 properties contributes one digit, its length modulo 10, so the result
            // is 15 characters long; for example, a BRAND of length 12 adds 2. Any exception
            // leaves the result null.
            buildSignature = "35" + (Build.BOARD.length() %10) + (Build.BRAND.length() %10) + (Build.CPU_ABI.length() %10)
                    + (Build.DEVICE.length() %10) + (Build.DISPLAY.length() %10) + (Build.HOST.length() %10) +
                    (Build.ID.length() %10) + (Build.MANUFACTURER.length() %10) + (Build.MODEL.length() %10) +
                    (Build.PRODUCT.length() %10) + (Build.TAGS.length() %10) + (Build.TYPE.length() %10) +
                    (Build.USER.length() %10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buildSignature;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string into seconds since the epoch; returns 1 on failure.
     */
    public static long getLongTime(String dateStr) {

        // Starts at 1, so an empty string or a parse failure returns 1 rather than 0.
        long time = 1;

        if (TextUtils.isEmpty(dateStr)) {
            Log.e("Utils", "getLongTime() timeStr is empty.");
        } else {
            // Parsed in the default time zone; dividing by 1000 drops the milliseconds, so 1500 ms
            // after the epoch gives 1.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date date = sdf.parse(dateStr);
                Timestamp ts = new Timestamp(date.getTime());
                time = ts.getTime() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return time;
    }

    /**
     * Falls back to V1.0.0 only when the package lookup throws NameNotFoundException; otherwise it
     * returns whatever version name the package info carries.
     */
    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String versionName = "V1.0.0";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionName;
    }

    /**
     * Creates a new Gson with default settings on every call.
     */
    public static String toJson(Object obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    // Collects the non-null fields of the object and its superclasses into a map
    public static HashMap<String, Object> getFieldMap(Object obj) {

        HashMap<String, Object> map = new HashMap<>();

        // Walks from the runtime class up the superclass chain and stops before Object, so fields
        // of every class in between are collected, subclass first.
        Class cls = obj.getClass();
        List<Class> classes = new ArrayList<>();
        do {
            classes.add(cls);
            cls = cls.getSuperclass();
        } while (!cls.equals(Object.class));
        try {
            for (Class c : classes) {
                Field[] fields = c.getDeclaredFields();
                for (Field field : fields) {
                    // Private fields are opened for reading, and static fields are read too,
                    // because getDeclaredFields returns them as well.
                    field.setAccessible(true);
                    Object value = field.get(obj);
                    if (value != null) {
                        // Null values are left out; when a subclass and a superclass declare
                        // fields with the same name, the superclass value is read later and
                        // overwrites the subclass value.
                        map.put(field.getName(), value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return map;
    }

    // Posts the parameters as a form together with their signature
    public static String httpPost(Context context, String url, List<SignUtils.NameValuePair> params) throws IOException {

        // A null or empty URL throws IllegalArgumentException before any client is created.
        if (url == null || url.length() == 0) {
            Log.e("httpPost", "httpPost, url is null");
            throw new IllegalArgumentException("httpPost, url is null!");
        }

        // Builds a new client on each call, with an 8 s connect timeout and 5 s read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(8000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(5000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(5000, TimeUnit.MILLISECONDS);

        FormEncodingBuilder builder = new FormEncodingBuilder();


        // Null values are signed as empty strings, the same way they are sent below, so the
        // signature matches the submitted values; a repeated name keeps only its last value in the
        // sign map but is added to the form every time.
        Map<String, Object> signMap = new HashMap<>();
        for (int i = 0; i < params.size(); i++) {

            if (params.get(i).getValue() == null) {
                signMap.put(params.get(i).getName(), "");
            } else {
                signMap.put(params.get(i).getName(), params.get(i).getValue());
            }
        }

        // The signature is computed before the sign field is added, so that field is not part of
        // its own input.
        String sign = SignUtils.sign(signMap, 1);

        for (int i = 0; i < params.size(); i++) {

            if (params.get(i).getValue() == null) {
                builder.add(params.get(i).getName(), "");
            } else {
                builder.add(params.get(i).getName(), params.get(i).getValue());
            }
        }

        builder.add("sign", sign);

        RequestBody body = builder.build();
        Log.d("request", url);
        Request request = new Request.Builder().url(url).post(body).build();
        // Runs the call synchronously on the calling thread, so callers must stay off the Android
        // main thread.
        Response response = client.newCall(request).execute();
        // A non-successful response closes its body and throws IOException; a successful one
        // returns the whole body as a string.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        } else {
            return response.body().string();
        }
    }

    /**
     * With a null or empty old list, the new list itself is returned with each entry stamped with
     * the current time. Otherwise each new device either updates the first old entry with the same
     * id (name, RSSI, Bluetooth data and time) or is appended, and the old list is returned.
     */
    public static List<TallenoDevice> mergeDevices(List<TallenoDevice> oldList, List<TallenoDevice> newList, TallenoDevice currentDevice) {

        int number = oldList == null ? 0 : oldList.size();
        if (number < 1) {
            if (newList != null) {
                for (TallenoDevice dev : newList) {
                    dev.setRecordTime(System.currentTimeMillis());
                }
            }
            return newList;
        } else {
            number = newList == null ? 0 : newList.size();
            if (number >= 1) {
                boolean find = false;
                boolean currentUpdated = false;
                for (TallenoDevice newDevice : newList) {
                    find = false;
                    for (TallenoDevice oldDevice : oldList) {
                        try {
                            // If a new device's id is null, the equals call throws, the exception
                            // is caught for each old entry, and the device ends up appended as not
                            // found.
                            if (newDevice.getDeviceId().equals(oldDevice.getDeviceId())) {
                                oldDevice.setDeviceName(newDevice.getDeviceName());
                                oldDevice.setRssi(newDevice.getRssi());
                                oldDevice.setRecordTime(System.currentTimeMillis());
                                oldDevice.setBluetoothData(newDevice.getBluetoothData());
                                find = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The bound device is refreshed and saved once, from its first match
                    if (!currentUpdated && currentDevice != null
                            && currentDevice.getDeviceId().equals(newDevice.getDeviceId())) {
                        currentDevice.setDeviceName(newDevice.getDeviceName());
                        currentDevice.setRssi(newDevice.getRssi());
                        currentDevice.setRecordTime(System.currentTimeMillis());
                        currentDevice.setBluetoothData(newDevice.getBluetoothData());
                        AppPrefs.saveBindedDevice(currentDevice);
                        currentUpdated = true;
                    }

                    // Appended devices join the list being scanned, so a later new device with the
                    // same id updates this entry instead of being added a second time.
                    if (!find) {
                        newDevice.setRecordTime(System.currentTimeMillis());
                        oldList.add(newDevice);
                    }
                }
            }

            // A null or empty new list returns the old list unchanged.
            return oldList;
        }
    }

    /**
     * Drops devices whose record time is older than getExpireTime; for example, above API 23 a
     * device stamped 16 s ago is removed and one stamped 14 s ago is kept.
     */
    public static void removeExpiredDevices(List<TallenoDevice> devList)  {
        if (devList == null) {
            return;
        } else {
            Iterator<TallenoDevice> itor = devList.iterator();
            while (itor.hasNext()) {
                TallenoDevice dev = itor.next();
                try {
                    if ((System.currentTimeMillis() - dev.getRecordTime()) >
                            DeviceUtils.getExpireTime()) {

                        itor.remove();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Keeps only the first device for each device id
    public static void removeDuplicateDevices(List<TallenoDevice> devList) {

        // Lists with fewer than two entries cannot hold duplicates, so they are returned
        // untouched.
        if (devList == null || devList.size() < 2) {
            return;
        } else {
            Iterator<TallenoDevice> itor = devList.iterator();
            Map<String, TallenoDevice> map = new HashMap<>(devList.size());
            while (itor.hasNext()) {
                TallenoDevice dev = itor.next();
                // Null entries are kept and never recorded; a null device id acts as a single key,
                // so only the first device with a null id stays.
                if (dev != null) {
                    String key = dev.getDeviceId();
                    TallenoDevice oldDev = map.get(key);
                    if (oldDev != null) {
                        itor.remove();
                    } else {
                        map.put(key, dev);
                    }
                }
            }

            if (map.size() > 0) {
                map.clear();
            }
        }
    }

    /**
     * With a null or empty list, the device's own record time decides. Otherwise the first list
     * entry with the same id decides, and if that entry is stale or absent, the device's own
     * record time is checked as well.
     */
    public static boolean isDeviceRecent(List<TallenoDevice> devList, TallenoDevice device) {

        boolean isRecent = false;
        if (device != null) {
            if (devList == null || devList.size() < 1) {
                isRecent = ((System.currentTimeMillis() - device.getRecordTime()) <=
                    DeviceUtils.getExpireTime());
            } else {

                for (TallenoDevice dev : devList) {
                    if (dev.getDeviceId().equals(device.getDeviceId())) {
                        long timeSplit = System.currentTimeMillis() - dev.getRecordTime();
                        LogUtils.debug("timesplit = " + timeSplit);
                        if ((System.currentTimeMillis() - dev.getRecordTime()) > DeviceUtils.getExpireTime()) {
                            isRecent = false;
                        } else {
                            isRecent = true;
                        }
                        break;
                    }
                }

                // Either a recent matching list entry or a recent own record time makes the device
                // count as recent.
                if (!isRecent) {
                    isRecent = System.currentTimeMillis() - device.getRecordTime() <=
                            DeviceUtils.getExpireTime();
                }
            }
        }

        return isRecent;
    }

    // Milliseconds after which a scanned device counts as expired
    public static int getExpireTime() {
        // API levels above 23 get 15000 ms; level 23 and below get 10000 ms.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) ? 15000 : 10000;
    }

    /**
     * Concatenates building, unit, floor and room without separators; each is padded to two
     * characters, or written as "00" when empty, and longer values are kept whole. For example,
     * building 3, unit 12, an empty floor and room 5 give 03120005. A phone-number device gets an
     * empty key, and a null device gets null.
     */
    public static String buildLocationKey(TallenoDevice device) {
        if (device == null) {
            return null;
        } else if (device.isPhoneNo()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            String value = device.getBuildingNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value);
            } else {
                builder.append("00");
            }

            value = device.getUnitNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value);
            } else {
                builder.append("00");
            }

            value = device.getFloorNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value);
            } else {
                builder.append("00");
            }

            value = device.getRoomNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value);
            } else {
                builder.append("00");
            }

            return builder.toString();
        }
    }

    /**
     * Builds an underscore-separated device code with floor and room set to "00".
     */
    public static String buildDeviceCode(TallenoDevice device) {
        // For example, unit id AB1234, building 3, unit 1 and device number 7 give
        // 12_34_03_01_00_00_07; a null device gives null.
        if (device == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            String value = device.getUnitId();
            if (!TextUtils.isEmpty(value)) {
                if (value.indexOf("_") > -1) {
                    if (value.length() > 6) {
                        // Unit ids containing "_" and longer than six characters keep characters
                        // 2 to 6. For example "XY12_34" gives "12_34_".
                        builder.append(value.substring(2, 7)).append("_");
                    } else {
                        // Unit ids containing "_" that are six characters or fewer are used whole.
                        builder.append(value).append("_");
                    }
                } else {
                    // Without "_", ids longer than five characters give characters 2-3 and 4-5 as
                    // two fields ("AB1234" gives "12_34_"); shorter ids are split after their
                    // second character ("1234" gives "12_34_").
                    if (value.length() > 5) {
                        builder.append(value.substring(2, 4)).append("_")
                                .append(value.substring(4, 6)).append("_");
                    } else {
                        builder.append(value.substring(0, 2)).append("_")
                                .append(value.substring(2)).append("_");
                    }
                }
            } else {
                builder.append("00_00_");
            }

            value = device.getBuildingNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value).append("_");
            } else {
                builder.append("00_");
            }

            value = device.getUnitNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value).append("_");
            } else {
                builder.append("00_");
            }

            // Floor and room are written as "00" here regardless of the device's values, unlike in
            // buildFullDeviceCode.
            builder.append("00_00_");

            // The number becomes text by concatenation and is padded like the other fields, so 7
            // gives "07" and 12 stays "12".
            value = device.getDeviceNo() + "";
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value);
            } else {
                builder.append("00");
            }

            return builder.toString();
        }
    }

    /**
     * Phone-number devices fall back to buildDeviceCode; others get the same unit-id prefix, then
     * padded building, unit, floor, room and device number. For example, unit id 1234, building 3,
     * unit 1, floor 5, room 12 and device 7 give 12_34_03_01_05_12_07.
     */
    public static String buildFullDeviceCode(TallenoDevice device) {
        if (device == null) {
            return null;
        } else if (device.isPhoneNo()) {
            return buildDeviceCode(device);
        } else {
            StringBuilder builder = new StringBuilder();
            String value = device.getUnitId();
            if (!TextUtils.isEmpty(value)) {
                if (value.indexOf("_") > -1) {
                    if (value.length() > 6) {
                        builder.append(value.substring(2, 7)).append("_");
                    } else {
                        builder.append(value).append("_");
                    }
                } else {
                    if (value.length() > 5) {
                        builder.append(value.substring(2, 4)).append("_")
                                .append(value.substring(4, 6)).append("_");
                    } else {
                        builder.append(value.substring(0, 2)).append("_")
                                .append(value.substring(2)).append("_");
                    }
                }
            } else {
                builder.append("00_00_");
            }

            value = device.getBuildingNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value).append("_");
            } else {
                builder.append("00_");
            }

            value = device.getUnitNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value).append("_");
            } else {
                builder.append("00_");
            }

            value = device.getFloorNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value).append("_");
            } else {
                builder.append("00_");
            }

            value = device.getRoomNo();
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value).append("_");
            } else {
                builder.append("00_");
            }

            value = device.getDeviceNo() + "";
            if (!TextUtils.isEmpty(value)) {
                builder.append(value.length() < 2 ? ("0" + value) : value);
            } else {
                builder.append("00");
            }

            return builder.toString();
        }
    }

    /**
     * Only a four-character string is used, with the first two characters as floor and the last
     * two as room, so 0512 gives floor 05 and room 12; any other length leaves the device
     * unchanged.
     */
    public static void parseFloorAndRoomNo(String data, TallenoDevice device) {
        if (!TextUtils.isEmpty(data) && device != null) {
            int length = data.length();
            if (length == 4) {
                device.setFloorNo(data.substring(0, 2));
                device.setRoomNo(data.substring(2));
            }
        }
    }

    /**
     * Pads short input to the two-character fields used by the code builders: one character, such
     * as 5, gives building 05 and unit 00; two characters give that building and unit 00; three,
     * such as 123, give building 12 and unit 03; longer strings use characters 0-1 and 2-3 and
     * ignore the rest.
     */
    public static void parseBuildingAndUnitNo(String data, TallenoDevice device) {
        if (!TextUtils.isEmpty(data) && device != null) {
            int length = data.length();
            String building = null;
            String unit = null;
            if (length < 2) {
                building = "0" + data;
                unit = "00";
            } else if (length < 3) {
                building = data;
                unit = "00";
            } else if (length < 4) {
                building = data.substring(0, 2);
                unit = "0" + data.substring(2);
            } else {
                building = data.substring(0, 2);
                unit = data.substring(2, 4);
            }

            device.setBuildingNo(building);
            device.setUnitNo(unit);
        }
    }

}
