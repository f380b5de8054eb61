/*
 * Drives one talkback call session: it registers a SIP account under the unit's room name, listens
 * to Linphone core call and registration events, and reacts with audio or video UI changes, server
 * notices and door opening. Core events arrive through the inner WeakCallListener, which passes
 * each call state to a private handler here, while DTMF digits from the far side answer the call,
 * open the door or offer a switch to voice. A message handler runs a one-second countdown; if
 * nobody answers before it reaches zero, the stored phone number is dialled, or, after
 * onCallStarted, the call is hung up and left. start() must run before core events reach this
 * object, pause() and resume() detach and reattach the core listener, and reset() hangs up and
 * sets stopped so later queued messages are ignored. Door-open records, carrying an uploaded
 * snapshot URL when one exists, go to the record uploader.
 */
package com.torsano.visitor.ui.component.talk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.linphone.Constants;
import com.torsano.linphone.LinphoneManager;
import com.torsano.linphone.LinphonePreferences;
import com.torsano.linphone.LinphoneUtils;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.App;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.base.WeakHandler;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.bean.VoipRoom;
import com.torsano.visitor.model.config.ServerConfig;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.call.CallChecker;
import com.torsano.visitor.ui.component.record.RecordUploader;
import com.torsano.visitor.ui.dialog.NoticeDialog;
import com.torsano.visitor.utils.CameraUtils;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.FileUploader;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.ReceiverUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as both a CallState (start, reset, pause, resume, nextState) and the listener for the
 * screen's buttons, the LinphoneManager status callbacks and the call UI callbacks, so every path
 * into the session passes through this one object and its shared flags.
 */
