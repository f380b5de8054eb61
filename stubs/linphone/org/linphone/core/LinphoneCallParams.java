/*
 * Keeps only the video and low-bandwidth flags, fewer than the SDK's parameters.
 */
package org.linphone.core;

/**
 * Stand-in for the liblinphone SDK's media parameters of a call (org.linphone.core.LinphoneCallParams).
 */
public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;

    LinphoneCallParams(boolean videoEnabled, boolean lowBandwidth) {
        this.videoEnabled = videoEnabled;
        this.lowBandwidth = lowBandwidth;
    }

    LinphoneCallParams copy() {
        return new LinphoneCallParams(videoEnabled, lowBandwidth);
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }
}
