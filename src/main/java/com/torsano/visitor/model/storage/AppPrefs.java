/*
 * Persists the app's local state in one private SharedPreferences file, storing most objects as
 * Gson JSON strings: the bound device, the device list, per-device authorizations, owner, server
 * and client info, a phone number, a guide flag, and a client account that is also mirrored to a
 * file. Every static accessor reaches the preferences through the lazily created singleton.
 * Lookups of the current owner, auth and server info start from the bound device, then return the
 * stored record only if its device or unit id matches. Reading a valid auth can also write,
 * because it prunes expired entries and may clear a device's auth code.
 */
package com.torsano.visitor.model.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.App;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.LinphoneServerInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 存储帮助类
 */
public class AppPrefs {

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly constructed instance.
     */
    private static volatile AppPrefs instance;

    private SharedPreferences preferences;

    /**
     * All keys below live in this one preferences file, so changing the name opens a different,
     * empty file.
     */
    private final String prefsName ="com.torsano.visitor";

    /**
     * 从SharedPreferences中查询出设备的指定权限
     * @param deviceId
     * @return
     */
    public static Auth getValidAuth(String deviceId) {
        // One pass over the stored list removes null entries and expired ones, meaning an expire
        // time at or before now in System.currentTimeMillis milliseconds. It keeps any live entry
        // whose device id matches as the result; if several match, the last one wins.
        boolean validateChanged = false;
        List<Auth> authList = getAuthList();
        Auth result = null;
        // A null or empty list skips everything, including the auth-code clearing below, and
        // returns null.
        if (authList != null && authList.size() >= 1) {
            Auth tempAuth;
            Iterator<Auth> iterator = authList.iterator();
            while(iterator.hasNext()){
                tempAuth = iterator.next();
                if (tempAuth == null) {
                    // Iterator.remove is used so that removing while iterating does not throw
                    // ConcurrentModificationException.
                    iterator.remove();
                    validateChanged = true;
                } else if (tempAuth.getExpireTime() - System.currentTimeMillis() <= 0) {
                    iterator.remove();
                    validateChanged = true;
                } else if (TextUtils.equals(tempAuth.getDeviceId(), deviceId)) {
                    result = tempAuth;
                }
            }
            // Writes back only when something was pruned, so repeated checks commit nothing; an
            // emptied list is stored as an empty string by saveAuthList.
            if (validateChanged) {
                saveAuthList(authList);
            }
            if (result == null) {
                // 没有有效权限时清除设备上的授权码
                boolean deviceChanged = false;
                // Only the first matching entry in the stored device list is cleared; the
                // bound-device record under its own key is not changed here.
                List<TallenoDevice> deviceList = getDeviceList();
                if (deviceList != null) {
                    for (TallenoDevice tallenoDevice:deviceList) {
                        if (tallenoDevice != null && tallenoDevice.getDeviceId() != null && tallenoDevice.getDeviceId().equals(deviceId)) {
                            tallenoDevice.setAuthCode(null);
                            deviceChanged = true;
                            break;
                        }
                    }
                }
                if (deviceChanged) {
                    saveDeviceList(deviceList);
                }
            }
        }
        return result;
    }

    /**
     * Returns false when no device is bound or it has no live auth; the expiry check repeats the
     * one getValidAuth already applied. The call can prune stored auths as a side effect.
     */
    public static boolean isAuthValid() {
        boolean authValid = false;
        Auth auth = getCurrentAuth();
        if (auth != null) {
            LogUtils.debug("auth.getExpireTime() - System.currentTimeMillis() = " + (auth.getExpireTime() - System.currentTimeMillis()));
            if (auth.getExpireTime() - System.currentTimeMillis() > 0) {
                authValid = true;
            }
        }
        return authValid;
    }

    public static String getCurrentPhoneNumber() {
        // Returns an empty string, not null, when nothing was ever saved.
        return getInstance().preferences.getString("current_phone_number", "");
    }

    public static void setCurrentPhoneNumber(String phone) {
        // commit writes to disk synchronously on the calling thread.
        getInstance().preferences.edit().putString("current_phone_number",phone).commit();
    }

    public static boolean isMainGuideFinished() {
        return getInstance().preferences.getBoolean("spf_main_guide_finish", false);
    }

    public static void setMainGuideFinish(boolean isFinish) {
        getInstance().preferences.edit().putBoolean("spf_main_guide_finish", isFinish).commit();
    }

    /**
     * Returns null when no device is bound or the single stored owner record belongs to a
     * different device.
     */
    public static OwnerInfo getCurrentOwnerInfo() {
        TallenoDevice tallenoDevice = getBindedDevice();
        OwnerInfo ownerInfo = null;
        if (tallenoDevice == null) {
            LogUtils.error("SpfUtlls", "getOwnerInfo() tallenoDevice is null.");
        } else {
            ownerInfo = getOwnerInfoByDevice(tallenoDevice.getDeviceId());
        }
        return ownerInfo;
    }

