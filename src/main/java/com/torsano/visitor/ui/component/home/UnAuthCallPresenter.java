/*
 * Drives the home-screen dial pad: the user enters a four-digit floor and room number or an
 * eleven-digit number starting with 1, and the call button starts a chain of requests that ends by
 * opening TalkbackActivity with the selected device and the typed number. The chain runs
 * onCallClicked, then startLinphoneIfReady (retried through the handler until LinphoneService is
 * ready), then fetchBuildingInfo with an optional building dialog. After that come
 * requestCallStep's registration, the VoIP server lookup, the owner check, the auth code and
 * gotoCallPage. Network steps continue from callbacks on the main thread. buildFlag and
 * registerFlag mark work in progress; isBusy() reads them to ignore taps.
 */
package com.torsano.visitor.ui.component.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.AppCompatImageButton;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.linphone.LinphoneService;
import com.torsano.linphone.SettingsUtils;
import com.torsano.visitor.R;
import com.torsano.visitor.base.BaseDialog;
import com.torsano.visitor.base.ListAdapter;
import com.torsano.visitor.base.WeakHandler;
import com.torsano.visitor.base.WeakHolder;
import com.torsano.visitor.callback.Translator;
import com.torsano.visitor.model.bean.BaseAction;
import com.torsano.visitor.model.bean.BaseResponse;
import com.torsano.visitor.model.bean.BuildInfo;
import com.torsano.visitor.model.bean.BuildInfoResponse;
import com.torsano.visitor.model.bean.ClientInfo;
import com.torsano.visitor.model.bean.LinphoneServerInfo;
import com.torsano.visitor.model.bean.OwnerInfo;
import com.torsano.visitor.model.config.PermissionConfig;
import com.torsano.visitor.model.config.ServerConfig;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.loading.DotsLoader;
import com.torsano.visitor.ui.component.call.CallChecker;
import com.torsano.visitor.ui.component.register.RegisterUtils;
import com.torsano.visitor.ui.component.keyboard.CustomSoftKeyboard;
import com.torsano.visitor.ui.component.talk.TalkbackActivity;
import com.torsano.visitor.ui.dialog.DialogManager;
import com.torsano.visitor.ui.dialog.ListDialog;
import com.torsano.visitor.ui.view.ClearEditText;
import com.torsano.visitor.ui.view.guideview.GuideTip;
import com.torsano.visitor.ui.view.guideview.Overlay;
import com.torsano.visitor.ui.view.guideview.TourGuide;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ErrorAction;
import com.torsano.visitor.utils.LogUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 未绑定的呼出页面
 */
public class UnAuthCallPresenter extends WeakHolder<Context> implements View.OnClickListener {
    /**
     * Set while the call chain started by onCallClicked is in progress. gotoCallPage and the
     * failure paths of the steps clear it. showBuildingSelect clears it while its dialog waits for
     * a choice and sets it again once a building is picked.
     */
    AtomicBoolean buildFlag = new AtomicBoolean(false);

    /**
     * Set only while the building selection dialog is open, so isBusy() stays true even though
     * buildFlag is false then. The dialog's dismiss listener and its item handler clear it.
     */
    AtomicBoolean registerFlag = new AtomicBoolean(false);

    /**
     * Supplies the context, activity, device count and selected device; most steps look the device
     * up again when they run.
     */
    HomePresenter host;
    ViewStub stubView;
    /**
     * Null until the first show() inflates stubView; isVisibleToUser(), onResume() and onPause()
     * treat null as hidden.
     */
    View rootView;


    /**
     * These two views come from the activity layout, not from the stub, so they exist before
     * show() and are toggled by hide() and updateBindState().
     */
    TextView bindStatusText;
    TextView bindingText;
    ClearEditText inputEditText;
    CustomSoftKeyboard keyboard;
    AppCompatImageButton callButton;

    /**
     * Animates dots on bindingText while the binding hint is shown; showBindingHint starts it and
     * hideBindingHint resets it.
     */
    DotsLoader bindingStatus;
    /**
     * Carries the delayed retry message that brings startLinphoneIfReady back while
     * LinphoneService is starting.
     */
    private CallMessageHandler handler;


    /**
     * Only the status views are looked up here. inputEditText, keyboard and callButton stay null
     * until show() inflates the stub, so any method that uses them needs show() to have run first.
     */
    public UnAuthCallPresenter(HomePresenter host, ViewStub stubView) {
        super(host.getContext());
        this.host = host;
        this.stubView = stubView;

        Activity activity = host.getActivity();
        bindStatusText = (TextView) activity.findViewById(R.id.home_tv_bind_status);
        bindingText = (TextView) activity.findViewById(R.id.home_tv_binding);

        bindingStatus = new DotsLoader(bindingText, "");

        handler = new CallMessageHandler(this);
    }

