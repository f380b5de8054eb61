/*
 * Chain of call states that share one static current state and hold the activity through
 * WeakHolder. start calls advance. advance asks nextState for the following state, stores it as
 * the shared current state and starts it. Subclasses override start and nextState to wait or to
 * end the chain. The root CallState always moves on to an InitingState. A null next state stops
 * the chain and leaves the current state null.
 */
package com.torsano.visitor.ui.component.talk;

import com.torsano.visitor.base.WeakHolder;

public class CallState extends WeakHolder<TalkbackActivity> {
    /**
     * Static, so every CallState instance reads and replaces the same live state.
     */
    protected static CallState currentState;

    protected int stateCode = 0;

    protected CallEventListener listener;

    public CallState(TalkbackActivity activity, CallEventListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void start() {

        advance();
    }

    public CallState nextState() {
        return new InitingState(get(), listener);
    }

    public void advance() {
        // The current state is overwritten before the new state starts, so getCurrentState already
        // returns the new state while its start runs.
        currentState = nextState();
        if (currentState != null) {
            currentState.start();
        }
    }

    public void reset() {
        stateCode = 0;
    }

    public void resume() {

    }

    public void pause() {

    }

    public int getStateCode() {
        return stateCode;
    }

    public CallState getCurrentState() {
        return currentState;
    }
}
