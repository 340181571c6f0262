/*
 * Lists recharge orders in two passes. First the adapter loads what is already stored locally.
 * Then a background task fetches the server's order history, rewrites each order's update time,
 * saves one OrderHistory row per order and asks the adapter to reload. Both loads use the same
 * card number from the intent extra, and a failed fetch leaves the local list and shows a network
 * error.
 */
package com.syrifen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.syrifen.AppContext;
import com.syrifen.a.RechargeOrderAdapter;
import com.syrifen.card.CardAdapterImpl;
import com.syrifen.cloud.Common.QueryOrderRespondJson.OrderBean;
import com.syrifen.table.OrderHistory;
import com.syrifen.jilintong.R;
import com.syrifen.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.List;

/**
 * 订单记录：取服务器的订单历史存入 OrderHistory，再由 RechargeOrderAdapter 列出（cardNo 非空时只列该卡的订单）
 */
public class OrderRecordListActivity extends AppCompatActivity {

    private RechargeOrderAdapter adapter;
    private String cardNo;

    public static void showMySelf(Activity activity, String cardNo) {
        Intent intent = new Intent(activity, OrderRecordListActivity.class);
        // Stored under card_no, which onCreate reads back and passes to every loadOrders call.
        intent.putExtra("card_no", cardNo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_record_list);
        ActivityHelper.setupTitleBar(this, "订单记录", null, "返回", null);
        cardNo = getIntent().getStringExtra("card_no");
        adapter = new RechargeOrderAdapter(this, null);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
        // Shows the stored orders at once, before the network task below returns.
        adapter.loadOrders(cardNo);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Sends an empty parameter map; only a null result counts as failure, so an empty
                // list still reports success and reloads.
                List<String> orders = CardAdapterImpl.getInstance().queryOrderHistory(new HashMap<String, String>());
                if (orders == null) {
                    return false;
                }
                // Every row saved in this run is stamped with the current login username.
                String username = AppContext.getInstance().getSession().getLoginUsername();
                Gson gson = new Gson();
                for (String json : orders) {
                    // 服务器给的 update_time 是 yyyyMMddHHmmss，列表按毫秒读
                    JsonObject item = new JsonParser().parse(json).getAsJsonObject();
                    // The converted value replaces the raw string in the same item, so the bean
                    // below and the stored JSON both carry it.
                    item.addProperty("update_time", DateUtil.parseTimestamp(item.get("update_time").getAsString()));
                    // Parsed from the rewritten item, so getUpdate_time returns the converted
                    // time, not the server's text.
                    OrderBean order = gson.fromJson(item, OrderBean.class);
                    OrderHistory history = new OrderHistory();
                    history.setUserName(username);
                    history.setOrderId(order.getOrd_id());
                    history.setPayOrderNo(order.getPay_order_no());
                    history.setPayState(order.getPay_status());
                    history.setResult(order.getResult());
                    history.setRefundStatus(order.getRefund_status());
                    history.setJson(item.toString());
                    history.setTimestamp(order.getUpdate_time());
                    // Called before save so the row carries its unique id when it is written.
                    history.genUniqueId();
                    SugarRecord.save(history);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Reloads with the same card filter as the first load, now including the rows just
                // saved.
                if (result) {
                    adapter.loadOrders(cardNo);
                } else {
                    ActivityHelper.showNetworkError(OrderRecordListActivity.this);
                }
            }
        }.execute();
    }
}
