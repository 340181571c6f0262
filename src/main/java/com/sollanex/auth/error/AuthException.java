/*
 * Checked exception carrying the message reported to the listener.
 */
package com.sollanex.auth.error;

public class AuthException extends BaseAuthException {

    /**
     * 自定义错误异常构造函数
     * 
     * @param text 自定义输入错误文本
     */
    public AuthException(String text) {
        super(text);
    }

}
