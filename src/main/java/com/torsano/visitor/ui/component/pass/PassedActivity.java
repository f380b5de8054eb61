/*
 * Visitor pass screen that shows the bound device name, the current authorization code and its
 * expiry, and opens the door on request. The Auth arrives as an intent extra, may get a fresh
 * ten-minute expiry, and is handed to AuthManager. AuthReceiver and OpenDoorReceiver then call
 * back into this activity to refresh the expiry, mark it expired or report the door result. The
 * reset action stops AuthManager, removes the stored Auth and closes the screen.
 */
package com.torsano.visitor.ui.component.pass;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseActivity;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.callback.AuthListener;
import com.torsano.visitor.callback.ResultListener;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.bean.VoipRoom;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.receivers.AuthReceiver;
import com.torsano.visitor.receivers.OpenDoorReceiver;
import com.torsano.visitor.ui.component.timer.AuthManager;
import com.torsano.visitor.ui.component.record.RecordUploader;
import com.torsano.visitor.ui.dialog.NoticeDialog;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.ReceiverUtils;
import com.torsano.visitor.utils.TimeUtils;

public class PassedActivity extends BaseActivity implements View.OnClickListener, AuthListener, ResultListener {

    TextView deviceNameView, authCodeView, effectiveTimeView;
    ImageButton openDoorButton;

