/*
 * A SugarRecord entity for one payment order, unique by ord_id, holding card number, amounts,
 * payment platform data and the server's response code. payState takes NOT_PAY, PAY_OK or
 * PAY_ALL_COMPLETE, and type takes the integer TYPE_* codes, which are separate from OrderBean's
 * string codes. CardServiceV1.createOrder builds one from the order response and saves it with
 * type TYPE_CHANGER_CARD.
 */
package com.syrifen.card.table;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

@Table
public class PayOrder extends SugarRecord{
	
	// 订单号. 
	@Unique
	private String ord_id;
	// 卡号. 
	private String card_no;
	// 管控返回数据属性 . 
	private String sys_serial;
	// 支付平台返回的app订单号 . 
	private String pay_order_no;
	// 支付平台地址 . 
	private String pay_url;
	// 增值订单金额（馀额）. 
	private int order_amt;
	// 卡实际金额（钱包）. 
	private int card_amt;
	// 订单补差支付或补款金额. 
	private int supply_amt;
	// 0:未支付, 1:订单支付, 2:补款完成. 
	private int payState;
	// 订单类型. 
	private int type;
	/**
	 * 充值后返回响应参数. 
	 * */
	private String res_code;
	private String res_desc;
	
	private String seid;
	
	// 未支付
	public final static int NOT_PAY = 0;
	// 支付成功
	public final static int PAY_OK = 1;
	// 补款完成
	public final static int PAY_ALL_COMPLETE = 2;
	// 卡充值
	public final static int TYPE_CHANGER_CARD = 1;
	// 发卡
	public final static int TYPE_OPEN_CARD = 2;
	// 账户充值
	public final static int TYPE_CHANGER_ACCOUNT = 3;

	/**
	 * Meant for one of the TYPE_* constants; any int is stored unchecked.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Meant for NOT_PAY, PAY_OK or PAY_ALL_COMPLETE, again unchecked.
	 */
	public void setPayState(int payState) {
		this.payState = payState;
	}

	public int getType() {
		return type;
	}

	public int getSupply_amt() {
		return supply_amt;
	}

	public int getPayState() {
		return payState;
	}
	
	public String getOrd_id() {
		return ord_id;
	}

	public void setOrd_id(String ord_id) {
		this.ord_id = ord_id;
	}

	public int getOrder_amt() {
		return order_amt;
	}

	public void setOrder_amt(int order_amt) {
		this.order_amt = order_amt;
	}

	public String getCard_no() {
		return card_no;
	}

	public void setCard_no(String card_no) {
		this.card_no = card_no;
	}

	public String getPay_order_no() {
		return pay_order_no;
	}

	public String getSys_serial() {
		return sys_serial;
	}

	public void setSeid(String seid) {
		this.seid = seid;
	}

	public String getSeid() {
		return seid;
	}
}
