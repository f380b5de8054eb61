/*
 * Keeps the device connected to a cloud push server and turns its intercom messages into call
 * events for a CallUiListener. The constructor starts a background thread that ensures a
 * white-list file exists. It then asks the park host's HTTP API, keyed by the upper-cased device
 * MAC, for the push server's host, port, id, token and private key. A successful reply creates or
 * reconnects the CloudPushManager and installs a fresh listener, while a failed or erroring
 * request is retried every 10 seconds through PushHandler. The listener forwards live operator
 * codes to the callback and reports each message, live or listed by the server, as received and
 * processed.
 */
package com.torsano.visitor.ui.component.push;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.base.WeakHandler;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.config.ServerConfig;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.ui.component.talk.CallUiListener;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PushService {

    private static final String TAG = "VisalintercomPush";
    /**
     * Message code that PushHandler answers by running the whole server query again.
     */
    private static final int MSG_INIT_PUSH_CENTER = 2001;
    /**
     * Operator codes read from the "operator" key of a push message's JSON; onProgress ignores any
     * other value.
     */
    private static final int VISALINTERCOM_CALLING = 1001;
    private static final int VISALINTERCOM_ALL_HANGUP = 1002;
    private static final int VISALINTERCOM_OPEN_DOOR = 1003;

    private Context appContext;
    /**
     * Replaced on every getInstance call, so call events reach the most recently supplied
     * listener.
     */
    private CallUiListener talkCallback;
    private PushHandler handler;

    /**
     * Null until the first successful getPushInfo reply; the listener that dereferences it is only
     * installed after it is set.
     */
    private CloudPushManager cloudPushManager;
    private static PushService instance;
    /**
     * Rebuilt on each successful reply and handed to cloudPushManager, replacing the previous
     * listener.
     */
    private NoOpCallback pushListener;
    private static File whiteListFile = null;

    /**
     * Push setup runs on its own thread, so the constructor returns before any network work
     * starts.
     */
    public PushService(Context context, CallUiListener callback){
        appContext = context.getApplicationContext();
        this.talkCallback = callback;
        handler = new PushHandler(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                initPush();
            }
        }).start();

    }

    /**
     * Holds PushService weakly. Its only message is the delayed retry of getPushInfo.
     */
    private static class PushHandler extends WeakHandler<PushService> {

        public PushHandler(PushService reference) {
            super(reference);
        }

        @Override
        public void processMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                case MSG_INIT_PUSH_CENTER:
                	LogUtils.debug(TAG, "handlerMessageAction() MSG_INIT_PUSH_CENTER.");
                    get().getPushInfo(get().appContext);
                    break;

                default:
                	LogUtils.error(TAG, "handlerMessageAction() invalid msg.");
                    break;
                }
            }
        }
    }

    /**
     * PushDetail fields carry other meanings here: type holds the record id, title the action
     * JSON, icon the create time, content the effect time, url the expire time and priority the
     * state. validFrom is set to the current time.
     */
    private PushMessage toPushMessage(PushDetail detail) {
        PushMessage pushMessage = new PushMessage();
        pushMessage.setId(detail.getType());
        // The action JSON goes into uid, the same field onProgress parses for its operator code.
        pushMessage.setUid(detail.getTitle());
        pushMessage.setStatus(detail.getPriority());
        pushMessage.setSendTime(new Timestamp(DeviceUtils.getLongTime(detail.getIcon())));
        pushMessage.setEffectTime(new Timestamp(DeviceUtils.getLongTime(detail.getContent())));
        pushMessage.setExpireTime(new Timestamp(DeviceUtils.getLongTime(detail.getUrl())));
        pushMessage.setValidFrom(new Timestamp(System.currentTimeMillis()));
        return pushMessage;
    }

    /**
     * Lazily creates one shared service; later calls keep the first context and connection and
     * only swap in the new callback.
     */
    public static PushService getInstance(Context context, CallUiListener callback) {
        if (instance == null)
            instance = new PushService(context, callback);
        else
            instance.talkCallback = callback;

        return instance;
    }

    private void getPushInfo(final Context context) {
        String macStr = SettingsUtils.getMac(context).toUpperCase();
        LogUtils.debug(TAG, "getPushInfo() macStr = " + macStr);

        String url = ServerConfig.getParkHost() + "/yihao01-switch-api/publishcard/talkback/device/getuser?mac=" + macStr;
        LogUtils.debug(TAG, "getPushInfo() url = " + url);

        // The request runs on the IO scheduler, and its callbacks are delivered on the Android
        // main thread.
        ApiClient.createAppApi().getUrl(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction<String>(context) {

                    @Override
                    public void onSuccessedCall(String response) {
                    	LogUtils.debug(TAG,"getPushInfo() onSuccessedCall");

                        try {
                            if (response != null) {
                            	LogUtils.debug(TAG, "getPushInfo() http response received");
                                JSONObject jsonObject = new JSONObject(response);
                                JSONObject dataJsObject = jsonObject.getJSONObject("data");
                                if (dataJsObject != null) {
                                	LogUtils.debug(TAG, "getPushInfo() dataJsObject received");
                                    // Each getString/getInt here throws JSONException when its key
                                    // is missing; that exception is only logged below and, unlike
                                    // a failed request, schedules no retry.
                                    String hostStr = dataJsObject.getString("host");
                                    int port       = dataJsObject.getInt("port");
                                    String privateKey = dataJsObject.getString("privateKey");
                                    String deviceIdStr = dataJsObject.getString("id");
                                    String tokenStr = dataJsObject.getString("token");
                                    dataJsObject.getInt("type");
                                    LogUtils.debug(TAG, "getPushInfo() hostStr:" +
                                            hostStr + " port:" + port + " deviceIdStr:" + deviceIdStr);

                                    // The first successful reply builds the manager from the
                                    // returned settings; later replies ignore the new host, port
                                    // and credentials and only reconnect the existing manager.
                                    if (cloudPushManager == null) {
                                    	LogUtils.debug(TAG, "getPushInfo() cloudPM is null.");
                                        PushConfig config = new PushConfig();
                                        config.setHostName(hostStr);
                                        config.setPort(port);
                                        config.setDeviceId(deviceIdStr);
                                        config.setToken(tokenStr);
                                        config.setPrivateKey(privateKey);

                                        cloudPushManager = CloudPushManager.getInstance(appContext, config);

                                    } else {
                                    	LogUtils.debug(TAG, "getPushInfo() cloudPM is not null.");
                                        if (cloudPushManager.isConnected()) {
                                            // 如果已经连接服务器则网络重连
                                            cloudPushManager.reconnectNetwork();
                                        } else {
                                            // 如果没有连接服务器则重新连接
                                            cloudPushManager.reconnect();
                                        }
                                    }

                                    // Runs after every successful reply, so each reconnect also
                                    // installs a new listener.
                                    initPushManager();
                                }
                            }

                        } catch (JSONException exception) {
                        	LogUtils.error(TAG, "getPushInfo() JSONException occured.");
                        }
                    }

                    @Override
                    public void onFailedCall(String response) {
                    	LogUtils.error(TAG, "getPushInfo() onFailedCall, response = " + response);
                        super.onFailedCall(response);
                        // 10000 ms later PushHandler calls getPushInfo again.
                        handler.sendEmptyMessageDelayed(MSG_INIT_PUSH_CENTER, 10000l);
                    }

                    @Override
                    public void onCompletedCall(String response) {
                    	LogUtils.debug(TAG, "getPushInfo() onCompletedCall, response = " + response); 
                        super.onCompletedCall(response);
                    }
                }, new ErrorAction (context) {

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtils.error(TAG, "getPushInfo() ThrowableAction, onError.");
                        super.onError(throwable);
                        // Stream errors take the same 10-second retry as failed calls.
                        handler.sendEmptyMessageDelayed(MSG_INIT_PUSH_CENTER, 10000l);
                    }
                });
    }

    private void initPushManager() {
    	LogUtils.debug(TAG, "initPushManager() enter.");
        pushListener = new NoOpCallback() {
            @Override
            public void onProgress(Object message) {

            	LogUtils.debug(TAG, "initPushManager() message = " + message);
                // Only PushMessage objects are handled; anything else is dropped without any
                // report.
                if (message instanceof PushMessage) {
                    PushMessage msg = (PushMessage) message;

                    // Stamps the arrival time and acknowledges receipt before the payload is
                    // parsed, so receipt is reported even when parsing fails.
                    msg.setValidFrom(new Timestamp(System.currentTimeMillis()));
                    cloudPushManager.reportReceived(msg);

                    String extra = msg.getUid();
                    if (!TextUtils.isEmpty(extra)) {
                    	LogUtils.debug(TAG, "initPushManager() extra = " + extra);

                        try {
                            JSONObject jsonObject = new JSONObject(extra);
                            // The operator picks the call event: a payload with operator 1003 plus
                            // callId and callAccount strings calls onCallInfo with those two
                            // strings. A missing key throws, is caught below and skips the
                            // callback.
                            int operator = jsonObject.getInt("operator");
                            switch (operator) {
                            case VISALINTERCOM_CALLING:
                            {
                               	LogUtils.debug(TAG, "initPushManager() VISALINTERCOM_CALLING");
                                talkCallback.onCallStarted();
                                break;
                            }
                            case VISALINTERCOM_ALL_HANGUP:
                            {
                              	LogUtils.debug(TAG, "initPushManager() VISALINTERCOM_ALL_HANGUP");
                                talkCallback.onCallEnded();
                                break;
                            }
                            case VISALINTERCOM_OPEN_DOOR:
                            {
                              	LogUtils.debug(TAG, "initPushManager() VISALINTERCOM_OPEN_DOOR");	
                                String callId  = jsonObject.getString("callId");
                                String callAccount = jsonObject.getString("callAccount");
                                LogUtils.debug(TAG, "initPushManager() VISALINTERCOM_OPEN_DOOR, callIdStr = " + callId +
                                      ", callAccountStr = " + callAccount);
                                talkCallback.onCallInfo(callId, callAccount);
                                break;
                            }

                            default:
                                break;
                            }
                        } catch (Exception e) {
                            // A parse or callback exception is printed, and processing still goes
                            // on to the processed report.
                            e.printStackTrace();
                        }
                    } else {
                    	LogUtils.error(TAG, "initPushManager() data is NULL");
                    }

                    try {
                        // Blocks the thread delivering this callback for 2 seconds before the
                        // processed report, so validUntil is at least 2 seconds after validFrom.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    msg.setValidUntil(new Timestamp(System.currentTimeMillis()));
                    cloudPushManager.reportProcessed(msg);
                }
            }

            @Override
            public void onNext(Object message) {
                super.onNext(message);
               	LogUtils.debug(TAG, "onLoginSuccess() message = " +
                message.toString());

                if (message instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) message;
                    JSONObject jsonObj = jsonObject.optJSONObject("data");
                    if (jsonObj != null) {
                        JSONArray jsonArray = jsonObj.optJSONArray("pushList");
                        if (jsonArray != null) {
                            List<PushDetail> datalist = new ArrayList<PushDetail>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    JSONObject jsonObjects = jsonArray.getJSONObject(i);
                                    LogUtils.debug(TAG, "onLoginSuccess() jsonObject:" + jsonObjects.toString());
                                    PushDetail pushDetail = new PushDetail();
                                    // optString and optInt give an empty string and 0 for missing
                                    // keys, so an incomplete record is still kept; only an entry
                                    // that is not an object is skipped by the catch.
                                    pushDetail.setTitle(jsonObjects.optString("action"));
                                    pushDetail.setContent(jsonObjects.optString("effectTime"));
                                    pushDetail.setUrl(jsonObjects.optString("expireTime"));
                                    pushDetail.setIcon(jsonObjects.optString("createTime"));
                                    pushDetail.setType(jsonObjects.optInt("id"));
                                    pushDetail.setPriority(jsonObjects.optInt("state"));
                                    datalist.add(pushDetail);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            LogUtils.debug(TAG, "onLoginSuccess() datalist size:" + datalist.size());
                            if (datalist.size() > 0) {
                                Collections.sort(datalist, new Comparator<PushDetail>() {
                                    // newest create time first
                                    @Override
                                    public int compare(PushDetail pushDetail, PushDetail t1) {
                                        // The arguments are swapped to sort in descending order:
                                        // for create times 1000 and 5000, compare(1000, 5000)
                                        // returns Long.compare(5000, 1000) > 0, which places 5000
                                        // first.
                                        return Long.compare(DeviceUtils.getLongTime(t1.getIcon()), DeviceUtils.getLongTime(pushDetail.getIcon()));
                                    }
                                });

                                try {
                                    // Waits 2 seconds once for the whole batch, not once per
                                    // record.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                for (PushDetail pushDataItem : datalist) {
                                    LogUtils.debug(TAG, "onLoginSuccess() out pushDataItem action:" + pushDataItem.getTitle());
                                    PushMessage pushMessage = toPushMessage(pushDataItem);
                                    // Each replayed record gets validFrom and validUntil both set
                                    // to about now before it is reported processed.
                                    pushMessage.setValidUntil(new Timestamp(System.currentTimeMillis()));

                                    cloudPushManager.reportProcessed(pushMessage);
                                }
                            }

                        } else {
                        	LogUtils.error(TAG, "onLoginSuccess() jsonArray is null.");
                        }

                    }

                }

            }
        };
        // Replaces whatever listener the manager held before.
        cloudPushManager.setPushListener(pushListener);
    }

    public void initPush(){

    	LogUtils.debug(TAG, "initPush in");

        // Fixed path on external storage. An empty file is created when missing, and a creation
        // failure is only printed, so startup still goes on to the server query.
        whiteListFile = new File("/sdcard/update/whiteList.txt");
        if (!whiteListFile.exists()){
            try {
                whiteListFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        getPushInfo(appContext);
        LogUtils.debug(TAG, "initPush out");
    }

}
