/*
 * Connects HomeActivity to its two panels, the unauthorized view and AuthedPanel. setPanelVisible
 * shows one and hides the other, based on whether the auth's expiry time is still in the future.
 * Both panels read auth, device and context through this presenter, which in turn reads them from
 * the activity's fields. An auth change relaunches the home screen if the activity is visible, and
 * otherwise swaps the panels in place.
 */
package com.torsano.visitor.ui.component.home;

import android.content.Context;
import android.view.ViewStub;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.ui.component.HomeLauncher;
import com.torsano.visitor.ui.component.timer.AuthManager;
import com.torsano.visitor.utils.TimeUtils;

public class HomePresenter {
    HomeActivity activity;
	
    /**
     * 未授权的展示页面
     */
    UnAuthCallPresenter unauthView;

    /**
     * 已授权的展示页面
     */
    AuthedPanel authedPanel;


    /**
     * The initial panel is picked right away, so the activity must have its auth loaded before it
     * builds this presenter.
     */
    public HomePresenter(HomeActivity activity, ViewStub stubUnauth, ViewStub stubAuthed) {
        this.activity = activity;
        unauthView = new UnAuthCallPresenter(this, stubUnauth);
        authedPanel = new AuthedPanel(this, stubAuthed);
        setPanelVisible(hasValidAuth());
    }

    public TallenoDevice getSelectedDevice() {
        return activity.getSelectedDevice();
    }

    public void updateDevice(TallenoDevice selectedDevice) {
        unauthView.onDeviceChanged(selectedDevice);
    }

    public void updateAuth(Auth auth) {
        // When visible, it stops the timer, detaches receivers, relaunches home with the current
        // device list and finishes; when hidden, it only swaps panels.
        if(activity.isActivityVisible()){
            AuthManager.getInstance().requestStop();
            getActivity().unregisterReceivers();
            HomeLauncher.startHome(activity, activity.getDeviceList());
            activity.finish();
        }else{
            setPanelVisible(isAuthValid(auth));
        }
    }

    public void onAuthUpdate(Auth auth, String expire) {
        authedPanel.refreshExpire(auth, expire);
    }

    public void setPanelVisible(boolean showAuthPanel) {
        if (showAuthPanel) {
            authedPanel.show();
            unauthView.hide();
        } else {
            // Hiding the auth panel also stops the AuthManager timer, which AuthedPanel.show
            // otherwise keeps updated.
            AuthManager.getInstance().requestStop();
            authedPanel.hide();
            unauthView.show();
        }
    }

    public String getDeviceName() {
        TallenoDevice device = activity.getSelectedDevice();
        return device == null ? null : device.getDeviceName();
    }

    public void onAuthExpire(Auth auth) {
        // This may relaunch home first; the expired state is then applied only if the auth panel
        // is still visible. A null auth is formatted as time 0.
        updateAuth(auth);
        authedPanel.onAuthExpired(auth, TimeUtils.formatTime(auth == null ? 0 : auth.getExpireTime()));
    }

    public Auth getAuth() {
        return activity.getAuth();
    }

    public boolean isAuthValid(Auth auth) {
        // The expiry must lie strictly in the future: an expiry time equal to the current
        // millisecond counts as invalid.
        return auth != null && (auth.getExpireTime() - System.currentTimeMillis() > 0);
    }

    public boolean hasValidAuth() {
        return isAuthValid(getAuth());
    }

    public String getExpireText() {
        Auth auth = getAuth();
        return auth == null ? null : TimeUtils.formatTime(auth.getExpireTime());
    }

    public Context getContext() {
        return activity;
    }

    public HomeActivity getActivity() {
        return activity;
    }

    public int getDeviceCount() {
        return activity.getDeviceCount();
    }

    public void resumeView() {
        unauthView.refreshBindState();
    }

    public void onResume() {
        unauthView.onResume();
    }

    public void onPause() {
        unauthView.onPause();
    }

    public boolean isScanning() {
        // Reports scanning only when the unauthorized view is visible and busy; in every other
        // case it returns false.
        return null != unauthView && unauthView.isVisibleToUser() ? unauthView.isBusy() : false;
    }

    public void onTitleClick() {
        // The second guide is shown only while the unauthorized view is visible.
        if (null != unauthView && unauthView.isVisibleToUser()) {
            unauthView.showSecondGuide();
        }
    }

}