    /**
     * Auth read from the intent in initData; it may be null, in which case no code or expiry is
     * shown.
     */
    Auth auth;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pased;
    }

    @Override
    protected ActionBarType getActionBarType() {
        return ActionBarType.DEFAULT;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        deviceNameView = (TextView) findViewById(R.id.pass_tv_device_name);
        authCodeView = (TextView) findViewById(R.id.pass_tv_auth_code);
        openDoorButton = (ImageButton) findViewById(R.id.pass_btn_open_door);
        effectiveTimeView = (TextView) findViewById(R.id.pass_tv_effective_time);
    }

    @Override
    public int getRightTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getTitleTextColor() {
        return android.R.color.white;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(R.string.visitor_pass);
        setLineVisible(View.GONE);
        addRightView(R.string.reset, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showResetDialog();
            }
        });

        String deviceName = null;
        boolean resetAuthTime = false;
        Intent intent = getIntent();
        if (intent != null) {
            deviceName = intent.getStringExtra("extra_device_name");
            resetAuthTime = intent.getBooleanExtra("extra_auth_resettime", false);
            auth = intent.getParcelableExtra("extra_auth_obj");
        }
        deviceNameView.setText(deviceName);
        if (auth != null) {
            // Only with the reset flag is the expiry replaced and the Auth saved back through
            // AppPrefs, so the stored copy carries the same new time shown below.
            if (resetAuthTime) {
                // the auth stays valid for 10 minutes from now
                auth.setExpireTime(System.currentTimeMillis() + 10 * 60 * 1000);
                AppPrefs.saveAuth(auth);
            }
            // The code is displayed with a trailing "#", so code 1234 shows as 1234#.
            authCodeView.setText(auth.getAuthCode() + "#");
        }
        openDoorButton.setOnClickListener(this);
        // With no Auth the text is null, and showEffectiveTime leaves the expiry view and the
        // button untouched.
        showEffectiveTime(auth == null ? null : TimeUtils.formatTime(auth.getExpireTime()));
        String name = PassedActivity.class.getName();
        // Both receivers key their listeners by this class name; onDestroy removes them with the
        // same key.
        AuthReceiver.addListener(name, this);
        OpenDoorReceiver.addListener(name, this);
        // AuthManager is given the Auth even when it is null.
        AuthManager.getInstance().updateAuth(auth);
    }

    /**
     * Empty text changes nothing. Otherwise the text is put into the pass_effective_time format
     * and the open button is re-enabled, undoing the disabled state set by onAuthFailed.
     */
    private void showEffectiveTime(String expireText) {
        if (!TextUtils.isEmpty(expireText)) {
            String effectiveTime = getString(R.string.pass_effective_time);
            effectiveTimeView.setText(String.format(effectiveTime, expireText));
            if (!openDoorButton.isClickable()) {
                openDoorButton.setClickable(true);
            }
            if (!openDoorButton.isEnabled()) {
                openDoorButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.pass_btn_open_door) {
            openDoor();
        }
    }

    @Override
    protected void onDestroy() {
        String name = PassedActivity.class.getName();
        AuthReceiver.removeListener(name);
        OpenDoorReceiver.removeListener(name);
        super.onDestroy();
    }

    /**
     * Dialog type 2. The reset runs in the onConfirm callback, in this order: stop AuthManager,
     * remove the stored auth, broadcast the auth change, then close this screen.
     */
    private void showResetDialog() {
        ((NoticeDialog) NoticeDialog.createDialogWithResId(this, 2, R.string.auth_reset_notice_title, new BaseDialog.DialogListener() {

            @Override
            public void onConfirm(Dialog dialog) {
                AuthManager.getInstance().requestStop();
                AppPrefs.removeAuth(auth);
                Intent intent = new Intent("com.torsano.visitor.auth.chg");
                intent.putExtra("extra_auth_obj", (Auth) null);
                ReceiverUtils.sendBroadcast(intent);
                finish();
            }

            @Override
            public void onClose(Dialog dialog) {

            }

            @Override
            public void onDismiss(Dialog dialog) {
            }

        })).setConfirmText(R.string.auth_reset_notice_conform).setMessage(R.string.auth_reset_notice_msg).show();
    }

    private void openDoor() {
        LogUtils.debug("openDoor 1111 == " + System.currentTimeMillis());
        // The door command and the animation start come before any record is built, so a missing
        // device, owner or client info skips only the upload; the door call is still made and the
        // animation still shown.
        TallenoDevice device = AppPrefs.getBindedDevice();
        AccessControlManager.getInstance(this).operateDoor(device);
        startActivity(new Intent(this, OpenDoorAnimActivity.class));
        OwnerInfo ownerInfo = AppPrefs.getCurrentOwnerInfo();
        ClientInfo clientInfo = device != null ? AppPrefs.getClientInfo(device.getUnitId()) : null;
        if (device != null && ownerInfo != null && clientInfo != null) {
            // The record puts the owner's name into telephone and the client info's name into
            // deviceId; the OS type and open flag are fixed literals.
            VoipRoom room = new VoipRoom();
            room.setRoomCode(DeviceUtils.buildLocationKey(device));
            room.setTelephone(ownerInfo.getName());
            room.setUnitId(device.getUnitId());
            room.setOsType("1");
            room.setDoorCode("" + device.getDeviceNo());
            room.setDeviceId(clientInfo.getName());
            room.setIsOpen("1");
            RecordUploader.uploadRecord(PassedActivity.this, room, null);
        }
    }

    @Override
    public void onAuthSuccess(Auth newAuth) {

    }

    @Override
    public void onAuthFailed(Auth newAuth) {
        // Only a failure for the same device id as the displayed Auth disables the open button and
        // shows the expired text; failures for other devices are ignored.
        if (auth != null && newAuth != null && auth.getDeviceId().equals(newAuth.getDeviceId())) {
            openDoorButton.setClickable(false);
            openDoorButton.setEnabled(false);
            effectiveTimeView.setText(R.string.expired);
        }
    }

    @Override
    public void onAuthResult(Auth newAuth, String resultText) {
        // Empty result text means the current Auth's expiry is shown again; any other text is
        // shown in place of the expiry time.
        if (TextUtils.isEmpty(resultText)) {
            if (auth != null) {
                String expireText = TimeUtils.formatTime(auth.getExpireTime());
                showEffectiveTime(expireText);
            }
        } else {
            showEffectiveTime(resultText);
        }
    }

    @Override
    public void onResult(int type, String reason) {
        // Type 1 shows the door-opened toast; every other type shows the hint toast.
        if (type == 1) {
            showToast(R.string.talkback_door_opened);
        } else {
            showToast(R.string.talkback_door_opened_hint);
        }
    }
}
