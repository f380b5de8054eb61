package com.torsano.visitor.ui.view.guideview;

/**
 * 引导中指向目标的标记。首页的引导不使用标记（传 null）。
 */
public class GuidePointer {
}