    /**
     * Hands message 1001, sent by startLinphoneIfReady, back to the presenter it holds, which then
     * checks LinphoneService again; any other what value is only logged.
     */
    private static class CallMessageHandler extends WeakHandler<UnAuthCallPresenter> {
        public CallMessageHandler(UnAuthCallPresenter referent) {
            super(referent);
        }

        @Override
        public void processMessage(Message msg) {
            if (msg == null) {
                LogUtils.error("UnAuthLogic","doHandleMessage() msg is null.");
                return;
            }
            switch (msg.what) {
                case 1001 :
                    LogUtils.debug("UnAuthLogic","doHandleMessage() MSG_INIT_LINPHONE_SERVICE.");
                    get().startLinphoneIfReady();
                    break;
                default :
                    LogUtils.error("UnAuthLogic","doHandleMessage() invalid msg.");
                    break;
            }
        }
    }

    /**
     * Lets the user pick one of several buildings before the chain continues. A null list, or one
     * with fewer than two entries, clears both flags and shows nothing, since fetchBuildingInfo
     * handles a single building itself.
     */
    private void showBuildingSelect(List<BuildInfo> infoList) {
        if (infoList == null || infoList.size() < 2) {
            synchronized (HomeActivity.class) {
                registerFlag.set(false);
                buildFlag.set(false);
            }
            return;
        }
        // The loading dialog is closed so the list can be used; it is shown again after a pick,
        // before requestCallStep.
        DialogManager.dismissLoading();
        final ListDialog dialog;
        // Clearing buildFlag while setting registerFlag keeps isBusy() true for as long as the
        // dialog waits.
        synchronized (HomeActivity.class) {
            registerFlag.set(true);
            buildFlag.set(false);
        }
        dialog = (ListDialog) ListDialog.createDialogWithResId(host.getContext(), 4,
                R.string.dialog_title_select_build, new BaseDialog
                .DialogListener() {
            @Override
            public void onDismiss(Dialog dialog) {
                // Closing the dialog clears registerFlag; with no pick this leaves both flags
                // false, so the next tap can start over.
                synchronized (HomeActivity.class) {
                    registerFlag.set(false);
                }
            }

            @Override
            public void onConfirm(Dialog dialog) {

            }

            @Override
            public void onClose(Dialog dialog) {

            }
        });
        dialog.setAdapter(new ListAdapter<>(3, infoList, new ListAdapter
                .OnItemClickListener<BuildInfo>() {
            @Override
            public void onItemClick(View view, BuildInfo info, int position) {
                // Each pick closes the dialog before the choice is handled.
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (info != null) {
                    HomeActivity activity = host.getActivity();
                    synchronized (HomeActivity.class) {
                        // The device may have been unbound while the dialog was open; in that case
                        // the chain stops with both flags cleared.
                        if (!AppPrefs.isDeviceBound()) {
                            //收到解绑.取消之后的操作.
                            activity.showToast(R.string.home_unbind_device_hint);
                            buildFlag.set(false);
                            registerFlag.set(false);
                            return;
                        }
                        // 更新设备信息
                        TallenoDevice device = host.getSelectedDevice();
                        device.setBuildingName(info.getBuildingName());
                        DeviceUtils.parseBuildingAndUnitNo(info.getBuildingCode(), device);
                        AppPrefs.saveBindedDevice(device);
                        buildFlag.set(true);
                        registerFlag.set(false);
                    }

                    // The bound state is checked again outside the lock before the network steps
                    // restart, with the same outcome as the check above.
                    if (!AppPrefs.isDeviceBound()) {
                        //收到解绑.取消之后的操作.
                        activity.showToast(R.string.home_unbind_device_hint);
                        buildFlag.set(false);
                        registerFlag.set(false);
                        return;
                    }
                    // Loading was dismissed when the dialog opened, so it is shown again for the
                    // rest of the chain.
                    DialogManager.showLoading(host.getContext(), host.getContext().getString(R.string
                            .loading_linphone), false);
                    requestCallStep();
                } else {
                    // A null item ends the chain with both flags cleared.
                    synchronized (HomeActivity.class) {
                        buildFlag.set(false);
                        registerFlag.set(false);
                    }
                }
            }
        }));
        dialog.show();

    }