public class TalkbackCallPresenter extends CallState implements View.OnClickListener,
        LinphoneManager.ILinhoneListener, CallUiListener {

    /**
     * Message id for the once-a-second countdown tick; each tick either decrements countdown and
     * reposts itself or acts on expiry.
     */
    private final int msgRefresh = 2000;
    /**
     * Message id checked when the phone-dial timeout runs out; callPhone schedules it 50 seconds
     * ahead.
     */
    private final int msgCallTimeout = 2001;
    /**
     * Message id that the handler only logs.
     */
    private final int msgStopCamera = 2003;
    /**
     * Message id that shows the "change to phone" toast when handled.
     */
    private final int msgChangeToPhone = 2004;
    /**
     * Message id posted by onCallInfo so the door-open work runs through the handler and its
     * active/stopped check.
     */
    private final int msgOpenDoor = 2005;

    /**
     * CallId, 每次呼叫id不一样
     */
    private String callId;

    /**
     * Name of the current client record; it is used as the SIP account name in start(), tested
     * against "callManager", and an empty value makes start() hang up at once.
     */
    private String roomName;

    /**
     * 门口机别名
     */
    private String displayName;

    /**
     * 当前电话号码
     */
    private String curPhone;

    /**
     * 请求开门人账号
     */
    private String openDoorAccount;

    /**
     * 当前设备信息
     */
    private TallenoDevice device;

    /**
     * 当前公寓信息
     */
    private ClientInfo clientInfo;

    /**
     * 打开门视频截图地址
     */
    private String captureImageUrl;

    /**
     * 接受视频更新提示框
     */
    private NoticeDialog updateDialog;

    /**
     * 低网速提示框
     */
    private NoticeDialog lowNetDialog;

    /**
     * 监听
     */
    private LinphoneCoreListenerBase coreListener;

    /**
     * 是否已经开门
     */
    private boolean doorOpened;

    /**
     * 是否已添加监听
     */
    private boolean listenerAdded;

    /**
     * 是否已停止
     */
    private boolean stopped;

    /**
     * timer task for call update
     */
    private CountDownTimer updateTimer;

    /**
     * Tracks the speaker route for toggleSpeaker and for the speaker button image; several call
     * states force it back to true.
     */
    private boolean speakerOn = true;
    /**
     * Mirrors the core's mic mute so the mic button image matches; onStreamsRunning reloads it
     * from the core.
     */
    private boolean micMuted = false;
    /**
     * True while a fallback phone call placed by callPhone is in progress; promptLowNetVoice stays
     * quiet while it is set.
     */
    private boolean callingPhone = false;
    /**
     * Read by the call-timeout branch; while true the timeout does not leave the call. Volatile so
     * reads see the latest write from any thread.
     */
    private volatile boolean callPadActive = false;
    /**
     * Seconds left before the refresh tick acts; start() sets 20, callPhone 30 and onCallStarted
     * countdownStart. Volatile because it is written from callbacks as well as the handler.
     */
    private volatile int countdown = 0;
    /**
     * Guards doHangUp: while true further hang-up requests do nothing. It becomes true on an
     * enforced hang-up or when the server answers the shutdown notice with 200, and several paths
     * clear it to allow a new hang-up.
     */
    private boolean hungUp = false;
    /**
     * Set in start() when roomName equals "callManager"; the timeout branch only logs it.
     */
    private boolean isCallManager = false;
    private boolean transferFlag = false;
    /**
     * Full device code built in start(); sent with the call-finish notice and copied into
     * displayName.
     */
    private String callAccount = null;
    /**
     * Cleared on hang-up and reset; promptLowNetVoice requires it to be true.
     */
    private boolean callConnected = false;
    /**
     * True once the far side answered (Connected state or DTMF '0'); it stops the countdown from
     * dialling the phone and is cleared on hang-up.
     */
    private boolean answered = false;

    /**
     * Bound in initViews, so it stays null until an outgoing call initialises; all uses check for
     * null.
     */
    private Button micButton;
    private Button speakerButton;
    /**
     * The in-call menu container, also bound in initViews.
     */
    private ViewGroup menuView;
    /**
     * Set by pause() and read by resume() to tell a return from the background apart from a first
     * resume.
     */
    private boolean resumedFromPause;
    /**
     * Zero until a snapshot arrives; uploadCaptureImg refuses to run while it is zero.
     */
    private int captureStatus;
    /**
     * True while a call is connected; onIncomingReceived declines new calls while it is set, and
     * onNoCallsLeft and doHangUp clear it.
     */
    private boolean callConnect;
    /**
     * Countdown length used by onCallStarted; 30 seconds as set in the constructor.
     */
    private int countdownStart;
    /**
     * Set by onCallStarted; when the countdown expires with this set and no answer, the handler
     * hangs up and leaves instead of dialling the phone.
     */
    private boolean newCallingFlag;
    /**
     * Set by onCallInfo for a matching call id; while set, incoming calls from any account other
     * than openDoorAccount are declined.
     */
    private boolean openDoorFlag;
    /**
     * Makes notifyServiceConnect send at most one notice per connection; onNoCallsLeft clears it
     * when the call is released.
     */
    private boolean notifyConnectFlag;
    private Handler handler;
    /**
     * Mode value passed with every event sent from onCallStatusChg.
     */
    private int callMode;
    /**
     * Audio call panel taken from the activity; shown when video is hidden.
     */
    private AudioCallPanel inCallUi;
    /**
     * Video panel from the activity; it also delivers snapshots through the listener set in the
     * constructor.
     */
    private TalkVideoController videoPreview;

    /**
     * Sets the flag defaults, builds the message handler, hooks the snapshot listener and loads
     * the bound device, client record and phone number that later calls use.
     */
    public TalkbackCallPresenter(TalkbackActivity context, CallEventListener listener) {
        super(context, listener);
        resumedFromPause = false;
        captureStatus = 0;
        callConnect = false;
        countdownStart = 30;
        newCallingFlag = false;
        openDoorFlag = false;
        notifyConnectFlag = false;
        // All timed behaviour of the session runs through this handler, so removing its pending
        // messages (as onAnswer and reset do) is how a countdown or timeout is cancelled.
        handler = new WeakHandler<TalkbackCallPresenter>(this) {
            @Override
            public void processMessage(Message msg) {
                // Messages still queued after the state goes inactive or reset() has run are
                // dropped here, so a late tick cannot dial or hang up.
                if (!isActive() || stopped) {
                    return;
                }
                switch (msg.what) {
                    case msgRefresh:
                        LogUtils.debug("NewCallingState", "MSG_REF cursec = " + countdown + ", mNewCallingFlag = " + newCallingFlag);
                        // Counts down one second per message; starting from 20, the message that
                        // finds zero arrives about 21 seconds after start() posted the first one.
                        if (countdown > 0) {
                            countdown--;
                            handler.sendEmptyMessageDelayed(msgRefresh, 1000);
                            break;
                        }

                        // onAnswer removes pending ticks, so the answered branch below runs only
                        // if a tick was queued afterwards, for example by resume().
                        if (!answered) {
                            // Without a started call the session falls back to dialling curPhone;
                            // after onCallStarted it ends the call and leaves instead.
                            if (!newCallingFlag) {
                                LogUtils.debug("NewCallingState", "MSG_REF curPhone = " + curPhone);
                                callPhone(curPhone);
                            } else {
                                newCallingFlag = false;
                                doHangUp(false);
                                TalkbackCallPresenter.this.get().leaveCall();
                            }
                        } else {
                            answered = false;
                            doHangUp(false);
                        }
                        break;

                    // Leaves the call only when still unanswered and callPadActive is false;
                    // hungUp is cleared first so a later hang-up can still act.
                    case msgCallTimeout:
                        if (!answered) {
                            LogUtils.debug("NewCallingState", "MSG_CALL_TIMEOUT mCallPadFlag = " + callPadActive + ", isCallManager = " + isCallManager);
                            if (!callPadActive) {
                                if (isCallManager) {
                                    LogUtils.debug("NewCallingState", "MSG_CALL_TIMEOUT isCallManager true.");
                                } else {
                                    LogUtils.debug("NewCallingState", "MSG_CALL_TIMEOUT isCallManager false.");
                                }
                                hungUp = false;
                                TalkbackCallPresenter.this.get().leaveCall();
                            }
                        }
                        break;

                    case msgStopCamera:
                        LogUtils.debug("NewCallingState", "MSG_STOP_CAMERA.");
                        break;

                    case msgChangeToPhone:
                        TalkbackCallPresenter.this.get().showToast(App.getAppContext().getString(R.string.visalintercom_change_to_phone));
                        break;

                    // Reports the connection for the account that asked to open the door, then
                    // runs the door-open path in onAuthed.
                    case msgOpenDoor:
                        LogUtils.debug("NewCallingState", "MSG_CALL_OPENDOOR.");
                        notifyServiceConnect(openDoorAccount);
                        onAuthed();
                        break;

                    default:
                        break;
                }
            }
        };
        // Mode code carried by the onCallStatusChg events.
        callMode = 6;

        inCallUi = context.getAudioPanel();
        videoPreview = context.getVideoPanel();
        // Each snapshot from the video panel marks captureStatus as 1, which uploadCaptureImg
        // needs, and then uploads it; exceptions are printed so a failed upload does not escape
        // the callback.
        this.videoPreview.setSnapshotListener(new TalkVideoController.SnapshotListener() {
            @Override
            public void onSnapshotTaken(String savedpath) {
                try {
                    LogUtils.debug("NewCallingState", "setmCapturePreviewListener() enter.");
                    if (get() != null) {
                        captureStatus = 1;
                        uploadCaptureImg(savedpath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        //当前设备登录公寓信息
        device = AppPrefs.getBindedDevice();
        // The client record is looked up by the bound device's unit id; when either is missing,
        // roomName ends up null and start() hangs up.
        clientInfo = AppPrefs.getClientInfo(device == null ? "" : device.getUnitId());
        roomName = clientInfo == null ? null : clientInfo.getName();
        // Number dialled by the fallback in callPhone when the door call is not answered in time.
        curPhone = AppPrefs.getCurrentPhoneNumber();
        LogUtils.debug("NewCallingState", "NewCallingState() curPhone = " + curPhone + ", curRoom = " + roomName);
    }

    /**
     * Runs once the far side answers: it cancels both the countdown and the phone timeout so
     * neither can dial or leave, then sends event 7 with value 3 to the listener.
     */
    private void onAnswer() {
        LogUtils.debug("NewCallingState", "onAnswer() enter.");

        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }

        if (handler.hasMessages(msgCallTimeout)) {
            handler.removeMessages(msgCallTimeout);
        }

        if (listener != null) {
            listener.onCallEvent(7, 3, null);
        }
    }

    private void onCallIdle(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onRegistrationNone(LinphoneCore lc, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String smessage) {
    }

    private void onRegistrationProgress(LinphoneCore lc, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String smessage) {
    }

    private void onRegistrationOk(LinphoneCore lc, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String smessage) {
    }

    private void onRegistrationCleared(LinphoneCore lc, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String smessage) {
    }

    /**
     * On a failed registration, removes the core's auth info that matches the proxy's identity,
     * realm and domain, so the failed credentials are no longer held by the core.
     */
    private void onRegistrationFailed(LinphoneCore lc, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String smessage) {
        if (lc != null) {
            LinphoneAuthInfo authInfo = lc.findAuthInfo(config.getIdentity(), config.getRealm(), config.getDomain());
            if (authInfo != null) {
                lc.removeAuthInfo(authInfo);
            }
        }
    }

    private void onCallIncomingEarlyMedia(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onCallUpdating(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onCallReleased(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onCallEarlyUpdating(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onCallEarlyUpdatedByRemote(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onCallAck(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onCallEnd(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    /**
     * Any pause of the call, whether by the far side (here) or locally (onPausing, onPaused),
     * terminates it; the session never keeps a call on hold.
     */
    private void onPausedByRemote(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneManager.getLc().terminateCall(call);
    }

    private void onPausing(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneManager.getLc().terminateCall(call);
    }

    private void onPaused(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LinphoneManager.getLc().terminateCall(call);
    }

    private void onReferred(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    /**
     * Clears hungUp so the next doHangUp acts, then logs which of the known error messages
     * arrived; other messages are not logged.
     */
    private void onCallError(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        hungUp = false;
        if (message != null && message.equals("Call declined.")) {
            LogUtils.error("NewCallingState", "onError Call declined.");
        } else if (message != null && message.equals("Not Found")) {
            LogUtils.error("NewCallingState", "onError Not Found.");
        } else if (message != null && message.equals("Unsupported media type")) {
            LogUtils.error("NewCallingState", "onError Unsupported media type.");
        } else if (message != null && message.equals("Busy here")) {
            LogUtils.error("NewCallingState", "onError Busy here.");
        } else if (message != null && state == LinphoneCall.State.Error) {
            LogUtils.error("NewCallingState", "onError State.Error.");
        }
    }

    /**
     * Used by start() when LinphoneManager is not instantiated: it replaces the current state with
     * an InitingState and starts that instead of this session.
     */
    private void startTalkService() {
        currentState = new InitingState(get(), listener);
        currentState.start();
    }

    /**
     * Binds the mic, speaker and hang-up buttons to this click listener and finds the menu; it
     * runs from onOutgoingInit, so before that the button fields are null.
     */
    private void initViews() {
        LogUtils.error("NewCallingState", "initUI() enter.");
        Activity activity = get();
        micButton = (Button) activity.findViewById(R.id.talk_btn_micro);
        micButton.setOnClickListener(this);
        speakerButton = (Button) activity.findViewById(R.id.talk_btn_speaker);
        speakerButton.setOnClickListener(this);
        speakerButton.setEnabled(true);
        activity.findViewById(R.id.hangUp).setOnClickListener(this);
        menuView = (ViewGroup) activity.findViewById(R.id.menu);
    }

    /**
     * Handles a re-INVITE from the far side. With video off in preferences the update is accepted
     * with video disabled; otherwise only the case of the far side adding video while local video
     * is off, auto-accept is off and no conference runs asks the user.
     */
    private void onCallUpdatedByRemote(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (!LinphonePreferences.instance().isVideoEnabled()) {
            acceptCallUpdate(false);
        } else {
            boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
            boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
            boolean autoAcceptCameraPolicy = LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests();
            // Example: remote params have video, current local params do not, auto-accept is false
            // and no conference runs, so the dialog opens and a 30-second timer starts.
            if (remoteVideo && !localVideo && !autoAcceptCameraPolicy && !LinphoneManager.getLc().isInConference()) {
                LogUtils.error("NewCallingState", "onCallUpdatedByRemote() come in 10002.");
                showAcceptCallUpdateDialog();
                // If the user has not chosen within 30 seconds, the update is accepted without
                // video; acceptCallUpdate cancels this timer when the user answers first.
                updateTimer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (isActive()) {
                            acceptCallUpdate(false);
                        }
                    }
                }.start();
            }
        }

    }

    /**
     * Reads the video flag from a copy of the call's current params; a null call counts as audio.
     */
    private boolean isVideoCall(LinphoneCall call) {
        return call != null ? call.getCurrentParamsCopy().getVideoEnabled() : false;
    }

    /**
     * Switches the screen to match the video flag, but only while a current call exists that is
     * not ended or released. Turning video on is skipped when the far side asked for low bandwidth
     * or the video panel is already showing.
     */
    private void applyVideoState(boolean currentVideoEnable) {
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call != null && call.getState() != LinphoneCall.State.CallEnd && call.getState() != LinphoneCall.State.CallReleased) {
            if (!currentVideoEnable) {
                returnToCallUi();
            } else {
                boolean lowBandwidth = call.getRemoteParams().isLowBandwidthEnabled();
                if (!lowBandwidth && (videoPreview == null || !videoPreview.isShowing())) {
                    showVideoView();
                }
            }
        }
    }

    /**
     * Back to audio: hides the video panel, shows the audio panel and makes the menu visible.
     */
    private void returnToCallUi() {
        if (get() != null) {
            stopVideoUi();
            restoreMenu();
        }
    }

    /**
     * Turns on video only when the far side's params have video: it adds video through the
     * manager, enables the camera on the current call, swaps the panels and shows the menu.
     */
    private void showVideoView() {
        LogUtils.debug("NewCallingState", "showVideoView() enter.");
        if (get() != null) {
            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
            if (call == null) {
                LogUtils.error("NewCallingState", "showVideoView() call is null.");
            } else {
                boolean videoEnabled = call.getRemoteParams().getVideoEnabled();
                if (!videoEnabled) {
                    LogUtils.debug("NewCallingState", "showVideoView() isAnswered = " + answered + " isCallPhone = " + callingPhone);
                } else {
                    LinphoneManager.getInstance().addVideo();
                    LinphoneManager.getLc().getCurrentCall().enableCamera(true);
                    // startVideoUi hides the menu, so showMenu right after makes it visible again.
                    startVideoUi();
                    showMenu();
                }
            }
        }
    }

    /**
     * Hides the video panel and shows the audio panel while the activity is still there.
     */
    private void stopVideoUi() {
        TalkbackActivity activity = get();
        if (activity != null) {
            videoPreview.hide();
            inCallUi.show();
        }
    }

    /**
     * Hides the menu and the audio panel and shows the video panel.
     */
    private void startVideoUi() {
        TalkbackActivity activity = get();
        if (activity != null) {
            if (menuView != null)
                menuView.setVisibility(View.GONE);
            videoPreview.show();
            inCallUi.hide();
        }
    }

    /**
     * Fallback that dials the stored phone number when the door call goes unanswered; it restarts
     * both the countdown and the timeout each time it runs.
     */
    private void callPhone(String phone) {
        LogUtils.debug("NewCallingState", "callphone() phoneNum = " + phone);
        // No usable number (empty or the text "NULL") ends the session with a no-answer toast.
        if (TextUtils.isEmpty(phone) || "NULL".equals(phone)) {
            get().showToast(R.string.visalintercom_no_answer);
            get().hangup();
            return;
        }

        curPhone = phone;
        // A "403 Forbidden" value is treated as a refusal and hangs up with a server notice
        // instead of dialling.
        if ("403 Forbidden".equals(curPhone)) {
            hungUp = false;
            doHangUp(false);
            return;
        }

        // replace swaps every 'w' in the number for '1', not just the first one; "w2w" becomes
        // "121".
        if (curPhone.startsWith("w")) {
            curPhone = curPhone.replace("w", "1");
        }

        // 按号码开头补拨号前缀
        String number;
        // Adds a dial prefix by the first digit: "0571" becomes "00571", and "1380" becomes
        // "001380".
        if (curPhone.startsWith("0")) {
            number = "0" + curPhone;
        } else {
            number = "00" + curPhone;
        }

        LogUtils.debug("NewCallingState", "callphone() number = " + number);

        // Outgoing phone calls use the first configured account when one exists.
        if (LinphonePreferences.instance() != null && LinphonePreferences.instance().getAccountCount() > 0) {
            LinphonePreferences.instance().setDefaultAccount(0);
        }

        LinphoneManager.getInstance().newOutgoingCallPhone(number, number);
        // The countdown restarts at 30, so the next dial (if still unanswered) happens about 31
        // seconds later.
        countdown = 30;
        callingPhone = true;
        hungUp = false;
        get().showToast(R.string.visalintercom_change_to_phone);

        if (handler.hasMessages(msgCallTimeout)) {
            handler.removeMessages(msgCallTimeout);
        }
        // Any pending timeout is replaced by a fresh one 50 seconds from now.
        handler.sendEmptyMessageDelayed(msgCallTimeout, 50000);

        displayName = callAccount;
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }
        handler.sendEmptyMessageDelayed(msgRefresh, 1000);

        // The mic stays muted and the speaker on until onConnected or DTMF '0' unmutes.
        LinphoneManager.getLc().muteMic(true);
        LinphoneManager.getLc().enableSpeaker(true);
        hungUp = false;
    }

    /**
     * 拔号初始化
     */
    private void onOutgoingInit(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LogUtils.debug("NewCallingState", "onOutgoingInit() enter.");
        // Speaker on is the starting route of every outgoing call; the views are bound here
        // because the buttons are first needed now.
        speakerOn = true;
        LinphoneManager.getLc().enableSpeaker(speakerOn);
        initViews();
        // If the first call is already established, the buttons are enabled at once instead of
        // waiting for streams to run.
        if (LinphoneManager.getLc().getCallsNb() > 0 && LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCalls()[0])) {
            enableInCallActions();
        }

        if (isVideoCall(LinphoneManager.getLc().getCurrentCall())) {
            speakerOn = true;
        }
    }

    private void onOutgoingProgress(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onOutgoingRinging(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    private void onOutgoingEarlyMedia(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    /**
     * Marks the call as connected and answered, sends the connect notice for the remote user name,
     * turns on the mic and speaker, and cancels the timers through onAnswer.
     */
    private void onConnected(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LogUtils.debug("NewCallingState", "onConnected() enter, message = " + message);
        // notifyConnectFlag makes this a no-op when the door-open path already sent the notice for
        // this connection.
        notifyServiceConnect(call.getRemoteAddress().getUserName());
        callConnect = true;
        answered = true;
        lc.muteMic(false);
        lc.enableSpeaker(true);
        onAnswer();
    }

    /**
     * When media is flowing, the UI follows the call's actual video flag, the speaker is forced on
     * and micMuted is reloaded from the core before the buttons are enabled and redrawn.
     */
    private void onStreamsRunning(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        LogUtils.debug("NewCallingState", "onStreamsRunning() enter, message = " + message);
        applyVideoState(isVideoCall(call));
        if (LinphonePreferences.instance().isVideoEnabled() && !call.mediaInProgress()) {
        }
        speakerOn = true;
        LinphoneManager.getLc().enableSpeaker(speakerOn);
        micMuted = LinphoneManager.getLc().isMicMuted();
        enableInCallActions();
        LogUtils.error("NewCallingState", "call phone StreamsRunning showVideoFragment out");
    }

    /**
     * On resume, the video view returns only when video is enabled in preferences and in the
     * call's current params.
     */
    private void onResuming(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (LinphonePreferences.instance().isVideoEnabled() && call.getCurrentParamsCopy().getVideoEnabled()) {
            showVideoView();
        }
    }

    /**
     * Enables the mic and speaker buttons, when bound, and redraws their images from the current
     * flags.
     */
    private void enableInCallActions() {
        LogUtils.debug("NewCallingState", "enableAndRefreshInCallActions() enter.");
        if (LinphoneManager.getLc().getCurrentCall() != null && LinphonePreferences.instance().isVideoEnabled()
                && !LinphoneManager.getLc().getCurrentCall().mediaInProgress()) {
        }

        if (micButton != null) {
            micButton.setEnabled(true);
        }

        if (speakerButton != null) {
            speakerButton.setEnabled(true);
        }

        refreshInCallActions();
    }

    /**
     * Sets the speaker and mic button images from speakerOn and micMuted; WeakCallListener calls
     * this after every dispatched call state, so the images follow each state change.
     */
    private void refreshInCallActions() {
        try {
            LogUtils.debug("NewCallingState", "refreshInCallActions() come in,result=%d = " + speakerOn);
            if (speakerButton != null) {
                if (speakerOn) {
                    LogUtils.debug("NewCallingState", "refreshInCallActions() come in on");
                    speakerButton.setBackgroundResource(R.drawable.speaker_on);
                } else {
                    LogUtils.debug("NewCallingState", "refreshInCallActions() come in off");
                    speakerButton.setBackgroundResource(R.drawable.speaker_off);
                }
            }
        } catch (NullPointerException e) {
            LogUtils.error("NewCallingState", "Bluetooth: Audio routes menu disabled on tablets for now (4)");
        }

        if (micButton != null) {
            if (micMuted) {
                micButton.setBackgroundResource(R.drawable.micro_off);
            } else {
                micButton.setBackgroundResource(R.drawable.micro_on);
            }
        }
    }

    /**
     * Flips the mute flag, applies it to the core and updates the mic button image to match.
     */
    private void toggleMicro() {
        LinphoneCore lc = LinphoneManager.getLc();
        micMuted = !micMuted;
        lc.muteMic(micMuted);

        if (micButton != null) {
            if (micMuted) {
                micButton.setBackgroundResource(R.drawable.micro_off);
            } else {
                micButton.setBackgroundResource(R.drawable.micro_on);
            }
        }
    }

    /**
     * Switching on routes audio to the speaker and enables it on the core; switching off only
     * routes audio back to the receiver.
     */
    private void toggleSpeaker() {
        speakerOn = !speakerOn;
        if (speakerOn) {
            LinphoneManager.getInstance().routeAudioToSpeaker();
            if (speakerButton != null) {
                speakerButton.setBackgroundResource(R.drawable.speaker_on);
            }
            LinphoneManager.getLc().enableSpeaker(speakerOn);
        } else {
            LogUtils.debug("NewCallingState", "toggleSpeaker() off, routing back to earpiece");
            LinphoneManager.getInstance().routeAudioToReceiver();
            if (speakerButton != null) {
                speakerButton.setBackgroundResource(R.drawable.speaker_off);
            }
        }
    }

    /**
     * Runs for any call state that arrives when the core has no calls left; only the released
     * state ends the session. Nothing happens after reset().
     */
    private void onNoCallsLeft(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        if (stopped) {
            return;
        }

        if (state == LinphoneCall.State.CallEnd) {
            LogUtils.debug("NewCallingState", "onNbEqual0() State.CallEnd.");
        }

        // Clearing notifyConnectFlag here lets the next connection send its own connect notice;
        // the finish notice is sent before the activity hangs up.
        if (state == LinphoneCall.State.CallReleased) {
            LogUtils.debug("NewCallingState", "onNbEqual0() State.CallReleased.");
            callConnect = false;
            notifyConnectFlag = false;
            notifyServiceCallFinish();
            newCallingFlag = false;
            get().hangup();
        }
    }

    public void noOp() {
    }

    /**
     * Handles a door-open request for a call: both values must be non-empty and callId must match
     * the id loaded in start(), otherwise the request is ignored.
     */
    @Override
    public void onCallInfo(String callId, String callAccount) {
        if (TextUtils.isEmpty(callId)) {
            LogUtils.error("NewCallingState", "isOpenDoor() callId is null.");
            return;
        }

        if (TextUtils.isEmpty(callAccount)) {
            LogUtils.error("NewCallingState", "isOpenDoor() callAccount is null.");
            return;
        }

        LogUtils.debug("NewCallingState", "isOpenDoor(), callId = " + callId + ", callAccount = " + callAccount + ", mCurCallId = " + this.callId);
        // For a match, the account is kept so onIncomingReceived only admits calls from it, and
        // the door-open work is posted to the handler.
        if (callId.equals(this.callId)) {
            this.openDoorAccount = callAccount;
            this.openDoorFlag = true;
            handler.sendEmptyMessage(msgOpenDoor);
        }
    }

    /**
     * Sends the "call connected" notice to the park server at most once per connection. The
     * request runs on the io scheduler and its results are delivered on the main thread; all
     * outcomes are only logged.
     */
    private void notifyServiceConnect(String account) {
        LogUtils.debug("NewCallingState", "NotifyServiceConnect() in mAccount = " + account + ", mNotifyServiceConnectFlag = " + notifyConnectFlag);
        if (!notifyConnectFlag) {
            notifyConnectFlag = true;
            // The query carries the stored image domain followed by the stored image path, the
            // current call id and the given account, appended as plain text.
            String noticeUrlStr = ServerConfig.getParkHost()
                    + "/yihao01-switch-api/app/visibletalk/call/notice"
                    + "?imageUrl=" + SettingsUtils.getPREF_QINIU_DOMAIN(get())
                    + SettingsUtils.getPREF_CURCALL_IMAGE(get())
                    + "&callId=" + callId
                    + "&telephone=" + account;

            LogUtils.debug("NewCallingState", "NotifyServiceConnect() noticeUrlStr = " + noticeUrlStr);
            ApiClient.createAppApi().getUrl(noticeUrlStr)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseAction(get()) {
                        // The result is matched as a substring of the raw response body: a body
                        // containing "200" counts as success, "432" as unknown call id.
                        public void handleSuccess(String result) {
                            LogUtils.debug("NewCallingState", "NotifyServiceConnect() response = " + result);
                            if (result != null) {
                                if (result.contains("200")) {
                                    LogUtils.debug("NewCallingState", "NotifyServiceConnect() notice success.");
                                } else if (result.contains("432")) {
                                    LogUtils.debug("NewCallingState", "NotifyServiceConnect() notice callid is not exist.");
                                } else {
                                    LogUtils.debug("NewCallingState", "NotifyServiceConnect() notice failed.");
                                }
                            }
                        }

                        // Calls super.onFailedCall, not this.onFailedCall, because the override
                        // below forwards to this method and would otherwise loop forever.
                        public void handleFailure(String result) {
                            LogUtils.error("NewCallingState", "NotifyServiceConnect() onFailedCall, response = " + result);
                            super.onFailedCall(result);
                        }

                        public void handleComplete(String result) {
                            LogUtils.debug("NewCallingState", "NotifyServiceConnect() onCompletedCall, response = " + result);
                            super.onCompletedCall(result);
                        }

                        // The base callbacks pass Object; these overrides cast to String and
                        // forward to the typed methods above.
                        @Override
                        public void onCompletedCall(Object result) {
                            handleComplete((String) result);
                        }

                        @Override
                        public void onFailedCall(Object result) {
                            handleFailure((String) result);
                        }

                        @Override
                        public void onSuccessedCall(Object result) {
                            handleSuccess((String) result);
                        }
                    }, new ErrorAction(get()) {
                        @Override
                        public void onError(Throwable error) {
                            LogUtils.error("NewCallingState", "NotifyServiceConnect() onError.");
                            super.onError(error);
                        }
                    });
        }
    }

    /**
     * Sends the "call finished" notice with the current call id and callAccount; unlike the
     * connect notice it has no once-only guard, and results are only logged.
     */
    private void notifyServiceCallFinish() {
        LogUtils.debug("NewCallingState", "NotifyServiceCallFinish() enter displayName = " + callAccount);
        String noticeUrlStr = ServerConfig.getParkHost()
                + "/yihao01-switch-api/app/visibletalk/call/finish"
                + "?imageUrl=" + SettingsUtils.getPREF_QINIU_DOMAIN(get())
                + SettingsUtils.getPREF_CURCALL_IMAGE(get())
                + "&callId=" + callId
                + "&callAccount="
                + callAccount;

        LogUtils.debug("NewCallingState", "NotifyServiceCallFinish() noticeUrlStr = " + noticeUrlStr);
        ApiClient.createAppApi().getUrl(noticeUrlStr)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction(get()) {
                    public void handleSuccess(String result) {
                        LogUtils.debug("NewCallingState", "NotifyServiceCallFinish(), response = " + result);
                        if (result != null) {
                            // Here "440" in the response body marks an unknown call id.
                            if (result.contains("200")) {
                                LogUtils.debug("NewCallingState", "NotifyServiceCallFinish() notice success");
                            } else if (result.contains("440")) {
                                LogUtils.debug("NewCallingState", "NotifyServiceCallFinish() notice callid is not exist");
                            } else {
                                LogUtils.debug("NewCallingState", "NotifyServiceCallFinish() notice fail");
                            }
                        }

                    }

                    public void handleFailure(String result) {
                        LogUtils.error("NewCallingState", "NotifyServiceCallFinish() onFailedCall, response = " + result);
                        super.onFailedCall(result);
                    }

                    public void handleComplete(String result) {
                        LogUtils.debug("NewCallingState", "NotifyServiceCallFinish() onCompletedCall, response = " + result);
                        super.onCompletedCall(result);
                    }

                    @Override
                    public void onCompletedCall(Object result) {
                        handleComplete((String) result);
                    }

                    @Override
                    public void onFailedCall(Object result) {
                        handleFailure((String) result);
                    }

                    @Override
                    public void onSuccessedCall(Object result) {
                        handleSuccess((String) result);
                    }
                }, new ErrorAction(get()) {
                    @Override
                    public void onError(Throwable error) {
                        LogUtils.error("NewCallingState", "NotifyServiceCallFinish() onError.");
                        super.onError(error);
                    }
                });
    }

    /**
     * Ends all calls unless a hang-up is already done. With enforce it marks the hang-up done at
     * once and sends no server notice; without it, it sends the shutdown notice and leaves hungUp
     * false until the server answers with 200, so a repeated call sends the notice again.
     */
    private void doHangUp(boolean enforce) {
        if (!hungUp) {
            callConnected = false;
            answered = false;
            LogUtils.debug("NewCallingState", "doHangUp() isAllHangupFlag = " + enforce);
            callConnect = false;
            if (enforce) {
                hungUp = true;
                newCallingFlag = false;
            } else {
                if (callingPhone) {
                    callingPhone = false;
                }
                notifyServiceHangup();
            }

            // The core may be gone by now, so terminateAllCalls is skipped when getLc returns
            // null.
            LinphoneCore lc = LinphoneManager.getLc();
            if (lc != null) {
                lc.terminateAllCalls();
            }
        }
    }

    /**
     * Tells the server to shut down the call id; a response containing "200" sets hungUp and
     * clears newCallingFlag, any other response clears hungUp so doHangUp will try again.
     */
    private void notifyServiceHangup() {
        String hangupUrlStr = ServerConfig.getParkHost()
                + "/yihao01-switch-api/app/visibletalk/call/shutdown"
                + "?callId=" + callId;
        LogUtils.debug("NewCallingState", "startNewHangup() hangupUrlStr = " + hangupUrlStr);
        ApiClient.createAppApi().getUrl(hangupUrlStr)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction(get()) {
                    public void handleSuccess(String result) {
                        LogUtils.debug("NewCallingState", "startNewHangup() response = " + result);
                        if (result.contains("200")) {
                            LogUtils.debug("NewCallingState", "startNewHangup() response OK.");
                            hungUp = true;
                            newCallingFlag = false;
                        } else {
                            LogUtils.debug("NewCallingState", "startNewHangup() response FAILED.");
                            hungUp = false;
                        }
                    }

                    public void handleFailure(String result) {
                        LogUtils.error("NewCallingState", "startNewHangup() onFailedCall, response = " + result);
                        super.onFailedCall(result);
                    }

                    public void handleComplete(String result) {
                        LogUtils.debug("NewCallingState", "startNewHangup() onCompletedCall, response = " + result);
                        super.onCompletedCall(result);
                    }

                    @Override
                    public void onCompletedCall(Object result) {
                        handleComplete((String) result);
                    }

                    @Override
                    public void onFailedCall(Object result) {
                        handleFailure((String) result);
                    }

                    @Override
                    public void onSuccessedCall(Object result) {
                        handleSuccess((String) result);
                    }
                }, new ErrorAction(get()) {
                    @Override
                    public void onError(Throwable error) {
                        LogUtils.error("NewCallingState", "startNewHangup() onError.");
                        super.onError(error);
                    }
                });
    }


    /**
     * A call was started through the UI: the countdown restarts at countdownStart (30), and when
     * it expires without an answer the handler hangs up and leaves rather than dialling the phone.
     */
    @Override
    public void onCallStarted() {
        LogUtils.debug("NewCallingState", "isCalling() enter.");
        newCallingFlag = true;
        countdown = countdownStart;
    }

    /**
     * The activity's hangup is posted with runOnUiThread, so it runs on the UI thread whatever
     * thread this callback comes from.
     */
    @Override
    public void onCallEnded() {
        LogUtils.debug("NewCallingState", "isAllHangup() enter.");
        if (get() != null) {
            get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    get().hangup();
                }
            });
        }
    }

    /**
     * Opens the door for the bound device: it saves an Auth that expires 600000 ms (10 minutes)
     * from now, sends event 10 with value 5, broadcasts the auth, operates the door and reports an
     * open record. It runs from the open-door message and from DTMF '#'.
     */
    private void onAuthed() {
        LogUtils.debug("NewCallingState", "onAuthed() enter.");
        TallenoDevice device = AppPrefs.getBindedDevice();
        Auth auth = new Auth();
        auth.setDeviceId(device.getDeviceId());
        auth.setExpireTime(System.currentTimeMillis() + 600000L);
        auth.setAuthCode(device.getAuthCode());
        AppPrefs.saveAuth(auth);

        if (listener != null) {
            listener.onCallEvent(10, 5, null);
        }

        // Other components receive the new Auth object through this broadcast action and extra
        // key.
        Intent i = new Intent("com.torsano.visitor.auth.chg");
        i.putExtra("extra_auth_obj", auth);
        ReceiverUtils.sendBroadcast(i);
        // Set before reporting so this record, and any snapshot upload that starts later, marks
        // the door as opened.
        doorOpened = true;
        AccessControlManager.getInstance(get()).operateDoor(AppPrefs.getBindedDevice());
        // Uses the latest uploaded snapshot URL; before any upload succeeded it is null and the
        // record carries an empty image.
        reportOpenRecord(null, doorOpened, captureImageUrl);
    }

    /**
     * Answers a pending call update: with checked, video is enabled on the params, on the core and
     * on screen, and the activity is put in forced mode; otherwise video is turned off everywhere.
     * The update is then accepted with those params, and an exception is only logged.
     */
    public void acceptCallUpdate(boolean checked) {
        LogUtils.debug("NewCallingState", "acceptCallUpdate() enter.");
        // Cancels the 30-second auto-decline so a user choice and the timer cannot both answer the
        // same update.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call == null) {
            LogUtils.error("NewCallingState", "acceptCallUpdate() call is null.");
        } else {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            if (checked) {
                get().setForceCall(true);
                params.setVideoEnabled(true);
                LinphoneManager.getLc().enableVideo(true, true);
                applyVideoState(true);
            } else {
                get().setForceCall(false);
                params.setVideoEnabled(false);
                LinphoneManager.getLc().enableVideo(false, false);
                applyVideoState(false);
            }

            try {
                LinphoneManager.getLc().acceptCallUpdate(call, params);
            } catch (Exception e) {
                LogUtils.error("NewCallingState", "acceptCallUpdate() Exception occured.");
            }
        }
    }

    /**
     * 弹框
     */
    private void showAcceptCallUpdateDialog() {
        LogUtils.debug("NewCallingState", "showAcceptCallUpdateDialog() enter.");
        TalkbackActivity activity = get();
        if(activity != null) {
            activity.getSupportFragmentManager();
            // Only one update dialog is shown at a time; confirming accepts video, closing
            // declines it, and dismissing alone changes nothing.
            if(updateDialog == null || !updateDialog.isShowing()) {
                updateDialog = (NoticeDialog) NoticeDialog.createDialogWithResId(get(), 2, R.string.notice_warm, new BaseDialog.DialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        LogUtils.debug("NewCallingState", "showAcceptCallUpdateDialog() onSure.");
                        acceptCallUpdate(true);
                    }

                    @Override
                    public void onClose(Dialog dialog) {
                        LogUtils.debug("NewCallingState", "showAcceptCallUpdateDialog() onCancel.");
                        acceptCallUpdate(false);
                    }

                    @Override
                    public void onDismiss(Dialog dialog) {
                        LogUtils.debug("NewCallingState", "showAcceptCallUpdateDialog() onDismiss.");
                    }
                });

                updateDialog.setMessage(R.string.talkback_accept_call_update_to_video_warm)
                        .setConfirmText(R.string.sure)
                        .setCancelText(R.string.cancel)
                        .show();
            }
        }
    }

    /**
     * Makes the menu visible when it is bound and not already visible.
     */
    public void showMenu() {
        if (menuView != null && menuView.getVisibility() != View.VISIBLE) {
            menuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the menu visible whenever it is bound.
     */
    public void restoreMenu() {
        if (menuView != null) {
            menuView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the session: it checks the manager and provisioning, registers the room account,
     * attaches the core listener once, loads the call id and starts the 20-second countdown with
     * the mic muted and the speaker on.
     */
    @Override
    public void start() {
        LogUtils.debug("NewCallingState", "start() enter.");
        stopped = false;
        // Without a running manager the session cannot continue, so startup is handed to
        // InitingState and this state stays idle.
        if (!LinphoneManager.isInstanciated()) {
            LogUtils.error("NewCallingState", "start(), No service running: avoid crash by starting the launcher.");
            startTalkService();
            return;
        }

        // With the provisioning login view enabled, a login screen is opened with the manager's
        // domain under request code 102 and the session does not start; without an activity it
        // just returns.
        if (LinphonePreferences.instance().isProvisioningLoginViewEnabled()) {
            Activity activity = get();
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("Domain", LinphoneManager.getInstance().wizardLoginViewDomain);
                activity.startActivityForResult(intent, 102);
                return;
            }

            return;
        }

        if (TextUtils.isEmpty(roomName)) {
            LogUtils.error("NewCallingState", "start() curRoom is empty.");
            doHangUp(false);
            return;
        }

        // roomName serves as both arguments of the SIP registration, so every unit registers under
        // its client name.
        LinphoneManager.getInstance().registerLinphoneAccount(roomName, roomName);
        // The core keeps this listener, which dispatches call states, DTMF and registration events
        // back into this presenter; pause() and resume() remove and re-add this same object.
        coreListener = new WeakCallListener<>(this);
        LinphoneManager.getInstance().setLinphoneListener(this);
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // The call id must be loaded before incoming calls arrive, because onIncomingReceived
            // and onCallInfo compare against it.
            callId = SettingsUtils.getPREF_CURCALLID(get());
            LogUtils.debug("NewCallingState", "start() mCurCallId = " + callId + ", addedListener: " + listenerAdded);
            // listenerAdded prevents the same listener being added twice when start() runs again.
            if (!listenerAdded) {
                lc.addListener(coreListener);
                LogUtils.debug("NewCallingState", "start() addListener.");
            }
            listenerAdded = true;

            callAccount = DeviceUtils.buildFullDeviceCode(device);
            if (!TextUtils.isEmpty(roomName) && "callManager".equals(roomName)) {
                isCallManager = true;
            } else {
                isCallManager = false;
            }

            LinphoneManager.getLc().setVideoPolicy(true, true);
            videoPreview.show();
            displayName = callAccount;
            new CameraUtils(get());
            // First countdown is 20 seconds: if nothing answers or starts a call by then, the
            // refresh tick dials curPhone.
            countdown = 20;
            openDoorFlag = false;
            handler.sendEmptyMessageDelayed(msgRefresh, 1000L);
            LogUtils.debug("NewCallingState", "start() transferFalg = " + transferFlag + " mCurDisplayName = " + displayName);
            if (transferFlag) {
                transferFlag = false;
            }

            // Audio begins muted with the speaker on until the call is answered.
            LinphoneManager.getLc().muteMic(true);
            LinphoneManager.getLc().enableSpeaker(true);
        }
    }

    /**
     * Next state after this session ends is an IdleState with the same activity and listener.
     */
    @Override
    public CallState nextState() {
        return new IdleState(get(), listener);
    }

    /**
     * Stops the session: it removes the pending countdown and timeout, then, once only while an
     * activity exists, detaches the listeners, hangs up with a server notice and sets stopped.
     */
    @Override
    public void reset() {
        LogUtils.debug("NewCallingState", "stop() enter.");
        super.reset();
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }

        if (handler.hasMessages(msgCallTimeout)) {
            handler.removeMessages(msgCallTimeout);
        }

        Activity activity = get();
        if (activity != null) {
            // stopped makes reset idempotent and also makes the handler ignore any message still
            // queued.
            if (!stopped) {
                LinphoneManager.getInstance().removeLinphoneListener(this);
                callConnected = false;
                answered = false;
                doHangUp(false);
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {
                    lc.removeListener(coreListener);
                    listenerAdded = false;
                }
                stopped = true;
                System.gc();
            }
        }
    }

    /**
     * On a first resume, while streams are running, or when stopped, the core listener is
     * reattached and the countdown resumes from its current value; a return from the background
     * without running streams ends the call through the activity.
     */
    @Override
    public void resume() {
        if (!resumedFromPause || LinphoneManager.getInstance().getStreamsRunningFlag() || stopped) {
            resumedFromPause = false;
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            // The listener is added back only when the core exists and it was removed, and only
            // after start() has created it.
            if (lc != null && !listenerAdded) {
                LogUtils.debug("NewCallingState", "onActivityResume() addListener.");
                if(coreListener == null) {
                    LogUtils.error("NewCallingState", "onActivityResume() mListener is null.");
                    return;
                }
                lc.addListener(coreListener);
                listenerAdded = true;
            }

            if (handler != null) {
                if (handler.hasMessages(msgRefresh)) {
                    handler.removeMessages(msgRefresh);
                }
                // pause() removed the tick, so a fresh one is posted; countdown kept its value, so
                // the timer continues where it stopped.
                handler.sendEmptyMessageDelayed(msgRefresh, 1000);
            }
        } else {
            if(get() != null) {
                get().hangup();
            }
        }
    }

    /**
     * Leaving the foreground stops the countdown and detaches the core listener, so call states
     * are not handled while paused; resume() decides whether the call may continue.
     */
    @Override
    public void pause() {
        LogUtils.debug("NewCallingState", "onActivityPause() enter.");
        resumedFromPause = true;
        if (handler != null) {
            handler.removeMessages(msgRefresh);
        }

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            LogUtils.debug("NewCallingState", "onActivityPause() removeListener.");
            lc.removeListener(coreListener);
            listenerAdded = false;
        }

        if (micButton == null) {
            return;
        }
    }

    /**
     * Offers to fall back to voice on a slow network; it shows nothing for forced calls, phone
     * calls, or calls not both connected and answered, and never opens a second dialog.
     */
    public void promptLowNetVoice() {
        if (get() == null) {
            return;
        }

        if (get().isForceCall() || callingPhone || !callConnected || !answered) {
            return;
        }

        //已在更新低网提示框，不再重复
        if(lowNetDialog != null && lowNetDialog.isShowing()) {
            return;
        }

        lowNetDialog = (NoticeDialog) NoticeDialog.createDialogWithResId(get(), 2, R.string.notice_warm, new BaseDialog.DialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                TalkbackCallPresenter.this.get()
                        .setForceCall(true);
                LinphoneCall call = LinphoneManager.getLc()
                        .getCurrentCall();
                if (call != null) {
                    LinphoneCallParams params = call.getCurrentParamsCopy();
                    // On confirm, video is dropped through a call update only when the current
                    // params still have it, then the screen is refreshed from the call's video
                    // flag.
                    if (params.getVideoEnabled()) {
                        params.setVideoEnabled(false);
                        LinphoneManager.getLc()
                                .updateCall(call, params);
                    }

                    TalkbackCallPresenter.this.applyVideoState(TalkbackCallPresenter
                            .this.isVideoCall(call));
                }
            }

            @Override
            public void onClose(Dialog dialog) {

            }

            @Override
            public void onDismiss(Dialog dialog) {

            }
        });

        lowNetDialog.setMessage(R.string.talkback_low_net_changetovoice)
                .setConfirmText(R.string.sure)
                .setCancelText(R.string.cancel)
                .show();
    }

    /**
     * Maps two manager status codes to listener events, 9 for one and 2 for the other, both with
     * callMode; other codes and any status received while inactive are ignored.
     */
    @Override
    public void onCallStatusChg(int status, String message) {
        if (isActive()) {
            switch (status) {
                case Constants.STATUS_CODE_CAN_NOT_CALL_SELF:
                    if (listener != null) {
                        listener.onCallEvent(9, callMode, null);
                    }
                    break;
                case Constants.STATUS_CODE_NETWORK_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onCallEvent(2, callMode, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any click during a video call brings the menu back; the button id then picks mic toggle,
     * speaker toggle or hang-up.
     */
    @Override
    public void onClick(View v) {
        int keyId = v.getId();
        if (isVideoCall(LinphoneManager.getLc().getCurrentCall())) {
            showMenu();
        }

        if (keyId == R.id.talk_btn_micro) {
            toggleMicro();
        } else if (keyId == R.id.talk_btn_speaker) {
            toggleSpeaker();
        } else if (keyId == R.id.hangUp) {
            doHangUp(false);
        }
    }

    /**
     * Core listener that holds its referent through a WeakReference and routes core events to this
     * presenter; each event is ignored once the referent has been collected.
     */
    class WeakCallListener<T> extends LinphoneCoreListenerBase {
        private WeakReference<T> ref;

        public WeakCallListener(T referent) {
            this.ref = new WeakReference<>(referent);
        }

        /**
         * Returns null when the reference is cleared, which callState and registrationState test
         * before doing anything.
         */
        public T getReferent() {
            return this.ref == null ? null : this.ref.get();
        }

        /**
         * Drops events when the referent is gone, the state is null, the presenter is inactive or
         * there is no activity. With zero calls in the core every state goes to onNoCallsLeft;
         * otherwise the state picks one handler and the buttons are redrawn.
         */
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            LogUtils.debug("NewCallingState", "callState() stata = " + state.toString() + ", message = " + message);
            if (this.getReferent() == null || state == null) {
                return;
            }

            if (!TalkbackCallPresenter.this.isActive() || TalkbackCallPresenter.this.get() == null) {
                return;
            }

            if (LinphoneManager.getLc().getCallsNb() == 0) {
                TalkbackCallPresenter.this.onNoCallsLeft(lc, call, state, message);
            } else {
                if (state == LinphoneCall.State.Idle) {
                    TalkbackCallPresenter.this.onCallIdle(lc, call, state, message);
                } else if (state == LinphoneCall.State.IncomingReceived) {
                    TalkbackCallPresenter.this.onIncomingReceived(lc, call, state, message);
                } else if (state == LinphoneCall.State.OutgoingInit) {
                    TalkbackCallPresenter.this.onOutgoingInit(lc, call, state, message);
                } else if (state == LinphoneCall.State.OutgoingProgress) {
                    TalkbackCallPresenter.this.onOutgoingProgress(lc, call, state, message);
                } else if (state == LinphoneCall.State.OutgoingRinging) {
                    TalkbackCallPresenter.this.onOutgoingRinging(lc, call, state, message);
                } else if (state == LinphoneCall.State.OutgoingEarlyMedia) {
                    TalkbackCallPresenter.this.onOutgoingEarlyMedia(lc, call, state, message);
                } else if (state == LinphoneCall.State.Connected) {
                    TalkbackCallPresenter.this.onConnected(lc, call, state, message);
                } else if (state == LinphoneCall.State.StreamsRunning) {
                    TalkbackCallPresenter.this.onStreamsRunning(lc, call, state, message);
                } else if (state == LinphoneCall.State.Pausing) {
                    TalkbackCallPresenter.this.onPausing(lc, call, state, message);
                } else if (state == LinphoneCall.State.Paused) {
                    TalkbackCallPresenter.this.onPaused(lc, call, state, message);
                } else if (state == LinphoneCall.State.Resuming) {
                    TalkbackCallPresenter.this.onResuming(lc, call, state, message);
                } else if (state == LinphoneCall.State.Refered) {
                    TalkbackCallPresenter.this.onReferred(lc, call, state, message);
                } else if (state == LinphoneCall.State.Error) {
                    TalkbackCallPresenter.this.onCallError(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallEnd) {
                    TalkbackCallPresenter.this.onCallEnd(lc, call, state, message);
                } else if (state == LinphoneCall.State.PausedByRemote) {
                    TalkbackCallPresenter.this.onPausedByRemote(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallUpdatedByRemote) {
                    TalkbackCallPresenter.this.onCallUpdatedByRemote(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallIncomingEarlyMedia) {
                    TalkbackCallPresenter.this.onCallIncomingEarlyMedia(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallUpdating) {
                    TalkbackCallPresenter.this.onCallUpdating(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallReleased) {
                    TalkbackCallPresenter.this.onCallReleased(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallEarlyUpdatedByRemote) {
                    TalkbackCallPresenter.this.onCallEarlyUpdatedByRemote(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallEarlyUpdating) {
                    TalkbackCallPresenter.this.onCallEarlyUpdating(lc, call, state, message);
                } else if (state == LinphoneCall.State.CallAck) {
                    TalkbackCallPresenter.this.onCallAck(lc, call, state, message);
                }

                TalkbackCallPresenter.this.refreshInCallActions();
            }
        }

        @Override
        public void dtmfReceived(LinphoneCore core, LinphoneCall call, int digit) {
            LogUtils.error("NewCallingState", "dtmfReceived() dtmf = " + digit);
            // DTMF digits arrive as character codes, so '0' is 48 and '#' is 35. '0' answers an
            // unanswered call, unmuting the mic, turning on the speaker and cancelling the timers.
            if (digit == '0') {
                if (!TalkbackCallPresenter.this.answered) {
                    TalkbackCallPresenter.this.answered = true;
                    core.muteMic(false);
                    core.enableSpeaker(true);
                    TalkbackCallPresenter.this.onAnswer();
                }
            } else if (digit == '#') {
                // '#' from the far side opens the door through the same path as a matching
                // door-open request.
                TalkbackCallPresenter.this.onAuthed();
            } else if (digit == '*') {
                LogUtils.debug("NewCallingState", "dtmfReceived() '*' in");
                if (core != null) {
                    LogUtils.debug("NewCallingState", "dtmfReceived() setVideoBps in");
                    LogUtils.debug("NewCallingState", "dtmfReceived() setVideoBps out");
                    // '*' (with a core) and 'a' or 'A' both offer the switch to voice, subject to
                    // the checks in promptLowNetVoice.
                    TalkbackCallPresenter.this.promptLowNetVoice();
                }

                LogUtils.debug("NewCallingState", "dtmfReceived() dtmf '*' out");
            } else if (digit == 'a' || digit == 'A') {
                LogUtils.debug("NewCallingState", "dtmfReceived() dtmf 'a' in");
                TalkbackCallPresenter.this.promptLowNetVoice();
                LogUtils.debug("NewCallingState", "dtmfReceived() dtmf 'a' out");
            }
        }

        @Override
        public void registrationState(LinphoneCore core, LinphoneProxyConfig config, LinphoneCore.RegistrationState state, String message) {
            if (this.getReferent() == null) {
                return;
            }

            // States are matched by their string form; an unknown state is only logged.
            String stateString = state.toString();
            LogUtils.debug("NewCallingState", "registrationState() stateString = " + stateString);
            if (stateString.equals(LinphoneCore.RegistrationState.RegistrationNone.toString())) {
                TalkbackCallPresenter.this.onRegistrationNone(core, config, state, message);
            } else if (stateString.equals(LinphoneCore.RegistrationState.RegistrationProgress.toString())) {
                TalkbackCallPresenter.this.onRegistrationProgress(core, config, state, message);
            } else if (stateString.equals(LinphoneCore.RegistrationState.RegistrationOk.toString())) {
                TalkbackCallPresenter.this.onRegistrationOk(core, config, state, message);
            } else if (stateString.equals(LinphoneCore.RegistrationState.RegistrationCleared.toString())) {
                TalkbackCallPresenter.this.onRegistrationCleared(core, config, state, message);
            } else if (stateString.equals(LinphoneCore.RegistrationState.RegistrationFailed.toString())) {
                TalkbackCallPresenter.this.onRegistrationFailed(core, config, state, message);
            } else {
                LogUtils.error("NewCallingState", "registrationState() invalid state.");
            }
        }
    }

    /**
     * Screens each incoming call and accepts at most one, always with video. Calls are declined as
     * busy when the display name differs from callId, when a door-open account is set and differs
     * from the caller, when a call is already connected, or, with no display name, when
     * CallChecker rejects the caller.
     */
    private void onIncomingReceived(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        String displayNameStr = lc.getCurrentCall().getRemoteAddress().getDisplayName();
        String userNameStr = lc.getCurrentCall().getRemoteAddress().getUserName();
        LogUtils.debug("NewCallingState", "onIncomingReceived() displayNameStr = " + displayNameStr + ", userNameStr = " + userNameStr + ", mNewOpenDoorFlag = " + openDoorFlag + ", mCurOpenDoorAccout = " + openDoorAccount + ", isCallConnect = " + callConnect);
        if (displayNameStr != null) {
            if (!displayNameStr.equals(callId)) {
                LogUtils.debug("NewCallingState", "onIncomingReceived() declineCall 111");
                lc.declineCall(call, Reason.Busy);
                return;
            }

            // Example: callId "c1", display name "c1", openDoorFlag true with openDoorAccount "u1"
            // and caller "u2", so the call is declined here.
            if (openDoorFlag && openDoorAccount != null && !openDoorAccount.equals(userNameStr)) {
                LogUtils.debug("NewCallingState", "onIncomingReceived() declineCall 222");
                lc.declineCall(call, Reason.Busy);
                return;
            }

            if (callConnect) {
                LogUtils.debug("NewCallingState", "onIncomingReceived() declineCall 333");
                lc.declineCall(call, Reason.Busy);
                return;
            }
        } else {
            LogUtils.debug("NewCallingState", "onIncomingReceived() displayNameStr is empty.");
            if (!CallChecker.isCanAcceptCall(userNameStr)) {
                LogUtils.debug("NewCallingState", "onIncomingReceived() declineCall 444");
                lc.declineCall(call, Reason.Busy);
                return;
            }
        }

        // Only a single call in the core is accepted; with any other count the call is left as is
        // and only logged.
        if (lc.getCallsNb() == 1) {
            LogUtils.debug("NewCallingState", "onIncomingReceived() IncomingReceived.");
            LinphoneCall incomingCall = null;
            if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                // The accepted call is found by its IncomingReceived state, not taken from the
                // event, and nothing is accepted if none is found.
                Iterator<LinphoneCall> iterator = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc()).iterator();

                while (iterator.hasNext()) {
                    LinphoneCall candidate = iterator.next();
                    if (LinphoneCall.State.IncomingReceived == candidate.getState()) {
                        incomingCall = candidate;
                        break;
                    }
                }
            }

            if (incomingCall == null) {
                LogUtils.error("NewCallingState", "onIncomingReceived() Couldn't find incoming call.");
                return;
            }

            // Starts from the core's default call params and forces video on before accepting.
            LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();
            params.setVideoEnabled(true);
            LogUtils.debug("NewCallingState", "onIncomingReceived() acceptCallWithParams.");

            LinphoneManager.getInstance().acceptCallWithParams(incomingCall, params);
        } else {
            LogUtils.error("NewCallingState", "onIncomingReceived() lc.getCallsNb() != 1.");
        }
    }

    /**
     * 抓图上传
     * @param savePath 截图保存路径
     */
    private void uploadCaptureImg(final String savePath) {
        LogUtils.debug("NewCallingState", "uploadCaptureImg() path = " + savePath + ", captureStatusCode = " + captureStatus);
        // Uploads need a snapshot delivered through the listener (captureStatus set), a non-empty
        // path and an existing non-empty regular file; otherwise nothing happens and the file is
        // kept.
        if (captureStatus == 0) {
            return;
        }

        if (TextUtils.isEmpty(savePath)) {
            return;
        }

        File imgFile = new File(savePath);
        if (!imgFile.exists() || imgFile.isDirectory() || imgFile.length() < 1) {
            return;
        }

        FileUploader fileUploader = new FileUploader(App.getAppContext());
        TallenoDevice device = AppPrefs.getBindedDevice();
        // The record describes the bound device, the client name as device id, the current phone
        // number and the last known image URL.
        final VoipRoom room = new VoipRoom();
        room.setUnitId(device.getUnitId());
        room.setDeviceId(clientInfo.getName());
        room.setDoorCode("" + device.getDeviceNo());
        room.setIsOpen(doorOpened ? "1" : "0");
        room.setOsType("1");
        room.setRoomCode(DeviceUtils.buildLocationKey(device));
        room.setTelephone(curPhone);
        room.setImage(captureImageUrl == null ? "" : captureImageUrl);

        // doorOpened is copied now, so the report after the upload keeps the open state at capture
        // time even if the door opens meanwhile.
        final boolean opened = doorOpened;
        fileUploader.upload("common", imgFile, "");
        fileUploader.setUploadListener(new FileUploader.UploadListener() {
            @Override
            public void onSuccess(List<String> imgUrls, String domain) {
                LogUtils.debug("NewCallingState", "uploadCaptureImg() onSuccessedcallBack domain = " + domain);
                if (imgUrls != null && imgUrls.size() > 0) {
                    // The image URL is the returned domain (or nothing when empty) followed by the
                    // first returned path.
                    String imgUrl = (TextUtils.isEmpty(domain) ? "" : domain) + imgUrls.get(0);
                    reportOpenRecord(room, opened, imgUrl);
                    try {
                        // The uploaded URL is kept so a later onAuthed report carries this
                        // snapshot.
                        captureImageUrl = imgUrl;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The local snapshot file is deleted after the upload finishes, on success here
                // and on failure below.
                if (savePath != null) {
                    LogUtils.debug("NewCallingState", "uploadCaptureImg() setPicCallback onSuccessedcallBack path = " + savePath);
                    File file = new File(savePath);
                    if (file.exists()) {
                        LogUtils.debug("NewCallingState", "uploadCaptureImg() setPicCallback onSuccessedcallBack delete file");
                        file.delete();
                    }
                }

            }

            @Override
            public void onFailure() {
                if (savePath != null) {
                    LogUtils.debug("NewCallingState", "uploadCaptureImg() setPicCallback onFailedcallBack path = " + savePath);
                    File file = new File(savePath);
                    if (file.exists()) {
                        LogUtils.debug("NewCallingState", "uploadCaptureImg() setPicCallback onFailedcallBack delete file");
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * Sends a door record for the bound device and does nothing when none is bound. Without a
     * given room, one is built from stored client and owner data, and a missing client record
     * falls back to one named after the client account.
     */
    private void reportOpenRecord(VoipRoom givenRoom, boolean isOpenDoor, String imgUrl) {
        LogUtils.debug("NewCallingState", "reportOpenRecord() enter, imgUrl = " + imgUrl);
        TallenoDevice device = AppPrefs.getBindedDevice();
        if (device != null) {
            VoipRoom room = givenRoom;
            if (givenRoom == null) {
                ClientInfo clientInfo = AppPrefs.getClientInfo(device.getUnitId());
                OwnerInfo ownerInfo = AppPrefs.getCurrentOwnerInfo();
                if (clientInfo == null) {
                    clientInfo = new ClientInfo();
                    clientInfo.setName(AppPrefs.getClientAccount());
                }

                room = new VoipRoom();
                room.setUnitId(device.getUnitId());
                room.setDeviceId(clientInfo.getName());
                room.setDoorCode("" + device.getDeviceNo());
                room.setIsOpen(isOpenDoor ? "1" : "0");
                room.setOsType("1");
                room.setRoomCode(DeviceUtils.buildLocationKey(device));
                // The owner's name is sent as the telephone value on this path, while
                // uploadCaptureImg sends curPhone.
                room.setTelephone(ownerInfo.getName());
            }

            // The image is always set, overriding any value the given room had; a null URL becomes
            // an empty string.
            room.setImage(imgUrl == null ? "" : imgUrl);
            // Underscores are stripped from the room code, so "3_12_05" becomes "31205".
            room.setRoomCode(room.getRoomCode().replaceAll("_", ""));
            // The upload result is only logged; its status does not change any presenter state.
            RecordUploader.uploadRecord(App.getAppContext(), room, new RecordUploader.UploadCallback() {
                @Override
                public void onResult(int status, String data) {
                    LogUtils.debug("uploadRecord code = " + status);
                }
            });
        }
    }
}
