/*
 * Shows the panel for a visitor who holds an authorization. The view stub is inflated on the first
 * show, after which the panel shows the expiry text and two buttons. The open-door button starts
 * PassedActivity with the presenter's auth and device name. The re-call button stops the
 * AuthManager timer, removes the stored auth, detaches the activity's receivers and relaunches
 * home. Context, auth and expiry text all come from HomePresenter, and the expiry callbacks only
 * act while the panel is visible.
 */
package com.torsano.visitor.ui.component.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.torsano.visitor.R;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.HomeLauncher;
import com.torsano.visitor.ui.component.pass.PassedActivity;
import com.torsano.visitor.ui.component.timer.AuthManager;

public class AuthedPanel implements View.OnClickListener {
    /**
     * Null until the first show inflates the stub, so null doubles as the "not inflated yet" state
     * checked by show, hide and isVisible.
     */
    View panelView;
    HomePresenter presenter;

    ViewStub viewStub;
    
    TextView expireLabel;

    Button openDoorButton;

    Button reCallButton;

    public AuthedPanel(HomePresenter presenter, ViewStub viewStub) {
        this.presenter = presenter;
        this.viewStub = viewStub;
    }

    private void setupViews() {

    }

    private void openDoor() {
        Context context = presenter.getContext();
        Intent intent = new Intent(context, PassedActivity.class);
        // The auth and device name are read from the activity through the presenter at click time,
        // so they reflect the current selection.
        intent.putExtra("extra_auth_obj", presenter.getAuth());
        intent.putExtra("extra_device_name", presenter.getDeviceName());
        context.startActivity(intent);
    }

    private void reCall() {
        // The timer is stopped before the auth is removed, so it does not keep counting down an
        // auth that no longer exists.
        AuthManager.getInstance().requestStop();
        AppPrefs.removeAuth(presenter.getAuth());
        Context context = presenter.getContext();
        // Listeners are detached before the new home screen starts, so this finishing activity
        // stops reacting to scan, auth and bind broadcasts.
        presenter.getActivity().unregisterReceivers();
        // Passes the current device list to the relaunched home screen; the context is the
        // HomeActivity, which is why the cast to Activity on the next line holds.
        HomeLauncher.startHome(context, presenter.getActivity().getDeviceList());
        ((Activity) context).finish();
    }

    public void show() {
        // A ViewStub can only be inflated once, so inflation and the lookups of the label and
        // buttons run only on the first show.
        if (null == panelView) {
            panelView = viewStub.inflate();
            expireLabel = (TextView)panelView.findViewById(R.id.home_tv_effective_time);
            openDoorButton = (Button)panelView.findViewById(R.id.home_btn_open_door);
            reCallButton = (Button)panelView.findViewById(R.id.home_btn_re_call);

            openDoorButton.setOnClickListener(this);
            reCallButton.setOnClickListener(this);

            setupViews();
        }
        panelView.setVisibility(View.VISIBLE);
        // Buttons are re-enabled on every show, because showExpired leaves the open button disabled.
        if(presenter.hasValidAuth()) {
            setExpireText(presenter.getExpireText());
            reCallButton.setClickable(true);
            reCallButton.setEnabled(true);
            openDoorButton.setClickable(true);
            openDoorButton.setEnabled(true);
        }else{
            showExpired();
        }
        // AuthManager receives the current auth on every show, whether it is valid or not.
        AuthManager.getInstance().updateAuth(presenter.getAuth());
    }

    public void refreshExpire(Auth auth, String expire) {
        if (isVisible()) {
            setExpireText(expire);
        }
    }

    public void setExpireText(String expire) {
        // A null or empty expiry string keeps whatever text the label already shows.
        if (TextUtils.isEmpty(expire)) {
            return;
        }
        expireLabel.setText(String.format(expireLabel.getResources().getString(R.string.pass_effective_time), expire));
    }

    public void hide() {
        if (null != panelView) {
            panelView.setVisibility(View.GONE);
        }
    }

    public void onAuthExpired(Auth auth, String expire) {
        if (isVisible()) {
            showExpired();
        }
    }

    /**
     * Reads the label and buttons directly, so it must not be called before show has inflated
     * them; onAuthExpired guards this with isVisible.
     */
    public void showExpired() {
        expireLabel.setText(expireLabel.getResources().getString(R.string.expired));
        reCallButton.setClickable(true);
        reCallButton.setEnabled(true);
        openDoorButton.setClickable(false);
        openDoorButton.setEnabled(false);
    }

    /**
     * Returns false both before the first inflate and after hide.
     */
    public boolean isVisible() {
        return null != panelView && panelView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        if (R.id.home_btn_open_door == v.getId()) {
            openDoor();
        } else if (R.id.home_btn_re_call == v.getId()) {
            reCall();
        }
    }

}
