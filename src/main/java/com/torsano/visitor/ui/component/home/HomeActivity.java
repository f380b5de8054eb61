/*
 * Home screen that tracks the bound door device and the visitor's auth, and drives Bluetooth door
 * scans. initData restores the bound device and its valid auth from AppPrefs and takes any device
 * list passed in the launching intent. It then builds the HomePresenter that switches panels and
 * registers for bind, auth and scan broadcasts. Scan results arrive in onDevicesLoaded, which
 * merges devices into deviceList and decides whether to unbind, auto-bind a lone device or show
 * the selection dialog. Every selection change goes through onDeviceSelected, and receivers must
 * be removed through unregisterReceivers before home is relaunched.
 */
package com.torsano.visitor.ui.component.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.wifi.BluetoothHelper;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseActivity;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.base.ListAdapter;
import com.torsano.visitor.callback.AuthListener;
import com.torsano.visitor.callback.DeviceListener;
import com.torsano.visitor.callback.DevicesListener;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.config.PermissionConfig;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.receivers.AuthReceiver;
import com.torsano.visitor.receivers.BindDeviceReceiver;
import com.torsano.visitor.receivers.ScanReceiver;
import com.torsano.visitor.ui.component.register.RegisterUtils;
import com.torsano.visitor.ui.component.updateapp.AppUpdater;
import com.torsano.visitor.ui.dialog.ListDialog;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.ReceiverUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity implements View.OnClickListener, AuthListener, DeviceListener, DevicesListener {


    /**
     * 设备
     */
    List<TallenoDevice> deviceList = new ArrayList<>();

    /**
     * Created in initData; the listener callbacks and lifecycle methods below call it.
     */
    HomePresenter presenter;


    /**
     * 选设备弹框
     */
    ListDialog deviceDialog;

    /**
     * 选择设备弹框Adapter
     */
    ListAdapter<TallenoDevice> deviceAdapter;

    // current selected/bound device
    TallenoDevice selectedDevice;

    // current auth
    Auth auth;

    // set when a device scan ends without success
    boolean deviceListDirty;

    /**
     * Scan type handed to startScan: initData and dismissing the device dialog reset it to 10000,
     * while clicking the title sets it to -1.
     */
    private int scanType = 10000;

    /**
     * Set once Bluetooth initialization fails; from then on startScan does nothing for the life of
     * this activity.
     */
    private boolean bleUnsupportedShown;


    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    /**
     * 显示更换设备dialog
     *
     * @param dirty 是否立即弹出Dialog
     */
    private void showDeviceDialog(boolean dirty) {
        // Created once, in the loading state; dismissing it always restarts a scan with the
        // default type.
        if (null == deviceDialog) {
            deviceDialog = (ListDialog) ListDialog.createDialogWithResId(this, 1, R.string.dialog_title_select_device, new BaseDialog.DialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {

                }

                @Override
                public void onClose(Dialog dialog) {

                }

                @Override
                public void onDismiss(Dialog dialog) {
                    scanType = 10000;
                    startScan(scanType);
                }
            });
            deviceDialog.setLoading(true);
        }
        if (null == deviceAdapter) {
            // The adapter is built once around deviceList; later calls hand it the current list
            // again because onDevicesLoaded reassigns deviceList with merged results.
            deviceAdapter = new ListAdapter<TallenoDevice>(2, deviceList, new ListAdapter.OnItemClickListener<TallenoDevice>() {

                @Override
                public void onItemClick(View view, TallenoDevice item, int position) {
                    if (null != deviceDialog) {
                        deviceDialog.dismiss();
                    }
                    // Tapping nothing, or the device already selected (same device id), just
                    // closes the dialog.
                    if (null == item || (null != selectedDevice && selectedDevice.getDeviceId().equals(item.getDeviceId()))) {
                        return;
                    }
                    // A new pick updates the selection and broadcasts it, but unlike bindDevice it
                    // does not write the device to AppPrefs.
                    onDeviceSelected(item);
                    Intent intent = new Intent();
                    intent.setAction("com.torsano.visitor.binded.device");
                    intent.putExtra("extra_binded_device", item);
                    ReceiverUtils.sendBroadcast(intent);
                }

            });
        } else {
            deviceAdapter.setItems(deviceList);
        }

        // An open dialog is only refreshed; a closed one opens when no device is bound in AppPrefs
        // or when the caller forces it with dirty set to true.
        if (deviceDialog.isShowing()) {
            deviceDialog.refreshThrottled();
        } else {
            if (!AppPrefs.isDeviceBound() || dirty) {
                deviceDialog.setAdapter(deviceAdapter);
                deviceDialog.show();
            }
        }
    }

    /**
     * 展示门禁设备
     *
     * @param device
     */
    private void showDevice(TallenoDevice device) {
        // The down arrow beside the title marks it as the control that opens the device dialog.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_down, 0);
        if (null == device) {
            titleView.setText(R.string.app_name);
        } else {
            titleView.setText(device.getDeviceName());
        }
    }

    private void bindDevice(TallenoDevice toBind) {
        // Persists the device first, then updates the selection and broadcasts the bound device so
        // other listeners pick up the change.
        AppPrefs.saveBindedDevice(toBind);
        onDeviceSelected(toBind);
        Intent intent = new Intent();
        intent.setAction("com.torsano.visitor.binded.device");
        intent.putExtra("extra_binded_device", toBind);
        ReceiverUtils.sendBroadcast(intent);
    }


    private void registerReceivers() {
        // The class name is the key for all three receivers, so unregisterReceivers must remove
        // the same key.
        String name = HomeActivity.class.getName();
        BindDeviceReceiver.addListener(name, this);
        AuthReceiver.addListener(name, this);
        ScanReceiver.addListener(name, this);
    }

    private void requestPermissions() {
        if (!DeviceUtils.hasPermissions(this, new String[][]{PermissionConfig.getScanPermissions(), PermissionConfig.getAppPermissions()})) {
            // Request code 9999 is the one handled in onRequestPermissionsResult.
            DeviceUtils.requestPermissions(this, 9999, new String[][]{PermissionConfig.getScanPermissions(), PermissionConfig.getAppPermissions()});
        }
    }

    private void unbindDevice() {
        // Mirrors bindDevice with null: clears the stored device, clears the selection and the
        // title, and broadcasts a null device.
        AppPrefs.saveBindedDevice(null);
        onDeviceSelected(null);
        Intent intent = new Intent();
        intent.setAction("com.torsano.visitor.binded.device");
        intent.putExtra("extra_binded_device", (TallenoDevice) null);
        ReceiverUtils.sendBroadcast(intent);
    }

    @Override
    public void onDevicesLoaded(int state, String msg, List<TallenoDevice> devices, boolean force) {
        // While the unauthorized view reports a scan in progress, results are only merged; no bind
        // decision, dialog or view refresh happens.
        if (null != presenter && presenter.isScanning()) {
            // still scanning, only update the device list to show in dialog
            deviceList = DeviceUtils.mergeDevices(deviceList, devices, selectedDevice);
        } else {
            // Locking on the class object serializes these bind and unbind decisions across
            // callbacks.
            synchronized (HomeActivity.class) {
                // Local copy that the success branch may reset to false to mean the current device
                // is about to be dropped.
                boolean hasBinded = (null != selectedDevice);
                final boolean hasValidAuth = presenter.isAuthValid(auth);

                // action to take after loading result of devices
                // 0: nothing to do; 1: unbind; 2: re-bind
                int action = 0;
                TallenoDevice bindTo = null;

                // State 1 is handled as a successful scan; any other state takes the failure path.
                switch (state) {
                    case 1: {
                        deviceList = DeviceUtils.mergeDevices(deviceList, devices, selectedDevice);
                        DeviceUtils.removeDuplicateDevices(deviceList);
                        // A bound device is dropped only when its auth is no longer valid and the
                        // merged list no longer treats it as recent.
                        if (hasBinded && !hasValidAuth && !DeviceUtils.isDeviceRecent(deviceList, selectedDevice)) {
                            // binded already with an expired auth and unable to find,
                            // only unbind when we are not scanning
                            if (null == presenter || !presenter.isScanning()) {
                                action = 1;
                            }
                        }
                        // clear expired
                        DeviceUtils.removeExpiredDevices(deviceList);
                        //当雷达dialog没有展示时，默认选中该设备。
                        boolean canBind = false;
                        // Automatic binding is decided only while the device dialog is not on
                        // screen.
                        if (null == deviceDialog || !deviceDialog.isShowing()) {
                            if (!hasBinded) {
                                canBind = true;
                            } else {
                                if (action == 1) {
                                    canBind = true;
                                }
                            }
                            // Example: nothing bound and exactly one device left after expired
                            // ones are removed gives action 2, binding that device. If the bound
                            // device was due to be dropped, action 1 becomes 2, so it is replaced
                            // rather than unbound. With 0 or several candidates, hasBinded goes
                            // false instead.
                            if (canBind && getDeviceCount() == 1) {
                                bindTo = deviceList.get(0);
                                action = 2;
                            } else if (canBind) {
                                // the device is going to be unbound
                                hasBinded = false;
                            }
                        }

                        break;
                    }
                    default:
                        // scan did not succeed
                        if (hasBinded && !hasValidAuth && !DeviceUtils.isDeviceRecent(deviceList, selectedDevice)) {
                            if (null == presenter || !presenter.isScanning()) {
                                // not scanning, un-bind
                                // binded a device with not-or-seems-to-be expired auth,
                                // unbind for now
                                action = 1;
                            }
                        }

                        deviceListDirty = true;
                        break;
                }

                // Action 2 returns right after binding, skipping the dialog and resumeView; action
                // 1 falls through to them.
                switch (action) {
                    case 1:
                        unbindDevice();
                        break;
                    case 2:
                        bindDevice(bindTo);
                        return;
                }
                if (state == 1) {
                    // Example: dialog closed, nothing bound and 0 or 1 device means return with no
                    // dialog and no resumeView. With 3 devices, showDeviceDialog(false) runs,
                    // which opens the dialog only if AppPrefs has no bound device.
                    if ((null == deviceDialog || !deviceDialog.isShowing()) && !hasBinded && getDeviceCount() < 2) {
                        return;
                    }
                    showDeviceDialog(false);
                }
            }
            // Reached after a failed scan, or after a successful one that did not return early.
            presenter.resumeView();
        }
    }

    @Override
    public void onDeviceSelected(TallenoDevice device) {
        // The single path for selection changes: it updates the field, the unauthorized view and
        // the title together.
        selectedDevice = device;
        presenter.updateDevice(selectedDevice);
        showDevice(selectedDevice);
    }

    @Override
    public void onAuthSuccess(Auth auth) {
        // The field is set before notifying the presenter, because the panel swap in updateAuth
        // reads the auth back through getAuth.
        this.auth = auth;
        presenter.updateAuth(auth);
    }

    @Override
    public void onAuthResult(Auth auth, String error) {
        presenter.onAuthUpdate(auth, error);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setActionBarHeight(getResources().getDimensionPixelOffset(R.dimen.space48));
        setLineVisible(View.GONE);
        titleView.setTextColor(getResources().getColor(android.R.color.white));
        titleView.setTextSize(18);
        titleView.setOnClickListener(this);
        // A device restored from AppPrefs has its record time set to now on startup.
        selectedDevice = AppPrefs.getBindedDevice();
        if (null != selectedDevice) {
            selectedDevice.setRecordTime(System.currentTimeMillis());
        }
        // With no bound device, the lookup uses an empty device id.
        auth = AppPrefs.getValidAuth(selectedDevice == null ? "" : selectedDevice.getDeviceId());
        Intent intent = getIntent();
        if (null != intent) {
            // This returns null when the launch intent has no list, which the next check replaces
            // with an empty list.
            deviceList = intent.getParcelableArrayListExtra("extra_device_list");
        }
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }

        showDevice(selectedDevice);
        // Built after auth and title are set up, because the presenter's constructor immediately
        // picks a panel from this activity's auth.
        presenter = new HomePresenter(this, (ViewStub) findViewById(R.id.vs_unauth), (ViewStub) findViewById(R.id.vs_authed));
        requestPermissions();

        // register receiver
        registerReceivers();
        scanType = 10000;

        if (!DeviceUtils.isNetworkAvailable(this)) {
            showToast(R.string.status_code_netwoark_not_available);
        }

    }

    @Override
    public void onAuthFailed(Auth auth) {
        presenter.onAuthExpire(auth);
    }

    public void startScan(int scanType) {
        // A scan starts only when all of these hold: Bluetooth has not failed before, the main
        // guide is finished, Bluetooth initializes and the scan permission is granted. A missing
        // permission skips the scan silently; onRequestPermissionsResult retries it.
        if (!bleUnsupportedShown) {
            if (AppPrefs.isMainGuideFinished()) {
                if (!BluetoothHelper.getInstance(getApplicationContext()).initialize()) {
                    bleUnsupportedShown = true;
                    showToast(R.string.not_surppor_ble);
                    return;
                }
                if (DeviceUtils.hasPermissions(this, new String[][]{PermissionConfig.getScanPermissions()})) {
                    AccessControlManager.getInstance(getApplicationContext()).startScanDoor(scanType);
                }
            }
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected BaseActivity.ActionBarType getActionBarType() {
        return BaseActivity.ActionBarType.DEFAULT;
    }

    @Override
    protected void initBackButton() {
    }

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity and its receiver
        // registrations stay alive.
        moveTaskToBack(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title:
                // Once the guide is finished, the list is cleared, the dialog is forced open, and
                // then a scan of type -1 starts. Before that, the click only forwards to the
                // presenter.
                if (AppPrefs.isMainGuideFinished()) {
                    if (null != deviceList) {
                        deviceList.clear();
                    }
                    showDeviceDialog(true);
                    scanType = -1;
                    startScan(scanType);
                } else {
                    presenter.onTitleClick();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The updater is created in onPostCreate, so the null check covers a destroy that happens
        // before it.
        if (null != updateChecker) {
            updateChecker.unregisterDownloadReceiver();
        }
        RegisterUtils.doNothing();
        super.onDestroy();
    }

    /**
     * True between onResume and onPause or onStop; HomePresenter.updateAuth uses it to choose
     * between relaunching home and swapping panels.
     */
    boolean activityVisible;
    /**
     * Set by unregisterReceivers; once set, onPause no longer stops the door scan.
     */
    private boolean unregistered;

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        LogUtils.debug("onPause mActivityVisible = " + activityVisible + "; mUnRegistedFlag = " + unregistered);
        presenter.onPause();
        if (!unregistered) {
            if (BluetoothHelper.getInstance(getApplicationContext()).initialize()) {
                AccessControlManager.getInstance(this).stopScanDoor();
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateChecker = new AppUpdater(this);
        // The update state reported to the callback is ignored here.
        updateChecker.checkUpdate(this, new AppUpdater.UpdateCallback() {
            @Override
            public void onUpdateState(int state) {

            }

        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9999:
                // Only the permissions in this result are checked; if they are granted, the scan
                // retries with the current scanType.
                if (DeviceUtils.hasPermissions(this, new String[][]{permissions})) {
                    // startScan
                    startScan(scanType);
                } else {
                    showToast(R.string.android_unpermission_hint);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        LogUtils.debug("onResume mActivityVisible = " + activityVisible + "; mUnRegistedFlag = " + unregistered);
        // onResume forwards to the unauth view's onResume.
        presenter.onResume();
        // Without a valid auth in AppPrefs, the selected device and its matching entry in the list
        // get a fresh record time before scanning. Any exception in that matching loop is printed,
        // and the scan still starts.
        if (!AppPrefs.isAuthValid()) {
            if (null != selectedDevice) {
                selectedDevice.setRecordTime(System.currentTimeMillis());
            }
            try {
                if (null != deviceList && deviceList.size() > 0 && null != selectedDevice) {
                    for (TallenoDevice device : deviceList) {
                        if (device.getDeviceId().equals(selectedDevice.getDeviceId())) {
                            device.setRecordTime(System.currentTimeMillis());
                            break;
                        }
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            startScan(scanType);
        }
    }


    @Override
    public void onStop() {
        activityVisible = false;
        LogUtils.debug("onStop mActivityVisible = " + activityVisible);
        super.onStop();
    }

    AppUpdater updateChecker;

    public void startScan() {
        startScan(scanType);
    }

    public Auth getAuth() {
        return auth;
    }

    public TallenoDevice getSelectedDevice() {
        return selectedDevice;
    }

    public int getDeviceCount() {
        return deviceList == null ? 0 : deviceList.size();
    }

    /**
     * The cast assumes deviceList is an ArrayList; this list is what gets passed to HomeLauncher
     * when home is relaunched.
     */
    public ArrayList<TallenoDevice> getDeviceList() {
        return deviceList == null ? null : (ArrayList<TallenoDevice>) deviceList;
    }

    public boolean isActivityVisible() {
        LogUtils.debug("isActivityVisible mActivityVisible = " + activityVisible);
        return activityVisible;
    }

    public void unregisterReceivers() {
        // Removes the same class-name keys added in registerReceivers.
        unregistered = true;
        String name = HomeActivity.class.getName();
        ScanReceiver.removeListener(name);
        BindDeviceReceiver.removeListener(name);
        AuthReceiver.removeListener(name);
    }
}
