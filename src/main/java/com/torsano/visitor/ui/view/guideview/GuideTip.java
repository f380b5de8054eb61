/*
 * Builder-style holder of the tip's layout id and click listener, read directly by TourGuide; a
 * layout id of 0 means no tip view is inflated.
 */
package com.torsano.visitor.ui.view.guideview;

import android.view.View;

/**
 * 引导说明：一个布局和它的点击事件，显示在高亮区域的下方（下方放不下时在上方）
 */
public class GuideTip {

    int layoutId;
    View.OnClickListener onClickListener;

    public GuideTip setLayout(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public GuideTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
