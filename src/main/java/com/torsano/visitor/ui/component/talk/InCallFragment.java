/*
 * Runs the outgoing intercom call state. start registers a SIP account through LinphoneManager,
 * attaches a weakly held core listener and places a video call, to the indoor pad when a pad
 * number exists and otherwise to the owner's number. A Handler posts msgRefresh once a second to
 * count down and redial, and posts msgCallTimeout to end or escalate an unanswered call. Core
 * call-state events go through WeakCoreListener into per-state methods, and once no call remains
 * onCallFinished chooses between a phone transfer, a redial and a full reset. pause, resume and
 * reset add and remove the listener and timers.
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
import com.torsano.visitor.App;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.base.WeakHandler;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.LinphoneServerInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.bean.VoipRoom;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.record.RecordUploader;
import com.torsano.visitor.ui.dialog.NoticeDialog;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.FileUploader;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.ReceiverUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Most transitions here are driven by combinations of the boolean and counter fields below rather
 * than by one state value. Handler messages, core listener callbacks and button clicks all read
 * and write these fields, so changing one flag's meaning affects several methods at once.
 */
public class InCallFragment extends CallState implements View.OnClickListener, LinphoneManager.ILinhoneListener {
    private Button microButton;
    private Button speakerButton;
    private ViewGroup menuView;
    private AudioCallPanel controlBar;
    private TalkVideoController previewHelper;
    /**
     * Speaker state shown on the speaker button. OutgoingInit and StreamsRunning force it back to
     * true, and toggleSpeaker flips it.
     */
    private boolean speakerOn = true;
    private boolean micMuted = false;
    /**
     * True from the moment a call is placed (start, callAgain, transferToCallPhone) until
     * onConnected. Redialing, the flag reset in hangUp, the early return on CallReleased and
     * checkTransferToPhone all require it.
     */
    private volatile boolean isCalling = false;
    /**
     * Attempt counter. A value from 1 to 4 means a redial may still follow, 3 to 9 lets
     * checkTransferToPhone act, and 9 or 255 are written to push it out of those windows.
     */
    private volatile int callCount = 0;

    /**
     * Set once the call has been moved to a phone line. While it is true, ticks skip redialing,
     * onConnected counts the connection as the answer, and the low-network dialog is not offered.
     */
    public boolean isCallPhone = false;
    /**
     * Chooses the target. True means calls go to the indoor pad by padNo, false means they go to
     * curPhone. transferToCallPhone clears it so later redials use the phone path.
     */
    private volatile boolean isIndoor = false;
    /**
     * Seconds left for the current attempt; each msgRefresh tick decrements it. A tick that finds
     * 0 sets isCallTimeOut and posts no further tick.
     */
    private volatile int countdown = 0;
    /**
     * Guard for hangUp. Once it is true, later hangUp calls do nothing, so every path that places
     * or reconnects a call sets it back to false.
     */
    boolean isHangUp = false;
    private boolean isCallManager = false;
    public boolean isTransferring = false;
    private String curPhone;
    private String curDisplayName;
    String padNo;

    /**
     * Ticks until the next redial. Each tick decrements it, and a tick that finds 0 or less
     * redials. Starting from 9, the first redial happens on the tenth tick.
     */
    private volatile int retryCount = 9;
    /**
     * Set by onError so the next redial skips hangUp, because the failed call has already ended.
     * The redial itself or CallReleased clears it.
     */
    private volatile boolean pendingRetry = false;

    /**
     * Set when the countdown runs out or msgCallTimeout fires. Together with isIndoor it makes
     * hangUp keep the call flags and lets CallReleased move the call to a phone.
     */
    private boolean isCallTimeOut = false;
    private boolean isStreamsRunning = false;
    public boolean isConnected = false;
    /**
     * True once the pad or SIP call connects (not a phone call). It stops the tick loop and,
     * together with isAnswered, lets the low-network dialog appear.
     */
    private boolean isCallConnected = false;
    private boolean isCallOldMan = false;
    /**
     * Set when the far end sends DTMF '0' or a phone call connects. It stops ticks and cancels
     * both pending timeouts through onCallAnswered.
     */
    private boolean isAnswered = false;
    private boolean isCallBusy = false;
    String displayName = null;
    TallenoDevice device;
    private ClientInfo clientInfo;
    private LinphoneServerInfo serverInfo;
    private OwnerInfo ownerInfo;

    boolean isInitiativeHangUp = false;
    /**
     * Set by reset. While it is true, handler messages, onCallFinished and checkTransferToPhone
     * return at once; start clears it.
     */
    private boolean isDestroyed;
    boolean isOpen;

    /**
     * What codes for the handler below; msgRefresh is the one-second tick and msgCallTimeout the
     * delayed give-up.
     */
    final private int msgRefresh = 2000;
    final private int msgCallTimeout = 2001;
    final public int msgStopCamera = 2003;
    final public int msgChangeToPhone = 2004;
    String roomName;
    private LinphoneCoreListenerBase coreListener;
    private boolean isRegistering;
    private LinphoneCore linphoneCore;
    /**
     * Tracks whether coreListener is currently attached to the core. start and resume add it only
     * when this is false, and pause and reset clear it after removing the listener.
     */
    private boolean isListenerAdded;
    /**
     * Set by pause and read by resume to decide whether the call should be ended.
     */
    private boolean wasPaused = false;

    private CountDownTimer videoUpdateTimer;
    NoticeDialog videoUpdateDialog;
    NoticeDialog lowNetDialog;
    String imageUrl;
    /**
     * Stays 0 until a snapshot callback arrives; uploadCaptureImage does nothing while it is 0.
     */
    private int captureStatusCode = 0;

    /**
     * WeakHandler that processes this state's messages. All timing in this class (ticks, timeouts,
     * the phone-transfer toast) is posted through it.
     */
    public Handler handler;

