/*
 * Holds the attribute id array a custom view reads its styled attributes with; each id's position
 * in the array is the index its value is read at.
 */
package com.torsano.visitor;

/**
 * 自定义控件的属性
 */
public class StyleAttrs {

    public static final class Styleable {
        /**
         * SignalView: 0 亮格颜色, 1 暗格颜色, 2 格宽, 3 格间距（res/values/attrs.xml，按资源id升序）
         */
        public static final int[] Signal = {R.attr.signalFocusColor, R.attr.signalNormalColor,
                R.attr.signalGridWidth, R.attr.signalGridSpace};
    }
}
