package com.torsano.visitor.callback;

/**
 * Three signals with no arguments: finish requested, stop and error.
 */
public interface StateListener {

    void onFinishRequested();

    void onStopped();

    void onError();

}
