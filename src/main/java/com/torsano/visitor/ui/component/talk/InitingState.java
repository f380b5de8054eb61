/*
 * Waits for LinphoneService to become ready, then chooses the call state that follows. start
 * checks readiness. If the service is not ready, start asks for the service to be started and
 * posts a RetryTask on the device name view. That task calls start again after 30 ms, and this
 * repeats until the service is ready or reset removes the pending task. Once the service is ready,
 * advance calls nextState, which reads the stored is-call setting and returns an InCallFragment, a
 * TalkbackCallPresenter or null.
 */
package com.torsano.visitor.ui.component.talk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.linphone.LinphoneService;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.base.WeakHolder;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.push.PushService;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.LogUtils;

public class InitingState extends CallState {

    /**
     * Created on first use and reused, so posting and removing always refer to the same Runnable.
     */
    RetryTask retryTask;

    public InitingState(TalkbackActivity activity, CallEventListener listener) {
        super(activity, listener);

        stateCode = 1;
    }

    /**
     * Quietly stops retrying when the activity or its device name view is gone. The view is used
     * only as a handler for the delayed post.
     */
    private void scheduleRetry() {
        if (get() == null) {
            return;
        }
        View root = get().getDeviceNameView();
        if (root == null) {
            return;
        }

        if (retryTask == null) {
            retryTask = new RetryTask(this);
        }
        root.postDelayed(retryTask, 30L);
    }

    private boolean isServiceReady() {
        if (LinphoneService.isReady()) {
            LogUtils.debug("InitingState", "isInited() true.");
            return true;
        }

        Activity activity = get();
        if (activity == null) {
            return false;
        }

        // The start request is sent on every failed check, so each 30 ms retry sends it again
        // until isReady turns true.
        activity.startService(new Intent(Intent.ACTION_MAIN).setClass(activity, LinphoneService.class));
        LogUtils.debug("InitingState", "isInited() false.");

        return false;
    }

    @Override
    public void start() {
        // A ready service moves straight on. Otherwise a retry is scheduled, and the state stays
        // current until that retry succeeds.
        if (isServiceReady()) {
            advance();
        } else {
            scheduleRetry();
        }
    }

    @Override
    public CallState nextState() {
        CallState nextState = null;

        // The setting is parsed as an integer. A value of 3 shows a not-started toast and returns
        // null. A value of 1 chooses InCallFragment, and 2 depends on the bound device. Any other
        // value also returns null, so advance clears the shared current state.
        int isCall = Integer.valueOf(SettingsUtils.getIsCall(get(), "1"));
        LogUtils.debug("InitingState", "getNextState() isCall = " + isCall);
        if (isCall == 3) {
            DeviceUtils.showToast(get(), get().getString(R.string.visalintercom_not_start));
        } else if (isCall == 1) {
            nextState = new InCallFragment(get(), listener);
        } else if (isCall == 2) {
            TallenoDevice device = AppPrefs.getBindedDevice();
            // With setting 2, a bound device that reports isPhoneNo uses InCallFragment.
            // Otherwise, including when no device is bound, a TalkbackCallPresenter is created and
            // passed to PushService.
            if (device != null && device.isPhoneNo()) {
                nextState = new InCallFragment(get(), listener);
            } else {
                nextState = new TalkbackCallPresenter(get(), listener);
                PushService.getInstance(get(), (TalkbackCallPresenter) nextState);
            }
        }
        return nextState;
    }

    /**
     * Clears the state code and removes any pending retry, so the readiness loop stops when the
     * call is torn down.
     */
    @Override
    public void reset() {
        super.reset();

        if (get() == null) {
            return;
        }
        View root = get().getDeviceNameView();
        if (root == null) {
            return;
        }

        if (retryTask == null) {
            retryTask = new RetryTask(this);
        }
        root.removeCallbacks(retryTask);
    }

    /**
     * Holds the state through WeakHolder and runs the enclosing state's start only while that
     * holder still returns a value.
     */
    class RetryTask extends WeakHolder<InitingState> implements Runnable {
        public RetryTask(InitingState holder) {
            super(holder);
        }

        @Override
        public void run() {
            if (get() != null) {
                InitingState.this.start();
            }
        }
    }
}
