/*
 * Maps status-word codes, four-digit strings such as "6983", to Chinese messages. The map is
 * filled once in the static block and is read only through getMessage.
 */
package com.sollanex.tkb.btjar.util;

import java.util.HashMap;
import java.util.Map;

public class StatusWordMessages {

    /**
     * A HashMap, so a later put with the same key replaces the earlier value. Codes with a blank
     * message behave in getMessage like codes that are absent.
     */
    private static Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("6200", "");
        MESSAGES.put("6281", "警告 回送数据可能");
        MESSAGES.put("6282", "");
        MESSAGES.put("6283", "警告 选中的文件无效");
        MESSAGES.put("6284", "");
        MESSAGES.put("6300", "");
        MESSAGES.put("", "");
        MESSAGES.put("6400", "状态标志位没有变");
        MESSAGES.put("6581", "");
        MESSAGES.put("6700", "");
        MESSAGES.put("6882", "不支持安全报文");
        MESSAGES.put("6981", "命令与文件结构不相容，当前文件非所需文件");
        MESSAGES.put("6982", "您操作条件（AC）不满足，没有校验PIN");
        MESSAGES.put("6983", "您的卡已被锁定 请联系发卡方解锁");
        MESSAGES.put("6984", "随机数无效，引用的数据无效");
        MESSAGES.put("6985", "使用条件不满足");
        MESSAGES.put("6986", "不满足命令执行条件（不允许的命令，INS有错）");
        MESSAGES.put("6987", "");
        MESSAGES.put("6988", "");
        MESSAGES.put("", "");
        MESSAGES.put("", "数据域参数不正确");
        MESSAGES.put("", "功能不支持；创建不允许；目录无效；应用锁定");
        MESSAGES.put("", "该文件未找到");
        MESSAGES.put("", "该记录未找到");
        MESSAGES.put("", "文件预留空间不足");
        MESSAGES.put("", "");
        MESSAGES.put("", "引用数据未找到");
        MESSAGES.put("", "");
        MESSAGES.put("", "");
        MESSAGES.put("", "不支持的类：CLA有错");
        MESSAGES.put("", "");
        MESSAGES.put("", "");
        MESSAGES.put("", "不支持的指令代码");
        MESSAGES.put("9301", "");
        MESSAGES.put("9302", "");
        MESSAGES.put("9303", "应用被永久锁定");
        MESSAGES.put("9401", "交易金额不足");
        MESSAGES.put("9402", "交易计数器达到最大值");
        MESSAGES.put("9403", "密钥索引不支持");
        MESSAGES.put("9406", "");
        MESSAGES.put("6900", "");
        MESSAGES.put("6901", "命令不接受（无效状态）");
        MESSAGES.put("", "正常 需发GET RESPONSE命令");
        MESSAGES.put("6600", "接收通讯超时");
        MESSAGES.put("6601", "");
        MESSAGES.put("6602", "");
        MESSAGES.put("6603", "");
        MESSAGES.put("6604", "");
        MESSAGES.put("", "");
        MESSAGES.put("", "");
        MESSAGES.put("", "用户密钥验证失败");

        // 自定义状态码

        MESSAGES.put("1000", "暂不支持该类卡");
        MESSAGES.put("1001", "");
        MESSAGES.put("1002", "连接保持失败，卡片已经离开");
        MESSAGES.put("1003", "数据回复不完整");
        MESSAGES.put("1004", "数据发送失败");
        MESSAGES.put("1005", "");
        MESSAGES.put("1006", "当前界面状态无法执行次操作");

        MESSAGES.put("1007","");
        MESSAGES.put("9998","");
        MESSAGES.put("9999","设备已经断开连接");
        MESSAGES.put("1011","");
        MESSAGES.put("1012","");
        MESSAGES.put("1013","");
        MESSAGES.put("1014","数据长度错误");
        MESSAGES.put("1015","");
        MESSAGES.put("1016","");
        MESSAGES.put("1017","读取数据长度错误");

    }

    /**
     * Returns null for a null or empty sw. It returns an empty string for an unknown code or one
     * whose message is blank, and otherwise the stored text: "9999" yields the device-disconnected
     * message.
     */
    public static String getMessage(String sw) {
        String msg = null;
        if (sw != null && sw.length() != 0) {
            // The code is uppercased before lookup, so a stored key containing letters must be
            // uppercase to match.
            msg = MESSAGES.get(sw.toUpperCase());
            // Whitespace-only messages count as blank too.
            if (msg == null || msg.trim().length() == 0) {
                msg = "";
            }
        }
        return msg;
    }
}
