/*
 * Terminal state with code 4. Its start does nothing, and advancing from it sets the shared
 * current state to null.
 */
package com.torsano.visitor.ui.component.talk;

public class EndState extends CallState {
    public EndState(TalkbackActivity activity, CallEventListener listener) {
        super(activity, listener);

        stateCode = 4;
    }

    @Override
    public void start() {

    }

    @Override
    public CallState nextState() {
        return null;
    }
}
