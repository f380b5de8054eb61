/*
 * Registers this client with the server for a unit and stores the returned account as the unit's
 * ClientInfo. startRegister checks the unit id and any existing binding, reuses or creates a
 * persistent client account, and sends the registration on the io scheduler. The outcome reaches
 * RegisterCallback on the main thread through notifyFinish. The return value only says whether the
 * unit was already bound, not whether this registration succeeded.
 */
package com.torsano.visitor.ui.component.register;

import android.text.TextUtils;

import com.torsano.visitor.App;
import com.torsano.visitor.R;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.RegisterResponse;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.LogUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterUtils {

    /**
     * registerResult is 1 with a saved ClientInfo and a null message on success, or 0 with a
     * message and a null ClientInfo on failure.
     */
    public static interface RegisterCallback {
        void onFinish(int registerResult, String errMsg, ClientInfo clientInfo);
    }


    public static void doNothing() {

    }

    /**
     * A null callback is logged rather than called, so a result with no listener still leaves a
     * trace.
     */
    public static void notifyFinish(int registerResult, String errMsg, ClientInfo clientInfo, RegisterCallback registerCallback) {
        if (registerCallback == null) {
            LogUtils.error("RegisterUtils", "notifyFinish() listener is null.");
        } else {
            registerCallback.onFinish(registerResult, errMsg, clientInfo);
        }
    }

    public static void prepareRegister(String key, RegisterCallback listener) {
    }

    /**
     * Returns false with no callback for an empty unitId, and true with no callback when the unit
     * is already bound. Otherwise it returns false at once and reports through registerListener
     * later.
     */
    public static boolean startRegister(String unitId, final String key, final RegisterCallback registerListener) {
        LogUtils.debug("RegisterUtils", "startRegister() unitId = " + unitId + ", key = " + key);
        if (TextUtils.isEmpty(unitId)) {
            return false;
        }
        if (AppPrefs.isClientBound(unitId)) {
            return true;
        }

        prepareRegister(key, registerListener);


        // The client account is generated once and persisted, so every later registration, for any
        // unit, sends the same identifier.
        String account = AppPrefs.getClientAccount();
        if (TextUtils.isEmpty(account)) {
            account =  DeviceUtils.generateUuid(App.getAppContext());
            AppPrefs.saveClientAccount(account);
        }

        // 此action为登记终端行为
        final String clientAccount = account;
        final String finalUnitId = unitId;
        ApiClient.createAppApi().registerAccount(unitId, clientAccount, "1").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseAction<BaseResponse<RegisterResponse>>(App.getAppContext()) {
                    @Override
                    public void onFailedCall(BaseResponse<RegisterResponse> response) {
                        LogUtils.error("RegisterUtils", "onFailedCall() enter.");
                        notifyFinish(0, response == null ? App.getInstance().getString(R.string.error_http_response_null) : response.getDesc(), null, registerListener);
                    }

                    @Override
                    public void onSuccessedCall(BaseResponse<RegisterResponse> response) {
                        // A null response, or one whose data has no account, is turned into a
                        // failure. For a null response onFailedCall reports
                        // error_http_response_null; otherwise it reports the server's desc.
                        if (response == null) {
                            LogUtils.error("RegisterUtils", "onSuccessedCall() response is null.");
                            onFailedCall(response);
                        } else {
                            RegisterResponse registerResponse = response.getData();
                            if (registerResponse == null || TextUtils.isEmpty(registerResponse.getAccount())) {
                                LogUtils.error("RegisterUtils", "onSuccessedCall() registerResponse is null.");
                                onFailedCall(response);
                            } else {
                                LogUtils.debug("RegisterUtils", "onSuccessedCall() clientInfo.Name = " + registerResponse.getAccount() + ", generatedDeviceId = " + clientAccount);
                                // The stored ClientInfo pairs the server-issued account name with
                                // the unit id and the locally generated account; CallChecker reads
                                // its name back by unit id as sipAccount.
                                ClientInfo clientInfo = new ClientInfo();
                                clientInfo.setName(registerResponse.getAccount());
                                clientInfo.setUnitId(finalUnitId);
                                clientInfo.setGeneratedDeviceId(clientAccount);
                                AppPrefs.saveClientInfo(clientInfo);
                                notifyFinish(1, null, clientInfo, registerListener);
                            }
                        }
                    }


                    @Override
                    public void onCompletedCall(BaseResponse<RegisterResponse> response) {
                        LogUtils.error("RegisterUtils", "onCompletedCall() enter.");

                    }
                },
                new ErrorAction(App.getAppContext()) {
                    @Override
                    public void onError(Throwable t) {
                        LogUtils.error("RegisterUtils", "onError() enter.");
                        // Transport errors report the generic service message rather than any
                        // server text.
                        notifyFinish(0, App.getInstance().getString(R.string.msg_service_error), null, registerListener);
                    }
                }
        );
        return false;
    }
}
