/*
 * Callbacks for authentication outcomes: success, failure, and a result carrying a message.
 */
package com.torsano.visitor.callback;

import com.torsano.visitor.model.bean.Auth;

/**
 *	认证结果回调
 */
public interface AuthListener {

    void onAuthSuccess(Auth auth);

    void onAuthFailed(Auth auth);

    void onAuthResult(Auth auth, String message);

}
