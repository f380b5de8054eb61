package org.linphone.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the liblinphone SDK's call (org.linphone.core.LinphoneCall; the SDK is not served): its
 * state, the remote address and the media parameters of both ends. There is no media: a snapshot of the
 * local preview is a blank frame of the preview's size.
 */
public class LinphoneCall {

    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased, CallEarlyUpdatedByRemote,
        CallEarlyUpdating, CallAck
    }

    final LinphoneCore core;
    final boolean incoming;
    final LinphoneAddress remoteAddress;
    SipServer.Leg leg;
    volatile State state = State.Idle;
    LinphoneCallParams currentParams;
    LinphoneCallParams remoteParams = new LinphoneCallParams(false, false);
    /**
     * Set once the call is answered; ending once either end has ended it (its end states are on the way).
     */
    volatile boolean connected;
    volatile boolean ending;
    private volatile boolean cameraEnabled = true;

    LinphoneCall(LinphoneCore core, boolean incoming, LinphoneAddress remoteAddress, LinphoneCallParams params) {
        this.core = core;
        this.incoming = incoming;
        this.remoteAddress = remoteAddress;
        this.currentParams = params;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    public LinphoneCallParams getRemoteParams() {
        return remoteParams.copy();
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return currentParams.copy();
    }

    public void enableCamera(boolean enabled) {
        cameraEnabled = enabled;
    }

    /**
     * No media is negotiated, so none is ever in progress.
     */
    public boolean mediaInProgress() {
        return false;
    }

    /**
     * No video is rendered, so there is nothing to zoom.
     */
    public void zoomVideo(float factor, float cx, float cy) {
    }

    /**
     * Writes the local preview as a JPEG when the call sends video from the camera.
     */
    public void takeLocalSnapshot(String path) {
        if (!cameraEnabled || !currentParams.getVideoEnabled() || ending) {
            return;
        }
        int width = 320;
        int height = 240;
        Object preview = core.previewWindow;
        if (preview instanceof SurfaceView && ((SurfaceView) preview).getWidth() > 0) {
            width = ((SurfaceView) preview).getWidth();
            height = ((SurfaceView) preview).getHeight();
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            frame.recycle();
        }
    }
}
