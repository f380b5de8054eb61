/*
 * Dialog shell that inflates a fixed frame with a title and close button, then places a
 * subclass-supplied content layout inside it. createDialog gets an instance from DialogFactory and
 * stores the title and listener before the dialog is shown, because onCreate copies the title into
 * the view. The close button reports onClose and dismisses, and every dismissal, that one
 * included, reports onDismiss through the listener.
 */
package com.torsano.visitor.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsano.visitor.R;
import com.torsano.visitor.ui.dialog.DialogFactory;

public class BaseDialog extends Dialog implements View.OnClickListener {

    protected TextView titleView;
    protected View closeButton;
    /**
     * Optional; each callback site checks it for null.
     */
    protected DialogListener listener;
    private String title;

    /**
     * 使用指定主题创建对话框
     *
     * @param context the context in which the dialog should run
     * @param themeResId
     */
    public BaseDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }


    /**
     * 获取内部容器布局
     *
     * @return
     */
    protected int getContentLayoutId() {
        // onCreate inflates the returned id into the content container, so the value has to name a
        // layout resource.
        return 0;
    }

    protected void notifyDismiss() {
        if (listener != null) {
            listener.onDismiss(BaseDialog.this);
        }
    }

    /**
     * Resolves titleRes to a string and delegates to createDialog.
     */
    public static Dialog createDialogWithResId(Context context, int type, int titleRes, DialogListener listener) {return createDialog(context, type, context.getString(titleRes), listener);}

    public static Dialog createDialog(Context context, int type, String title, DialogListener listener) {
        BaseDialog dialog = DialogFactory.createDialog(context, type);
        // Kept in a field rather than set on a view, since titleView only exists after onCreate
        // runs.
        dialog.title = title;
        dialog.setListener(listener);
        return dialog;
    }

    protected void setListener(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Hook called once from onCreate with the inflated content, after the title and close button
     * are wired and before gravity and the dismiss listener are set.
     */
    protected void onContentCreated(View content) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // onClose runs first; dismiss then also triggers onDismiss through the dismiss
            // listener set in onCreate.
            case R.id.dialog_btn_close:
                if (listener != null) {
                    listener.onClose(BaseDialog.this);
                }
                dismiss();
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化用解析自定义xml，
        setContentView(R.layout.dialog_base);

        ViewGroup container = (ViewGroup) findViewById(R.id.ll_dialog_content);
        // Inflated with a null parent, so the content root's own layout params are dropped and the
        // container's defaults apply.
        View content = LayoutInflater.from(getContext()).inflate(getContentLayoutId(), null);
        container.addView(content);

        titleView = (TextView) findViewById(R.id.dialog_tv_title);
        titleView.setText(title);

        closeButton = findViewById(R.id.dialog_btn_close);
        closeButton.setOnClickListener(this);
        onContentCreated(content);
        getWindow().setGravity(Gravity.CENTER);

        // Routes every dismissal, whatever its cause, to notifyDismiss.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyDismiss();
            }
        });
    }

    /**
     * 对话框回调监听
     */
    public static interface DialogListener {

        /**
         * BaseDialog itself does not invoke onConfirm.
         */
        void onConfirm(Dialog dialog);

        void onClose(Dialog dialog);

        void onDismiss(Dialog dialog);
    }
}
