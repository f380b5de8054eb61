/*
 * Dialog button handler that leaves the talkback screen through the activity's onBackPressed,
 * whichever button was clicked.
 */
package com.torsano.visitor.ui.component.talk;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final TalkbackActivity activity;

    ExitDialogListener(TalkbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onBackPressed();
    }
}
