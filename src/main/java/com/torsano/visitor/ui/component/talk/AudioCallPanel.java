/*
 * Shows and hides an audio call panel that is inflated from a ViewStub the first time it is
 * needed. The first show only inflates the stub. Each later show makes the view visible again and,
 * if the current state has code 2, first opens that state's menu. Calling hide before the first
 * show does nothing.
 */
package com.torsano.visitor.ui.component.talk;

import android.view.View;
import android.view.ViewStub;

public class AudioCallPanel {
    private View panelView;

    private TalkbackActivity activity;
    private ViewStub viewStub;

    public AudioCallPanel(TalkbackActivity activity, ViewStub viewStub) {
        this.activity = activity;
        this.viewStub = viewStub;
    }

    public void show() {
        if (panelView == null) {
            panelView = viewStub.inflate();
        } else {
            // A current state that reports code 2 is cast to InCallFragment before its menu is
            // shown.
            if (activity.getCallState() != null && activity.getCallState().getStateCode() == 2) {
                ((InCallFragment) activity.getCallState()).showMenu();
            }
            panelView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (panelView != null) {
            panelView.setVisibility(View.GONE);
        }
    }
}
