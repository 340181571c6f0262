/*
 * Holds one card application's AID, label, preferred name, priority, raw data and state. It is
 * filled either by parseFci from a 0x61 application template or through the setters, and buildFci
 * writes AID, label and priority back out as tag-length-value bytes. The string getters decode
 * with UTF-8.
 */
package com.solrilio.transit.crs;

import com.zallerix.rfcepayment.util.ByteUtil;

import java.io.UnsupportedEncodingException;

public class AppRecord
{
    private byte[] label;

    private byte[] preferredName;

    private byte[] aid;

    private byte[] rawData;

    private byte priority;

    /**
     * Starts at -1 and changes only through setState.
     */
    private int state = -1;

    /**
     * Returns null when no raw data is set. Java requires UTF-8 support on every platform, so the
     * fallback with the default charset is not expected to run.
     */
    public String getRawText()
    {
        if (null == rawData)
        {
            return null;
        }

        String rawText = null;
        try
        {
            rawText = new String(rawData, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            rawText = new String(rawData);
        }
        return rawText;
    }

    /**
     * Bytes before the first 0x61 are skipped one at a time; if none is found the result is
     * source.length. Inside the template one length byte and one tag byte are skipped without
     * checking, then come AID length and AID, an optional 0x50 label, an optional 9F 12 preferred
     * name and an optional 87 priority. Length bytes are read as signed, and each optional check
     * reads source[pos] without a bounds test, so data ending right after an item throws
     * ArrayIndexOutOfBoundsException.
     */
    public short parseFci(byte[] source, short offset)
    {
        short pos = offset;
        while (pos < source.length)
        {
            switch (source[pos++])
            {
            /* 应用模板 */
            case CardConstants.APP_TEMPLATE_TAG:
            {
                /* len */
                pos++;
                /* tag 0x4F */
                pos++;
                /* aid */
                short aidLengthPos = pos++;
                short dediAppAidValueStartPos = pos;
                aid = new byte[source[aidLengthPos]];
                System.arraycopy(source, dediAppAidValueStartPos, aid, 0, aid.length);
                pos = (short) (dediAppAidValueStartPos + aid.length);
                /* label */
                if (source[pos] == CardConstants.LABEL_TAG)
                {
                    pos++;
                    short appLabelLengthPos = pos++;
                    short appLabelValueStartPos = pos;
                    label = new byte[source[appLabelLengthPos]];
                    System.arraycopy(source, appLabelValueStartPos, label, 0, label.length);
                    pos = (short) (appLabelValueStartPos + label.length);
                }
                if (source[pos] == CardConstants.TAG_9F)
                {
                    pos++;
                    if (source[pos] == CardConstants.PREFERRED_NAME_TAG)
                    {
                        pos++;
                        short preferredNameLengthPos = pos++;
                        short preferredNameValueStartPos = pos;
                        preferredName = new byte[source[preferredNameLengthPos]];
                        System.arraycopy(source, preferredNameValueStartPos, preferredName, 0, preferredName.length);
                        pos = (short) (preferredNameValueStartPos + preferredName.length);
                    }
                }
                if (source[pos] == CardConstants.PRIORITY_TAG)
                {
                    // Skips the 0x87 tag and its length byte; the length is not checked and
                    // exactly one priority byte is read.
                    pos += 2;
                    short priorityValuePos = pos++;
                    priority = source[priorityValuePos];
                }
                // Steps back so the result is the index of the last byte consumed, not the next
                // one; for 61 LL 4F 05, a 5-byte AID, 50 02 and two label bytes, then 87 01 01,
                // the priority sits at index 15 and 15 is returned.
                pos--;
                return pos;
            }
            default:
                break;
            }
        }
        return pos;
    }

    public void setPriority(byte priority)
    {
        this.priority = priority;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * The 20 limit counts String characters, not encoded bytes, and encoding uses the platform
     * default charset.
     */
    public void setLabel(String labelStr)
    {
        if (labelStr.length() > 20)
        {
            label = labelStr.substring(0, 20).getBytes();
        }
        else
        {
            label = labelStr.getBytes();
        }
    }

    public void setRawData(byte[] rawData)
    {
        this.rawData = rawData;
    }

    public void setLabel(byte[] label, int offset, int length)
    {
        this.label = new byte[length];
        System.arraycopy(label, offset, this.label, 0, length);
    }

    public int getState()
    {
        return state;
    }

    public void setPreferredName(String preferredNameStr)
    {
        if (preferredNameStr.length() > 32)
        {
            preferredName = preferredNameStr.substring(0, 32).getBytes();
        }
        else
        {
            preferredName = preferredNameStr.getBytes();
        }
    }

    public void setAid(byte[] aid, int offset, int length)
    {
        this.aid = new byte[length];
        System.arraycopy(aid, offset, this.aid, 0, length);
    }

    /**
     * label must already be set, since decoding a null array throws NullPointerException.
     */
    public String getLabel()
    {
        String labelStr = null;
        try
        {
            labelStr = new String(label, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            labelStr = new String(label);
        }
        return labelStr;
    }

    /**
     * If ByteUtil.hexToByteArray throws, the stack trace is printed and the previous AID stays.
     */
    public void setAidHex(String aidStr)
    {
        try
        {
            aid = ByteUtil.hexToByteArray(aidStr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getPreferredName()
    {
        String preferredNameStr = null;
        try
        {
            preferredNameStr = new String(preferredName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            preferredNameStr = new String(preferredName);
        }
        return preferredNameStr;
    }

    public String getAidHex()
    {
        if (null != aid)
        {
            return ByteUtil.byteArrayToHex(aid);
        }
        return null;
    }

    public byte getPriority()
    {
        return priority;
    }

    /**
     * aid and label must be non-null. The size is 2 + AID + 2 + label + 3, so a 9-byte AID and a
     * 4-byte label give 20 bytes; preferred name, raw data and state are not written, and lengths
     * go out as single bytes.
     */
    public byte[] buildFci()
    {
        byte[] fci = new byte[7 + aid.length + label.length];

        int fciIndex = 0;

        /**
         * 格式如下 0x4F LL AID 0x50 LL LABEL 0x87 0x01 PRIORITY
         */

        fci[fciIndex++] = CardConstants.AID_DO_TAG;
        fci[fciIndex++] = (byte) aid.length;

        System.arraycopy(aid, 0, fci, fciIndex, aid.length);
        fciIndex = fciIndex + aid.length;

        fci[fciIndex++] = CardConstants.LABEL_TAG;
        fci[fciIndex++] = (byte) label.length;
        System.arraycopy(label, 0, fci, fciIndex, label.length);
        fciIndex = fciIndex + label.length;

        fci[fciIndex++] = CardConstants.PRIORITY_TAG;
        fci[fciIndex++] = (byte) 0x01;
        fci[fciIndex++] = priority;
        return fci;
    }
}
