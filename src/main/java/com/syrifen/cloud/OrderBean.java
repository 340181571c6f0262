/*
 * Order record stored through the ORM's @Table, with timeStamp marked unique. A record is filled
 * either through setters or from a raw byte array in the constructor. The string overloads of
 * setTimeStamp and setOrder_amt parse numbers, and setType and the byte constructor both map
 * numeric codes 1 to 9 onto the SE card type strings. compareTo orders records by descending
 * timeStamp.
 */
package com.syrifen.cloud;

import com.syrifen.util.DateUtil;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.velraria.http.HexUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Table
public class OrderBean implements Comparable<OrderBean>
{

    private String pay_order_no;

    private String status;

    private String type;

    private String item1;

    private String city_id;

    private int    order_amt;

    private String logis;

    private int    pay_status;

    private String refund_status;

    private int    refund_amt;

    private String ord_id;

    private String order_num;

    private String create_time;

    private String update_time;

    @Unique
    private long    timeStamp;

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** order_type */
    public final static String  TYPE_CHANGER_ACCOUNT      = "10010";
    /**
     * These are the order type values held in type. The SE card ones are what setType and the byte
     * constructor produce.
     */
    public final static String  TYPE_SPEND_ACCOUNT        = "10011";
    public final static String  TYPE_CHANGER_CARD_ACCOUNT = "10012";

    public final static String  TYPE_CHANGER_SE_CARD      = "10020";
    public final static String  TYPE_SPEND_SE_CARD        = "10021";
    public final static String  TYPE_DRAW_SE_CARD         = "10022";

    public final static String  TYPE_OTHER_ACCOUNT        = "10019";
    public final static String  TYPE_OTHER_SE_CARD        = "10029";

    public String getPay_order_no() {
        return pay_order_no;
    }

    public void setPay_order_no(String pay_order_no) {
        this.pay_order_no = pay_order_no;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // A null type leaves the previous value untouched.
        if (type != null) {
            // The raw value is stored first, so codes outside 1 to 9 stay as given; for example
            // "12" stays "12", while "5" becomes "10021".
            this.type = type;
            // A non-numeric string throws NumberFormatException after the raw value has already
            // been assigned.
            switch (Integer.parseInt(type)) {
            case 1:
                this.type = OrderBean.TYPE_CHANGER_SE_CARD;// 圈存
                break;
            case 2:
                this.type = OrderBean.TYPE_CHANGER_SE_CARD;// 消费撤销
                break;
            case 3:
                this.type = OrderBean.TYPE_DRAW_SE_CARD;// 提现
                break;
            case 4:
                this.type = OrderBean.TYPE_DRAW_SE_CARD;// 提现撤销
                break;
            case 5:
                this.type = OrderBean.TYPE_SPEND_SE_CARD;// 消费
                break;
            case 6:
                this.type = OrderBean.TYPE_SPEND_SE_CARD;// 消费撤销
                break;
            case 7:
                this.type = OrderBean.TYPE_CHANGER_SE_CARD;// 圈存
                break;
            case 8:
                this.type = OrderBean.TYPE_OTHER_SE_CARD;// 补单
                break;
            case 9:
                this.type = OrderBean.TYPE_SPEND_SE_CARD;// 消费冲正
                break;
            default:
                break;
            }
        }
    }

    public String getItem1() {
        return item1;
    }

    public void setItem1(String item1) {
        this.item1 = item1;
    }

