/*
 * Update prompt built on BaseDialog: it binds the message text, two buttons and a divider from
 * dialog_update when BaseDialog reports its content created, and switches between a normal layout
 * and a forced layout that hides the close and cancel buttons and blocks the back key.
 */
package com.torsano.visitor.ui.component.updateapp;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;

/**
 * Content dialog for an update. The confirm button is routed to listener.onConfirm and the cancel
 * button to listener.onClose.
 */
public class UpdateDialog extends BaseDialog {

    private TextView messageView;
    private Button cancelButton;
    private Button sureButton;
    private View divider;
    Context context;
    /**
     * Applied in onContentCreated only if set before then; empty texts keep the layout's own
     * button labels.
     */
    String sureText;
    String cancelText;
    String content;

    public UpdateDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onContentCreated(View contentView) {
        messageView = (TextView) contentView.findViewById(R.id.update_dialog_tv_msg);
        cancelButton = (Button) contentView.findViewById(R.id.update_dialog_btn_cancel);
        sureButton = (Button) contentView.findViewById(R.id.update_dialog_btn_sure);
        divider = contentView.findViewById(R.id.update_dialog_v_line);
        // Lets a long update message scroll inside its TextView.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        messageView.setText(content);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        if (!TextUtils.isEmpty(sureText)) {
            sureButton.setText(sureText);
        }
    }


    /**
     * Dereferences messageView, so onContentCreated must have run first; AppUpdater calls it only
     * while the dialog is showing.
     */
    public void setMessage(String content) {
        messageView.setText(content);
    }

    /**
     * Forced mode hides the close, divider and cancel views, gives the confirm button the
     * single-button background and makes the dialog non-cancelable.
     */
    public void setForceUpdate(boolean forceUpdate) {
        if (forceUpdate) {
            closeButton.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            sureButton.setBackgroundResource(R.drawable.selector_bg_btm_angle_while);
            setCancelable(false);
            setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for the back key consumes it, so back cannot dismiss a forced
                    // dialog; other keys pass through.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        } else {
            // Normal mode restores every view and cancelability, but keeps any key listener set by
            // an earlier forced call.
            closeButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            sureButton.setBackgroundResource(R.drawable.selector_bg_btm_right_angle_while);
            setCancelable(true);
        }
    }


    @Override
    protected int getContentLayoutId() {
        return R.layout.dialog_update;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_dialog_btn_cancel:
                if (listener != null) {
                    listener.onClose(this);
                }
                break;
            case R.id.update_dialog_btn_sure:
                if (listener != null) {
                    listener.onConfirm(this);
                }
                break;

            default:
                // Other clicks, such as on closeButton, go to BaseDialog's handling.
                super.onClick(v);
                break;
        }
    }
}
