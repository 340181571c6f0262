/*
 * A sortable order record, filled either through setters or by parsing a fixed-layout byte record.
 * The byte constructor reads the amount and maps a kind byte to one of the TYPE_* string codes. It
 * then builds ord_id and create_time from decimal strings of byte ranges. create_time is parsed
 * into timeStamp, the unique key that compareTo orders by.
 */
package com.syrifen.card.table;

import com.application.util.DateFormatUtil;
import com.application.util.DeviceInfo2;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Table
public class OrderBean implements Comparable<OrderBean>{
	
	/** 用户名 */
	private String username;
	/** 支付订单号 */
	private String pay_order_no;
	/** 状态 */
	private String status;
	/** 订单类型, 取值见 TYPE_* 常量 */
	private String type;
	private String item1;
	/** 城市号 */
	private String city_id;
	/** 订单支付金额 */
	private int order_amt;
	/** 物流 */
	private String logis;
	/** 支付状态 */
	private int pay_status;
	/** 退款状态 */
	private String refund_status;
	/** 退款金额 */
	private int refund_amt;
	/**
	 * Filled by the byte constructor from bytes 10 to 15 of the record.
	 */
	private String ord_id;
	/** 订单号 */
	private String order_num;
	/** 创建时间 */
	private String create_time;
	/** 更新时间 */
	private String update_time;
	/** 自定义时间戳 */
	@Unique
	private long timeStamp;
	
	/**
	 * String codes stored in type; the byte constructor produces only TYPE_CHANGER_SE_CARD,
	 * TYPE_DRAW_SE_CARD, TYPE_SPEND_SE_CARD and TYPE_OTHER_SE_CARD.
	 */
	public final static String TYPE_OTHER_ACCOUNT = "10019";
	public final static String TYPE_CHANGER_ACCOUNT = "10010";
	public final static String TYPE_CHANGER_SE_CARD = "10020";
	public final static String TYPE_SPEND_ACCOUNT = "10011";
	public final static String TYPE_SPEND_SE_CARD  = "10021";
	public final static String TYPE_DRAW_SE_CARD  = "10022";
	public final static String TYPE_OTHER_SE_CARD  = "10029";
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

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
		this.type = type;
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

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * With timestamps 100 and 200, compareTo on the 100 bean returns Long.compare(200, 100) = 1,
	 * so sorting puts the 200 bean first.
	 */
	@Override
	public int compareTo(OrderBean another) {
		// 按时间戳倒序
		return Long.compare(another.getTimeStamp(), this.getTimeStamp());
	}
	
	public OrderBean() {
	
	}
	
	/**
	 * Expects at least 23 bytes: offsets 5 to 8 hold the amount, 9 the kind, 10 to 15 the order
	 * id, and 16 to 19 and 20 to 22 the two parts of the creation time. A shorter array makes a
	 * ByteBuffer read throw.
	 */
	public OrderBean(byte[] content) {
		// 根据字节数组封装一个OrderBean
		ByteBuffer buffer = ByteBuffer.wrap(content);
        buffer .order(ByteOrder.BIG_ENDIAN);
		// Absolute big-endian read of bytes 5 to 8, so 00 00 01 F4 gives 500; the buffer position
		// is left unchanged.
		this.order_amt = buffer.getInt(5);
		// Kind values outside 0x01 to 0x09 match no case and leave type null.
		switch (buffer.get(9)) {
		case (0x01):
			type = TYPE_CHANGER_SE_CARD;
			break;
		case (0x02):
			type = TYPE_CHANGER_SE_CARD;
			break;
		case (0x03):
			type = TYPE_DRAW_SE_CARD;
			break;
		case (0x04):
			type = TYPE_DRAW_SE_CARD;
			break;
		case (0x05):
			type = TYPE_SPEND_SE_CARD;
			break;
		case (0x06):
			type = TYPE_SPEND_SE_CARD;
			break;
		case (0x07):
			type = TYPE_CHANGER_SE_CARD;
			break;
		case (0x08):
			type = TYPE_OTHER_SE_CARD;
			break;
		case (0x09):
			type = TYPE_SPEND_SE_CARD;
			break;
		}
		byte[] s = new byte[6];
		buffer.position(10);
		buffer.get(s, 0, s.length);
		ord_id = DeviceInfo2.bytesToDecimalString(s);
		byte[] s_c = new byte[4];
		buffer.position(16);
		buffer.get(s_c, 0, s_c.length);
		create_time = DeviceInfo2.bytesToDecimalString(s_c);
		// Appended after the string from the first four bytes, so create_time holds both parts in
		// order before it is parsed into timeStamp.
		byte[] s_t = new byte[3];
		buffer.position(20);
		buffer.get(s_t, 0, s_t.length);
		create_time += DeviceInfo2.bytesToDecimalString(s_t);
		timeStamp = DateFormatUtil.parseTimestamp(create_time);
	}
}
