/*
 * Dialog button handler that restarts the call state chain through startCallState and leaves the
 * force-call flag unchanged.
 */
package com.torsano.visitor.ui.component.talk;

import android.content.DialogInterface;

class RetryDialogListener implements DialogInterface.OnClickListener {
    final TalkbackActivity activity;

    RetryDialogListener(TalkbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startCallState();
    }
}
