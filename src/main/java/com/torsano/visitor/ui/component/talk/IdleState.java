/*
 * State with code 3 whose start does nothing. When it is advanced, it moves to an EndState built
 * on the same activity and listener.
 */
package com.torsano.visitor.ui.component.talk;

public class IdleState extends CallState {
    public IdleState(TalkbackActivity activity, CallEventListener listener) {
        super(activity, listener);

        stateCode = 3;
    }

    @Override
    public void start() {

    }

    @Override
    public CallState nextState() {
        return new EndState(get(), listener);
    }
}