    /**
     * 更新是否已绑定状态
     */
    private void updateBindState(boolean delay) {
        // When no device is bound, both status texts show; when one is bound, they hide and the
        // dots animation resets.
        if (!AppPrefs.isDeviceBound()) {
            bindStatusText.setVisibility(View.VISIBLE);
            bindingText.setVisibility(View.VISIBLE);
            // The running check keeps a repeated call from restarting an animation that is already
            // playing.
            if (null == bindingStatus || !bindingStatus.isRunning()) {
                showBindingHint();
            }

                if ((delay || host.getDeviceCount() > 0)) {
                    bindStatusText.setText(R.string.home_binding_device);
                } else {
                    bindStatusText.setText(R.string.home_binding_device);
                }

        } else {
            bindStatusText.setVisibility(View.INVISIBLE);
            bindingText.setVisibility(View.INVISIBLE);
            hideBindingHint();
        }
    }


    /**
     * ２.获取配置linphone所需要的服务器信息
     */
    private boolean fetchLinphoneServerInfo(final String unitId) {
        String areaCode;
        String url;
        final Context context = host.getContext();
        AppPrefs.getLinphoneInfo(unitId);

        // For unit ids longer than five characters, the area code is the four characters at
        // indexes 2 to 5. For example, "ab1234cd" gives "1234". Shorter ids are sent whole.
        if(unitId.length() > 5){
            areaCode = unitId.substring(2,6);
        }else{
            areaCode = unitId;
        }

        // The query URL is built from the talkback settings host and the derived area code only;
        // the body is parsed as a JSON LinphoneServerInfo.
        url = ServerConfig.getSettingsTalkbackHost()
                + "/dhome/cmd?cmd=query_voipserverinfo&areacode="+areaCode;
        // Runs on the io scheduler and delivers results on the main thread, so views
        // can be touched in the callbacks.
        ApiClient.createAppApi().getUrl(url)
            .subscribeOn(Schedulers.io())
            // 回到主线程去处理请求结果
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseAction<String>(host.getContext()) {
                    @Override
                    public void onSuccessedCall(String response) {
                        LogUtils.debug("UnAuthLogic","getLinphoneServerInfo() onSuccessedCall enter, response = " + response);

                        // When the held context is null, the response is ignored.
                        if (UnAuthCallPresenter.this.get() == null) {
                            return;
                        }

                        // An empty body is skipped, and any parsing or settings exception is
                        // caught and printed. Neither stops the chain, which resumes from
                        // onCompletedCall or onError.
                        if (!TextUtils.isEmpty(response)) {
                            try{
                                LinphoneServerInfo serverInfo = new Gson().fromJson(response, LinphoneServerInfo.class);
                                serverInfo.setUnitId(unitId);
                                Context context = host.getContext();
                                // Only a code of "200" stores the info and updates the SIP
                                // settings.
                                if(serverInfo != null && serverInfo.getCode().equals("200")){
                                    AppPrefs.saveLinphoneInfo(serverInfo);


                                    SettingsUtils.setSipServer(context,serverInfo.getVoipserverip());
                                    // A server ip without a port gets one appended for the default
                                    // host: ip "srv" with port "5060" gives "srv:5060" and SIP
                                    // server "srv". An ip that already reads "srv:5061" is kept
                                    // whole as the default host, and only "srv" before the colon
                                    // becomes the SIP server.
                                    if(!TextUtils.isEmpty(serverInfo.getVoipserverip())
                                            && serverInfo.getVoipserverip().indexOf(":") < 0) {
                                        SettingsUtils.setPrefDefaultHostTalkbackVoip1(context, serverInfo.getVoipserverip() + ":" +serverInfo.getVoipserverport());
                                        SettingsUtils.setSipServer(context, serverInfo.getVoipserverip());
                                    } else if (!TextUtils.isEmpty(serverInfo.getVoipserverip())) {
                                        SettingsUtils.setPrefDefaultHostTalkbackVoip1(context, serverInfo.getVoipserverip());
                                        SettingsUtils.setSipServer(context, serverInfo.getVoipserverip().substring(0, serverInfo.getVoipserverip().indexOf(":")));
                                    }

                                    // Port and connection type are written from their own fields
                                    // in both cases.
                                    SettingsUtils.setSipServerPort(context, serverInfo.getVoipserverport());
                                    SettingsUtils.setPrefDefaultHostTalkbackVoipPort1(context, serverInfo.getVoipserverport());
                                    SettingsUtils.setSipType(context, serverInfo.getVoipservercontype());

                                }

                            }catch(Exception e){
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFailedCall(String response) {
                        LogUtils.error("UnAuthLogic","getLinphoneServerInfo() onFailedCall() enter, response = " + response);

                    }

                    @Override
                    public void onCompletedCall(String response) {
                        LogUtils.debug("UnAuthLogic","getLinphoneServerInfo() onCompletedCall() enter, response = " + response);
                        // The owner check runs next whether or not the server info was saved, as
                        // long as the held context is still there.
                        if (UnAuthCallPresenter.this.get() != null) {
                            requestOwnerInfo();
                        }
                    }
                }, new ErrorAction(host.getContext()) {
                    @Override
                    public void onError(Throwable e) {
                        LogUtils.error("UnAuthLogic","getLinphoneServerInfo() onError() enter.");
                        // A network error also moves on to the owner check.
                        if (UnAuthCallPresenter.this.get() != null) {
                            requestOwnerInfo();
                        }
                    }
                });

        // The result is false on every path, so the chain goes on only from the callbacks above.
        return false;
    }

    /**
     * Because fetchLinphoneServerInfo returns false, requestOwnerInfo is reached through that
     * method's callbacks, not from this if.
     */
    private void requestServerInfo(String unitId) {
        if (fetchLinphoneServerInfo(unitId)) {
            requestOwnerInfo();
        }
    }


    /**
     * Runs on every show(). It refreshes the bind status with delay true and re-attaches the
     * keyboard and the call listener to the views inflated earlier.
     */
    private void bindViews() {
        updateBindState(true);
        keyboard.setTargetView(inputEditText);
        callButton.setOnClickListener(this);
    }


    /**
     * The dots start only when no device is bound, the host has no valid auth, and the status text
     * currently reads home_binding_device, so other status texts never animate.
     */
    private void showBindingHint() {
        if (!AppPrefs.isDeviceBound() && null != bindingStatus && !host.hasValidAuth()) {
            if (bindStatusText.getText().toString().equals(host.getContext().getString(R.string
                    .home_binding_device))) {
                bindingStatus.start();
            }
        }
    }

    private void hideBindingHint() {
        if (null != bindingStatus) {
            bindingStatus.reset();
        }
    }

    /**
     * 1.获取楼栋信息
     */
    private boolean fetchBuildingInfo() {
        // Without a selected device the chain stops here: a toast is shown, loading is dismissed
        // and buildFlag is cleared.
        final TallenoDevice device = host.getSelectedDevice();
        final HomeActivity activity = host.getActivity();
        if (device == null) {
            activity.showToast(R.string.error_launcher_linphone);
            DialogManager.dismissLoading();
            buildFlag.set(false);
            return false;
        }
        // Asks for the buildings of the device's unit, passing the device number as a string.
        ApiClient.createAppApi().getBuildingList(device.getUnitId(), "" + device.getDeviceNo())
                .subscribeOn(Schedulers.io())
                // 回到主线程去处理请求结果
                .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseAction<BaseResponse<BuildInfoResponse>>(host.getContext()) {
                        @Override
                        public void onSuccessedCall(BaseResponse<BuildInfoResponse> response) {
                            LogUtils.debug("UnAuthLogic","getBuildingInfo() onSuccessedCall enter, response = " + response);

                            // A response with no data, a count below one, or an empty list is
                            // turned into a failure with the home_device_not_exit text, so
                            // onFailedCall ends the chain.
                            if (response.getData() == null || response.getData().getCount() < 1) {
                                response.setDesc(host.getContext().getString(R.string.home_device_not_exit));
                                onFailedCall(response);
                            } else {
                                List<BuildInfo> list = response.getData().getList();
                                if (list == null || list.size() < 1) {
                                    response.setDesc(host.getContext().getString(R.string.home_device_not_exit));
                                    onFailedCall(response);
                                } else {
                                    if (list.size() < 2) {// 只有一栋时,直接拿到楼栋信息.
                                        // 更新设备信息
                                        BuildInfo info = list.get(0);

                                        device.setBuildingName(info.getBuildingName());
                                        DeviceUtils.parseBuildingAndUnitNo(info.getBuildingCode(), device);
                                        AppPrefs.saveBindedDevice(device);

                                        // With a single building there is no dialog, and
                                        // registration follows at once.
                                        requestCallStep();

                                    } else {// 多栋时,弹框,用户选择楼栋号.
                                        // 弹框列表供用户选择
                                        showBuildingSelect(list);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailedCall(BaseResponse<BuildInfoResponse> response) {
                            LogUtils.error("UnAuthLogic","getBuildingInfo() onFailedCall enter, response = " + response);
                            // After the base handling, loading is closed and buildFlag is cleared,
                            // so a new tap can start over.
                            super.onFailedCall(response);
                            DialogManager.dismissLoading();
                            buildFlag.set(false);
                        }

                        @Override
                        public void onCompletedCall(BaseResponse<BuildInfoResponse> response) {
                            LogUtils.error("UnAuthLogic","getBuildingInfo() onCompletedCall enter, response = " + response);
                            super.onCompletedCall(response);
                        }
                    }, new ErrorAction(host.getContext()) {
                        @Override
                        public void onError(Throwable e) {
                            LogUtils.error("UnAuthLogic","getBuildingInfo() onError enter.");
                            // A network error ends the chain the same way as a failed response.
                            super.onError(e);
                            DialogManager.dismissLoading();
                            buildFlag.set(false);
                        }
                    });

        return false;
    }


    /**
     * 3.获取业主信息
     */
    private boolean fetchOwnerInfo() {
        // The return value is the result of CallChecker.checkCall(). When it is true,
        // requestOwnerInfo() also asks for the auth code.
        boolean result = false;
        HomeActivity activity = host.getActivity();
        final TallenoDevice device = activity.getSelectedDevice();
        // A missing device ends the chain here and leaves the result false.
        if (device == null) {
            activity.showToast(R.string.error_launcher_linphone);
            DialogManager.dismissLoading();
            buildFlag.set(false);
        }else{
            String deviceCode = DeviceUtils.buildFullDeviceCode(device);
            String deviceId = device.getDeviceId();
            // checkCall gets the held context, the device id and the full device code built from
            // the device; its callback either continues or ends the chain.
            result = CallChecker.checkCall(get(), deviceId, deviceCode, device, new CallChecker.CallCallback() {
                @Override
                public void onResult(int result, String message, OwnerInfo owner) {
                    if (result == 1) {// 继续下一步,获取授权码
                        requestAuthCode();
                    } else {
                        // Any result other than 1 ends the chain, showing the given message, or
                        // the generic launch error when the message is empty.
                        buildFlag.set(false);
                        if (TextUtils.isEmpty(message)) {
                            message = host.getContext().getString(R.string.error_launcher_linphone);
                        }
                        host.getActivity().showToast(message);
                        DialogManager.dismissLoading();
                    }
                }
            });
        }

        return result;
    }

    /**
     * 5.获取授权码
     */
    private void fetchAuthCode() {
        final HomeActivity activity = host.getActivity();
        final TallenoDevice device = activity.getSelectedDevice();
        if (device == null) {
            activity.showToast(R.string.error_launcher_linphone);
            DialogManager.dismissLoading();
            buildFlag.set(false);
            return;
        }

        // Requests the visitor password for the unit, the device number and the location key built
        // from the device.
        ApiClient.createAppApi().getVisitorPassword(device.getUnitId(), "" + device.getDeviceNo(), DeviceUtils.buildLocationKey
                (device))
                .subscribeOn(Schedulers.io())
                // 回到主线程去处理请求结果
                .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseAction<BaseResponse<String>>(activity) {
                        @Override
                        public void onSuccessedCall(BaseResponse<String> response) {
                            String authCode = response.getData();
                            // An empty code is handled as a failure.
                            if (TextUtils.isEmpty(authCode)) {
                                onFailedCall(response);
                            } else {
                                // The code is stored on the device and saved before gotoCallPage
                                // opens the call screen.
                                device.setAuthCode(authCode);
                                AppPrefs.saveBindedDevice(device);

                                // 进入等待接听页面
                                gotoCallPage();
                            }
                        }

                        @Override
                        public void onFailedCall(BaseResponse<String> response) {
                            super.onFailedCall(response);
                            DialogManager.dismissLoading();
                            buildFlag.set(false);
                        }
                        @Override
                        public void onCompletedCall(BaseResponse<String> response) {
                            // Completion also dismisses loading and clears buildFlag, whatever the
                            // response contained.
                            DialogManager.dismissLoading();
                            buildFlag.set(false);
                        }
                    }, new ErrorAction(activity) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            DialogManager.dismissLoading();
                            buildFlag.set(false);
                        }
                    });
    }



    /**
     * 点击呼叫,检查按键输入,获取楼栋地址信息,然后注册linphone.
     */
    private void onCallClicked() {
        // The whole check runs under the HomeActivity.class lock that also guards the two flags,
        // so a tap while isBusy() is true does nothing.
        synchronized (HomeActivity.class) {
            if (!isBusy()) {
                HomeActivity activity = host.getActivity();
                if (!DeviceUtils.isNetworkAvailable(activity)) {
                    activity.showToast(R.string.status_code_netwoark_not_available);
                } else {
                    TallenoDevice device = host.getSelectedDevice();
                    if (device == null) {
                        activity.showToast(R.string.home_unbind_device_hint);
                    } else {

                        CharSequence sb = inputEditText.getSourceInputSb();
                        String inputNo = sb.toString();

                        if (TextUtils.isEmpty(inputNo)) {
                            activity.showToast(R.string.home_et_no_empty_hint);
                        } else {
                            // Only 4 or 11 digits pass. "0302" passes and is split into floor and
                            // room. "10000000000" passes the second pattern, which needs a leading
                            // 1. "20000000000" gets the illegal phone toast, and "12345" gets
                            // home_et_no_illegal.
                            Pattern phonePattern = Pattern.compile("^\\d{0,11}$");

                            if ((inputNo.length() == 4 || inputNo.length() == 11) && phonePattern
                                    .matcher(inputNo).matches()) {

                                if(inputNo.length() == 11){
                                    Pattern pt = Pattern.compile("^[1]\\d{10}$");
                                    if(!( pt.matcher(inputNo).matches())){
                                        activity.showToast(R.string.home_et_no_illegal_phone_no);
                                        return;
                                    }
                                }else{
                                    DeviceUtils.parseFloorAndRoomNo(inputNo, device);
                                }


                                // Without call permissions, they are requested with request code
                                // 9999 and no chain starts from this tap.
                                if (!DeviceUtils.hasPermissions(activity, new String[][]{PermissionConfig.getCallPermissions()})) {
                                    DeviceUtils.requestPermissions(activity, 9999,
                                            new String[][]{PermissionConfig.getCallPermissions()});
                                } else {
                                    if (!DeviceUtils.isNetworkAvailable(activity)) {
                                        activity.showToast(R.string.status_code_netwoark_not_available);
                                    } else {
                                        // Loading is shown and buildFlag set before any
                                        // asynchronous step, so later taps are ignored until a
                                        // step clears it; the typed number is saved on the device
                                        // first.
                                        DialogManager.showLoading(activity, activity.getString(R.string.loading_linphone), false);
                                        // 准备初始化linphone服务,获取楼栋信息.
                                        buildFlag.set(true);
                                        device.setInputNo(inputNo);
                                        AppPrefs.saveBindedDevice(device);
                                        startLinphoneIfReady();
                                    }
                                }
                            } else {
                                activity.showToast(R.string.home_et_no_illegal);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * If LinphoneService is not ready yet, ensureLinphoneService starts it and message 1001 brings
     * this method back after 200 ms. This repeats until the service reports ready, and buildFlag
     * stays set the whole time.
     */
    private void startLinphoneIfReady() {
        if (ensureLinphoneService()) {
            // fetchBuildingInfo() always returns false, so the chain goes on only from its network
            // callbacks (requestCallStep or showBuildingSelect).
            if (!fetchBuildingInfo()) {
                LogUtils.debug("UnAuthLogic","startGetBuildingInfo() buildFlag is false.");
            } else {
                requestCallStep();
            }
        } else {
            // 延时再处理
            handler.sendEmptyMessageDelayed(1001, 200);
        }
    }


    /**
     * Registers with the selected device's unit id, which is null when there is no device, and
     * this class's name.
     */
    private void requestCallStep() {
        LogUtils.debug("UnAuthLogic","requestCallStep() enter.");
        String unitId;
        final TallenoDevice device = host.getSelectedDevice();
        if(device == null){
            unitId = null;
        }else{
            unitId = device.getUnitId();
        }
        // A true return from startRegister() continues at once and stores the unit id. Otherwise the
        // chain continues only when the callback reports result 1.
        if (RegisterUtils.startRegister(unitId, UnAuthCallPresenter.class.getName(), new RegisterUtils.RegisterCallback() {
            @Override
            public void onFinish(int result, String message, ClientInfo info) {
                if (result == 1) {
                    LogUtils.debug("UnAuthLogic","requestCallStep() onRegisterFinish SUCCESS.");
                    // The registered client's name becomes the room number setting before the
                    // server lookup.
                    SettingsUtils.setRoomNo(host.getContext(), info.getName());
                    requestServerInfo(unitId);
                } else {
                    LogUtils.debug("UnAuthLogic","requestCallStep() onRegisterFinish FAILED.");
                    // A failed registration ends the chain with the given message, or with
                    // init_linphone_failure when the message is empty.
                    buildFlag.set(false);
                    if (TextUtils.isEmpty(message)) {
                        message = host.getContext().getString(R.string.init_linphone_failure);
                    }
                    host.getActivity().showToast(message);
                    DialogManager.dismissLoading();
                }
            }
        })) {

            SettingsUtils.setUnitId(host.getContext(),unitId);
            requestServerInfo(unitId);
        }
    }


    /**
     * 3.获取业主信息
     */
    private void requestOwnerInfo() {
        LogUtils.debug("UnAuthLogic","requestGetOwnerInfo() enter.");
        if (fetchOwnerInfo()) {
            requestAuthCode();
        }
    }


    /**
     * 5.获取授权码
     */
    private void requestAuthCode() {
        LogUtils.debug("UnAuthLogic","requestGetAuthCode() enter.");
        fetchAuthCode();
    }

    /**
     * 6.进入等待呼叫页面.
     */
    private void gotoCallPage() {
        // Ends the busy state before leaving, then reads the number again from the input field.
        // The host must still have a selected device, which is used here without a null check.
        LogUtils.debug("UnAuthLogic","gotoCallPage() enter.");
        DialogManager.dismissLoading();
        buildFlag.set(false);
        TallenoDevice device = host.getSelectedDevice();
        CharSequence sb = inputEditText.getSourceInputSb();
        String inputNo = sb.toString();
        device.setInputNo(inputNo);
        AppPrefs.saveBindedDevice(device);
        DeviceUtils.parseFloorAndRoomNo(inputNo, device);
        Intent intent = new Intent(host.getActivity(), TalkbackActivity.class);
        // TalkbackActivity receives the device and the number under these two extra keys.
        intent.putExtra("extra_call_device", device);
        intent.putExtra("extra_call_no", inputNo);
        host.getActivity().startActivity(intent);
    }


    /**
     * 启动linphone服务,服务已就绪时返回true.
     */
    private boolean ensureLinphoneService() {

        // When the service is not ready, it is started with the held context and false is
        // returned; the caller polls for readiness again through the handler.
        if (LinphoneService.isReady()) {
            LogUtils.debug("UnAuthLogic","isLinphoneServiceInited() true.");
            return true;
        } else {
            get().startService(new Intent(Intent.ACTION_MAIN).setClass(
                    get(), LinphoneService.class));
            LogUtils.debug("UnAuthLogic","isLinphoneServiceInited() false.");
            return false;
        }

    }


    /**
     * Acts only while the dial pad is showing. The hint is reset first so that updateBindState can
     * start it again for the new state.
     */
    public void onDeviceChanged(TallenoDevice newDevice) {
        if (isVisibleToUser()) {
            hideBindingHint();
            updateBindState(false);
        }
    }


    /**
     * The first call inflates the stub and sets up the dial pad once; later calls only make it
     * visible and rebind. The keyboard and an input filter both cap input at 11 characters, the
     * longest accepted number.
     */
    public void show() {
        if (rootView == null) {
            rootView = stubView.inflate();

            inputEditText = (ClearEditText) rootView.findViewById(R.id.home_et_no);

            keyboard = (CustomSoftKeyboard) rootView.findViewById(R.id.home_keyboard);

            callButton = (AppCompatImageButton) rootView.findViewById(R.id.home_acib_call);

            inputEditText.setByCustomKeyboard(true);
            inputEditText.setDelete(true);
            keyboard.setTargetView(inputEditText);
            keyboard.setMaxLength(11);
            // Formats up to four digits with the floor_name and room_name strings: "1" becomes
            // 1+floor, "12" becomes 12+floor, "123" becomes 12+floor+3+room, and "1234" becomes
            // 12+floor+34+room. Empty input and anything longer is returned unchanged.
            Translator translator = new Translator() {
                @Override
                public String translate(String source) {
                    String result = source;

                    if (!TextUtils.isEmpty(source)) {

                        StringBuilder sb = new StringBuilder();
                        int length = source.length();
                        if (length <= 4) {
                            String left = host.getContext().getString(R.string.floor_name);
                            String right = host.getContext().getString(R.string.room_name);

                            for (int i = 0;i < length; i++) {
                                sb.append(source.charAt(i));
                                // A single digit returns early with just the floor label.
                                if(length < 2){
                                    sb.append(left);
                                    return sb.toString();
                                }else if(length < 3){
                                    if(i == 1){
                                        sb.append(left);
                                    }
                                }else if(length < 4){
                                    if(i == 1 ){
                                        sb.append(left);
                                    }else if(i == 2){
                                        sb.append(right);
                                    }
                                }else{
                                    if(i == 1){
                                        sb.append(left);
                                    }else if(i == 3){
                                        sb.append(right);
                                    }
                                }

                            }

                            result =  sb.toString();
                        }

                    }

                    return result;
                }
            };
            keyboard.setInputParse(translator);
            inputEditText.setInputParse(translator);
            callButton.setOnClickListener(this);
            InputFilter[] filters = {new InputFilter.LengthFilter(11)};
            inputEditText.setFilters(filters);
            // The first-run guide is offered only when the stub is inflated, not on later show()
            // calls.
            showFirstGuide();
        }
        // After inflation, a ViewStub passes visibility on to the inflated view, so this also
        // undoes hide().
        stubView.setVisibility(View.VISIBLE);
        bindViews();
    }

    /**
     * Hides the dial pad if it has been inflated, along with both status texts.
     */
    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        bindStatusText.setVisibility(View.INVISIBLE);
        bindingText.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts the dots with the activity, but only while the dial pad is visible.
     */
    public void onResume() {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            showBindingHint();
        }
    }

    /**
     * Resets the dots when the activity pauses, but only while the dial pad is visible.
     */
    public void onPause() {
        if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
            hideBindingHint();
        }
    }


    public void refreshBindState() {
        if (isVisibleToUser()) {
            updateBindState(false);
        }
    }

    public boolean isVisibleToUser() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * True while the call chain or the building dialog is in progress.
     */
    public boolean isBusy() {
        return buildFlag != null && buildFlag.get() || registerFlag != null && registerFlag.get();
    }



    /**
     * Kept so the guide steps' click handlers can clean them up; secondGuide exists only after
     * showSecondGuide has run.
     */
    TourGuide firstGuide;
    TourGuide secondGuide;
    /**
     * Runs until the second step marks the guide finished. This step highlights the activity's
     * title view, and a tap on its tooltip moves on to the next step.
     */
    public void showFirstGuide() {
        if (!AppPrefs.isMainGuideFinished()) {
            TextView anchor = host.getActivity().getTitleView();
            Overlay overlay = new Overlay(false,
                    Color.parseColor("#A0000000"),
                    Overlay.Style.ROUNDED_RECTANGLE);
            overlay.setCornerRadius(host.getContext().getResources().getDimensionPixelSize(R.dimen.space45));
            overlay.setHolePadding(80,-5,80,25);
            firstGuide = TourGuide.init(host.getActivity())
                    .with(TourGuide.Technique.CLICK)
                    .setPointer(null)
                    .setToolTip(new GuideTip()
                            .setLayout(R.layout.layout_main_guide_step1)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showSecondGuide();
                                }
                            }))
                    .setOverlay(overlay).playOn(anchor);
        }
    }

    /**
     * Requires firstGuide from showFirstGuide, which it cleans up. This step highlights the input
     * field, and a tap on its tooltip records the guide as finished and starts the activity's
     * scan.
     */
    public void showSecondGuide() {
        firstGuide.cleanUp();
        Overlay overlay = new Overlay(false,
                Color.parseColor("#A0000000"),
                Overlay.Style.ROUNDED_RECTANGLE);
        overlay.setCornerRadius(host.getContext().getResources().getDimensionPixelSize(R.dimen.space45));
        overlay.setHolePadding(14,25,14,14);

        secondGuide = TourGuide.init(host.getActivity())
                .with(TourGuide.Technique.CLICK)
                .setPointer(null)
                .setToolTip(new GuideTip()
                        .setLayout(R.layout.layout_main_guide_step2)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                secondGuide.cleanUp();
                                AppPrefs.setMainGuideFinish(true);
                                host.getActivity().startScan();
                            }
                        }))
                .setOverlay(overlay).playOn(inputEditText);
    }

    /**
     * Only the call button is handled; its id goes to onCallClicked, and other views are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_acib_call:
                LogUtils.debug("UnAuthLogic","onClick() enter, home_acib_call.");
                onCallClicked();
                break;
            default:
                break;

        }

    }
}
