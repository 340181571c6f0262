/*
 * Collects the tag bytes, parameter bytes and fixed byte sequences that the parsers and command
 * builders in this package compare against or write. Values of 0x80 and above are cast to byte and
 * so are negative, which lets them serve as case labels in switch statements on raw byte arrays.
 */
package com.solrilio.transit.crs;

public class CardConstants
{
    public static final byte TAG_9F = (byte) 0x9F;

    public static final byte PREFERRED_NAME_TAG = (byte) 0x12;

    public static final byte PRIORITY_TAG = (byte) 0x87;

    public static final byte FCI_PROPRIETARY_TAG = (byte) 0xA5;

    public static final byte FCI_ISSUER_TAG = (byte) 0xBF;

    public static final byte TAG_0C = (byte) 0x0C;

    public static final byte FCI_TEMPLATE_TAG = (byte) 0x6F;

    public static final byte DF_NAME_TAG = (byte) 0x84;

    public static final byte TAG_40 = (byte) 0x40;

    /* 选择命令 tag */
    public static final byte SELECT_TAG = (byte) 0xA4;

    /**
     * CMD_F5 to CMD_F8 hold the values ApduBuilder writes as literals: F5 and F6 as GET DATA P1,
     * F7 and F8 as the outer tag of its store commands.
     */
    public static final byte CMD_F5 = (byte) 0xF5;

    public static final byte CMD_F6 = (byte) 0xF6;

    public static final byte CMD_F7 = (byte) 0xF7;

    public static final byte CMD_F8 = (byte) 0xF8;

    public static final byte P2_TYPE_3 = (byte) 0x03;

    public static final byte P2_TYPE_4 = (byte) 0x04;

    public static final short SW_PREFIX_7700 = (short) 0x7700;

    public static final byte[] VERSION = new byte[] { (byte) 0x76, (byte) 0x31, (byte) 0x2e, (byte) 0x30,
            (byte) 0x2e, (byte) 0x30 };

    /* 记录类型TAG,固定为0x4F */
    public static final byte AID_TAG = (byte) 0x4F;

    public static final byte STORE_DATA_CLA = (byte) 0xE2;

    public static final byte[] PROXY_APP_NAME = new byte[] { 0x54, 0x72, 0x61, 0x6E, 0x73, 0x69, 0x74, 0x2E, 0x50,
            0x72, 0x6F, 0x78, 0x79, 0x44, (byte) 0x30 };

    public static final byte TAG_7A = (byte) 0x7A;

    public static final byte[] PSE_NAME = new byte[] { 0x52, 0x48, 0x47, 0x2E, 0x50, 0x53, 0x45, 0x2E, 0x44, 0x44,
            0x46 };

    /**
     * TAG_9A and TAG_9A_ALT hold the same value.
     */
    public static final short TAG_9A = (short) 0x009A;

    public static final short TAG_9A_ALT = (short) 0x9A;

    /**
     * Not final, so any code can reassign it at run time.
     */
    public static String AID_STRING = "A00000015143525300";

    public static final short TAG_9C = (short) 0x009C;

    public static final byte TAG_08 = (byte) 0x08;

    /* 记录模板TAG for transit */
    public static final byte RECORD_TEMPLATE_TAG = (byte) 0x70;

    /**
     * -0x69 as a byte is 0x97.
     */
    public static final byte TAG_97 = (byte) -0x69;

    public static final byte APP_TEMPLATE_TAG = (byte) 0x61;

    /**
     * Same value as AID_TAG.
     */
    public static final byte AID_DO_TAG = (byte) 0x4F;

    public static final byte LABEL_TAG = (byte) 0x50;

    public static final byte TAG_55 = (byte) 0x55;

    public static final byte RESPONSE_TEMPLATE_TAG = (byte) 0x77;

    public static final byte TAG_66 = (byte) 0x66;

}