    public String getCity_id() {
        return city_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public int getOrder_amt() {
        return order_amt;
    }

    public void setOrder_amt(int order_amt) {
        this.order_amt = order_amt;
    }

    public String getLogis() {
        return logis;
    }

    public void setLogis(String logis) {
        this.logis = logis;
    }

    public int getPay_status() {
        return pay_status;
    }

    public void setPay_status(int pay_status) {
        this.pay_status = pay_status;
    }

    public String getRefund_status() {
        return refund_status;
    }

    public void setRefund_status(String refund_status) {
        this.refund_status = refund_status;
    }

    public int getRefund_amt() {
        return refund_amt;
    }

    public void setRefund_amt(int refund_amt) {
        this.refund_amt = refund_amt;
    }

    public String getOrd_id() {
        return ord_id;
    }

    public void setOrd_id(String ord_id) {
        this.ord_id = ord_id;
    }

    public String getOrder_num() {
        return order_num;
    }

    public void setOrder_num(String order_num) {
        this.order_num = order_num;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long date) {
        this.timeStamp = date;
    }

    /**
     * The arguments are swapped so that larger timestamps sort first. Long.compare avoids the
     * overflow a subtraction cast to int could cause.
     */
    @Override
    public int compareTo(OrderBean another) {
        // newest first
        return Long.compare(another.getTimeStamp(), this.getTimeStamp());
    }

    /**
     * Leaves every field at its default (null strings, zero numbers), to be filled through the
     * setters.
     */
    public OrderBean() {

    }

    /**
     * Reads a fixed big-endian layout: bytes 5–8 hold the amount, 9 the type code, 10–15 the order
     * id, 16–19 the date and 20–22 the time. Bytes 0–4 are not read. Any array shorter than 23
     * bytes makes a read throw.
     */
    public OrderBean(byte[] info) {
        ByteBuffer buffer = ByteBuffer.wrap(info);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // This absolute read leaves the position unchanged; for example bytes 00 00 01 F4 give
        // 500.
        order_amt = buffer.getInt(5);
        // A type byte outside 1 to 9 leaves type null.
        switch (buffer.get(9)) {
        case 1:
            this.type = OrderBean.TYPE_CHANGER_SE_CARD;// 圈存
            break;
        case 2:
            this.type = OrderBean.TYPE_CHANGER_SE_CARD;// 消费撤销
            break;
        case 3:
            this.type = OrderBean.TYPE_DRAW_SE_CARD;// 提现
            break;
        case 4:
            this.type = OrderBean.TYPE_DRAW_SE_CARD;// 提现撤销
            break;
        case 5:
            this.type = OrderBean.TYPE_SPEND_SE_CARD;// 消费
            break;
        case 6:
            this.type = OrderBean.TYPE_SPEND_SE_CARD;// 消费撤销
            break;
        case 7:
            this.type = OrderBean.TYPE_CHANGER_SE_CARD;// 圈存
            break;
        case 8:
            this.type = OrderBean.TYPE_OTHER_SE_CARD;// 补单
            break;
        case 9:
            this.type = OrderBean.TYPE_SPEND_SE_CARD;// 消费冲正
            break;
        default:
            break;
        }
        byte[] OrdID = new byte[6];
        ((Buffer) buffer).position(10);// 流水号
        buffer.get(OrdID, 0, OrdID.length);
        // The six id bytes become a digit string through HexUtil.bytesToDigits.
        ord_id = HexUtil.bytesToDigits(OrdID);
        byte[] date = new byte[4];
        ((Buffer) buffer).position(16);
        buffer.get(date, 0, date.length);
        String dateString = HexUtil.bytesToDigits(date);
        byte[] times = new byte[3];
        ((Buffer) buffer).position(20);
        buffer.get(times, 0, times.length);
        String timeString = HexUtil.bytesToDigits(times);

        // The date digits come first and the time digits follow, in one string.
        create_time = dateString + timeString;
        // DateUtil turns that combined string into the value used for sorting and uniqueness.
        timeStamp = DateUtil.parseTimestamp(create_time);
    }

    /**
     * A null string is ignored, and a non-numeric one throws NumberFormatException.
     */
    public void setTimeStamp(String date) {
        if (date != null)
            setTimeStamp(Long.parseLong(date));
    }

    /**
     * Null leaves the amount unchanged, and a non-integer string throws NumberFormatException.
     */
    public void setOrder_amt(String order_amt) {
        if (order_amt != null)
            setOrder_amt(Integer.parseInt(order_amt));
    }
}
