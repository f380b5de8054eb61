package com.torsano.visitor.ui.component.push;

/**
 * Listener of CloudPushManager that ignores everything: onNext gets the login answer (a JSONObject),
 * onProgress each pushed PushMessage. Both are called on the connection's thread.
 */
public class NoOpCallback {

    public void onProgress(Object message) {
    }

    public void onNext(Object message) {
    }
}
