/*
 * Builds a guide from chained setters and, in playOn, adds a full-screen GuideView on top of the
 * activity's decor view. The view tracks the target's position on every pre-draw, lays out the tip
 * around the resulting hole, paints the mask outside it and decides which touches fall through.
 * The tip is read only when GuideView is constructed, but technique and overlay are read live, so
 * later changes to them take effect.
 */
package com.torsano.visitor.ui.view.guideview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 新手引导：在界面最上层盖一层遮罩，高亮目标控件并显示说明。
 * 用法：TourGuide.init(activity).with(..).setPointer(..).setToolTip(..).setOverlay(..).playOn(target)，结束时 cleanUp()。
 */
public class TourGuide {

    /**
     * When technique is null, touches inside the hole are not passed through to the target.
     */
    public enum Technique {
        /**
         * 点击高亮区域时点击落到目标控件上
         */
        CLICK
    }

    private Activity activity;
    private Technique technique;
    private GuidePointer pointer;
    private GuideTip toolTip;
    private Overlay overlay;
    private GuideView guideView;

    public static TourGuide init(Activity activity) {
        TourGuide guide = new TourGuide();
        guide.activity = activity;
        return guide;
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(GuidePointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(GuideTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        guideView = new GuideView(activity, target);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(guideView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public void cleanUp() {
        if (guideView != null && guideView.getParent() != null) {
            // Unregisters the pre-draw callback so the removed view stops recomputing its hole.
            guideView.getViewTreeObserver().removeOnPreDrawListener(guideView);
            ((ViewGroup) guideView.getParent()).removeView(guideView);
        }
        // A second call finds guideView null and does nothing.
        guideView = null;
    }

    @SuppressLint("ViewConstructor")
    private class GuideView extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

        private View target;
        private View tipView;
        private RectF hole = new RectF();
        private Path path = new Path();
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int[] location = new int[2];

        GuideView(Context context, View target) {
            super(context);
            this.target = target;
            // FrameLayout skips onDraw by default, and without this line the mask would never be
            // painted.
            setWillNotDraw(false);
            if (toolTip != null && toolTip.layoutId != 0) {
                // Passing this as the parent gives the tip FrameLayout layout params without
                // attaching it; addView attaches it next.
                tipView = LayoutInflater.from(context).inflate(toolTip.layoutId, this, false);
                tipView.setOnClickListener(toolTip.onClickListener);
                addView(tipView);
            }
            // Runs before every frame, so the hole follows the target when it moves or scrolls.
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        /**
         * 目标在本视图中的位置，加上遮罩的扩边
         */
        private boolean updateHole() {
            // The target's window position minus this view's window position gives the target's
            // position in local coordinates; for example a target at (100, 300) with this view at
            // (0, 0) and padding 8 on all sides gives a hole of 92, 292 to 108 + width, 308 +
            // height.
            target.getLocationInWindow(location);
            float left = location[0], top = location[1];
            getLocationInWindow(location);
            left -= location[0];
            top -= location[1];
            RectF rect = new RectF(left, top, left + target.getWidth(), top + target.getHeight());
            if (overlay != null) {
                rect.left -= overlay.paddingLeft;
                rect.top -= overlay.paddingTop;
                rect.right += overlay.paddingRight;
                rect.bottom += overlay.paddingBottom;
            }
            // Returning false when nothing moved keeps onPreDraw from requesting a layout on every
            // frame.
            if (rect.equals(hole)) {
                return false;
            }
            hole.set(rect);
            return true;
        }

        @Override
        public boolean onPreDraw() {
            if (updateHole()) {
                requestLayout();
                invalidate();
            }
            // Returning true lets the frame draw.
            return true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // FrameLayout's own child layout is not run; the tip is the only child placed, and it
            // is placed here.
            updateHole();
            if (tipView != null) {
                int width = tipView.getMeasuredWidth();
                int height = tipView.getMeasuredHeight();
                // Centres the tip on the hole, clamped to [0, width - tipWidth]; a hole centred at
                // 50 with a 200 px tip gives -50, clamped to 0.
                int x = (int) Math.max(0, Math.min(hole.centerX() - width / 2, getWidth() - width));
                // The tip goes below the hole if it fits; with a height of 1920, a hole bottom of
                // 1800 and a tip of 300, it goes above, at hole.top - 300.
                int y = hole.bottom + height <= getHeight() ? (int) hole.bottom : (int) hole.top - height;
                tipView.layout(x, y, x + width, y + height);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Without an overlay nothing is painted, but the tip is still shown.
            if (overlay == null) {
                return;
            }
            path.reset();
            path.addRoundRect(hole, overlay.cornerRadius, overlay.cornerRadius, Path.Direction.CW);
            // Inverse fill paints everything outside the rounded rectangle, leaving the hole
            // clear.
            path.setFillType(Path.FillType.INVERSE_WINDING);
            paint.setColor(overlay.backgroundColor);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Returning false means this view did not handle the touch, so the decor view offers
            // it to the views beneath, and a touch in the hole reaches the target.
            if (technique == Technique.CLICK && hole.contains(event.getX(), event.getY())
                    && !isOnTip(event)) {
                return false;
            }
            return super.dispatchTouchEvent(event);
        }

        private boolean isOnTip(MotionEvent event) {
            // Right and bottom edges are exclusive.
            return tipView != null && event.getX() >= tipView.getLeft() && event.getX() < tipView.getRight()
                    && event.getY() >= tipView.getTop() && event.getY() < tipView.getBottom();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true consumes the touch and blocks the views below; returning false lets
            // it fall through.
            return overlay != null && overlay.disableClick;
        }
    }
}