    public InCallFragment(TalkbackActivity activity, CallEventListener listener) {
        super(activity, listener);
        handler = new WeakHandler<InCallFragment>(this) {

            @Override
            public void processMessage(Message msg) {
                // Drops any message that arrives after reset or while this state is not active,
                // including a tick that was already queued before its removal.
                if (!isActive() || isDestroyed) {
                    return;
                }

                switch (msg.what) {
                    case msgRefresh:
                        // An answered or connected call gets no new tick, so the countdown and
                        // redial loop stop until resume or a transfer posts a fresh tick.
                        if (isAnswered || isCallConnected) {
                            return;
                        }
                        LogUtils.debug("cgj", "cursec = " + countdown);
                        if (countdown > 0) {
                            countdown--;
                            LogUtils.debug("cgj", "MSG_REF isCallOldMan:" + isCallOldMan);
                            // When isCallOldMan is set the countdown still runs, but the redial
                            // block is skipped.
                            if (!isCallOldMan) {
                                if (isCalling && !isCallPhone && callCount < 4) {
                                    // Example: start leaves callCount at 1 and retryCount at 9.
                                    // The tenth tick finds 0, hangs up, raises callCount to 2 and
                                    // redials. callAgain then sets 6, which this tick decrements
                                    // to 5, so the next redial comes six ticks later.
                                    if (retryCount <= 0) {
                                        // With no error pending, the live attempt is ended here
                                        // first. After an error the call is already gone, so only
                                        // the counter advances.
                                        if (!pendingRetry) {
                                            callCount++;
                                            hangUp();
                                        } else {
                                            pendingRetry = false;
                                            callCount++;
                                        }
                                        if (callCount < 4) {
                                            callAgain();
                                        }
                                    }
                                    --retryCount;
                                } else {
                                    // Leaving the redial window (phone call, not calling, or four
                                    // attempts made) parks callCount at 9. That value is outside
                                    // the 1 to 4 early return on CallReleased.
                                    callCount = 9;
                                }
                            }
                            // Removing before posting keeps at most one tick pending, even when
                            // resume or a transfer has already posted one.
                            if (handler.hasMessages(msgRefresh))
                                handler.removeMessages(msgRefresh);
                            handler.sendEmptyMessageDelayed(msgRefresh, 1000);
                        } else {
                            // Only a flag is set here. Ending the call is left to msgCallTimeout
                            // or to the CallReleased handling in onCallFinished.
                            isCallTimeOut = true;
                        }
                        break;
                    case msgCallTimeout:
                        // An answered call is never timed out. For an indoor pad call the flag
                        // alone is set, so the CallReleased path can move the call to the owner's
                        // phone instead of leaving.
                        if (isAnswered) return;
                        LogUtils.debug("cgj", "MSG_CALL_TIMEOUT mCallPadFlag:" + isIndoor + " isCallManager:" + isCallManager);
                        isCallTimeOut = true;
                        if (!isIndoor) {
                            if (!isCallManager) {
                            }
                            // 255 is above both the 1 to 4 redial window and the below-10 limit in
                            // checkTransferToPhone, so no redial or transfer follows this timeout.
                            callCount = 255;
                            isHangUp = false;
                            get().get().leaveCall();
                        }
                        break;
                    case msgStopCamera:
                        LogUtils.debug("cgj", "MSG_STOP_CAMERA");
                        break;
                    case msgChangeToPhone:
                        get().get().showToast(R.string.visalintercom_change_to_phone);
                        break;
                }
            }
        };
        // stateCode is passed on with the listener events from onCallStatusChg.
        stateCode = 2;
        controlBar = activity.getAudioPanel();
        previewHelper = activity.getVideoPanel();
        // captureStatusCode is set before uploading because uploadCaptureImage returns early while
        // it is 0. Exceptions are only printed, so a failed snapshot upload never reaches the call
        // flow.
        previewHelper.setSnapshotListener(new TalkVideoController.SnapshotListener() {
            @Override
            public void onSnapshotTaken(String filePath) {
                try {
                    LogUtils.debug("setmCapturePreviewListener == 000");
                    if (get() != null) {
                        captureStatusCode = 1;
                        uploadCaptureImage(filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // device may be null, in which case the client lookup uses an empty unit id.
        device = AppPrefs.getBindedDevice();
        clientInfo = AppPrefs.getClientInfo(device == null ? "" : device.getUnitId());
        serverInfo = AppPrefs.getCurrentLinphoneInfo();
        ownerInfo = AppPrefs.getCurrentOwnerInfo();
        // When nothing is stored, fixed fallback client and owner values are built so that
        // roomName and curPhone are never null below.
        if (clientInfo == null) {
            clientInfo = new ClientInfo();
            clientInfo.setName(AppPrefs.getClientAccount());
            clientInfo.setUnitId("2203");
        }
        if (ownerInfo == null) {
            ownerInfo = new OwnerInfo();
            ownerInfo.setName("13800000000");
        }
        callCount = 0;


        // roomName is later used as both the SIP user name and password in start, and is compared
        // with "callManager" there.
        roomName = clientInfo.getName();
        curPhone = ownerInfo.getName();
        padNo = ownerInfo.getPadNo();

        LogUtils.debug("cgj", "InCallFragment onCreateView curPhone:" + curPhone + " curRoom:" + roomName + " curPadNum" + padNo);
        // A pad number that is empty or the literal text "null" selects the phone path; any other
        // value calls the indoor pad.
        if (TextUtils.isEmpty(padNo) || padNo.equalsIgnoreCase("null")) {
            isIndoor = false;
        } else {
            isIndoor = true;
        }
    }


    /**
     * Asks the user whether to accept the remote side's switch to video. Confirm calls
     * acceptVideoUpdate(true) and close calls acceptVideoUpdate(false); onCallUpdatedByRemote also
     * starts a 30 s timer that declines if no choice is made.
     */
    private void showVideoUpdateDialog() {
        TalkbackActivity talk = get();
        if(talk!=null){
            talk.getSupportFragmentManager();
            // A new dialog is built only when none is showing, so repeated update requests do not
            // stack dialogs.
            if (videoUpdateDialog == null || !videoUpdateDialog.isShowing()) {
                videoUpdateDialog = (NoticeDialog) NoticeDialog.createDialogWithResId(get(),2, R.string.notice_warm, new BaseDialog.DialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        acceptVideoUpdate(true);
                    }

                    @Override
                    public void onClose(Dialog dialog) {
                        acceptVideoUpdate(false);
                    }

                    @Override
                    public void onDismiss(Dialog dialog) {

                    }
                });
                videoUpdateDialog.setMessage(R.string.talkback_accept_call_update_to_video_warm)
                        .setConfirmText(R.string.sure).setCancelText(R.string.cancel).show();
            }
        }

    }

    /**
     * Redials the same target with curDisplayName, choosing callIndoor or call by isIndoor. get()
     * must still return the activity here.
     */
    private void callAgain() {
        LogUtils.debug("cgj", "InCallFragment callAgain in curPhone:" + curPhone + " curPadName:" + padNo + " mCurDisplayName:" + curDisplayName);
        isCalling = true;
        if (isIndoor) {
            LinphoneManager.getInstance().callIndoor(1, padNo, curDisplayName, get().isForceCall());
        } else {
            LinphoneManager.getInstance().call(1, curPhone, curDisplayName, get().isForceCall());
        }
        // Clearing isHangUp lets the next hangUp actually terminate this new attempt.
        isHangUp = false;
        // Sets the wait before the following redial from the attempt number: 6 ticks after the
        // second attempt, 5 after the third. Other counts keep whatever retryCount holds.
        if (callCount == 2) {
            retryCount = 6;
        } else if (callCount == 3) {
            retryCount = 5;
        }
        LogUtils.debug("cgj", "InCallFragment callAgain out");
    }

    /**
     * Stops the countdown and the give-up timer once the call is answered, then tells the listener
     * with event 7 and code 3.
     */
    private void onCallAnswered() {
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

    /**
     * Grants access and opens the door at once. It stores an Auth for the bound device, notifies
     * the listener, broadcasts the new Auth, then operates the door and uploads a call record
     * marked open. It reads the bound device without a null check, so one must be stored.
     */
    private void forceUnlock() {
        TallenoDevice bindedDevice = AppPrefs.getBindedDevice();
        Auth auth=new Auth();
        auth.setDeviceId(bindedDevice.getDeviceId());
        // 600000 ms puts the expiry ten minutes after now.
        auth.setExpireTime(System.currentTimeMillis() + 600000);
        auth.setAuthCode(bindedDevice.getAuthCode());
        AppPrefs.saveAuth(auth);
        if (listener != null) {
            listener.onCallEvent(10, 5, null);
        }
        // The broadcast carries the same Auth object under "extra_auth_obj" for receivers of the
        // auth-change action.
        Intent intent = new Intent("com.torsano.visitor.auth.chg");
        intent.putExtra("extra_auth_obj", auth);
        ReceiverUtils.sendBroadcast(intent);
        isOpen = true;
        AccessControlManager.getInstance(get()).operateDoor(AppPrefs.getBindedDevice());
        uploadCallRecord(null, isOpen, imageUrl);

    }

    /**
     * Sends one call record for the bound device; nothing is sent when no device is bound. With a
     * null room it rebuilds the record fields from stored client and owner data. The result code
     * is only logged.
     */
    private void uploadCallRecord(VoipRoom room, boolean isOpen, String imgUrl) {
        TallenoDevice bindedDevice = AppPrefs.getBindedDevice();
        if (bindedDevice != null) {
            if (room == null) {
                ClientInfo clientInfo = AppPrefs.getClientInfo(bindedDevice.getUnitId());
                OwnerInfo ownerInfo = AppPrefs.getCurrentOwnerInfo();
                if (clientInfo == null) {
                    clientInfo = new ClientInfo();
                    clientInfo.setName(AppPrefs.getClientAccount());
                }
                if (ownerInfo == null) {
                    ownerInfo = new OwnerInfo();
                    ownerInfo.setName("13800000000");
                }
                room = new VoipRoom();
                room.setUnitId(bindedDevice.getUnitId());
                room.setDeviceId(clientInfo.getName());
                room.setDoorCode("" + bindedDevice.getDeviceNo());
                room.setIsOpen(isOpen ? "1" : "0");
                room.setOsType("1");
                room.setRoomCode(DeviceUtils.buildLocationKey(bindedDevice));
                room.setTelephone(ownerInfo.getName());
            }
            // A null image URL is sent as an empty string.
            room.setImage(imgUrl == null ? "" : imgUrl);
            // Underscores are removed from the room code, so "A_1_02" becomes "A102".
            room.setRoomCode(room.getRoomCode().replaceAll("_", ""));

            RecordUploader.uploadRecord(App.getAppContext(), room, new RecordUploader.UploadCallback() {

                @Override
                public void onResult(int code, String msg) {
                    LogUtils.debug("uploadRecord code = " + code);
                }
            });
        }

    }

    /**
     * Places an audio call to a phone number. A non-null argument replaces curPhone; null keeps
     * the owner's number. An empty target or the SIP rejection text "403 Forbidden" ends the call
     * instead.
     */
    private void transferToCallPhone(String phoneNumStr) {
        LogUtils.debug("cgj", "InCallFragment transferToCallPhone in phoneNumStr:" + phoneNumStr);
        if (phoneNumStr != null){
            curPhone = phoneNumStr;
        }
        if (curPhone == null || "".equals(curPhone)) {
            if (isCallManager) {
            }
            // isHangUp is cleared so that hangUp really terminates. callCount 255 keeps
            // CallReleased from treating this as a redial and keeps checkTransferToPhone from
            // firing.
            isHangUp = false;
            callCount = 255;
            hangUp();
        } else if ("403 Forbidden".equals(curPhone)) {
            callCount = 255;
            isHangUp = false;
            hangUp();
        } else {
            LogUtils.debug("cgj", "InCallFragment transferToCallPhone in curPhone:" + curPhone);
            LinphonePreferences.instance();
            isCalling = true;
            callCount++;
            isCallConnected = false;
            isAnswered = false;
            // The old tick is dropped before ticking restarts for the new attempt.
            // startOutgoingCall(false) resets countdown to 20 and clears isCallPhone.
            handler.removeMessages(msgRefresh);
            handler.sendEmptyMessageDelayed(msgRefresh, 1000);
            startOutgoingCall(false);
            if (handler.hasMessages(msgCallTimeout)) {
                handler.removeMessages(msgCallTimeout);
            }
            // The transferred call gets 60 s to be answered before msgCallTimeout runs.
            handler.sendEmptyMessageDelayed(msgCallTimeout, 60000);
            curDisplayName = displayName;
            // The counter is reset and then raised to 1, so the redial logic treats the
            // transferred call as a first attempt with whatever retryCount remains.
            callCount = 0;
            handler.removeMessages(msgRefresh);
            handler.sendEmptyMessageDelayed(msgRefresh, 1000);
            callCount++;
            // From here on, ticks, timeouts and redials follow the phone path.
            isIndoor = false;
            LinphoneManager.getLc().muteMic(true);// 只接受语音
            LinphoneManager.getLc().enableSpeaker(true);// 默认免提
            isHangUp = false;
            LogUtils.debug("cgj", "InCallFragment transferToCallPhone transferFalg:" + isTransferring + " mCurDisplayName:" + curDisplayName);
        }

    }
    /******
     * listener begin
     ********/

    class WeakCoreListener<T> extends LinphoneCoreListenerBase {
        /**
         * The owner is held weakly so that the core, which keeps this listener, does not keep the
         * fragment alive. Callbacks return early once it is collected.
         */
        private WeakReference<T> ownerRef;

        public WeakCoreListener(T owner) {
            this.ownerRef = new WeakReference<T>(owner);
        }

        public T getOwner() {
            return ownerRef == null ? null : ownerRef.get();
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
            LogUtils.debug("callState stata = " + cstate.toString() + "; message = " + message);
            T owner = getOwner();
            if (owner == null) {
                return;
            }
            if (cstate == null) {
                return;
            }
            // Events are ignored when this state is inactive or the activity is gone, so a state
            // that was replaced does not react to a later call.
            if (!isActive()) {
                return;
            }
            if (get() == null) {
                return;
            }

            // With no calls left in the core, every state goes to onCallFinished, which in that
            // case is where CallEnd and CallReleased are handled. The per-state methods below run
            // only while a call still exists.
            if (LinphoneManager.getLc().getCallsNb() == 0) {
                onCallFinished(lc, call, cstate, message);
            } else {
                if (cstate == LinphoneCall.State.Idle) {
                    onIdle(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.IncomingReceived) {
                    onIncomingReceived(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.OutgoingInit) {
                    onOutgoingInit(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.OutgoingProgress) {
                    onOutgoingProgress(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.OutgoingRinging) {
                    onOutgoingRinging(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.OutgoingEarlyMedia) {
                    onOutgoingEarlyMedia(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.Connected) {
                    onConnected(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.StreamsRunning) {
                    onStreamsRunning(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.Pausing) {
                    onPausing(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.Paused) {
                    onPaused(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.Resuming) {
                    onResuming(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.Refered) {
                    onRefered(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.Error) {
                    onError(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallEnd) {
                    onCallEnd(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.PausedByRemote) {
                    onPausedByRemote(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallUpdatedByRemote) {
                    onCallUpdatedByRemote(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallIncomingEarlyMedia) {
                    onCallIncomingEarlyMedia(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallUpdating) {
                    onCallUpdating(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallReleased) {
                    onCallReleased(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallEarlyUpdatedByRemote) {
                    onCallEarlyUpdatedByRemote(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallEarlyUpdating) {
                    onCallEarlyUpdating(lc, call, cstate, message);
                } else if (cstate == LinphoneCall.State.CallAck) {
                    onCallAck(lc, call, cstate, message);
                }
                // After each dispatched event the speaker and mic buttons are redrawn from
                // speakerOn and micMuted.
                refreshInCallActions();
            }

        }

        @Override
        public void dtmfReceived(final LinphoneCore lc, LinphoneCall call, int dtmf) {
            LogUtils.error("cgj", "dtmf = " + dtmf);
            // dtmf is compared with character codes. '0' counts as the answer only once: the mic
            // is unmuted, the speaker enabled and both timers cancelled.
            if (dtmf == '0') {
                if (!isAnswered) {
                    isAnswered = true;
                    lc.muteMic(false);
                    micMuted = false;
                    refreshInCallActions();
                    lc.enableSpeaker(true);

                    if (!isCallOldMan) {
                    }
                    onCallAnswered();
                }
            } else if (dtmf == '#') {//force unlock
                // '#' unlocks at any time, whether or not the call has been answered.
                forceUnlock();
            } else if (dtmf == '*') {//offer voice only on a poor network
                LogUtils.debug("cgj", "InCallFragment dtmf '*' in");
                // '*' and 'a'/'A' both lead to showLowNetDialog, which itself checks that the call
                // is answered and not yet forced.
                if (lc != null) {
                    LogUtils.debug("cgj", "InCallFragment setVideoBps in");
                    LogUtils.debug("cgj", "InCallFragment setVideoBps out");
                    showLowNetDialog();
                }
                LogUtils.debug("cgj", "InCallFragment dtmf '*' out");
            } else if (dtmf == 'a' || dtmf == 'A') {
                LogUtils.debug("cgj", "InCallFragment dtmf 'a' in");
                showLowNetDialog();
                LogUtils.debug("cgj", "InCallFragment dtmf 'a' out");
            }
        }


        @Override
        public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate,
                                      String smessage) {
            T owner = getOwner();
            if (owner == null) {
                return;
            }
            // States are matched by their text form; any state not listed is ignored.
            String state = cstate.toString();
            if (state.equals(LinphoneCore.RegistrationState.RegistrationNone.toString())) {
                onRegistrationNone(lc, cfg, cstate, smessage);
            } else if (state.equals(LinphoneCore.RegistrationState.RegistrationProgress.toString())) {
                onRegistrationProgress(lc, cfg, cstate, smessage);
            } else if (state.equals(LinphoneCore.RegistrationState.RegistrationOk.toString())) {
                onRegistrationOk(lc, cfg, cstate, smessage);
            } else if (state.equals(LinphoneCore.RegistrationState.RegistrationCleared.toString())) {
                onRegistrationCleared(lc, cfg, cstate, smessage);
            } else if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed.toString())) {
                onRegistrationFailed(lc, cfg, cstate, smessage);
            }
        }

    }

    private void onRegistrationNone(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
    }

    private void onRegistrationProgress(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
    }

    private void onRegistrationOk(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
    }

    private void onRegistrationCleared(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
    }

    private void onRegistrationFailed(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState cstate, String smessage) {
        if (lc != null) {
            // On a failed registration, the auth info stored for this identity, realm and domain
            // is removed from the core. cfg is dereferenced here, so the core must pass a config
            // with a failure.
            LinphoneAuthInfo authInfo = lc.findAuthInfo(cfg.getIdentity(), cfg.getRealm(), cfg.getDomain());
            if (authInfo != null) {
                lc.removeAuthInfo(authInfo);
            }
        }
    }


    private void onIdle(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }

    private void onIncomingReceived(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    /**
     * As an outgoing call begins, the speaker is forced on and the buttons are bound. The buttons
     * are enabled at once only if the first call is already established.
     */
    private void onOutgoingInit(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        speakerOn = true;
        LinphoneManager.getLc().enableSpeaker(speakerOn);
        initCallButtons();
        if ((LinphoneManager.getLc().getCallsNb() > 0) && LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCalls()[0])) {
            enableCallButtons();
        }

        if (isVideoCall(LinphoneManager.getLc().getCurrentCall())) {
            speakerOn = true;
        }
    }
    private void onOutgoingProgress(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onOutgoingRinging(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onOutgoingEarlyMedia(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    /**
     * Entered when a call connects while the core still holds calls. The countdown and timeout are
     * refreshed on both paths.
     */
    private void onConnected(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        LogUtils.debug("cgj", "call Connected" + " isCallPhone:" + isCallPhone);
        isHangUp = false;
        isCalling = false;
        isConnected = true;
        isCallBusy = false;
        countdown = 25;
        // On a phone line, connecting means the owner picked up, so it is treated as the answer.
        // The mic is unmuted here only when isCallOldMan is set; otherwise it stays muted as set
        // when the call was placed.
        if (isCallPhone) {
            LogUtils.debug("cgj", "call Connected" + " isCallOldMan:" + isCallOldMan);
            if (isCallOldMan) {
                lc.muteMic(false);
                lc.enableSpeaker(true);// 默认免提
            }
            isAnswered = true;
            onCallAnswered();
        } else {
            // A pad or SIP call that connects is not yet answered; the answer comes later as DTMF
            // '0'. The next 30 s decide it, and msgCallTimeout then leaves the call or, for a pad
            // call, leaves it to CallReleased.
            LogUtils.error("cgj", "call phone Connected");
            isCallConnected = true;
            callCount++;
            countdown = 30;
            handler.removeMessages(msgCallTimeout);
            handler.sendEmptyMessageDelayed(msgCallTimeout, 30000);
            LinphoneManager.getLc().enableSpeaker(true);// 默认免提
        }

    }
    /**
     * Media is flowing. The video view follows the call's current parameters, the speaker is
     * forced on and micMuted is read back from the core so the mic button matches.
     */
    private void onStreamsRunning(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        LogUtils.error("zxhong", "StreamsRunning come in=" + message);
        refreshVideoState(isVideoCall(call));
        if (LinphonePreferences.instance().isVideoEnabled() && !call.mediaInProgress()) {
        }
        speakerOn = true;
        LinphoneManager.getLc().enableSpeaker(speakerOn);// 默认免提
        micMuted = LinphoneManager.getLc().isMicMuted();
        enableCallButtons();
        LogUtils.error("cgj", "call phone StreamsRunning showVideoFragment in isCallOldMan:" + isCallOldMan);
        // isStreamsRunning is what lets CallReleased consider moving an unanswered, timed-out pad
        // call to the phone.
        isStreamsRunning = true;
        LogUtils.error("cgj", "call phone StreamsRunning showVideoFragment out");
    }

    /**
     * Video is shown again on resume only when it is enabled both in preferences and in the call's
     * current parameters.
     */
    private void onResuming(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        if (LinphonePreferences.instance().isVideoEnabled()
                && call.getCurrentParamsCopy().getVideoEnabled()) {
            showVideoFragment();
        }
    }
    /**
     * Pausing is not kept: a local pause, a completed pause or a pause by the remote side each
     * terminate the call.
     */
    private void onPausing(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        LinphoneManager.getLc().terminateCall(call);

    }
    private void onPaused(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        LinphoneManager.getLc().terminateCall(call);

    }
    private void onPausedByRemote(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        LinphoneManager.getLc().terminateCall(call);
    }
    private void onRefered(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onError(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        // An error ends the attempt. pendingRetry makes the next redial skip hangUp, and isHangUp
        // is cleared so a later hangUp still works.
        pendingRetry = true;
        isHangUp = false;
        if ((message == null || !message.equals("Call declined."))
                && (message == null || !message.equals("Not Found"))
                && (message == null || !message.equals("Unsupported media type"))
                ) {
            // "Busy here" sets isCallBusy, which makes hangUp reset the flags even inside the
            // redial window.
            if (message != null && message.equals("Busy here")) {
                isCallBusy = true;
            } else if (message != null && cstate == LinphoneCall.State.Error) {
            }
        }
    }
    private void onCallEnd(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }

    /**
     * Handles the remote side asking to change the call. With video disabled in preferences the
     * request is declined at once.
     */
    private void onCallUpdatedByRemote(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        if (!LinphonePreferences.instance().isVideoEnabled()) {
            acceptVideoUpdate(false);
            return;
        } else {
            boolean remoteVideo = call.getRemoteParams().getVideoEnabled();
            boolean localVideo = call.getCurrentParamsCopy().getVideoEnabled();
            boolean shouldAutomaticallyAcceptVideoRequests = LinphonePreferences.instance()
                    .shouldAutomaticallyAcceptVideoRequests();
            // The user is asked only when the remote wants video, the local side is not sending
            // it, automatic acceptance is off and no conference runs.
            if (remoteVideo && !localVideo
                    && !shouldAutomaticallyAcceptVideoRequests && !LinphoneManager.getLc().isInConference()) {
                LogUtils.error("zxhong", "CallUpdatedByRemote come in 10002\n");
                showVideoUpdateDialog();
                // The timer only acts when it finishes: after 30 s with no choice the video
                // request is declined, provided this state is still active. acceptVideoUpdate
                // cancels it.
                videoUpdateTimer = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        if (isActive()) {
                            acceptVideoUpdate(false);
                        }
                    }
                }.start();
            }
        }
    }
    private void onCallIncomingEarlyMedia(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onCallUpdating(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onCallReleased(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onCallEarlyUpdatedByRemote(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onCallEarlyUpdating(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }
    private void onCallAck(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
    }

    /**
     * Runs when the core has no calls left. It tries the phone transfer first, then handles
     * CallEnd (number handed over by the core, activity hang-up) and CallReleased (redial window
     * or full reset of flags).
     */
    private void onCallFinished(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message) {
        if (isDestroyed) {
            return;
        }
        // Called before the state checks, so a third or later attempt that ends can move to the
        // phone on any final state.
        checkTransferToPhone();
        if (cstate == LinphoneCall.State.CallEnd) {
            if (isTransferring) {
                isTransferring = false;
            }
            {
                // getPara on the core supplies a transfer number. Any non-null value starts
                // transferToCallPhone with it and marks the call as transferring.
                String transPhoneNumber = lc.getPara();
                LogUtils.debug("cgj", "cgj InCallFragment LinphoneCoreListenerBase CallEnd transPhoneNumber:" + transPhoneNumber);
                if (transPhoneNumber != null) {
                    isTransferring = true;
                    transferToCallPhone(transPhoneNumber);
                }
                LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase CallEnd transferFalg:" + isTransferring);
                if (isTransferring) {
                    LogUtils.debug("cgj", "InCallFragment do transfer!!!");
                    // The toast is posted through the handler as msgChangeToPhone rather than
                    // shown here.
                    handler.sendEmptyMessage(msgChangeToPhone);
                }
                LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase CallEnd out");
                try {
                    // An answered or connected call that ends without a transfer closes the whole
                    // talk activity. Exceptions, such as a missing activity, are only printed.
                    if ((isCallConnected || isAnswered) && !isTransferring) {
                        get().hangup();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // CallReleased is the last event for a call, so the per-call flags pendingRetry,
        // isCallManager and isCallOldMan are cleared first.
        if (cstate == LinphoneCall.State.CallReleased) {
            LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase  CallReleased in");
            pendingRetry = false;
            isCallManager = false;
            isCallOldMan = false;
            LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase CallReleased transferFalg:" + isTransferring + " mCallCount:" + callCount);
            if (!isTransferring) {
                // Inside the redial window the state is left as it is, because the next tick will
                // redial. Example: after the tenth-tick hang-up callCount is 2 and isCalling is
                // true, so this returns.
                if (isCalling && (callCount > 0 && callCount <= 4)) {
                    isCallBusy = false;
                    return;
                }
                // Outside the window the counters go back to their starting values: no attempts
                // made and nine ticks to the first redial.
                callCount = 0;
                retryCount = 9;
                LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase CallReleased isCallBusy:" + isCallBusy);
                if ((isCallBusy)) {
                    isCallBusy = false;
                }
                LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase CallReleased isCallStreamsRunning:" + isStreamsRunning + " isCallTimeOut:" + isCallTimeOut + " isAnswered:" + isAnswered);
                if (isStreamsRunning) {
                    if (!isAnswered) {
                        LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase CallReleased mCallPadFlag:" + isIndoor
                                + " mIsHangupFlag:" + isHangUp + " mInitiativeHangUp:" + isInitiativeHangUp + " isCallTimeOut:" + isCallTimeOut);
                        // An unanswered pad call that had media and then timed out is moved to the
                        // owner's phone instead of ending. The flags are cleared first so the new
                        // attempt starts clean.
                        if ((!isCallPhone) && isCallTimeOut && isIndoor) {
                            LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase isCallTimeOut transferToCallPhone");
                            isCallTimeOut = false;
                            isInitiativeHangUp = false;
                            transferToCallPhone(null);
                            return;
                        }
                        isCallPhone = false;
                        if (isInitiativeHangUp) {
                            isInitiativeHangUp = false;
                        }

                    }
                    isInitiativeHangUp = false;
                    isCallPhone = false;
                    isStreamsRunning = false;
                }

                isInitiativeHangUp = false;
                isCallPhone = false;
                isCallBusy = false;
                isCallTimeOut = false;
                // isHangUp true makes later hangUp calls no-ops until a new call is placed.
                isHangUp = true;
            } else {
                // When a transfer is in progress, this release belongs to the call being replaced,
                // so the flag is cleared and nothing is reset.
                isTransferring = false;
            }

            isInitiativeHangUp = false;
            LogUtils.debug("cgj", "InCallFragment LinphoneCoreListenerBase  CallReleased out");
        }
    }

    /**
     * Places a new call and sets a 20 s countdown. Only the non-video or non-indoor branch also
     * clears isCallOldMan and isCallPhone.
     */
    private void startOutgoingCall(boolean isVideo) {
        if (isIndoor && isVideo) {
            countdown = 20;
        } else {
            countdown = 20;
            isCallOldMan = false;
            isCallPhone = false;
        }
        // Both padNo and curPhone are passed, and isIndoor tells LinphoneManager which to dial.
        // get() must return the activity.
        LinphoneManager.getInstance().newOutingCall(isVideo, isIndoor, 1, padNo, curPhone, displayName, get().isForceCall());
    }

    /**
     * Makes the view match the call. Nothing happens without a live call. Audio hides the video
     * panels and shows the menu; video shows them unless the remote uses low bandwidth or the
     * preview is already visible.
     */
    private void refreshVideoState(boolean isVideo) {
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call == null || call.getState() == LinphoneCall.State.CallEnd || call.getState() == LinphoneCall.State.CallReleased) {
            return;
        }
        if (!isVideo) {
            hideVideo();
        } else {
            if (!call.getRemoteParams().isLowBandwidthEnabled()) {
                if (previewHelper == null || !previewHelper.isShowing()) {
                    showVideoFragment();
                }
            }
        }
    }

    /**
     * A missing call counts as audio.
     */
    private boolean isVideoCall(LinphoneCall call) {
        return call != null ? call.getCurrentParamsCopy().getVideoEnabled() : false;
    }


    /******listener end*********/
    private void switchToInitingState() {
        // Used by start when LinphoneManager is not running: the call state is swapped for an
        // InitingState, which is then started.
        currentState = new InitingState(get(), listener);
        currentState.start();
    }


    /**
     * Binds the mic, speaker and hang-up buttons from the activity's layout, with this as the
     * click handler. Until the first OutgoingInit these fields stay null, which the null checks
     * elsewhere allow for.
     */
    private void initCallButtons() {
        LogUtils.debug("zxhong", "answer come in 7777\n");
        Activity activity = get();
        microButton = (Button) activity.findViewById(R.id.talk_btn_micro);
        microButton.setOnClickListener(this);
        speakerButton = (Button) activity.findViewById(R.id.talk_btn_speaker);
        speakerButton.setOnClickListener(this);
        speakerButton.setEnabled(true);
        activity.findViewById(R.id.hangUp).setOnClickListener(this);
        menuView = (ViewGroup) activity.findViewById(R.id.menu);
    }

    private void refreshInCallActions() {
        try {
            LogUtils.debug("refreshInCallActions come in,result=%d" + speakerOn);
            if (speakerButton != null) {
                if (speakerOn) {
                    LogUtils.debug("refreshInCallActions come in on");
                    speakerButton.setBackgroundResource(R.drawable.speaker_on);
                } else {
                    LogUtils.debug("refreshInCallActions come in off");
                    speakerButton.setBackgroundResource(R.drawable.speaker_off);
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException while styling the speaker button is logged and the mic button
            // is still refreshed.
            LogUtils.error("Bluetooth: Audio routes menu disabled on tablets for now (4)");
        }
        if (microButton != null) {
            if (micMuted) {
                microButton.setBackgroundResource(R.drawable.micro_off);
            } else {
                microButton.setBackgroundResource(R.drawable.micro_on);
            }
        }
    }

    private void hideVideo() {
        TalkbackActivity talk = get();
        if (talk != null) {
            hideVideoPanels();
            showMenu();
        }
    }

    /**
     * Turns on local video only if the remote side offers it. It adds video, enables the camera,
     * then shows the panels and finally the menu, so the menu ends up visible even though
     * showVideoPanels hides it.
     */
    private void showVideoFragment() {
        TalkbackActivity talk = get();
        if (talk != null) {
            LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
            if (call == null)
                return;
            if (!call.getRemoteParams().getVideoEnabled()) {
                LogUtils.debug("cgj", "InCallFragment showVideoFragment isAnswered:" + isAnswered + " isCallPhone:" + isCallPhone);
                return;
            }
            LinphoneManager.getInstance().addVideo();
            LinphoneManager.getLc().getCurrentCall().enableCamera(true);
            LogUtils.debug("cgj", "InCallFragment showVideoFragment out");
            showVideoPanels();
            showMenuIfHidden();
        }

    }

    private void hideVideoPanels() {
        TalkbackActivity talk = get();
        if (talk != null) {
            previewHelper.hide();
            controlBar.hide();
        }
    }

    /**
     * Hides the menu before showing the preview and the control bar.
     */
    private void showVideoPanels() {
        TalkbackActivity talk = get();
        if (talk != null) {
            if (menuView != null) {
                menuView.setVisibility(View.GONE);
            }
            previewHelper.show();
            controlBar.show();
        }
    }

    /**
     * Flips micMuted, applies it to the core and redraws the mic button.
     */
    private void toggleMicro() {
        final LinphoneCore lc = LinphoneManager.getLc();
        micMuted = !micMuted;
        lc.muteMic(micMuted);
        if (microButton != null) {
            if (micMuted) {
                microButton.setBackgroundResource(R.drawable.micro_off);
            } else {
                microButton.setBackgroundResource(R.drawable.micro_on);
            }
        }
    }

    /**
     * Switching on routes audio to the speaker and enables it in the core. Switching off routes
     * audio back to the earpiece through LinphoneManager.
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
            LogUtils.debug("Toggle speaker off, routing back to earpiece");
            LinphoneManager.getInstance().routeAudioToReceiver();
            if (speakerButton != null) {
                speakerButton.setBackgroundResource(R.drawable.speaker_off);
            }
        }
    }

    /**
     * Ends the current call at most once per attempt, guarded by isHangUp. It terminates the
     * current call, or the conference, or every call when neither exists.
     */
    private void hangUp() {
        if (!isHangUp) {
            isConnected = false;
            isHangUp = true;
            isCallConnected = false;
            isAnswered = false;
            LinphoneCore lc = LinphoneManager.getLc();
            LinphoneCall currentCall = lc.getCurrentCall();
            if (currentCall != null) {
                LogUtils.error("zxhong", "hangUp");
                lc.terminateCall(currentCall);
            } else if (lc.isInConference()) {
                lc.terminateConference();
            } else {
                lc.terminateAllCalls();
            }

            // Flags are kept when a redial or a pad-to-phone move may still follow. Example:
            // calling with callCount 2 and not busy keeps them. callCount 0, a busy call or
            // isCallOldMan resets them, unless an indoor call has timed out.
            if (!isTransferring) {
                LogUtils.debug("cgj", "InCallFragment hangUp mCallingFlag:" + isCalling + " mCallCount:" + callCount);
                if ((!isCalling || (callCount <= 0 || callCount > 4) || (isCallOldMan || isCallBusy))
                        && (!isCallTimeOut || !isIndoor)) {
                    isCallPhone = false;
                    isCallBusy = false;
                    isCallTimeOut = false;
                    isCallOldMan = false;
                    LogUtils.debug("cgj", "InCallFragment hangUp displayMain");
                    callCount = 0;
                }
            }

        }

    }

    /**
     * Answers the remote side's request to change the call: the pending timer is stopped, and the
     * force-call flag, video in the call parameters, core video and the view all follow the choice
     * before the update is accepted. Without a current call only the timer is stopped.
     */
    public void acceptVideoUpdate(boolean video) {
        if (videoUpdateTimer != null) {
            videoUpdateTimer.cancel();
        }
        final LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        if (call != null) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            if (video) {
                get().setForceCall(true);
                params.setVideoEnabled(true);
                LinphoneManager.getLc().enableVideo(true, true);
                refreshVideoState(true);
            } else {
                get().setForceCall(false);
                params.setVideoEnabled(false);
                LinphoneManager.getLc().enableVideo(false, false);
                refreshVideoState(false);
            }
            try {
                LinphoneManager.getLc().acceptCallUpdate(call, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Enables the mic and speaker buttons when they are bound, then redraws both from the current
     * flags.
     */
    private void enableCallButtons() {
        if (LinphoneManager.getLc().getCurrentCall() != null) {
            if (LinphonePreferences.instance().isVideoEnabled()) {
                if (!LinphoneManager.getLc().getCurrentCall().mediaInProgress()) {
                }
            }
        }
        if (microButton != null) {
            microButton.setEnabled(true);
        }
        if (speakerButton != null) {
            speakerButton.setEnabled(true);
        }
        refreshInCallActions();
    }

    /**
     * Begins the outgoing call. It registers with roomName, attaches the listener and places a
     * video call, then starts the one-second tick. It must run before resume, pause and reset,
     * since coreListener is created here.
     */
    @Override
    public void start() {
        // Cleared first so handler messages and core events are processed for this run.
        isDestroyed = false;

        if (!LinphoneManager.isInstanciated()) {
            LogUtils.error("No service running: avoid crash by starting the launcher", getClass().getName());
            switchToInitingState();
            return;
        }

        // With the provisioning login view enabled, a login screen is started for result 102 and
        // no call is placed.
        if (LinphonePreferences.instance().isProvisioningLoginViewEnabled()) {
            Activity activity = get();
            if (activity != null) {
                Intent intent = new Intent();
                intent.putExtra("Domain", LinphoneManager.getInstance().wizardLoginViewDomain);
                activity.startActivityForResult(intent, 102);
            }
            return;
        } else {
            // roomName serves as both user name and password for the account.
            isRegistering = true;
            LinphoneManager.getInstance().registerLinphoneAccount(roomName, roomName);
        }
        coreListener = new WeakCoreListener<InCallFragment>(this);
        // Registers this state for onCallStatusChg reports from LinphoneManager.
        LinphoneManager.getInstance().setLinphoneListener(this);
        linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

        if (linphoneCore != null) {
            // isListenerAdded keeps the listener from being registered twice across start and
            // resume.
            if (!isListenerAdded) {
                linphoneCore.addListener(coreListener);
            }
            isListenerAdded = true;
            // The name shown to the callee is the server room number when set, otherwise the full
            // device code of the bound device.
            if (ownerInfo != null) {
                if (TextUtils.isEmpty(ownerInfo.getServerRoomNo())) {
                    displayName = DeviceUtils.buildFullDeviceCode(device);
                } else {
                    displayName = ownerInfo.getServerRoomNo();
                }
            } else {
                displayName = DeviceUtils.buildFullDeviceCode(device);
            }

            LogUtils.debug("cgj", "start() displayName:" + displayName);
            // isCallManager is true only when roomName is exactly "callManager".
            if (TextUtils.isEmpty(roomName) || !"callManager".equals(roomName)) {
                isCallManager = false;
            } else {
                isCallManager = true;
            }

            LinphonePreferences.instance();
            isCalling = true;
            LinphoneManager.getLc().setVideoPolicy(true, true);
            startOutgoingCall(true);

            previewHelper.show();

            // This first attempt puts callCount at 1, inside the redial window.
            callCount++;
            curDisplayName = displayName;
            handler.sendEmptyMessageDelayed(msgRefresh, 1000);

            LogUtils.debug("cgj", "InCallFragment onResume transferFalg:" + isTransferring + " mCurDisplayName:" + curDisplayName);
            if (isTransferring) {
                isTransferring = false;
            }
            LinphoneManager.getLc().muteMic(true);// 只接受语音
            LinphoneManager.getLc().enableSpeaker(true);// 默认免提
        }
    }

    @Override
    public CallState nextState() {
        return new IdleState(get(), listener);
    }

    @Override
    public void reset() {
        // Both timers are removed before the activity check, so ticks stop even if the activity is
        // already gone.
        super.reset();
        if (handler.hasMessages(msgRefresh)) {
            handler.removeMessages(msgRefresh);
        }
        if (handler.hasMessages(msgCallTimeout)) {
            handler.removeMessages(msgCallTimeout);
        }

        if (get() == null) {
            return;
        }
        isRegistering = false;
        // Teardown runs once. The manager and core listeners are detached and the call ended;
        // isDestroyed then makes any late message or event return early.
        if (!isDestroyed) {
            LinphoneManager.getInstance().removeLinphoneListener(this);
            isCallConnected = false;
            isAnswered = false;
            hangUp();
            if (linphoneCore != null) {
                linphoneCore.removeListener(coreListener);
                isListenerAdded = false;
            }
            isDestroyed = true;
            System.gc();
        }

    }

    @Override
    public void resume() {
        // A call whose streams are not running when the activity returns is ended. Otherwise the
        // listener removed in pause is added back and ticking restarts.
        if (wasPaused && !LinphoneManager.getInstance().getStreamsRunningFlag() && !isDestroyed) {
            // In this branch the activity returns after a pause and its hangup closes the call.
            TalkbackActivity ac = get();
            if (ac != null) {
                ac.hangup();
            }
        } else {
            wasPaused = false;
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if (lc != null) {
                if (!isListenerAdded) {
                    // Without a coreListener (start never reached that point) the listener is not
                    // added and ticking is not restarted.
                    if (coreListener == null) {
                        LogUtils.error("CallingState", "onActivityResume() mListener is null.");
                        return;
                    }
                    lc.addListener(coreListener);
                    isListenerAdded = true;
                }
            }
            // The tick loop restarts here, and the handler then re-checks whether the call is
            // answered or connected.
            if (handler != null) {
                if (handler.hasMessages(msgRefresh)) {
                    handler.removeMessages(msgRefresh);
                }
                handler.sendEmptyMessageDelayed(msgRefresh, 1000);
            }
        }
    }

    @Override
    public void pause() {
        // Read by resume. Removing the tick stops the countdown and redials while the activity is
        // in the background.
        wasPaused = true;
        if (handler != null)
            handler.removeMessages(msgRefresh);

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Clearing isListenerAdded makes resume add the listener back.
            lc.removeListener(coreListener);
            isListenerAdded = false;
        }
        if (microButton == null) {
            return;
        }
    }

    public void showMenuIfHidden() {
        if (menuView != null && menuView.getVisibility() != View.VISIBLE) {
            menuView.setVisibility(View.VISIBLE);
        }

    }

    public void showMenu() {
        if (menuView != null) {
            menuView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCallStatusChg(int state, String message) {
        // Reports from LinphoneManager are ignored while this state is inactive.
        if (!isActive()) {
            return;
        }
        switch (state) {
            // A failed new call ends the countdown. callCount 4 falls in the 3 to 9 range, so
            // checkTransferToPhone moves the call to a phone if it is still calling and not
            // already on one.
            case Constants.STATUS_CODE_NEW_CALL_FAIL:
                countdown = 0;
                callCount = 4;
                checkTransferToPhone();
                break;
            case Constants.STATUS_CODE_CAN_NOT_CALL_SELF:
                // Calling oneself and network loss are passed on to the listener as events 9 and 2
                // with this state's code.
                if (listener != null) {
                    listener.onCallEvent(9, stateCode, null);
                }
                break;
            case Constants.STATUS_CODE_NETWORK_NOT_AVAILABLE:
                if (listener != null) {
                    listener.onCallEvent(2, stateCode, null);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // In a video call any button press also brings back a hidden menu.
        if (isVideoCall(LinphoneManager.getLc().getCurrentCall())) {
            showMenuIfHidden();
        }

        if (id == R.id.talk_btn_micro) {
            toggleMicro();
        } else if (id == R.id.talk_btn_speaker) {
            toggleSpeaker();
        } else if (id == R.id.hangUp) {
            hangUp();
        }

    }

    /**
     * Moves an unanswered call to a phone once enough attempts have been made. The call must be
     * placing, callCount must be 3 to 9, and the call must not already be on a phone.
     */
    public void checkTransferToPhone() {
        if (isDestroyed)
            return;
        if (isCalling && (callCount >= 3 && callCount < 10) && !isCallPhone) {//呼叫第三次自动转移。
            handler.removeMessages(msgRefresh);
            // The direct path dials curPhone through LinphoneManager and gives it 30 s.
            // isCallPhone keeps this from happening twice. Example: callCount 4 from a failed call
            // becomes 5.
            if (!isIndoor) {
                LinphoneManager.getInstance().callPhone(curPhone);
                callCount++;
                countdown = 30;
                handler.removeMessages(msgCallTimeout);
                handler.sendEmptyMessageDelayed(msgCallTimeout, 30000);
                isCallPhone = true;
                isHangUp = false;
                get().showToast(R.string.visalintercom_change_to_phone);
            } else {
                // An indoor call is moved by placing a new audio call to the owner's number.
                transferToCallPhone(null);
            }
        }
    }

    public void refreshNetState() {
    }

    /**
     * Offers to drop video when the far end reports a poor network. It shows only if voice-only
     * has not already been forced and the pad call is both connected and answered, and never while
     * a dialog is showing.
     */
    public void showLowNetDialog() {
        if (get() != null && !get().isForceCall()) {
            if (!isCallPhone && (isCallConnected && isAnswered)) {
                if (lowNetDialog == null || !lowNetDialog.isShowing()) {
                    lowNetDialog = (NoticeDialog) NoticeDialog.createDialogWithResId(get(),2, R.string.notice_warm, new BaseDialog.DialogListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            get().setForceCall(true);
                            // Confirming sets the force-call flag, so the dialog is not offered
                            // again. Video is removed with updateCall only when it is on, and the
                            // view is then refreshed from the call's parameters.
                            final LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                            if (call != null) {
                                LinphoneCallParams params = call.getCurrentParamsCopy();
                                if (params.getVideoEnabled()) {
                                    params.setVideoEnabled(false);
                                    LinphoneManager.getLc().updateCall(call, params);
                                }
                                refreshVideoState(isVideoCall(call));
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
                            .setConfirmText(R.string.sure).setCancelText(R.string.cancel).show();
                }
            }
        }
    }


    /**
     * Uploads a snapshot file, then records the call with the returned image URL. The room record
     * and the open state are built before the upload starts, so the record reflects the door state
     * when the snapshot was taken.
     */
    private void uploadCaptureImage(final String path) {
        LogUtils.debug("uploadCaptureImg path = " + path + ";captureStatusCode = " + captureStatusCode);
        // Nothing is uploaded before a snapshot has been reported or for an empty path.
        if (captureStatusCode == 0 || TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // Only an existing regular file of at least one byte is uploaded; a missing or empty file
        // is skipped and left in place.
        if (file.exists() && !file.isDirectory() && file.length() >= 1) {
            FileUploader uploader = new FileUploader(App.getAppContext());
            final TallenoDevice bindedDevice = AppPrefs.getBindedDevice();
            final VoipRoom room = new VoipRoom();
            room.setUnitId(bindedDevice.getUnitId());
            room.setDeviceId(clientInfo.getName());
            room.setDoorCode("" + bindedDevice.getDeviceNo());
            room.setIsOpen(isOpen ? "1" : "0");
            room.setOsType("1");
            room.setRoomCode(DeviceUtils.buildLocationKey(bindedDevice));
            room.setTelephone(ownerInfo.getName());
            room.setImage(imageUrl == null ? "" : imageUrl);
            final boolean openState = isOpen;
            uploader.upload("common", file, "");
            uploader.setUploadListener(new FileUploader.UploadListener() {

                @Override
                public void onFailure() {
                    // A failed upload deletes the local file and sends no call record.
                    if (path != null) {
                        LogUtils.debug("cgj", "InCallActivity imageToQnUtils  setPicCallback onFailedcallBack path:" + path);
                        File file = new File(path);
                        if (file.exists()) {
                            LogUtils.debug("cgj", "InCallActivity imageToQnUtils  setPicCallback onFailedcallBack delete file");
                            file.delete();
                        }
                    }
                }

                @Override
                public void onSuccess(List<String> list, String domain) {
                    LogUtils.debug("InCallActivity onHandleIntent onSuccessedcallBack domain:\" + domain + \" mAutoShotFlag:\" + mAutoShotFlag");
                    if (list != null && list.size() > 0) {
                        // The URL is the domain, or empty when missing, joined to the first
                        // returned key. Example: domain "d/" and key "k.jpg" give "d/k.jpg".
                        String s = TextUtils.isEmpty(domain) ? "" : domain;
                        String url = s + list.get(0);
                        uploadCallRecord(room, openState, url);
                        try {
                            // imageUrl is kept so a later forceUnlock record carries the same
                            // image.
                            imageUrl = url;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // After a successful upload the local file is deleted, whether or not a URL
                    // came back.
                    if (path != null) {
                        LogUtils.debug("cgj", "InCallActivity imageToQnUtils  setPicCallback onSuccessedcallBack path:" + path);
                        File file = new File(path);
                        if (file.exists()) {
                            LogUtils.debug("cgj", "InCallActivity imageToQnUtils  setPicCallback onSuccessedcallBack delete file");
                            file.delete();
                        }
                    }
                }
            });

        }
    }
}
