/*
 * Base screen whose onCreate makes the status bar transparent, sets the subclass layout,
 * optionally inserts a custom action bar, then calls initViews and initData in that order.
 * Subclasses steer the bar through getActionBarType and the size, color and background hooks. The
 * bar, title view and back button exist only when that type is DEFAULT. A destroyed flag set in
 * onDestroy lets asynchronous callers check whether the screen is gone.
 */
package com.torsano.visitor.base;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsano.visitor.R;
import com.torsano.visitor.ui.view.BaseActionBar;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.LogUtils;
import com.torsano.visitor.utils.StatusBarHelper;

/**
 * 界面组件的基类。
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * 自定义ActionBar
     */
    public enum ActionBarType {
        NONE,       /** 不包含ActionBar */
        DEFAULT     /** 包含默认ActionBar */
    }

    protected BaseActionBar actionBar;
    protected ImageView backButton;
    protected TextView titleView;
    protected TextView rightView;
    private boolean destroyed = false;
    /**
     * Starts as NONE and is overwritten in onCreate from getActionBarType, before attachActionBar
     * reads it.
     */
    protected ActionBarType actionBarType = ActionBarType.NONE;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LogUtils.debug("BaseActivity", "onBackPressed() enter.");
    }

    /**
     * 布局id
     */
    protected abstract int getLayoutId();
    /**
     * 初始化views
     * @param savedInstanceState
     */
    protected abstract void initViews(Bundle savedInstanceState);
    /**
     * 初始化数据
     * @param savedInstanceState
     */
    protected abstract void initData(Bundle savedInstanceState);


    /**
     * 获取ActionBar类型
     */
    protected ActionBarType getActionBarType() {
        // Returning DEFAULT makes onCreate build the custom bar; with NONE, actionBar and
        // titleView stay null, so setTitleRes, addRightView and setLineVisible must not be called.
        return ActionBarType.NONE;
    }

    protected int getRightTextSize() {
        // Passed to TextView.setTextSize, which reads the value as scaled pixels (sp).
        return 16;
    }

    protected int getRightTextColor() {
        // A color resource id, resolved through getResources().getColor in addRightView.
        return R.color.font_special;
    }

    protected int getTitleSize() {
        return 18;
    }

    /**
     * 设置背景资源
     */
    protected void setActionBarBackground() {
        actionBar.setBackgroundResource(R.drawable.background_primary_gradient);
    }

    /**
     * 添加默认的返回按钮
     */
    protected void initBackButton() {
        backButton = new ImageView(this);
        // The click goes through onBackPressed, so a subclass override of back handling also
        // applies to this button.
        actionBar.addLeftView(backButton, R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.this.onBackPressed();
            }
        });
    }

    /**
     * 设置标题
     * @param titleRes
     */
    protected void setTitleRes(int titleRes) {
        titleView.setText(getString(titleRes));
    }

    /**
     * 获取标题字体颜色
     * @return
     */
    protected int getTitleTextColor() {
        return R.color.font_primary;
    }

    /**
     * strRes is a string resource id; each call adds a new TextView to the bar's right side and
     * points rightView at the newest one.
     */
    public void addRightView(int strRes, View.OnClickListener onClickListener) {
        rightView = new TextView(this);
        rightView.setText(strRes);
        rightView.setGravity(Gravity.CENTER_VERTICAL);
        actionBar.addRightView(rightView, onClickListener);
        rightView.setTextColor(getResources().getColor(getRightTextColor()));
        rightView.setTextSize(getRightTextSize());
    }

    public TextView getTitleView() {
        return titleView;
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    protected void setActionBarHeight(int pixel) {
        // Only the left and right layouts and the title view get the height; titleView is set
        // whenever actionBar is, because setupActionBar assigns both.
        if(actionBar != null) {
            ViewGroup.LayoutParams rightParams = actionBar.getRightLayout().getLayoutParams();
            rightParams.height = pixel;
            actionBar.getRightLayout().setLayoutParams(rightParams);
            ViewGroup.LayoutParams leftParams = actionBar.getLeftLayout().getLayoutParams();
            leftParams.height = pixel;
            actionBar.getLeftLayout().setLayoutParams(leftParams);
            ViewGroup.LayoutParams titleParams = titleView.getLayoutParams();
            titleParams.height = pixel;
            titleView.setLayoutParams(titleParams);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the window flags are in place when the layout is
        // attached.
        setTranslucentStatusBar();
        setContentView(getLayoutId());
        // Read before attachActionBar and initViews, so subclass code in initViews can already use
        // actionBar and titleView when the type is DEFAULT.
        actionBarType = getActionBarType();
        attachActionBar();
        initViews(savedInstanceState);
        initData(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so code running during teardown already sees
        // isActivityDestroyed return true.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * 将自定义的actionbar动态添加到内容布局最上层
     */
    private void attachActionBar() {
        switch (actionBarType) {
            case DEFAULT:
                ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                // The decor view's first child holds the window content; the bar is inserted into
                // it at index 1, after its first child.
                ViewGroup contentRoot = (ViewGroup) decorView.getChildAt(0);
                setupActionBar(contentRoot);
                contentRoot.addView(actionBar, 1);
                actionBar.setLineVisible(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void setupActionBar(ViewGroup root) {
        // Inflated with the root for layout params but not attached (false); addView in
        // attachActionBar attaches it.
        actionBar = (BaseActionBar) LayoutInflater.from(this).inflate(R.layout.view_actionbar_custom, root, false);
        setActionBarBackground();

        titleView = (TextView) actionBar.findViewById(R.id.tv_title);
        // Starts from the activity's own title; setTitleRes can replace it later.
        titleView.setText(getTitle());
        titleView.setTextSize(getTitleSize());
        titleView.setTextColor(getResources().getColor(getTitleTextColor()));
        initBackButton();
        // 支持透明状态栏时，为状态栏高度添加padding
        if (DeviceUtils.isAtLeastLollipop()) {
            int statusBarHeight = DeviceUtils.getStatusBarHeight(getResources());
            // setTranslucentStatusBar lets content draw under the status bar on the same API
            // levels, so this top padding keeps the bar's views below it.
            actionBar.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    protected void setLineVisible(int visible) {
        actionBar.setLineVisible(visible);
    }

    public void showToast(String msg) {
        DeviceUtils.showToast(this, msg);
    }

    public void showToast(int resId) {
        DeviceUtils.showToast(this, resId);
    }

    /**
     * 系统支持时，使用透明状态栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatusBar() {
        // setStatusBarColor needs API 21, so all of these window changes run only on Lollipop or
        // later.
        if (DeviceUtils.isAtLeastLollipop()) {
            Window window = getWindow();
            // 清除半透明标志
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Draw over status bar
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            StatusBarHelper statusBarHelper = new StatusBarHelper(this);
            statusBarHelper.setTranslucent(true);
            statusBarHelper.setColor(Color.TRANSPARENT);
        }
    }
}
