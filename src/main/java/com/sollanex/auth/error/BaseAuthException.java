/*
 * Checked exception base that only forwards its text to Exception.
 */
package com.sollanex.auth.error;

public class BaseAuthException extends Exception {

    /**
     * 自定义错误异常构造函数
     * 
     * @param text 自定义输入错误文本
     */
    public BaseAuthException(String text) {
        super(text);
    }
}
