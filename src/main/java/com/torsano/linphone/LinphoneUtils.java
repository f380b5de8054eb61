package com.torsano.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Helpers of the call screens: call states and the volume and back keys.
 */
public class LinphoneUtils {

    /**
     * Answered and not yet ended, whether running, updating or on hold.
     */
    public static boolean isCallEstablished(LinphoneCall call) {
        if (call == null) {
            return false;
        }
        LinphoneCall.State state = call.getState();
        return state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning
                || state == LinphoneCall.State.CallUpdating || state == LinphoneCall.State.CallUpdatedByRemote
                || state == LinphoneCall.State.Resuming || state == LinphoneCall.State.Pausing
                || state == LinphoneCall.State.Paused || state == LinphoneCall.State.PausedByRemote;
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return Arrays.asList(lc.getCalls());
    }

    /**
     * The volume keys set the call volume while the call layer runs.
     */
    public static boolean onKeyVolumeAdjust(int keyCode) {
        if ((keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) || !LinphoneManager.isInstanciated()) {
            return false;
        }
        AudioManager audioManager = (AudioManager) LinphoneManager.getInstance().context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    /**
     * Back goes to the home screen and leaves the call screen (and its call) running.
     */
    public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }
}
