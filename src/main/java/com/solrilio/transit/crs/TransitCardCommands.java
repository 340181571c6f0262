/*
 * Talks to a transit card applet over an RFCSMXIO channel: it builds proprietary command APDUs,
 * sends them with exchange, and judges each response with RFCSMXIOHelper.processCardIOResult.
 * readAppList selects the applet first and reads record responses until the status word stops
 * matching. It joins them and hands them to parseRecords, which turns tagged bytes into AppRecord
 * objects. Activate and deactivate send a primary command and fall back to an alternate form when
 * the card rejects it; the Direct variants send only the alternate form.
 */
package com.solrilio.transit.crs;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;

import java.util.ArrayList;
import java.util.List;

public class TransitCardCommands
{
    /**
     * Same values as the P2 bytes readAppList sends for its first read and for every following
     * read.
     */
    public static final byte FIRST_RECORD = 0;
    public static final byte NEXT_RECORD = 1;

    /**
     * Returns the first record whose priority is 1, or null if none; every element must be an
     * AppRecord or the cast throws.
     */
    public static AppRecord findDefaultApp(List list)
    {
        AppRecord defaultApp = null;
        for (int i = 0; i < list.size(); i++)
        {
            if (((AppRecord) list.get(i)).getPriority() == (byte) 1)
            {
                defaultApp = (AppRecord) list.get(i);
                break;
            }
        }
        return defaultApp;
    }

    /**
     * An exception from building the fixed command propagates to the caller.
     */
    public static boolean selectApp(RFCSMXIO smxIO) throws Exception
    {
        return RFCSMXIOHelper.processCardIOResult(smxIO.exchange(buildSelectCommand()));
    }

    /**
     * The fallback runs only when processCardIOResult rejects the first response. Only the
     * fallback response is printed, and the result is that of the last command sent.
     */
    public static boolean activate(RFCSMXIO smxIO, byte[] aid)
    {
        boolean state = false;
        RFCIOResult ioResult = smxIO.exchange(TransitCardCommands.buildActivateCommand(aid));

        state = RFCSMXIOHelper.processCardIOResult(ioResult);
        if (!state)
        {
            ioResult = smxIO.exchange(TransitCardCommands.buildActivateAltCommand(aid));
            System.out.println("activatePay respont:" + ByteUtil.byteArrayToHex(ioResult.getResult()));
            state = RFCSMXIOHelper.processCardIOResult(ioResult);
        }
        return state;
    }

    public static byte[] buildSelectCommand() throws Exception
    {
        return ByteUtil.hexToByteArray("00A4040009A00000015143525300");
    }

    /**
     * Layout is 80 F2 40 P2, Lc, 0x4F (79), the equipment length and bytes, then, if ticket bytes
     * are given, tag 0x5C (92), their length and the bytes. With neither set the command is 80 F2
     * 40 P2 02 4F 00; with 3 equipment and 2 ticket bytes it is 14 bytes with Lc 9. Null and empty
     * arrays are treated alike.
     */
    public static byte[] buildReadRecordCommand(byte P2, byte[] equipmentParams, byte[] ticketParams)
    {
        short size = 7;
        if (null != equipmentParams && 0 != equipmentParams.length)
        {
            size = (short) (size + equipmentParams.length);
        }

        if (null != ticketParams && 0 != ticketParams.length)
        {
            size = (short) (size + (ticketParams.length + 2));
        }
        byte[] cmdBuf = new byte[size];

        cmdBuf[0] = (byte) 0x80;
        cmdBuf[1] = (byte) 0xF2;
        cmdBuf[2] = (byte) 0x40;
        cmdBuf[3] = P2;

        cmdBuf[4] = (byte) (0x02);

        if (null != equipmentParams && 0 != equipmentParams.length)
        {
            cmdBuf[4] = (byte) (cmdBuf[4] + equipmentParams.length);
            cmdBuf[6] = (byte) equipmentParams.length;
        }
        else
        {
            cmdBuf[6] = (byte) 0x00;
        }

        if (null != ticketParams && 0 != ticketParams.length)
        {
            cmdBuf[4] = (byte) (cmdBuf[4] + (ticketParams.length + 2));
        }
        cmdBuf[5] = (byte) (79);
        int offset = 7;
        if (null != equipmentParams && 0 != equipmentParams.length)
        {
            System.arraycopy(equipmentParams, 0, cmdBuf, 7, equipmentParams.length);
            offset = offset + equipmentParams.length;
        }

        if (null != ticketParams && 0 != ticketParams.length)
        {
            cmdBuf[offset++] = 92;

            cmdBuf[offset++] = (byte) ticketParams.length;

            System.arraycopy(ticketParams, 0, cmdBuf, offset++, ticketParams.length);
        }
        return cmdBuf;
    }

