package com.torsano.visitor.callback;

import com.torsano.visitor.model.bean.SoftKeyboardKey;

/**
 *	按键事件监听
 */
public interface KeyboardListener {

    /**
     * 按键按下
     * @param key 按下的按键
     */
    void onKeyPressed(SoftKeyboardKey key);
}
