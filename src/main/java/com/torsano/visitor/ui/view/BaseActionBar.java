/*
 * Custom action bar that inflates its layout into itself. It exposes a left strip and a right
 * strip for callers to fill with clickable items, plus a divider whose visibility can be changed.
 * Every constructor stores the context and runs init, which sets up the strips and the padding
 * unit that the add methods rely on.
 */
package com.torsano.visitor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsano.visitor.R;
import com.torsano.visitor.utils.DeviceUtils;

/**
 * 基础ActioBar
 */
public class BaseActionBar extends RelativeLayout {
    private Context context;
    private LayoutInflater inflater;
    private LinearLayout leftLayout;
    /* 右边布局 */
    private LinearLayout rightLayout;
    /* 分割线 */
    private TextView lineView;
    /* 弹出框 */
    private PopupWindow popupWindow = null;
    //边距
    private int padding = 0;

    public BaseActionBar(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public BaseActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public BaseActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    //初始化
    public void init() {
        //初始化布局
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this view and returns this
        // same layout, so the lookups below search inside it.
        RelativeLayout actionBarView = (RelativeLayout) inflater.inflate(R.layout.view_actionbar_base, this);
        rightLayout = (LinearLayout) actionBarView.findViewById(R.id.ll_right);
        leftLayout = (LinearLayout) actionBarView.findViewById(R.id.ll_left);
        lineView = (TextView) actionBarView.findViewById(R.id.line_actionbar_base);

        // One padding unit from DeviceUtils.dpToPx for 6; right-side items get it once on each
        // side, left-side items twice, and the right strip gets it again at its trailing edge.
        padding = DeviceUtils.dpToPx(context, 6);
        rightLayout.setPadding(0, 0, padding, 0);
    }

    /**
     * 向左边加入View
     *
     * @param v             一个View，目前支持ImageView，TextView
     * @param srcOrPro      TextView为Res，ImageView为Drawable
     * @param clickListener 点击监听
     */
    public void addLeftView(View v, int srcOrPro, OnClickListener clickListener) {
        // Matches the exact class name, so a subclass such as an AppCompat widget gets no image or
        // text set here but is still padded, added and wired.
        if (v.getClass().getName().equals("android.widget.ImageView")) {
            //设置图片
            ((ImageView) v).setImageDrawable(context.getResources().getDrawable(srcOrPro));
        } else if (v.getClass().getName().equals("android.widget.TextView")) {
            //设置文字
            ((TextView) v).setText(context.getResources().getString(srcOrPro));
        }
        //布局参数
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        //设置边距
        v.setPadding(padding * 2, 0, padding * 2, 0);
        //添加到布局中
        leftLayout.addView(v, params);
        //设置点击事件
        v.setOnClickListener(clickListener);
    }

    /**
     * 添加右边菜单
     *
     * @param v             一个View，目前支持ImageView，TextView
     * @param clickListener 点击监听
     */
    public void addRightView(View v, OnClickListener clickListener) {
        // No content is set here; the caller passes a ready view, which is as wide as its content
        // and fills the strip's height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        v.setPadding(padding, 0, padding, 0);
        rightLayout.addView(v, params);
        v.setOnClickListener(clickListener);
    }

    //返回左边布局
    public LinearLayout getLeftLayout() {
        // Returns the field in both branches; it is null only if init did not find the strip in
        // the layout.
        if (leftLayout != null) {
            return leftLayout;
        }
        return null;
    }

    //返回右边布局
    public LinearLayout getRightLayout() {
        if (rightLayout != null) {
            return rightLayout;
        }
        return null;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setLineVisible(int visible) {
        lineView.setVisibility(visible);
    }
}
