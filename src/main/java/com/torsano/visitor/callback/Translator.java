package com.torsano.visitor.callback;

/**
 * 翻译转换工具
 */
public interface Translator {
    /**
     * 转译
     * @param input 输入
     * @return 转换结果
     */
    String translate(String input);
}
