/*
 * Callback through which call states report coded call events to the screen.
 */
package com.torsano.visitor.ui.component.talk;

public interface CallEventListener {

    void onCallEvent(int code, int type, String message);
}
