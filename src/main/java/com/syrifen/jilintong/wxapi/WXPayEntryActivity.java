/*
 * Inherits all payment-result handling unchanged from the SDK activity of the same name.
 */
package com.syrifen.jilintong.wxapi;

public class WXPayEntryActivity extends dranerix.pipsdk.paychannel.wechat.WXPayEntryActivity {
}
