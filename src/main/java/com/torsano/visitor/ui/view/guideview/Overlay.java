/*
 * Settings for TourGuide's mask: its colour, click blocking, corner radius and how far the hole
 * extends past the target. TourGuide reads these fields on every layout, draw and touch.
 */
package com.torsano.visitor.ui.view.guideview;

/**
 * 引导遮罩：整屏背景色，目标处留出一个高亮区域
 */
public class Overlay {

    public enum Style {
        /**
         * TourGuide draws a rounded rectangle whatever the style field holds.
         */
        ROUNDED_RECTANGLE
    }

    /**
     * 为 true 时遮罩拦截高亮区域以外的点击
     */
    boolean disableClick;
    /**
     * Colour painted over everything outside the hole.
     */
    int backgroundColor;
    Style style;
    /**
     * Defaults to 0, which gives square corners.
     */
    int cornerRadius;
    int paddingLeft, paddingTop, paddingRight, paddingBottom;

    public Overlay(boolean disableClick, int backgroundColor, Style style) {
        this.disableClick = disableClick;
        this.backgroundColor = backgroundColor;
        this.style = style;
    }

    /**
     * 高亮区域的圆角半径（像素）
     */
    public Overlay setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    /**
     * 高亮区域在目标四边之外再扩出的像素，负数向内收
     */
    public Overlay setHolePadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        return this;
    }
}
