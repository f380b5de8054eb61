/*
 * Maps a call event code to a user-facing message from the app's string resources: codes 2 and 9
 * have messages, and every other code gives an empty string.
 */
package com.torsano.visitor.utils;

import com.torsano.visitor.App;
import com.torsano.visitor.R;

/**
 * 通话事件码对应的提示
 */
public class StatusCodeUtils {

    /**
     * @param code 通话事件码
     * @return 提示文字，没有提示时为空串
     */
    public static String getStatusMessage(int code) {
        switch (code) {
            case 2:
                return App.getAppContext().getString(R.string.status_code_netwoark_not_available);
            case 9:
                return App.getAppContext().getString(R.string.status_code_can_not_call_self);
            default:
                return "";
        }
    }
}
