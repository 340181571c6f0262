/*
 * Runs card operations against the server through typed client.request calls, carrying the
 * server's sys_serial from step to step. charge and cardManage loop over postCharge or
 * postCardManage. Each step sends the previous APDU count, the card replies and sysSerial, stores
 * the new sysSerial and APDU count, and passes any APDUs to the card through ApduTransmitter. A
 * result of 0 continues, 256 ends successfully and -1 ends with an error, and the session is
 * closed after the loop. Several requests default their type from the card type: 02 for card type
 * 0 and 03 otherwise.
 */
package com.syrifen.card.v3;

import android.text.TextUtils;

import com.syrifen.card.CardConfig;
import com.syrifen.card.CardHelper;
import com.syrifen.card.CardService;
import com.syrifen.card.CardSession;
import com.syrifen.card.apdu.ApduTransmitter;
import com.syrifen.card.table.PayOrder;
import com.syrifen.card.v2.CardServiceV2;
import com.syrifen.card.v3.json.Card;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.JsonUtil;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CardServiceV3 implements CardService {
    private static final String TAG = CardServiceV2.class.getSimpleName();

    private Random random;
    /**
     * Steps left before a test-mode charge aborts; only postCharge decrements it, and only in
     * steps that carry APDUs.
     */
    private int testCountdown = 0;
    /**
     * Taken from CardConfig when the instance is created and used for every request.
     */
    private ApiClient client = CardConfig.getApiClient();

    private boolean testMode = false;
    /**
     * Seeded from params at the start of charge and cardManage, sent with every request and
     * replaced from each successful response.
     */
    private String sysSerial = "";
    /**
     * Card replies to the last batch of APDUs; both loops reset it and send it back as
     * lstapdu_list.
     */
    private String apduList = "";
    /**
     * APDU count from the last response; a 0 in a response ends the exchange with 256.
     */
    private Integer apduNum = 0;
    private String extraData = "";

    private final CardHelper context;

    public CardServiceV3(CardHelper context) {
        this.context = context;
    }

    @Override
    public int charge(Map<String, String> params) {
        // -1 is returned when there is no card session or params is null.
        int ret = -1;

        CardSession session = context.getCardSession();
        if (session == null || params == null) {
            return ret;
        }

        context.addCommonParams(params, Card.ChangerNewPostJson.class);

        Card.ChangerNewPostJson mData = JsonUtil.toBean(
                params, Card.ChangerNewPostJson.class);

        apduNum = 0;
        apduList = "";

        int cnt = 0;

        mData.setReq_seq(cnt);
        // A type already in params is kept; only an empty one is filled from the card type.
        if (TextUtils.isEmpty(mData.getType())) {
            mData.setType(context.getCardType() == 0 ? "02" : "03");
        }
        // charge_type is always sent as 0, whatever params held.
        mData.setCharge_type("0");

        mData.setLstapdu_num(apduNum);
        mData.setLstapdu_list(apduList);

        // A missing sys_serial starts the exchange with an empty string rather than null.
        sysSerial = params.get("sys_serial");
        if (null == sysSerial) {
            sysSerial = "";
        }

        // Read again at every charge, so a change in CardConfig takes effect on the next charge.
        testMode = CardConfig.isTestMode();

        // in test mode the exchange is aborted after a random number of steps
        if (testMode) {
            if (null == random) {
                random = new Random();
            }
            // nextInt(10) gives 0 to 9. There are two checks per step that carries APDUs, so 0
            // aborts before the first batch reaches the card and 1 aborts right after it.
            testCountdown = random.nextInt(10);
        }

        // cnt becomes req_seq, so requests are numbered 0, 1, 2 and so on; any non-zero result
        // ends the loop.
        do {
            ret = postCharge(mData, cnt++, session);
        } while (0 == ret);

        session.close();

        return ret;
    }

    @Override
    public int cardManage(Map<String, String> params) {
        int ret = -1;

        CardSession session = context.getCardSession();
        if (session == null || params == null) {
            return ret;
        }

        context.addCommonParams(params, Card.CardManagePostJson.class);

        Card.CardManagePostJson mData = JsonUtil.toBean(
                params, Card.CardManagePostJson.class);

        apduNum = 0;
        apduList = "";

        int cnt = 0;

        mData.setReq_seq(Integer.toString(cnt));
        mData.setLstapdu_num(apduNum);
        mData.setLstapdu_list(apduList);

        // The card-manage exchange carries sysSerial the same way charge does, seeded from params.
        sysSerial = params.get("sys_serial");
        if (null == sysSerial) {
            sysSerial = "";
        }

        // Repeats while postCardManage reports that APDUs were exchanged; 256 or -1 ends it.
        do {
            ret = postCardManage(mData, cnt++, session);
        } while (ret == 0);

        session.close();

        return ret;
    }

    @Override
    public Map<String, String> order(Map<String, String> params) {
        // Returns null for null params, a non-zero or non-numeric res_code, a null response or any
        // exception.
        Map<String, String> ret = null;

        if (params == null) {
            return ret;
        }

        context.addCommonParams(params, Card.OrderPostJson.class);

        Card.OrderPostJson orderPostInfo = JsonUtil.toBean(params,
                Card.OrderPostJson.class);

        // Type and pay_flag 0 are set only when the type is empty; a caller-supplied type leaves
        // pay_flag as the conversion set it.
        if (TextUtils.isEmpty(orderPostInfo.getType())) {
            orderPostInfo.setType(context.getCardType() == 0 ? "02" : "03");
            orderPostInfo.setPay_flag(0);
        }

        Card.OrderRespondJson resultObject;

        try {

            resultObject = client.request(
                    "/app/card/order", orderPostInfo, Card.OrderRespondJson.class);

            if (Integer.valueOf(resultObject.getRes_code()) == 0) {
                ret = new HashMap<>();

                String pay_url = resultObject.getPay_url();
                String out_trade_no = resultObject.getOrd_id();
                String pay_order_no = resultObject.getPay_order_no();
                String ref_num = resultObject.getRef_num();
                // order_num, res_code and sys_serial are also returned, and the whole map is
                // converted into the PayOrder of type 1 that is saved.
                String order_num = resultObject.getOrder_num();
                String res_code = resultObject.getRes_code();
                String sys_serial = resultObject.getSys_serial();

                ret.put("pay_url", pay_url);
                ret.put("ord_id", out_trade_no);
                ret.put("pay_order_no", pay_order_no);
                ret.put("ref_num", ref_num);
                ret.put("order_num", order_num);
                ret.put("res_code", res_code);
                ret.put("sys_serial", sys_serial);

                PayOrder order = JsonUtil.toBean(ret, PayOrder.class);
                order.setType(1);
                SugarRecord.save(order);

            } else {
                ret = null;
            }

        } catch (Exception e) {
            AppLog.error(TAG, "order Exception", e, new Object[0]);
            ret = null;
        }

        return ret;
    }

    @Override
    public List<String> queryOrders(Map<String, String> params, boolean showAll) {
        List<String> ret = null;

        if (params == null) {
            return ret;
        }

        try {
            context.addCommonParams(params, Card.QueryOrderPostJson.class);

            Card.QueryOrderPostJson ydCardQueryPostJson =
                    JsonUtil.toBean(params, Card.QueryOrderPostJson.class);

            // Filled from the card type only when params gave no type.
            if (TextUtils.isEmpty(ydCardQueryPostJson.getType())) {
                ydCardQueryPostJson.setType(context.getCardType() == 0 ? "02" : "03");
            }

            Card.QueryOrderRespondJson ydCardQueryRespondJson =
                    client.request(Card.URL_QUERY_ORDER, ydCardQueryPostJson, Card.QueryOrderRespondJson.class);

            if (null == ydCardQueryRespondJson
                    || Integer.valueOf(ydCardQueryRespondJson.getRes_code()) != 0) {
                return ret;
            }

            Gson gson = new Gson();
            ret = new ArrayList<>();

            // A missing card_array gives an empty list, not null.
            List<Card.QueryOrderRespondJson.CardArrayBean> cards = ydCardQueryRespondJson
                    .getCard_array();
            if (null != cards) {
                for (Card.QueryOrderRespondJson.CardArrayBean card : cards) {
                    // Unless showAll is set, only cards with pay_status 1 and a result other than
                    // 1 are kept, whatever the query type.
                    if (!showAll) {
                        if (card.getPay_status() != 1) {
                            continue;
                        }
                        if (1 == card.getResult()) {
                            continue;
                        }
                    }
                    String json = gson.toJson(card);
                    ret.add(json);
                }
            }
        } catch (Exception e) {
            AppLog.warn("Exception", e.getLocalizedMessage(), e, new Object[0]);
            ret = null;
        }

        return ret;
    }

    @Override
    public Map<String, String> queryStatus(Map<String, String> params) {
        Map<String, String> ret = null;

        if (params == null) {
            return ret;
        }

        context.addCommonParams(params, Card.QueryStatusPostJson.class);

        try {
            Card.QueryStatusPostJson mData = JsonUtil.toBean(params,
                    Card.QueryStatusPostJson.class);

            // The type is always overwritten from the card type here, even if params supplied one.
            mData.setType(context.getCardType() == 0 ? "02" : "03");

            Card.QueryStatusRespondJson mResult = client
                    .request("/app/card/status", mData, Card.QueryStatusRespondJson.class);

            if (null == mResult || Integer.valueOf(mResult.getRes_code()) != 0) {
                return ret;
            }

            List<Card.QueryStatusRespondJson.OrdArrayBean> ordArray = mResult.getOrd_array();
            if (ordArray != null && ordArray.size() > 0) {

                int ordCount = ordArray.size();

                for (Card.QueryStatusRespondJson.OrdArrayBean ordArrayBeen : ordArray) {
                    // A txn_amt that is not a number throws, and the catch turns the whole result
                    // into null.
                    int txn_amt = Integer.valueOf(ordArrayBeen.getTxn_amt());
                    int status = ordArrayBeen.getStatus();
                    int ordState = ordArrayBeen.getOrdstate();

                    // derive the status from the order state while the status is still 0
                    if ((status == 0) && (ordState > 0)) {

                        // Mapping: ordstate 1 gives 2; ordstate 2, 6 and 7 give 1; ordstate 3 and
                        // 4 give 3; ordstate 5, 8, 9, 10 or any other value gives 0. For example,
                        // status 0 with ordstate 4 becomes 3, while a non-zero status from the
                        // server is kept as it is.
                        switch (ordState) {
                            case 0:
                                status = 0;
                                break;
                            case 1:
                                status = 2;
                                break;
                            case 2:
                                status = 1;
                                break;
                            case 3:
                            case 4:
                                status = 3;
                                break;
                            case 6:
                            case 7:
                                status = 1;
                                break;
                            default:
                            case 5:
                            case 8:
                            case 9:
                            case 10:
                                status = 0;
                                break;
                        }
                    }

                    // With more than one order, those whose derived status or amount is 0 are
                    // skipped; a single order is taken as it is. Example: two orders with status
                    // 0, the first with ordstate 5 and the second with ordstate 2 and txn_amt 100.
                    // The first stays 0 and is skipped; the second becomes 1 and is returned.
                    if (ordCount > 1) {
                        if (status == 0 || txn_amt == 0) {
                            continue;
                        }
                    }

                    String ord_id = ordArrayBeen.getOrd_id();
                    // The first remaining order with a non-empty ord_id wins. The map holds the
                    // derived status and the raw ordstate, and ret stays null if no order
                    // qualifies.
                    if (!TextUtils.isEmpty(ord_id)) {
                        String timeStamp = ordArrayBeen.getDate() + ordArrayBeen.getTime();
                        ret = new HashMap<>();
                        ret.put("txn_amt", Integer.toString(txn_amt));
                        ret.put("status", Integer.toString(status));
                        ret.put("ordstate", Integer.toString(ordState));
                        ret.put("ord_id", ord_id);
                        ret.put("timeStamp", timeStamp);
                        AppLog.debug(TAG, "mOrd_id = " + ord_id, new Object[0]);

                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn("Exception", e.getLocalizedMessage(), e, new Object[0]);
            ret = null;
        }
        return ret;
    }

    // returns 0 while APDUs remain to be exchanged, 256 when done, otherwise -1
    private int postCharge(Card.ChangerNewPostJson data, int cnt, CardSession session) {

        // A non-zero res_code, a null response or an exception leaves -1; no response code maps to
        // any other error value.
        int ret = -1;

        data.setReq_seq(cnt);
        data.setLstapdu_num(apduNum);
        data.setLstapdu_list(apduList);
        // sysSerial from the previous response, or from params on the first step, goes out with
        // every request.
        data.setSys_serial(sysSerial);

        Card.ChangerNewRespondJson result;
        Gson gson = new Gson();
        try {
            result = client.request("/app/card/charge", data, Card.ChangerNewRespondJson.class);

            int res_code = Integer.valueOf(result.getRes_code());

            if (0 == res_code) {
                // The new serial is kept for the next request of this exchange.
                sysSerial = result.getSys_serial();
                apduNum = result.getApdu_num();

                // The test checks sit inside this branch, so a response without APDUs always
                // returns 256, even in test mode.
                if (apduNum > 0) {
                    if (testMode) {
                        if (testCountdown-- <= 0) {
                            AppLog.info("test return");
                            return -1;
                        }
                    }
                    // The card's replies become apduList for the next request.
                    apduList = ApduTransmitter.transmitApduList(result.getApdu_list(), session);
                    ret = 0;

                    if (testMode) {
                        if (testCountdown-- <= 0) {
                            AppLog.info("test return");
                            return -1;
                        }
                    }
                } else {
                    ret = 256;
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "postCharge Exception", e, new Object[0]);
        }

        return ret;
    }

    private int postCardManage(Card.CardManagePostJson data, int cnt, CardSession session) {

        // -1 for a non-zero res_code, a null response or an exception; on completion nothing is
        // stored locally and the result is simply 256.
        int ret = -1;

        int result = 0;
        data.setReq_seq(Integer.toString(cnt));
        data.setLstapdu_num(apduNum);
        data.setLstapdu_list(apduList);
        data.setSys_serial(sysSerial);

        Card.CardManageRespondJson oData;
        try {
            oData = client
                    .request("/app/card/manage", data, Card.CardManageRespondJson.class);

            result = Integer.valueOf(oData.getRes_code());

            if (0 == result) {
                // As in postCharge, the server's serial replaces sysSerial for the next step.
                sysSerial = oData.getSys_serial();
                apduNum = oData.getApdu_num();

                if (apduNum > 0) {
                    apduList = ApduTransmitter.transmitApduList(oData.getApdu_list(), session);
                    ret = 0;
                } else {
                    ret = 256;
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "postCardManage Exception", e, new Object[0]);
        }

        return ret;
    }
}
