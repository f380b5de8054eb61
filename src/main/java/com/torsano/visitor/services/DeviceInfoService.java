/*
 * Turns raw scan results delivered by start intents into a named, signal-sorted device list that
 * is broadcast back locally. onStartCommand reads the scan extras and passes successful non-empty
 * scans to handleScannedDevices. That method drops invalid devices, folds devices already held by
 * a queued task into it, and fills names from unexpired deviceCache entries. The remaining devices
 * are grouped by unit into a DoorQueryTask. Tasks wait in the tasks list and run one at a time
 * under the running flag: each looks up door names unit by unit, updates deviceCache with names
 * and expiry times, and in finish broadcasts its list and starts the next task.
 */
package com.torsano.visitor.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.visitor.base.WeakHolder;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.DoorInfoResponse;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.utils.ErrorAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DeviceInfoService extends Service {
    /**
     * Queued door lookups; only the head is run, and a task removes itself in finish.
     * isDeviceInTask also searches this list, so a device scanned again merges into a waiting task
     * instead of being queried twice.
     */
    List<DoorQueryTask> tasks = new ArrayList<>();
    /**
     * True while the head task has a lookup in progress; processNextTask returns early when it is
     * set, and finish clears it before starting the next task.
     */
    AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Device id to the last looked-up device, each carrying an absolute expiry time in
     * milliseconds; an entry with an empty name hides that device until it expires. Created on the
     * first successful scan that has devices.
     */
    ConcurrentHashMap<String,TallenoDevice> deviceCache;
    /**
     * Set by onDestroy and checked by processNextTask and every task's isActive, so lookups and
     * callbacks that arrive later do nothing.
     */
    boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            int status = 0;
            String msg = "";
            ArrayList<TallenoDevice> devices = null;
            boolean isScanTimeout = false;
            // If reading throws, devices is reset to null; a status already read as 1 then yields
            // an empty success broadcast, and any other status yields a status-0 broadcast.
            try {
                status = intent.getIntExtra("extra_scan_status_code", 0);
                msg = intent.getStringExtra("extra_msg");
                isScanTimeout = intent.getBooleanExtra("extra_is_scan_timeout",false);
                devices = intent.getParcelableArrayListExtra("extra_devices");
            } catch (Exception ex) {
                ex.printStackTrace();
                devices = null;
            }

            // Status 1 means a successful scan; every other code is passed on as status 0 with the
            // message. A successful scan with no devices is broadcast at once rather than queued.
            switch (status) {
                case 1:
                    if (null == devices || devices.size() < 1) {
                        sendScanResult(1, msg, devices,isScanTimeout);
                    } else {
                        handleScannedDevices(devices,isScanTimeout);
                    }
                    break;

                default:
                    this.sendScanResult(0, msg, devices,isScanTimeout);
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Starts the head of the queue unless a lookup is running; a null head is removed and the next
     * one is tried recursively. The head is not removed here but in finish, after its results are
     * broadcast, so it stays visible to isDeviceInTask while running.
     */
    private void processNextTask() {
        if(destroyed) return;
        if (null == tasks || tasks.size() < 1) {
            //当前没有任务
            running.set(false);
            return;
        }
        if (running.get()) return;
        //处理第一个查询任务
        DoorQueryTask task = tasks.get(0);
        if (null == task) {
            tasks.remove(0);
            running.set(false);
            processNextTask();
            return;
        } else {
            running.set(true);
            task.queryDoorInfo();
        }
    }

    /**
     * One batch of scanned devices awaiting names, held through a WeakHolder of the service.
     * pendingByUnit maps a unit id to its comma-joined device numbers. queryDoorInfo takes one
     * entry and requests it, and when the request ends advance either requests the next entry or
     * calls finish.
     */
    class DoorQueryTask extends WeakHolder<DeviceInfoService> {
        ArrayList<TallenoDevice> devices;
        String unitId;
        String deviceNos;
        Map<String, String> pendingByUnit;
        int pendingCount = 0;
        AtomicInteger completed;
        boolean timedOut;

        public DoorQueryTask(DeviceInfoService service, ArrayList<TallenoDevice> devices, String unitId, String deviceNos, Map<String, String> pendingByUnit,boolean isTimeOut) {
            super(service);
            this.devices = devices;
            this.unitId = unitId;
            this.deviceNos = deviceNos;
            this.pendingByUnit = pendingByUnit;
            this.timedOut = isTimeOut;
            this.pendingCount = this.devices.size();
            completed = new AtomicInteger(0);
        }

        @Override
        public boolean isActive() {
            // Also false once the service is destroyed, so a late callback stops the chain.
            return super.isActive() && !destroyed;
        }

        /**
         * Stamps an expiry on each device in this batch whose unit matches and whose number is in
         * the list: 10 minutes when cache is true (the lookup returned no data) and 3 minutes
         * after a failed request. An existing cache entry only gets the new expiry; otherwise the
         * scanned device itself is stored. For example, unitId "U1" with deviceNos "3,7" touches
         * only the devices of U1 numbered 3 or 7.
         */
        private void setTimeouts(String unitId, String deviceNos, boolean cache) {
            try {
                // Limit -1 keeps trailing empty fields; the isEmpty check below skips them.
                String[] noArray = deviceNos.split(",", -1);
                long timeout = 0;
                if (cache) {
                    timeout = System.currentTimeMillis() + 1000 * 60 * 10;
                } else {
                    //查询失败，使用较短的超时时间
                    timeout = System.currentTimeMillis() + 1000 * 60 * 3;
                }
                //为对应的设备设置超时时间
                for (String no : noArray) {
                    if (TextUtils.isEmpty(no)) continue;
                    Iterator<TallenoDevice> it = devices.iterator();
                    while (it.hasNext()) {
                        TallenoDevice device = it.next();
                        if (null == device) continue;
                        // The int device number is compared as text, so the entry "3" matches
                        // device number 3.
                        if (device.getUnitId().equals(unitId) && (device.getDeviceNo() + "").equals(no)) {
                            //在设备缓存中找对应的设备
                            TallenoDevice cached = deviceCache.get(device.getDeviceId());
                            if (null != cached) {
                                //在缓存中找到了对应的设备，修改这些设备的超时时间
                                cached.setTimeout(timeout);
                            } else {
                                //没有在缓存的设备中找到，设置超时时间, 放入缓存
                                device.setTimeout(timeout);
                                deviceCache.put(device.getDeviceId(), device);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Copies the signal strength and the bluetooth and device data of a newly scanned device
         * into the batch entry with the same device id, so the task broadcasts fresh readings.
         * Returns false for an invalid device or when no id matches.
         */
        private boolean mergeDevice(TallenoDevice device) {
            if (isInvalidDevice(device)) return false;
            boolean merged = false;
            try {
                Iterator<TallenoDevice> it = devices.iterator();
                while (it.hasNext()) {
                    TallenoDevice dev = it.next();
                    if (null == dev) continue;
                    if (dev.getDeviceId().equals(device.getDeviceId())) {
                        //合并数据
                        dev.setRssi(device.getRssi());
                        dev.setBluetoothData(device.getBluetoothData());
                        dev.setDeviceData(device.getDeviceData());
                        merged = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return merged;
        }

        /**
         * Records a device in deviceCache with a 10-minute expiry; invalid devices are ignored.
         */
        private void cacheDevice(TallenoDevice device) {
            try {
                if(isInvalidDevice(device)) return;
                // A hold that a failed query set in setTimeouts is kept, not stretched to 10 minutes.
                TallenoDevice cached = deviceCache.get(device.getDeviceId());
                if (null != cached && cached.getTimeout() > System.currentTimeMillis()) return;
                device.setTimeout(System.currentTimeMillis() + 1000 * 60 * 10);
                deviceCache.put(device.getDeviceId(), device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Runs when one unit's request has ended, whether it succeeded or not; it either moves on
         * to the next unit or wraps up the task.
         */
        private void advance() {
            if (pendingByUnit.size() < 1) {
                finish();
            } else {
                queryDoorInfo();
            }
        }

        /**
         * Clears the remaining units, takes this task off the queue, keeps only named devices
         * sorted by signal and broadcasts them with the scan's timeout flag. running must be
         * cleared before processNextTask is called, or the next task would never start.
         */
        private void finish() {
            pendingByUnit.clear();
            if (null != tasks && tasks.size() > 0) {
                tasks.remove(this);
            }
            // Unnamed devices are cached before they are dropped. A later scan then finds an
            // unexpired entry with no name and hides the device for 10 minutes (3 after a failed
            // query) instead of querying it again.
            Iterator<TallenoDevice> it = devices.iterator();
            while (it.hasNext()) {
                TallenoDevice device = it.next();
                if (TextUtils.isEmpty(device.getDeviceName())) {
                    //没有查询到名称的设备
                    //放入缓存，然后丢弃
                    cacheDevice(device);
                    it.remove();
                }
            }
            if (devices.size() > 0) {
                //根据信号强度降序排位
                Collections.sort(devices, new Comparator<TallenoDevice>() {
                    @Override
                    public int compare(TallenoDevice lhs, TallenoDevice rhs) {
                        // Sorts in descending RSSI: compare(-40, -70) gives -70 - (-40) = -30, so
                        // -40 comes first.
                        return rhs.getRssi() - lhs.getRssi();
                    }
                });
            }

            sendScanResult(1, null, devices, timedOut);
            //执行下一条查询任务
            running.set(false);
            processNextTask();
        }

        /**
         * Finds the first pendingByUnit entry whose unit and numbers are both non-empty, dropping
         * empty entries along the way, removes it, and requests that unit's doors on an io thread
         * with results delivered on the main thread. If every entry was empty, the recursive call
         * finds the map empty and calls finish.
         */
        public void queryDoorInfo() {
            if (!isActive()) return;
            if (pendingByUnit.size() < 1) {
                //没有待查询的门牌号
                finish();
                return;
            }
            Set<Map.Entry<String, String>> entrys = pendingByUnit.entrySet();
            Iterator<Map.Entry<String, String>> it = entrys.iterator();
            String unitId = null, deviceNos = null;
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                unitId = entry.getKey();
                deviceNos = entry.getValue();
                if(TextUtils.isEmpty(unitId) || TextUtils.isEmpty(deviceNos)){
                    it.remove();
                    unitId=null; deviceNos=null;
                    continue;
                }
                break;
            }
            if(TextUtils.isEmpty(unitId) || TextUtils.isEmpty(deviceNos)){
                //没有待查询的门牌号
                queryDoorInfo();
                return;
            }
            //删除此门牌ID
             it.remove();
            // Captured for the callbacks, which set expiries for exactly these numbers when the
            // lookup yields nothing.
            final String key = unitId, nos = deviceNos;
            ApiClient.createAppApi().getDoorList(unitId, deviceNos)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseAction<BaseResponse<List<DoorInfoResponse>>>(DeviceInfoService.this) {
                        @Override
                        public void onSuccessedCall(BaseResponse<List<DoorInfoResponse>> resp) {
                            if(!isActive()) return;
                            if (null == resp) {
                                onFailedCall(null);
                                return;
                            }
                            List<DoorInfoResponse> data = resp.getData();
                            // An empty list counts as a lookup that found nothing, so the matching
                            // devices get the longer 10-minute expiry; advancing is left to
                            // onCompletedCall.
                            if ((null == data ? 0 : data.size()) < 1) {
                                setTimeouts(key, nos, true);
                                return;
                            }
                            // A door matches a device when its unit id and door code equal the
                            // device's unit and number; entries without a door name are skipped.
                            // The name is the unit name followed by the door name, or the door
                            // name alone when the unit name is empty; for example, unit "B2" and
                            // door "101" give "B2101".
                            for (TallenoDevice device : devices) {
                                boolean found = false;
                                for (DoorInfoResponse info : data) {
                                    if (null == info || TextUtils.isEmpty(info.getDoorName())) continue;
                                    if (device.getUnitId().equals(info.getUnitId()) && (device.getDeviceNo() + "").equals(info.getDoorCode())) {
                                        found = true;
                                        device.setDoorName(info.getDoorName());
                                        device.setUnitName(info.getUnitName());
                                        device.setTimeout(System.currentTimeMillis() + 1000 * 60 * 10);
                                        device.setDoorPublic(info.getDoorPublic());
                                        device.setCreatePwd(info.getCreatePwd());
                                        String unitName = device.getUnitName(), deviceName = unitName;
                                        if (TextUtils.isEmpty(unitName)) {
                                            deviceName = device.getDoorName();
                                        } else {
                                            deviceName += device.getDoorName();
                                        }
                                        device.setDeviceName(deviceName);
                                        //添加到缓存中去
                                        deviceCache.put(device.getDeviceId(),device);
                                        break;
                                    }
                                }
                            }
                        }


                        @Override
                        public void onFailedCall(BaseResponse<List<DoorInfoResponse>> t) {
                            if(!isActive()) return;
                            setTimeouts(key, nos,false);
                        }

                        @Override
                        public void onCompletedCall(BaseResponse<List<DoorInfoResponse>> t) {
                            if (!isActive()) return;
                            advance();
                        }
                    }, new ErrorAction(DeviceInfoService.this) {
                        @Override
                        public void call(Throwable throwable) {
                            if(!isActive()) return;
                            setTimeouts(key, nos,false);
                            advance();
                        }
                    });

        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A device needs a unit id and a device id, and unit id "0" is rejected; used when filtering
     * scans, merging and caching.
     */
    private boolean isInvalidDevice(TallenoDevice device){
        return device == null || TextUtils.isEmpty(device.getUnitId()) || TextUtils.isEmpty(device.getDeviceId()) || device.getUnitId().equals("0");
    }

    /**
     * Offers the device to each queued task in order; the first task holding the same id takes its
     * fresh readings, and the caller then drops the device from the new scan.
     */
    private boolean isDeviceInTask(TallenoDevice device){
        if (isInvalidDevice(device)||null==tasks) {
            return false;
        }
        boolean merged=false;
        for (DoorQueryTask task:tasks){
            if(null==task) continue;
            merged=task.mergeDevice(device);
            if(merged) break;
        }
        return  merged;
    }

    /**
     * Each scanned device has one of four outcomes: removed as invalid or lacking a number;
     * removed because a queued task holds it; queued for lookup when it has no cache entry or an
     * expired one; or filled from an unexpired named cache entry, and removed if that entry has no
     * name. Lookups are grouped per unit, e.g. numbers 3 and 7 of unit U1 give U1 -> "3,7".
     */
    private void handleScannedDevices(ArrayList<TallenoDevice> devices,boolean isScanTimeout) {

        int max = devices.size();
        if (deviceCache == null) {
            //没有设置缓存，重新设置一个缓存
            deviceCache = new ConcurrentHashMap<>(max);
        }
        StringBuilder nosbuilder = new StringBuilder();
        String nos = null;
        String unitId = null;
        Map<String, String> unitNos = new HashMap<>();
        Iterator<TallenoDevice> it = devices.iterator();
        while (it.hasNext()) {
            TallenoDevice device = it.next();
            TallenoExtraData extraData = device.deviceData;

            if (isInvalidDevice(device) || device.getDeviceNo() < 0) {
                //非法设备，没有门牌号信息
                it.remove();
                continue;
            }

            if(isDeviceInTask(device)){
                it.remove();
                continue;
            }

            unitId = device.getUnitId();

            TallenoDevice cached = deviceCache.get(device.getDeviceId());
            // An expiry at or before the current millisecond counts as expired.
            if (null == cached || cached.getTimeout() - System.currentTimeMillis() < 1) {
                nosbuilder.append(device.getDeviceNo()).append(",");
                //该门牌下已记录的设备号
                String deviceNos = unitNos.get(unitId);
                unitNos.put(unitId, TextUtils.isEmpty(deviceNos) ? ("" + device.getDeviceNo()) : (deviceNos + "," + device.getDeviceNo()));
            } else {
                //缓存中已有这个设备的缓存，直接读取缓存中的数据
                if (TextUtils.isEmpty(cached.getDeviceName())) {
                    //缓存中的设备名称为空, 设备列表中删除此设备
                    it.remove();
                    continue;
                }
                device.setDeviceName(cached.getDeviceName());
                device.setBuildingNo(cached.getBuildingNo());
                device.setUnitNo(cached.getUnitNo());
                device.setFloorNo(cached.getFloorNo());
                device.setRoomNo(cached.getRoomNo());
            }
        }
        // nos joins the numbers of all units and drops the trailing comma; it only decides whether
        // a task is needed, because the lookups themselves are driven by unitNos.
        if (nosbuilder.length() > 0) {
            int pos = nosbuilder.lastIndexOf(",");
            nos = nosbuilder.substring(0, pos);
        }
        if (TextUtils.isEmpty(nos) || unitNos.size() < 1) {
            //设备列表全部缓存
            sendScanResult(1, null, devices,isScanTimeout);
            return;
        }
        DoorQueryTask task = new DoorQueryTask(this, devices, unitId, nos, unitNos,isScanTimeout);
        tasks.add(task);
        processNextTask();
    }

    /**
     * Broadcasts locally on the result action with status 1 for success or 0 for failure; the
     * device list may be null or empty.
     */
    private void sendScanResult(int status, String msg, ArrayList<TallenoDevice> devices,boolean isScanTimeout) {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent result = new Intent("com.torsano.visitor.scan.devices.result");
        result.putExtra("extra_status_code", status);
        result.putExtra("extra_status_msg", msg);
        result.putExtra("extra_is_scan_timeout",isScanTimeout);
        result.putParcelableArrayListExtra("extra_scan_device_device_list", devices);
        manager.sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Only sets the flag; pending callbacks see it through isActive and return.
        destroyed = true;
        super.onDestroy();
    }
}