    public static byte[] buildActivateCommand(byte[] aid)
    {
        // Lc counts the 0x4F tag, the length byte and the AID. The copy fills bytes 7 to 6 + n, so
        // the final byte stays 0; a 9-byte AID gives 17 bytes with Lc 11.
        byte[] buf = new byte[aid.length + 8];
        buf[0] = (byte) 0x80;
        buf[1] = (byte) 0xF0;
        buf[2] = (byte) 0x01;
        buf[3] = (byte) 0x01;

        buf[4] = (byte) (aid.length + 2);
        buf[5] = (byte) 79;
        buf[6] = (byte) aid.length;

        System.arraycopy(aid, 0, buf, 7, aid.length);
        return buf;
    }

    /**
     * Returns null if the select fails. Every response, status word included, is appended to the
     * buffer passed to parseRecords, whose default case steps over bytes it does not recognise.
     */
    public static List readAppList(RFCSMXIO smxIO) throws Exception
    {
        if (selectApp(smxIO))
        {
            /* 接收到的应用列表 */
            List recordList = new ArrayList();
            byte[] more = ByteUtil.hexToByteArray("6310");
            byte readSFI = 0;

            RFCIOResult returnVal = smxIO.exchange(buildReadRecordCommand(readSFI, null, null));
            byte[] result = returnVal.getResult();

            System.out.println("result: " + ByteUtil.byteArrayToHex(result));

            /* 当前累计的长度 */
            int pos = result.length;

            recordList.add(result);

            /* 最后两字节状态字 */
            byte[] countBuf = new byte[2];
            // Each response needs at least two bytes, or these indexes throw.
            countBuf[0] = result[result.length - 2];
            countBuf[1] = result[result.length - 1];

            // readSFI never changes, so every follow-up read uses P2 1; the loop runs while
            // ByteUtil.compareByte matches the last two bytes against more.
            while (ByteUtil.compareByte(more, countBuf))
            {
                returnVal = smxIO.exchange(buildReadRecordCommand((byte) (readSFI + 1), null, null));

                result = returnVal.getResult();
                System.out.println("result: " + ByteUtil.byteArrayToHex(result));
                /* 收集返回的数据 */
                recordList.add(result);

                pos = pos + result.length;
                countBuf[0] = result[result.length - 2];
                countBuf[1] = result[result.length - 1];
            }
            // pos equals the sum of all response lengths, so the copy below fills apps exactly.
            byte[] apps = new byte[pos];
            short offset = 0;
            for (int i = 0; i < recordList.size(); i++)
            {
                System.arraycopy(recordList.get(i), 0, apps, offset, ((byte[]) recordList.get(i)).length);
                offset = (short) (((byte[]) recordList.get(i)).length + offset);
            }

            return parseRecords(apps);
        }
        return null;
    }

    /**
     * Same fallback pattern as activate, with P2 0x00 in both the primary and the alternate
     * command.
     */
    public static boolean deactivate(RFCSMXIO smxIO, byte[] aid)
    {
        boolean state = false;
        RFCIOResult ioResult = smxIO.exchange(buildDeactivateCommand(aid));
        state = RFCSMXIOHelper.processCardIOResult(ioResult);
        if (!state)
        {
            ioResult = smxIO.exchange(buildDeactivateAltCommand(aid));
            System.out.println("deactivatePay respont:" + ByteUtil.byteArrayToHex(ioResult.getResult()));
            state = RFCSMXIOHelper.processCardIOResult(ioResult);
        }
        return state;
    }

    public static byte[] buildActivateAltCommand(byte[] aid)
    {
        // Has no inner tag: Lc is the AID length and the AID follows at byte 5, leaving one
        // trailing 0 byte. P1 is 0x28 instead of 0x01.
        byte[] buf = new byte[aid.length + 6];
        buf[0] = (byte) 0x80;
        buf[1] = (byte) 0xF0;
        buf[2] = 0x28;
        buf[3] = (byte) 0x01;

        buf[4] = (byte) aid.length;
        System.arraycopy(aid, 0, buf, 5, aid.length);
        return buf;
    }

    public static boolean activateDirect(RFCSMXIO smxIO, byte[] aid)
    {
        boolean state = false;

        RFCIOResult ioResult = smxIO.exchange(buildActivateAltCommand(aid));
        System.out.println("activatePay respont:" + ByteUtil.byteArrayToHex(ioResult.getResult()));
        state = RFCSMXIOHelper.processCardIOResult(ioResult);

        return state;
    }

    public static byte[] buildDeactivateCommand(byte[] aid)
    {
        byte[] buf = new byte[aid.length + 8];
        buf[0] = (byte) 0x80;
        buf[1] = (byte) 0xF0;
        buf[2] = (byte) 0x01;
        buf[3] = (byte) 0x00;

        buf[4] = (byte) (aid.length + 2);
        buf[5] = 79;
        buf[6] = (byte) aid.length;

        System.arraycopy(aid, 0, buf, 7, aid.length);
        return buf;
    }

