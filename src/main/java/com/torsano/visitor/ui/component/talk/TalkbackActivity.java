/*
 * Runs the intercom call screen. It reads the called device and number from the intent, shows the
 * calling view with an animation and a calling timeout, and starts the call state chain. States
 * report back through onCallEvent. Code 7 switches to the talking view and its countdown. Failure
 * codes stop LinphoneService and go back, and code 10 shows door-opening progress. Door results
 * arrive through onResult, with a 3-second failure fallback. finish tears the current state down
 * once and, if a door open was requested, starts PassedActivity.
 */
package com.torsano.visitor.ui.component.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.linphone.LinphoneService;
import com.torsano.linphone.LinphoneUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseActivity;
import com.torsano.visitor.callback.ResultListener;
import com.torsano.visitor.callback.StateListener;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.receivers.OpenDoorReceiver;
import com.torsano.visitor.receivers.PhoneCallListener;
import com.torsano.visitor.ui.component.loading.DotsLoader;
import com.torsano.visitor.ui.component.timer.CountdownTimer;
import com.torsano.visitor.ui.component.timer.DelayedTask;
import com.torsano.visitor.ui.component.pass.PassedActivity;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.StatusCodeUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class TalkbackActivity extends BaseActivity implements View.OnClickListener, ResultListener, StateListener, CallEventListener {
    private final String logTag = getClass().getSimpleName();
    View callingLayout;                //呼叫视图
    ImageButton backButton;
    ImageView callingAnimView;        //呼叫动画视图
    TextView callingDeviceName;        //呼叫设备名称视图
    TextView callingAnimText;
    View calledLayout;                //通话视图
    TextView deviceNameView;        //通话设备名称视图
    TextView callStatusView;        //通话状态视图
    LinearLayout authInfoLayout;
    TextView authStatusTitleView;
    AppCompatImageButton hangupButton;//结束按钮


    TallenoDevice callDevice;            //呼叫设备
    String callNumber;                //呼叫号码

    /**
     * Guards finish so that teardown and the PassedActivity launch run only once, even when
     * hangup, timeouts and events all lead there.
     */
    boolean finishing;

    DotsLoader callingCounter;
    Animation callingAnimation;

    /**
     * True once talking has started. It stops startCallingIndicator from bringing the calling
     * animation back, for example from onResume.
     */
    boolean callActive;

    PhoneCallListener phoneStateListener;

    /**
     * Root state created by startCallState. The live state is the shared current state it exposes,
     * which getCallState reads.
     */
    CallState callState;

    AudioCallPanel audioPanel;

    TalkVideoController videoPanel;

    CountdownTimer callingTimer;

    CountdownTimer talkingTimer;

    boolean pendingResume;

    /**
     * Set by ForceCallDialogListener or setForceCall, and read back through isForceCall.
     */
    boolean forceCall = false;

    /**
     * Set by openDoor and not cleared anywhere in this class. When it is true, finish starts
     * PassedActivity.
     */
    boolean doorOpened;

    // 0 = pending, 1 = opened, -1 = failed
    AtomicInteger doorOpenResult = new AtomicInteger(0);

    /**
     * Posted 3000 ms after openDoor. If no success has been recorded by then, it shows the failure
     * text and hides the panel 2000 ms later.
     */
    private DelayedTask openDoorFailedTask = new DelayedTask<TalkbackActivity>(this) {
        @Override
        public void onRun() {
            if (doorOpenResult.get() == 1)
                return;
            authStatusTitleView.setText(R.string.talkback_door_open_failure);
            authInfoLayout.removeCallbacks(hideAuthInfoTask);
            authInfoLayout.postDelayed(hideAuthInfoTask, 2000);
        }
    };
    private DelayedTask hideAuthInfoTask = new DelayedTask<TalkbackActivity>(this) {
        @Override
        public void onRun() {
            LogUtils.debug("mHideAuthInfoRunnable =====mLlAuthInfo=====hidden");
            authInfoLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Stops any running animation first and loads a fresh one, so repeated calls do not stack
     * animations.
     */
    private void startCallingAnimation() {
        stopCallingAnimation();
        callingAnimation = AnimationUtils.loadAnimation(this, R.anim.calling_scale);
        callingAnimView.startAnimation(callingAnimation);
    }

    private void stopCallingAnimation() {
        // callingAnimation is never set back to null, so once an animation has started, every
        // later stop clears the view.
        if (callingAnimation != null) {
            callingAnimView.clearAnimation();
        }
    }

    /**
     * Stopping the calling timeout here keeps the calling timer from ending an answered call.
     */
    private void hideCallingView() {
        callingLayout.setVisibility(View.GONE);
        stopCallingIndicator();
        stopCallingTimeout();
    }

    private void showCalledView() {
        calledLayout.setVisibility(View.VISIBLE);

        startTalkingTimeout();
    }

    private void hideCalledView() {
        calledLayout.setVisibility(View.GONE);

        stopTalkingTimeout();
    }

    /**
     * callActive is set before the views switch, so a later onResume will not restart the calling
     * indicator. Showing the called view also starts the talking countdown.
     */
    private void startTalking() {
        callActive = true;
        hideCallingView();
        showCalledView();
    }

    /**
     * The timer is built once and reused on each start. Its onTick ignores the text, and
     * onFinished goes to onCallingTimeout, which shows a toast and goes back.
     */
    private void startCallingTimeout() {
        if (callingTimer == null) {
            callingTimer = new CountdownTimer(callStatusView, new CountdownTimer.CountdownListener() {
                @Override
                public void onFinished() {
                    onCallingTimeout();
                }

                @Override
                public void onTick(String text) {

                }
            });
        }
        callingTimer.startCountdown(50 * 1000, 50 * 1000);
    }

    private void stopCallingTimeout() {
        if (callingTimer != null) {
            callingTimer.stop();
        }
    }

    /**
     * Unlike the calling timer, this timer writes each tick's text into callStatusView. When it
     * finishes, onTalkingTimeout shows a toast and goes back.
     */
    private void startTalkingTimeout() {
        if (talkingTimer == null) {
            talkingTimer = new CountdownTimer(callStatusView, new CountdownTimer.CountdownListener() {
                @Override
                public void onFinished() {
                    onTalkingTimeout();
                }

                @Override
                public void onTick(String text) {
                    callStatusView.setText(text);
                }
            });
        }

        talkingTimer.start(50 * 1000);
    }

    private void stopTalkingTimeout() {
        if (talkingTimer != null)
            talkingTimer.stop();
    }

    /**
     * Does nothing once talking is active. The DotsLoader is created lazily on the first call.
     */
    private void startCallingIndicator() {
        if (!callActive) {
            if (callingCounter == null) {
                callingCounter = new DotsLoader(callingAnimText, "");
            }
            startCallingAnimation();
            callingCounter.start();
        }
    }

    private void stopCallingIndicator() {
        if (callingCounter != null) {
            stopCallingAnimation();
            callingCounter.stop(false);
        }
    }

    private void startCall() {
        startCallState();
    }

    final void startCallState() {
        // The root state is made once; start replaces the shared current state, so the retry and
        // force-call dialogs can call this again.
        if (callState == null) {
            callState = new CallState(this, this);
        }
        LogUtils.debug(logTag, "call() state start.");

        callState.start();
    }

    /**
     * The calling timeout starts together with the calling view, so an unanswered call ends
     * through onCallingTimeout.
     */
    private void showCallingView() {
        callingLayout.setVisibility(View.VISIBLE);
        startCallingIndicator();

        startCallingTimeout();
    }

    public void setForceCall(boolean force) {
        forceCall = force;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_talkback;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Lets the call screen appear over the lock screen and keeps the display on during the
        // call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        callingLayout = findViewById(R.id.talkback_rl_calling);
        backButton = (ImageButton) findViewById(R.id.talckback_ib_back);
        callingAnimView = (ImageView) findViewById(R.id.talkback_calling_iv_anim);
        callingDeviceName = (TextView) findViewById(R.id.talkback_calling_tv_device_name);
        callingAnimText = (TextView) findViewById(R.id.talkback_tv_calling_anim);
        calledLayout = findViewById(R.id.talkback_rl_called);
        deviceNameView = (TextView) findViewById(R.id.talkback_tv_device_name);
        callStatusView = (TextView) findViewById(R.id.talkback_tv_call_status);
        authInfoLayout = (LinearLayout) findViewById(R.id.talkback_ll_auth_info);
        hangupButton = (AppCompatImageButton) findViewById(R.id.talkback_ib_hangup);
        authStatusTitleView = (TextView) findViewById(R.id.talkback_tv_auth_status_title);
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        LogUtils.debug(logTag, "afterInitView() enter.");
        // leave room for the status bar above the back button and the device name
        backButton.setPadding(0, deviceNameView.getPaddingTop() + DeviceUtils.getStatusBarHeight(getResources()) + getResources().getDimensionPixelSize(R.dimen.space12), 0, 0);
        deviceNameView.setPadding(0, deviceNameView.getPaddingTop() + DeviceUtils.getStatusBarHeight(getResources()) + getResources().getDimensionPixelSize(R.dimen.space30), 0, 0);


        //取值
        Intent intent = getIntent();
        if (intent != null) {
            callDevice = intent.getParcelableExtra("extra_call_device");
            callNumber = intent.getStringExtra("extra_call_no");
        }


        // With no device or an empty number, the method backs out before the panels, the receiver
        // and the phone listener are set up. onDestroy therefore checks videoPanel and
        // phoneStateListener for null.
        if (callDevice == null || TextUtils.isEmpty(callNumber)) {
            onBackPressed();
            return;
        }

        //显示设备名称
        deviceNameView.setText(callDevice.getDeviceName());
        callingDeviceName.setText(callDevice.getDeviceName());


        callDevice.isPhoneNo();

        backButton.setOnClickListener(this);
        hangupButton.setOnClickListener(this);

        // Both panels come from ViewStubs. The video panel is hidden before the calling view is
        // shown.
        audioPanel = new AudioCallPanel(this, (ViewStub) findViewById(R.id.talk_vs_audio));
        videoPanel = new TalkVideoController(this, (ViewStub) findViewById(R.id.talk_vs_video));

        videoPanel.hide();

        // The called view stays hidden until event 7 calls startTalking.
        showCallingView();

        hideCalledView();

        startCall();

        // Registered under the class name, and removed with the same key in onDestroy.
        OpenDoorReceiver.addListener(TalkbackActivity.class.getName(), this);

        // Watches telephony call state through PhoneCallListener with this activity as its
        // listener. onDestroy stops it with LISTEN_NONE.
        phoneStateListener = new PhoneCallListener();
        phoneStateListener.setListener(this);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // receive notifications of telephony state changes
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void finish() {
        // finishing is set first, so nested or repeated calls fall straight through to nothing.
        if (!finishing) {
            finishing = true;

            if (getCallState() != null) {
                try {
                    if (getCallState() != null) {
                        // A current state that is not an InCallFragment is cast to
                        // TalkbackCallPresenter. Any exception from the casts or the calls is
                        // printed, and finishing continues.
                        if (getCallState() instanceof InCallFragment) {
                            ((InCallFragment) getCallState()).pause();

                        } else {
                            ((TalkbackCallPresenter) getCallState()).noOp();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (getCallState() != null) {
                // Resets whatever state is current. For InitingState this also removes the pending
                // retry.
                getCallState().reset();
            }

            callActive = false;

            // Builds PassedActivity's extras from the bound device in AppPrefs and its valid auth.
            if (doorOpened) {

                Intent intent = new Intent(TalkbackActivity.this, PassedActivity.class);
                TallenoDevice boundDevice = AppPrefs.getBindedDevice();
                Auth validAuth = AppPrefs.getValidAuth(boundDevice.getDeviceId());
                intent.putExtra("extra_device_name", boundDevice.getDeviceName());
                intent.putExtra("extra_auth_obj", validAuth);
                intent.putExtra("extra_auth_resettime", true);
                startActivity(intent);
            }

            // Reached only on the first call, because of the finishing guard.
            super.finish();
        }
    }

    @Override
    protected ActionBarType getActionBarType() {
        return ActionBarType.NONE;
    }

    @Override
    protected void initBackButton() {
    }

    @Override
    public void onClick(View v) {
        // The back button and the hangup button both hang up the call.
        if (v.getId() == R.id.talkback_ib_hangup || v.getId() == R.id.talckback_ib_back) {
            LogUtils.debug(logTag, "onClick() enter.");
            hangup();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops both countdowns and removes the pending auth tasks, so none of them fire on the
        // destroyed activity.
        stopCallingTimeout();
        stopTalkingTimeout();

        authInfoLayout.removeCallbacks(hideAuthInfoTask);
        authInfoLayout.removeCallbacks(openDoorFailedTask);

        // The current state is reset again here even if finish already reset it.
        if (getCallState() != null) {
            getCallState().reset();
        }
        if (videoPanel != null) {
            videoPanel.release();
        }

        OpenDoorReceiver.removeListener(TalkbackActivity.class.getName());
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys and back are first offered to LinphoneUtils. A true result from either
        // helper consumes the key.
        if (LinphoneUtils.onKeyVolumeAdjust(keyCode)) {
            return true;
        }
        if (LinphoneUtils.onKeyBackGoHome(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing stops the calling indicator, and onResume restarts it only while the call is not
        // yet active.
        stopCallingIndicator();

        if (getCallState() != null) {
            getCallState().pause();
        }
        if (videoPanel != null) {
            videoPanel.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        startCallingIndicator();

        if (getCallState() != null) {
            getCallState().resume();
        }
        if (videoPanel != null) {
            videoPanel.onResume();
        }

        if (pendingResume) {
            pendingResume = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Shows the timeout toast, then leaves through onBackPressed, as leaveCall does.
     */
    public void onCallingTimeout() {
        showToast(getString(R.string.calling_timeout));
        onBackPressed();
    }

    public void onTalkingTimeout() {
        showToast(getString(R.string.talking_timeout));
        onBackPressed();
    }

    /**
     * Resets the current state before finish, which resets it again after pausing it.
     */
    public void hangup() {
        LogUtils.debug(logTag, "hangup() enter.");
        if (getCallState() != null) {
            getCallState().reset();
        }

        callActive = false;

        finish();
    }

    /**
     * Leaves the call screen through the back path, as the timeouts do.
     */
    public void leaveCall() {
        onBackPressed();
    }

    public View getDeviceNameView() {
        return deviceNameView;
    }

    /**
     * Null before startCallState has run. After that it returns the static current state, which
     * becomes null once a chain ends with a null next state.
     */
    public CallState getCallState() {
        return callState == null ? null : callState.getCurrentState();
    }

    public AudioCallPanel getAudioPanel() {
        return audioPanel;
    }

    public TalkVideoController getVideoPanel() {
        return videoPanel;
    }

    /**
     * Clears both pending auth tasks, shows the sending text, marks the result as pending and arms
     * the 3000 ms failure fallback.
     */
    public void openDoor() {
        doorOpened = true;
        authInfoLayout.removeCallbacks(hideAuthInfoTask);
        authInfoLayout.removeCallbacks(openDoorFailedTask);
        authInfoLayout.setVisibility(View.VISIBLE);
        authStatusTitleView.setText(R.string.talkback_door_open_cmd_sending);

        doorOpenResult.set(0);
        authInfoLayout.postDelayed(openDoorFailedTask, 3000);
    }

    public boolean isForceCall() {
        return forceCall;
    }

    /**
     * Cancels the failure fallback and schedules hiding the panel 2000 ms later. Success is
     * sticky. If result type 1 arrives and then type 0, doorOpenResult stays 1 and the success
     * text remains.
     */
    @Override
    public void onResult(int resultType, String result) {
        LogUtils.debug("onOpenDoorFinish =====mLlAuthInfo=====visible 00");
        try {
            authInfoLayout.removeCallbacks(openDoorFailedTask);
            authInfoLayout.removeCallbacks(hideAuthInfoTask);
            authInfoLayout.postDelayed(hideAuthInfoTask, 2000);

            // 1 means the door was opened
            if (resultType == 1) {
                doorOpenResult.set(1);
                authStatusTitleView.setText(R.string.open_door_success);
            } else if (doorOpenResult.get() != 1) {
                doorOpenResult.set(-1);
                authStatusTitleView.setText(R.string.talkback_door_open_failure);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCallEvent(int code, int type, String extra) {
        // Codes 2, 4, 6, 8 and 9 stop LinphoneService and go back, then still fall through to the
        // status toast. Codes 3 and 5 return silently. Code 7 starts talking without a toast. Code
        // 10 opens the door and shows a toast. Any other code only shows a toast.
        switch (code) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 9:
                stopService(new Intent(this, LinphoneService.class));
                onBackPressed();
                break;

            case 3:
            case 5:
                return;

            case 7:
                startTalking();
                return;

            case 10:
                openDoor();
                break;
        }

        // For example, code 9 stops the service, goes back and then shows the message for 9. A
        // null or empty message shows no toast.
        String message = StatusCodeUtils.getStatusMessage(code);

        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
    }
}
