/*
 * Asks a server whether a visitor may call a room or a phone number, reports the outcome through
 * CallCallback on the main thread, and keeps the numbers allowed to call back. checkCall resets
 * that list, then takes either the phone branch (mobile-exists query) or the device branch (call
 * query); each saves an OwnerInfo on success. isCanAcceptCall later matches an incoming caller
 * against the list, which only the device branch fills. The list and its flag are static, so every
 * caller shares them.
 */
package com.torsano.visitor.ui.component.call;

import android.content.Context;
import android.text.TextUtils;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.bean.PhoneOwnerInfo;
import com.torsano.visitor.model.config.ServerConfig;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CallChecker {

    /**
     * Receives result 1 with a non-null owner and null message on success, or 0 with a user-facing
     * message and null owner on failure.
     */
    public interface CallCallback {
        void onResult(int result, String err, OwnerInfo owner);
    }

    private static final String logTag = CallChecker.class.getSimpleName();

    /**
     * Holds up to six numbers from the last device query's callList. initCurCallList replaces the
     * whole array rather than clearing it, so a reader sees either the old array or the new one.
     */
    private static volatile String[] mCurCallList;
    /**
     * Stays true while mCurCallList holds no server data; isCanAcceptCall refuses every caller
     * until the device branch copies at least one entry and clears it.
     */
    private static volatile boolean mInitCallListFlag = true;

    private static void checkDeviceCall(final Context context, final TallenoDevice device,
                                        final String deviceId, final String inputNo,
                                        final CallCallback callback) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(ServerConfig.getParkHost());
        strBuffer.append("/yihao01-switch-api/app/visibletalk/call/query");
        strBuffer.append("?unitId=");
        strBuffer.append(device.getUnitId());
        strBuffer.append("&roomCode=");
        // The room is identified by the unit id plus a roomCode that joins building, unit, floor
        // and room numbers with no separator; building "1", unit "02", floor "05" and room "03"
        // give roomCode "1020503".
        strBuffer.append(device.getBuildingNo()).append(device.getUnitNo()).append(device.getFloorNo()).append(device.getRoomNo());
        strBuffer.append("&mac=");
        strBuffer.append(SettingsUtils.getMac(context));
        strBuffer.append("&sipAccount=");

        // sipAccount comes from the ClientInfo stored for the device's unit;
        // RegisterUtils.startRegister stores one with the server-issued account as its name.
        ClientInfo clientInfo = AppPrefs.getClientInfo(device.getUnitId());
        strBuffer.append(clientInfo.getName());

        String url = strBuffer.toString();
        LogUtils.debug(logTag, "getCurrentVersion() url = " + url);
        // The request runs on the io scheduler, and every callback, including CallCallback, is
        // delivered on the Android main thread.
        ApiClient.createAppApi().getUrl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction<String>(context) {
                    @Override
                    public void onFailedCall(String response) {
                        LogUtils.error(logTag, "getCurrentVersion() onFailedCall.");
                        notifyResult(0, context.getString(R.string.msg_service_error), null, callback);
                    }

                    @Override
                    public void onSuccessedCall(String response) {
                        // A null body produces no callback at all.
                        if (response != null) {
                            try {
                                LogUtils.debug(logTag, "getCurrentVersion(), onSuccessedCall response = " + response);
                                JSONObject jsonObj = new JSONObject(response);
                                String code = jsonObj.getString("code");
                                // Only "440" and codes containing "200" produce a result. Any
                                // other code ends without a callback; a JSONException reports the
                                // service error.
                                if ("440".equals(code)) {
                                    notifyResult(0, context.getString(R.string.visalintercom_no_door_number), null, callback);
                                } else if (code.contains("200")) {
                                    JSONObject data = jsonObj.getJSONObject("data");
                                    String firstCall = data.getString("firstCall");
                                    // firstCall, isCall and callId are persisted before callList
                                    // and isCall are checked, so they are stored even when the
                                    // call is then refused.
                                    AppPrefs.setCurrentPhoneNumber(firstCall);
                                    int isCall = data.getInt("isCall");
                                    SettingsUtils.setIsCall(context, String.valueOf(isCall));
                                    String callId = data.getString("callId");
                                    // An empty callId leaves the previously stored call id in
                                    // place.
                                    if (!TextUtils.isEmpty(callId)) {
                                        SettingsUtils.setPREF_CURCALLID(context, callId);
                                    }
                                    LogUtils.debug(logTag, "getCurrentVersion() firstCall = " + firstCall + ", isCall = " + isCall + ", callId = " + callId);

                                    JSONArray callList = data.getJSONArray("callList");
                                    LogUtils.debug(logTag, "getCurrentVersion() callList size:" + callList.length());
                                    // Only a list of one to six entries is copied, matching the
                                    // array size. An empty or longer list leaves all six slots as
                                    // empty strings and the flag true, so isCanAcceptCall refuses
                                    // everyone. With a shorter list, the slots past its length
                                    // keep empty strings.
                                    if ((callList.length() > 0) && (callList.length() <= 6)) {
                                        for (int i = 0; i < callList.length(); i++) {
                                            mCurCallList[i] = (String) callList.get(i);
                                            LogUtils.debug(logTag, "getCurrentVersion() mCurCallList[" + i + "]:" + mCurCallList[i]);
                                            mInitCallListFlag = false;
                                        }
                                    }
                                    // isCall 3 is reported as a failure with the
                                    // status_code_owner_no_open message; any other value saves an
                                    // OwnerInfo named after firstCall and reports success.
                                    if (3 == isCall) {
                                        notifyResult(0, context.getString(R.string.status_code_owner_no_open), null, callback);
                                    } else {
                                        OwnerInfo owner = new OwnerInfo();
                                        owner.setDeviceId(deviceId);
                                        owner.setInputNo(inputNo);
                                        owner.setName(firstCall);
                                        AppPrefs.saveOwnerInfo(owner);
                                        notifyResult(1, null, owner, callback);
                                    }
                                }

                            } catch (JSONException e) {
                                LogUtils.error(logTag, "getCurrentVersion() JSONException occured.");
                                notifyResult(0, context.getString(R.string.msg_service_error), null, callback);
                            }
                        }
                    }

                    @Override
                    public void onCompletedCall(String response) {
                        LogUtils.error(logTag, "getCurrentVersion() onCompletedCall：" + response);
                    }
                }, new ErrorAction(context) {
                    @Override
                    public void onError(Throwable throwable) {
                        LogUtils.error(logTag, "getCurrentVersion() onError: " + throwable.getMessage());
                        notifyResult(0, context.getString(R.string.msg_service_error), null, callback);
                    }
                });

    }

    /**
     * Phone branch: asks whether phoneNo is registered, sending unitId as roomno with devType 1.
     * On success the owner is named by the phone number and carries the server's room number and
     * version.
     */
    private static void checkPhoneCall(final Context context, final String deviceId, final String unitId, final String phoneNo,
                                       final String inputNo, final CallCallback callback) {

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(ServerConfig.getSettingsTalkbackHost());
        strBuffer.append("/yihao01-switch-api/dhome/query/mobile/exists");
        strBuffer.append("?telephone=");
        strBuffer.append(phoneNo);
        strBuffer.append("&roomno=");
        strBuffer.append(unitId);
        strBuffer.append("&devType=1");

        String url = strBuffer.toString();
        ApiClient.createAppApi().getPhoneOwnerInfo(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction<BaseResponse<PhoneOwnerInfo>>(context) {
                    @Override
                    public void onFailedCall(BaseResponse<PhoneOwnerInfo> response) {
                        LogUtils.error(logTag, "isEnableCallPhone() onFailedCall response: " + response.toJson());
                        // Failure codes map to messages: 435 to home_error_no_auth_hourse, 440 to
                        // status_code_owner_no_open, and anything else to the generic service
                        // error.
                        if ("435".equals(response.getCode())) {
                            notifyResult(0, context.getString(R.string.home_error_no_auth_hourse), null, callback);
                        } else if ("440".equals(response.getCode())) {
                            notifyResult(0, context.getString(R.string.status_code_owner_no_open), null, callback);
                        } else {
                            notifyResult(0, context.getString(R.string.msg_service_error), null, callback);
                        }
                    }

                    @Override
                    public void onSuccessedCall(BaseResponse<PhoneOwnerInfo> response) {
                        LogUtils.debug(logTag, "isEnableCallPhone() onSuccessedCall response: " + response.toJson());
                        PhoneOwnerInfo phoneOwnerInfo = response.getData();

                        OwnerInfo owner = new OwnerInfo();
                        owner.setVersion(phoneOwnerInfo.getVersion());
                        owner.setName(phoneNo);
                        owner.setDeviceId(deviceId);
                        owner.setInputNo(inputNo);
                        owner.setServerRoomNo(phoneOwnerInfo.getRoomNo());
                        AppPrefs.saveOwnerInfo(owner);
                        // The device branch stores the server's isCall, but a successful phone
                        // check records isCall as "1" without consulting the server.
                        SettingsUtils.setIsCall(context, "1");
                        notifyResult(1, null, owner, callback);
                    }

                    @Override
                    public void onCompletedCall(BaseResponse<PhoneOwnerInfo> response) {
                        LogUtils.debug(logTag, "isEnableCallPhone() onCompletedCall response: " + response.toJson());
                    }
                }, new ErrorAction(context) {
                    @Override
                    public void onError(Throwable throwable) {
                        LogUtils.error(logTag, "isEnableCallPhone() onError throwable: " + throwable.getMessage());
                        notifyResult(0, context.getString(R.string.msg_service_error), null, callback);
                    }
                });

    }

    /**
     * Clears the shared call list first, so a previous query's numbers stop matching even if this
     * query fails. inputNo joins unitId and the device's input number; unitId "U7" with input
     * "0301" gives "U70301". The phone branch also sends the raw input number as the telephone.
     * Both branches return false, and the outcome arrives only through the callback.
     */
    public static boolean checkCall(final Context context, final String deviceId, final String unitId,
                                    final TallenoDevice device, final CallCallback callback) {
        initCurCallList();

        final String inputNo = unitId + device.getInputNo();
        if (device.isPhoneNo()) {
            checkPhoneCall(context, deviceId, unitId, device.getInputNo(), inputNo, callback);
        } else {
            checkDeviceCall(context, device, deviceId, inputNo, callback);
        }
        return false;
    }

    /**
     * Returns true only when the last device query filled the list and callerNum equals one of its
     * entries; after a phone-branch check, or a device query that copied nothing, every caller is
     * refused. When fewer than six numbers were received, an empty callerNum matches an unused
     * slot.
     */
    public static boolean isCanAcceptCall(String callerNum) {
        boolean resFlag = false;

        LogUtils.debug(logTag, "isCanAcceptCall() phoneNum = " + callerNum + ", mInitCallListFlag = " + mInitCallListFlag);

        if (!mInitCallListFlag) {
            for (String tempStr : mCurCallList) {
                LogUtils.debug(logTag, "isCanAcceptCall() tempStr:" + tempStr);
                if (callerNum.equals(tempStr)) {
                    resFlag = true;
                    break;
                }

            }
        }

        LogUtils.debug(logTag, "isCanAcceptCall() resFlag:" + resFlag);
        return resFlag;
    }


    /**
     * A null callback drops the result silently.
     */
    private static void notifyResult(int result, String err, OwnerInfo owner, CallCallback callback) {
        if (callback != null) {
            callback.onResult(result, err, owner);
        }
    }

    /**
     * Allocates a fresh six-slot array of empty strings and marks the list as holding no server
     * data.
     */
    private static void initCurCallList() {
        LogUtils.debug(logTag, "initCurCallList() enter.");
        mCurCallList = new String[6];

        for (int i = 0; i < 6; i++) {
            mCurCallList[i] = null;
            mCurCallList[i] = new String();
        }

        mInitCallListFlag = true;
    }


}
