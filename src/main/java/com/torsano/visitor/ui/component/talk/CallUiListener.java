/*
 * Callback for call identity details and for the start and end of a call.
 */
package com.torsano.visitor.ui.component.talk;

public interface CallUiListener {

    void onCallInfo(String callId, String callAccount);

    void onCallStarted();

    void onCallEnded();
}
