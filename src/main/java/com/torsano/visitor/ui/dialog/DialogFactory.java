/*
 * Maps a dialog type number to a new dialog, always built with the BaseDialog style.
 */
package com.torsano.visitor.ui.dialog;

import android.content.Context;

import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.ui.component.updateapp.UpdateDialog;

/**
 * 按类型创建对话框：1 选择设备、4 选择楼栋（列表），2 提示，3 升级
 */
public class DialogFactory {

    public static BaseDialog createDialog(Context context, int type) {
        switch (type) {
            case 2:
                return new NoticeDialog(context, R.style.BaseDialog);
            case 3:
                return new UpdateDialog(context, R.style.BaseDialog);
            // Every value other than 2 and 3 gives a ListDialog, not only 1 and 4.
            default:
                return new ListDialog(context, R.style.BaseDialog);
        }
    }
}
