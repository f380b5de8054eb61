package com.torsano.visitor.callback;

/**
 * Three signals with no arguments: start, stop and error.
 */
public interface StateListener {

    void onStart();

    void onStop2();

    void onError();

}
