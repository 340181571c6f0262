/*
 * Stores one order record through Sugar ORM, holding payment, card, refund and result states, the
 * raw JSON and a timestamp. It is keyed by a unique id built from the two order numbers.
 */
package com.syrifen.table;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class OrderHistory extends SugarRecord
{
	/**
	 * Values for result: initial, success or failure.
	 */
	public final static int RESULT_INIT = 0;
	public final static int RESULT_SUCCESS = 1;
	public final static int RESULT_FAIL = - 1;

    private String username;
	private String payOrderNo;
	private String orderId;
	private int payState;
	private int cardState;
	private int result;
	private int refundStatus;
	private String json;
	private long timestamp;
    /**
     * The unique constraint applies to uniqueId, which stays null until genUniqueId is called.
     */
    @Unique
	private String uniqueId;

    public void setCardState(int state)
    {
        this.cardState = state;
    }

    public int getCardState()
    {
        return this.cardState;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

	public void setUserName(String userName)
	{
		this.username = userName;
	}


	public void setPayState(int payState)
	{
		this.payState = payState;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public void setJson(String json)
	{
		this.json = json;
	}

	public String getJson()
	{
		return json;
	}

	public int getPayState()
	{
		return payState;
	}

	public int getResult()
	{
		return result;
	}

	public String getOrderId()
	{
		return orderId;
	}


	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setRefundStatus(int status)
	{
		refundStatus = status;
	}

	public int getRefundStatus()
	{
		return refundStatus;
	}

	public String getPayOrderNo ()
	{
		return payOrderNo;
	}

	public void setPayOrderNo (String payOrderNo)
	{
		this.payOrderNo = payOrderNo;
	}

	public void genUniqueId()
	{
		// Concatenates with no separator, so "A1" and "P9" give "A1P9". A null part is written as
		// "null", so set both ids first.
		uniqueId = orderId + payOrderNo;
	}
}