    /**
     * Goes through getValidAuth, so this read may rewrite the stored auth and device lists.
     */
    public static Auth getCurrentAuth() {
        Auth auth = null;
        TallenoDevice tallenoDevice = getBindedDevice();
        if (tallenoDevice != null) {
            auth = getValidAuth(tallenoDevice.getDeviceId());
        }
        return auth;
    }

    /**
     * With no bound device, unitId stays null and getLinphoneInfo returns null without reading
     * preferences.
     */
    public static LinphoneServerInfo getCurrentLinphoneInfo() {
        TallenoDevice tallenoDevice = getBindedDevice();
        String unitId = null;
        if (tallenoDevice != null) {
            unitId = tallenoDevice.getUnitId();
        }
        return getLinphoneInfo(unitId);
    }

    /**
     * Only one owner record is kept. It is returned only when its device id equals the argument,
     * for example stored id A and request B gives null. An empty stored id also gives null.
     */
    private static OwnerInfo getOwnerInfoByDevice(String deviceId) {
        OwnerInfo ownerInfo = null;
        if (TextUtils.isEmpty(deviceId)) {
            LogUtils.error("SpfUtlls", "getOwnerInfo() deviceId is null.");
        } else {
            String userStr = getInstance().preferences.getString("spf_owner_info", null);
            if (TextUtils.isEmpty(userStr)) {
                LogUtils.error("SpfUtlls", "getOwnerInfo() userStr is null.");
            } else {
                Gson gson = new Gson();
                ownerInfo = gson.fromJson(userStr, OwnerInfo.class);
                if (ownerInfo != null
                        && (TextUtils.isEmpty(ownerInfo.getDeviceId())
                    || !ownerInfo.getDeviceId().equals(deviceId))) {
                    ownerInfo = null;
                }
            }
        }
        return ownerInfo;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic List<Auth> type for Gson so elements
     * deserialize as Auth. Returns null, not an empty list, when the key is missing or empty.
     */
    public static List<Auth> getAuthList() {
        List<Auth> authList = null;
        String authListJson = getInstance().preferences.getString("spf_auth_devices", "");
        if (!TextUtils.isEmpty(authListJson)) {
            Gson gson = new Gson();
            authList = gson.fromJson(authListJson, new TypeToken<List<Auth>>(){}.getType());
        }
        return authList;
    }

    public static void removeAuth(Auth removeAuth) {
        if (removeAuth != null) {
            // First clears the auth code of the first stored device whose id matches the auth's
            // device id, then removes the auth itself from the auth list.
            List<TallenoDevice> deviceList = getDeviceList();
            if (deviceList != null) {
                boolean validateChanged = false;
                for (TallenoDevice tallenoDevice:deviceList) {
                    if (tallenoDevice != null && tallenoDevice.getDeviceId() != null && tallenoDevice.getDeviceId().equals(removeAuth.getDeviceId())) {
                        tallenoDevice.setAuthCode(null);
                        validateChanged = true;
                        break;
                    }
                }
                if (validateChanged) {
                    saveDeviceList(deviceList);
                }
            }
            List<Auth> authList = getAuthList();
            if (authList != null && authList.size() >= 1) {
                // List.remove relies on Auth's equals; when that finds nothing, the loop removes
                // the first entry with the same device id. The break right after that removal
                // keeps the for-each from touching the modified list again.
                if (!authList.remove(removeAuth)) {
                    for (Auth auth:authList) {
                        if (auth != null && TextUtils.equals(auth.getDeviceId(), removeAuth.getDeviceId())) {
                            authList.remove(auth);
                            break;
                        }
                    }
                }
                // Saved even when nothing was removed; saveAuthList skips the commit if the
                // serialized JSON equals the stored string.
                saveAuthList(authList);
            }
        }
    }

    public static void saveAuthList(List<Auth> authList) {
        // A null or empty list is stored as an empty string, which getAuthList reads back as null.
        int currentSaveDeviceNumber = authList == null ? 0 : authList.size();
        String authListJson = getInstance().preferences.getString("spf_auth_devices", "");
        Gson gson = new Gson();
        String saveAuthListJson = currentSaveDeviceNumber < 1 ? "" : gson.toJson(authList);
        // Comparing the old and new JSON avoids a disk commit when nothing changed.
        if (!authListJson.equals(saveAuthListJson)) {
            getInstance().preferences.edit().putString("spf_auth_devices", saveAuthListJson).commit();
        }
    }

    /**
     * 将设备加入到已授权的设备列表
     */
    public static void saveAuth(Auth auth) {
        // An upsert keyed by device id: an existing entry takes the new expire time and auth code,
        // otherwise the auth is appended. Expired entries are not pruned here. A null argument
        // does nothing.
        if (auth != null) {
            List<Auth> authList = getAuthList();
            if (authList == null) {
                authList = new ArrayList<Auth>(1);
            }

            boolean add = true;
            for (Auth item:authList) {
                if (item != null && TextUtils.equals(item.getDeviceId(), auth.getDeviceId())) {
                    item.setExpireTime(auth.getExpireTime());
                    item.setAuthCode(auth.getAuthCode());
                    add = false;
                    break;
                }
            }
            if (add) {
                authList.add(auth);
            }
            saveAuthList(authList);
        }
    }

    /**
     * Overwrites the single owner record. The null branch removes the key, because
     * SharedPreferences treats putting a null string as remove.
     */
    public static void saveOwnerInfo(OwnerInfo ownerInfo) {
        if (ownerInfo != null) {
            String ownerInfoJson = null;
            Gson gson = new Gson();
            ownerInfoJson = gson.toJson(ownerInfo);
            getInstance().preferences.edit().putString("spf_owner_info", ownerInfoJson).commit();
        } else {
            getInstance().preferences.edit().putString("spf_owner_info", null).commit();
        }
    }

    /**
     * Uses the same single-record pattern as the owner info, but keyed by unit id. An empty unit
     * id returns null without reading, and so does a stored record with a different or empty unit
     * id.
     */
    public static LinphoneServerInfo getLinphoneInfo(String unitId) {
        LinphoneServerInfo linphoneServerInfo = null;
        if (!TextUtils.isEmpty(unitId)) {
            String linphoneInfoJson = getInstance().preferences.getString("spf_linphone_info", null);
            if (!TextUtils.isEmpty(linphoneInfoJson)) {
                Gson gson = new Gson();
                linphoneServerInfo = gson.fromJson(linphoneInfoJson, LinphoneServerInfo.class);
                if (linphoneServerInfo != null) {
                    if (TextUtils.isEmpty(linphoneServerInfo.getUnitId()) || !linphoneServerInfo.getUnitId().equals(unitId)) {
                        linphoneServerInfo = null;
                    }
                }
            }
        }
        return linphoneServerInfo;
    }

    public static void saveLinphoneInfo(LinphoneServerInfo linphoneServerInfo) {
        // Stays null when the argument is null, which removes the key and clears the stored server
        // info.
        String linphoneInfoJson = null;
        if (linphoneServerInfo != null) {
            Gson gson = new Gson();
            linphoneInfoJson = gson.toJson(linphoneServerInfo);
        }
        getInstance().preferences.edit().putString("spf_linphone_info", linphoneInfoJson).commit();
    }

    public static ClientInfo getClientInfo(String unitId) {
        ClientInfo clientInfo = null;
        if (!TextUtils.isEmpty(unitId)) {
            // This key string must stay identical to the one in saveClientInfo and is kept exactly
            // as written.
            String clientInfoJson = getInstance().preferences.getString("spf_clien_info", null);
            if (!TextUtils.isEmpty(clientInfoJson)) {
                Gson gson = new Gson();
                clientInfo = gson.fromJson(clientInfoJson, ClientInfo.class);
                if (clientInfo != null) {
                    if (TextUtils.isEmpty(clientInfo.getUnitId()) || !clientInfo.getUnitId().equals(unitId)) {
                        clientInfo = null;
                    }
                }
            }
        }
        return clientInfo;
    }

    public static void saveClientInfo(ClientInfo clientInfo) {
        // A null argument leaves the JSON null, which removes the stored client info.
        String clientInfoJson = null;
        if (clientInfo != null) {
            Gson gson = new Gson();
            clientInfoJson = gson.toJson(clientInfo);
        }
        getInstance().preferences.edit().putString("spf_clien_info", clientInfoJson).commit();
    }

    public static String getClientAccount() {
        // Prefers the cached preference. When that is empty, it reads the uuid file from
        // StorageUtils, joins all lines with no separator, trims the result, and caches it back
        // only if it is non-empty. Read errors are caught, leaving the preference value, null or
        // empty, as the result.
        String clientAccount = getInstance().preferences.getString("spf_clien_account", null);
        if (TextUtils.isEmpty(clientAccount)) {
            BufferedReader reader = null;
            FileReader fileReader = null;
            String uuidFilePath = StorageUtils.getUuidFile();
            if (!TextUtils.isEmpty(uuidFilePath) && StorageUtils.fileExists(uuidFilePath)) {
                try {
                    StringBuilder clientAccountBuilder = new StringBuilder();
                    fileReader = new FileReader(uuidFilePath);
                    reader = new BufferedReader(fileReader);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        clientAccountBuilder.append(line);
                    }
                    clientAccount = clientAccountBuilder.toString().trim();
                    if (!TextUtils.isEmpty(clientAccount)) {
                        getInstance().preferences.edit().putString("spf_clien_account", clientAccount).commit();
                    }
                } catch (Exception ex) {

                } finally {
                    // Closing the BufferedReader also closes the wrapped FileReader, so the second
                    // close has no effect then; it still matters if the BufferedReader was never
                    // created.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fileReader != null) {
                            fileReader.close();
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }
        return clientAccount;
    }

    public static void saveClientAccount(String clientAccount) {
        // Empty input is ignored. The preference is written first, then the uuid file is written,
        // so getClientAccount can recover the account from the file whenever the preference is
        // empty.
        if (!TextUtils.isEmpty(clientAccount)) {
            getInstance().preferences.edit().putString("spf_clien_account", clientAccount).commit();
            String uuidFilePath = StorageUtils.getUuidFile();
            if (!TextUtils.isEmpty(uuidFilePath)) {
                FileOutputStream outputStream = null;
                try {
                    // A FileOutputStream opened without append truncates the file, so it holds
                    // only the latest account, encoded with the platform default charset.
                    outputStream = new FileOutputStream(uuidFilePath);
                    outputStream.write(clientAccount.getBytes());
                    outputStream.flush();
                } catch (Exception ex) {

                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static boolean isClientBound(String unitId) {
        // Returns true only when a client record is stored and its unit id equals the argument; an
        // empty unit id is always false.
        boolean bindClient = false;
        if (!TextUtils.isEmpty(unitId)) {
            ClientInfo clientInfo = getClientInfo(unitId);
            if (clientInfo != null) {
                bindClient = true;
            }
        }
        return bindClient;
    }

    public static void saveDeviceList(List<TallenoDevice> devices) {
        // Uses the same rules as saveAuthList: a null or empty list is stored as an empty string,
        // and the commit happens only when the JSON changed.
        int currentSaveDeviceNumber = devices == null ? 0 : devices.size();
        String devicesJson = getInstance().preferences.getString("spf_device_list", "");
        Gson gson = new Gson();
        String saveDevicesJson = currentSaveDeviceNumber < 1 ? "" : gson.toJson(devices);
        if (!devicesJson.equals(saveDevicesJson)) {
            getInstance().preferences.edit().putString("spf_device_list", saveDevicesJson).commit();
        }
    }

    public static List<TallenoDevice> getDeviceList() {
        // Returns null, not an empty list, when nothing is stored; the TypeToken keeps the element
        // type TallenoDevice.
        String devicesJson = getInstance().preferences.getString("spf_device_list", "");
        List<TallenoDevice> devices = null;
        if (!TextUtils.isEmpty(devicesJson)) {
            Gson gson = new Gson();
            devices = gson.fromJson(devicesJson, new TypeToken<List<TallenoDevice>>(){}.getType());
        }
        return devices;
    }

    public static void saveBindedDevice(TallenoDevice bindedDevice) {
        // Unbinding with null stores an empty string rather than removing the key; isDeviceBound
        // and getBindedDevice both treat that as not bound.
        String oldBindedDeviceJson = getInstance().preferences.getString("spf_binded_device", "");
        String saveBindedDeviceJson = null;
        if (bindedDevice != null) {
            Gson gson = new Gson();
            saveBindedDeviceJson = gson.toJson(bindedDevice);
        } else {
            saveBindedDeviceJson = "";
        }
        if (!oldBindedDeviceJson.equals(saveBindedDeviceJson)) {
            getInstance().preferences.edit().putString("spf_binded_device", saveBindedDeviceJson).commit();
        }
    }

    public static boolean isDeviceBound() {
        // Checks only that a non-empty string is stored, without parsing it as getBindedDevice
        // does.
        String bindedDeviceStr = getInstance().preferences.getString("spf_binded_device", "");
        return !TextUtils.isEmpty(bindedDeviceStr);
    }

    public static TallenoDevice getBindedDevice() {
        String bindedDeviceStr = getInstance().preferences.getString("spf_binded_device", "");
        TallenoDevice tallenoDevice = null;
        if (!TextUtils.isEmpty(bindedDeviceStr)) {
            Gson gson = new Gson();
            tallenoDevice = gson.fromJson(bindedDeviceStr, TallenoDevice.class);
        }
        return tallenoDevice;
    }

    private AppPrefs() {
        // App.getAppContext() must return a context before the first getInstance call.
        // MODE_PRIVATE limits the file to this app.
        preferences = App.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance() {
        // The unsynchronized first check skips locking once the instance exists. The second check
        // inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (AppPrefs.class) {
                if (instance == null) {
                    instance = new AppPrefs();
                }
            }
        }
        return instance;
    }

}