    public static boolean deactivateDirect(RFCSMXIO smxIO, byte[] aid)
    {
        boolean state = false;

        RFCIOResult ioResult = smxIO.exchange(buildDeactivateAltCommand(aid));
        System.out.println("deactivatePay respont:" + ByteUtil.byteArrayToHex(ioResult.getResult()));
        state = RFCSMXIOHelper.processCardIOResult(ioResult);

        return state;
    }

    public static byte[] buildDeactivateAltCommand(byte[] aid)
    {
        byte[] buf = new byte[aid.length + 6];
        buf[0] = (byte) 0x80;
        buf[1] = (byte) 0xF0;
        buf[2] = 0x28;
        buf[3] = 0x00;

        buf[4] = (byte) aid.length;
        System.arraycopy(aid, 0, buf, 5, aid.length);
        return buf;
    }

    /**
     * Walks the buffer one tag at a time. A 0x9F sets the priority for later records from the byte
     * four positions after it. A 0x4F, at top level or inside a 0xA6 template, copies its AID into
     * countBuf, and each 0x50 label inside a template creates an AppRecord that pairs the label
     * with the most recent AID and priority. Any other byte is skipped singly.
     */
    public static List parseRecords(byte[] records)
    {
        List recordList = new ArrayList();
        /* 当前累计的长度 */
        int totalLength = 0;
        byte priorityValue = 0;
        /* 最近一次读到的AID长度 */
        byte encryptRecordLength = 0;
        /* 最近一次读到的AID暂存于此 */
        byte[] countBuf = new byte[16];
        while (totalLength < records.length)
        {
            switch (records[totalLength])
            {
            case CardConstants.TAG_9F:
            {
                totalLength = totalLength + 1;
                totalLength = totalLength + 1;
                totalLength = totalLength + 1;
                totalLength = totalLength + 1;
                priorityValue = records[totalLength++];
                break;
            }
            case CardConstants.SELECT_TAG:
            {
                totalLength = totalLength + 1;
                // Moves to the A4 index plus one plus the value of its length byte, which is the
                // last byte of the value; scanning resumes there.
                totalLength = totalLength + records[totalLength];
                break;
            }
            case (byte) 0xA6:
            {
                totalLength = totalLength + 1;
                /* 模板剩余长度 */
                short valueLength = records[totalLength++];
                AppRecord record = null;
                // valueLength is charged for each element consumed, so the loop leaves the
                // template once the declared length is used up; it can go below zero when items
                // overrun it.
                while (valueLength > 0)
                {
                    switch (records[totalLength])
                    {
                    case CardConstants.AID_TAG:
                    {
                        totalLength = totalLength + 1;
                        encryptRecordLength = records[totalLength++];
                        System.arraycopy(records, totalLength, countBuf, 0, encryptRecordLength);
                        totalLength = totalLength + encryptRecordLength;
                        valueLength = (short) (valueLength - 2 - encryptRecordLength);
                        break;
                    }
                    case CardConstants.LABEL_TAG:
                    {
                        totalLength = totalLength + 1;
                        byte labelLength = records[totalLength];

                        record = new AppRecord();
                        // setAid and setLabel copy into new arrays, so reusing countBuf for the
                        // next AID leaves this record unchanged.
                        record.setAid(countBuf, 0, encryptRecordLength);
                        record.setLabel(records, totalLength + 1, labelLength);
                        record.setPriority(priorityValue);
                        recordList.add(record);
                        // Advances past the tag, the length byte, the label and one further byte,
                        // and charges 3 + L to the template.
                        totalLength = totalLength + 2 + labelLength;
                        valueLength = (short) (valueLength - 3 - labelLength);
                        break;
                    }
                    /* 7F99 原始数据 */
                    case 0x7F:
                    {
                        totalLength = totalLength + 1;
                        valueLength = (short) (valueLength - 2);

                        // When the second byte is not 0x99, only these two bytes are consumed.
                        if (records[totalLength++] != (byte) 0x99)
                        {
                            break;
                        }
                        /* 数据长度,1字节 */
                        byte rawLength = records[totalLength++];
                        valueLength = (short) (valueLength - 1);

                        byte[] bytes = new byte[rawLength];
                        System.arraycopy(records, totalLength, bytes, 0, rawLength);
                        // Raw data attaches to the latest record from this template; a 7F 99
                        // before any label leaves record null and throws NullPointerException.
                        record.setRawData(bytes);
                        totalLength = totalLength + rawLength;
                        valueLength = (short) (valueLength - rawLength);
                        break;
                    }
                    default:
                    {
                        valueLength = (short) (valueLength - 1);
                        totalLength++;
                        break;
                    }
                    }
                }
                break;
            }
            case CardConstants.AID_TAG:
            {
                totalLength = totalLength + 1;
                encryptRecordLength = records[totalLength++];
                System.arraycopy(records, totalLength, countBuf, 0, encryptRecordLength);
                totalLength = totalLength + encryptRecordLength;
                break;
            }
            default:
            {
                totalLength++;
                break;
            }
            }
        }
        return recordList;
    }
}
