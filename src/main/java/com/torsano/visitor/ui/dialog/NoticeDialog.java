/*
 * Two-button notice built on BaseDialog. Text resource ids from the chained setters are stored and
 * written into the views once onContentCreated has found them. Both buttons report to BaseDialog's
 * listener field.
 */
package com.torsano.visitor.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;

/**
 * 提示对话框：确定回调 onConfirm，取消回调 onClose，两者都会关闭对话框
 */
public class NoticeDialog extends BaseDialog {

    /**
     * A resource id of 0 means unset, so the layout's own text is kept.
     */
    private int messageRes;
    private int confirmTextRes;
    private int cancelTextRes;
    private TextView messageView;
    private TextView confirmButton;
    private TextView cancelButton;

    public NoticeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.dialog_notice;
    }

    @Override
    protected void onContentCreated(View content) {
        messageView = (TextView) content.findViewById(R.id.notice_tv_msg);
        confirmButton = (TextView) content.findViewById(R.id.notice_btn_confirm);
        cancelButton = (TextView) content.findViewById(R.id.notice_btn_cancel);
        // Both buttons share this dialog's onClick, which tells them apart by view id.
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        applyTexts();
    }

    private void applyTexts() {
        // Before onContentCreated the views are null, so setters only store their id here.
        if (messageView == null) {
            return;
        }
        if (messageRes != 0) {
            messageView.setText(messageRes);
        }
        if (confirmTextRes != 0) {
            confirmButton.setText(confirmTextRes);
        }
        if (cancelTextRes != 0) {
            cancelButton.setText(cancelTextRes);
        }
    }

    public NoticeDialog setMessage(int messageRes) {
        this.messageRes = messageRes;
        applyTexts();
        return this;
    }

    public NoticeDialog setConfirmText(int textRes) {
        this.confirmTextRes = textRes;
        applyTexts();
        return this;
    }

    public NoticeDialog setCancelText(int textRes) {
        this.cancelTextRes = textRes;
        applyTexts();
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.notice_btn_confirm) {
            // The dialog is dismissed before the listener runs, so the callback sees it already
            // closed.
            dismiss();
            if (listener != null) {
                listener.onConfirm(this);
            }
        } else if (v.getId() == R.id.notice_btn_cancel) {
            dismiss();
            if (listener != null) {
                listener.onClose(this);
            }
        } else {
            // Clicks on any other view are left to BaseDialog.
            super.onClick(v);
        }
    }
}
