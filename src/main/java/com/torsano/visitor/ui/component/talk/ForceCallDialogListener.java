/*
 * Dialog button handler that sets the activity's forceCall flag before restarting the call state
 * chain, so isForceCall already returns true while the new chain runs.
 */
package com.torsano.visitor.ui.component.talk;

import android.content.DialogInterface;

class ForceCallDialogListener implements DialogInterface.OnClickListener {
    final TalkbackActivity activity;

    ForceCallDialogListener(TalkbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.forceCall = true;
        activity.startCallState();
    }
}
