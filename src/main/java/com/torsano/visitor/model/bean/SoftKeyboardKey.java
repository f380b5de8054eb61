/*
 * One soft keyboard key: its display name, the value it enters, and an optional image resource id.
 */
package com.torsano.visitor.model.bean;

/**
 * 软键盘按键
 */
public class SoftKeyboardKey {

    private String name;
    private String value;
    /**
     * 按键图片，0 表示没有图片
     */
    private int drawableId;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
