/*
 * getRecords ignores its arguments and filter and returns a new empty raw list on every call, so
 * callers may add to it without affecting each other.
 */
package com.solrilio.sptsm.client.topup.records;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SP TSM client's top-up records of a day for a card, narrowed by filter. This app keeps no
 * top-up records of that client, so the list is empty.
 */
public class TopupRecords {

	public static String filter = "";

	public static List getRecords(Date day, String cardNo) {
		return new ArrayList();
	}
}
