/*
 * Runs card operations against the server. charge and cardManage drive a step-by-step exchange:
 * each request reports the card's replies to the previous step's APDUs, and each response may
 * carry new APDUs to send to the card through the CardSession. order, queryOrders and queryStatus
 * are single requests whose results are turned into maps or JSON strings. The exchange state lives
 * in apduNum and apduList, which both loops reset at their start and which postCharge or
 * postCardManage update after every step. Each loop repeats while its step method returns 0 and
 * closes the session on anything else, so 256 marks completion and other values an error.
 */
package com.syrifen.card.v2;

import android.text.TextUtils;

import com.syrifen.card.CardConfig;
import com.syrifen.card.CardHelper;
import com.syrifen.card.CardService;
import com.syrifen.card.CardSession;
import com.syrifen.card.apdu.ApduTransmitter;
import com.syrifen.card.task.CardQueryTask;
import com.syrifen.card.table.PayOrder;
import com.syrifen.card.v2.json.Card;
import com.application.AppLog;
import com.application.client.ApiClient;
import com.application.util.CryptoUtil;
import com.application.util.DeviceInfo2;
import com.application.util.JsonUtil;
import com.google.gson.Gson;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CardServiceV2 implements CardService {
    private static final String TAG = CardServiceV2.class.getSimpleName();

    /**
     * Taken once from CardConfig in the constructor and used for every request; postCharge also
     * takes its Blowfish key from it.
     */
    private ApiClient client;
    private final CardHelper context;

    /**
     * Replaced at the start of every charge by the password from params; postCharge encrypts it
     * again for every step because the key changes with each sys_serial.
     */
    private String password = "000000";

    /**
     * Set in the constructor but read again at every charge, so a change in CardConfig takes
     * effect on the next charge.
     */
    private boolean testMode;

    /**
     * Card replies to the last batch of APDUs, as returned by ApduTransmitter; sent back as
     * lstapdu_list on the next request and shared by the charge and card-manage loops.
     */
    private String apduList = "";
    /**
     * APDU count from the last response; 0 before the first step, and a 0 in a response ends the
     * exchange.
     */
    private Integer apduNum = 0;
    private String extraData = "";
    private Random random;
    /**
     * Steps left before a test-mode charge aborts; postCharge compares and then decrements it up
     * to twice per successful step.
     */
    private int testCountdown = 0;

    public CardServiceV2(CardHelper context) {
        testMode = CardConfig.isTestMode();

        this.context = context;
        client = CardConfig.getApiClient();
    }

    @Override
    public int charge(Map<String, String> params) {
        // -1 is returned when there is no card session, params is null or the password is missing.
        int ret = -1;

        CardSession session = context.getCardSession();
        if (session == null || params == null) {
            return ret;
        }

        // Common fields must be merged into params before the conversion so that they reach the
        // request bean.
        context.addCommonParams(params, Card.ChangerNewPostJson.class);

        Card.ChangerNewPostJson mData = JsonUtil.toBean(params, Card.ChangerNewPostJson.class);
        apduNum = 0;
        apduList = "";
        // A missing password ends the charge with -1, after closing the session obtained above.
        password = params.get("password");
        if (password == null) {
            session.close();
            return ret;
        }

        int cnt = 0;

        mData.setReq_seq(cnt);
        mData.setLstapdu_num(apduNum);
        mData.setLstapdu_list(apduList);

        testMode = CardConfig.isTestMode();

        // in test mode the exchange is aborted after a random number of steps
        if (testMode) {
            if (null == random) {
                random = new Random();
            }
            // nextInt(10) gives 0 to 9. With 0 the first successful response returns -1 before any
            // APDU is sent. With 3 the checks see 3 and 2 in step one, then 1 and 0 in step two,
            // so the abort comes after the second batch has reached the card.
            testCountdown = random.nextInt(10);
        }

        // Each pass sends one request; cnt becomes its req_seq, so requests are numbered 0, 1, 2
        // and so on.
        do {
            ret = postCharge(mData, cnt++, session);
        } while (0 == ret);

        // The session is closed whatever the outcome, including a result of 1 or -1.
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

        Card.CardManagePostJson mData = JsonUtil.toBean(params, Card.CardManagePostJson.class);
        apduNum = 0;
        apduList = "";

        int cnt = 0;

        mData.setReq_seq(Integer.toString(cnt));
        mData.setLstapdu_num(apduNum);
        mData.setLstapdu_list(apduList);

        // Same loop as in charge: 0 means APDUs were exchanged and another request follows;
        // anything else ends it.
        while (0 == (ret = postCardManage(mData, cnt++, session)))
            ;

        session.close();

        return ret;
    }

    @Override
    public Map<String, String> order(Map<String, String> params) {
        // Returns null for null params, a non-zero res_code or any exception, including a res_code
        // that is not a number or a response that cannot be parsed.
        Map<String, String> ret = null;

        if (params == null) {
            return ret;
        }

        context.addCommonParams(params, Card.OrderPostJson.class);

        Card.OrderPostJson orderPostInfo = JsonUtil.toBean(params,
                Card.OrderPostJson.class);

        String res;
        Gson gson = new Gson();

        try {

            res = client.post("/app/card/order", gson.toJson(orderPostInfo), true);

            com.syrifen.card.v2.json.Card.OrderRespondJson resultObject = gson.fromJson(res,
                    com.syrifen.card.v2.json.Card.OrderRespondJson.class);

            if (Integer.valueOf(resultObject.getRes_code()) == 0) {
                ret = new HashMap<String, String>();

                String pay_url = resultObject.getPay_url();
                String out_trade_no = resultObject.getOrd_id();
                String pay_order_no = resultObject.getPay_order_no();
                String ref_num = resultObject.getRef_num();

                ret.put("pay_url", pay_url);
                ret.put("ord_id", out_trade_no);
                ret.put("pay_order_no", pay_order_no);
                ret.put("ref_num", ref_num);

                // The same map is converted into a PayOrder of type 1 and saved, so the order is
                // stored locally before the caller receives the map.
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
            context.addCommonParams(params, Card.CardQueryPostJson.class);

            Card.CardQueryPostJson ydCardQueryPostJson = JsonUtil.toBean(params,
                    Card.CardQueryPostJson.class);
            Card.CardQueryRespondJson ydCardQueryRespondJson = client.fetch(
                    CardQueryTask.getQueryUrl(), ydCardQueryPostJson,
                    Card.CardQueryRespondJson.class);

            if (null == ydCardQueryRespondJson
                    || Integer.valueOf(ydCardQueryRespondJson.getRes_code()) != 0) {
                return ret;
            }

            Gson gson = new Gson();
            ret = new ArrayList<String>();

            // A response without card_array throws inside the try, so the method then returns null
            // rather than an empty list.
            for (Card.CardQueryRespondJson.CardArrayBean card : ydCardQueryRespondJson
                    .getCard_array()) {
                // Unless showAll is set, cards with result 1 are dropped, and for a query of type
                // 06 cards whose pay_status is not 1 are dropped as well. Each kept card is
                // returned as its own JSON string.
                if (!showAll) {
                    if (card.getResult() == 1) {
                        continue;
                    }
                    if ("06".equals(ydCardQueryPostJson.getType())) {
                        if (card.getPay_status() != 1) {
                            continue;
                        }
                    }
                }
                String json = gson.toJson(card);
                ret.add(json);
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

        Integer ordstate = 0;

        if (params == null) {
            return ret;
        }

        context.addCommonParams(params, Card.QueryStatusPostJson.class);

        try {
            Card.QueryStatusPostJson mData = JsonUtil.toBean(params,
                    Card.QueryStatusPostJson.class);

            Card.QueryStatusRespondJson mResult = client.fetch(
                    "/app/card/status", mData, Card.QueryStatusRespondJson.class);

            if (null == mResult || Integer.valueOf(mResult.getRes_code()) != 0) {
                return ret;
            }

            ordstate = 0;

            List<Card.QueryStatusRespondJson.OrdArrayBean> ordArray = mResult.getOrd_array();
            if (ordArray != null && ordArray.size() > 0) {
                // Only the first order with a non-zero txn_amt and a non-empty ord_id is returned,
                // with date and time joined without a separator; if none qualifies the result
                // stays null.
                for (Card.QueryStatusRespondJson.OrdArrayBean ordArrayBeen : ordArray) {
                    // A txn_amt that is not a number throws, and the catch turns the whole result
                    // into null.
                    int txn_amt = Integer.valueOf(ordArrayBeen.getTxn_amt());
                    int status = ordArrayBeen.getStatus();
                    if (txn_amt != 0) {
                        String ord_id = ordArrayBeen.getOrd_id();
                        if (!TextUtils.isEmpty(ord_id)) {
                            String timeStamp = ordArrayBeen.getDate() + ordArrayBeen.getTime();
                            ret = new HashMap<String, String>();
                            ret.put("txn_amt", Integer.toString(txn_amt));
                            ret.put("status", Integer.toString(status));
                            ret.put("ord_id", ord_id);
                            ret.put("timeStamp", timeStamp);
                            ret.put("sys_serial", ordArrayBeen.getSys_serial());
                            AppLog.debug(TAG, "mOrd_id = " + ord_id, new Object[0]);

                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.warn("Exception", e.getLocalizedMessage(), e, new Object[0]);
            ret = null;
        }
        return ret;
    }

    // returns 0 while APDUs remain to be exchanged, 256 when done, otherwise an error code
    private int postCharge(Card.ChangerNewPostJson data, int cnt, CardSession session) {

        // Any exception, including a null or non-numeric response, leaves -1 and so ends the loop
        // in charge.
        int ret = -1;

        // Each request repeats the previous step's APDU count and card replies under this step's
        // sequence number.
        data.setReq_seq(cnt);
        data.setLstapdu_num(apduNum);
        data.setLstapdu_list(apduList);
        // Taken from params on the first step and replaced by the server's value after each
        // successful response, so the key below changes from step to step.
        String randomString = data.getSys_serial();

        // build a 24-byte key from sys_serial
        String sources = randomString + "                        ";
        int len = sources.length();
        StringBuilder sb = new StringBuilder(24);
        // The 24 appended spaces make sources at least 24 characters long, so this test always
        // passes and the key is its first 16 characters followed by its first 8. For sys_serial
        // ABCDEFGHIJ the key is ABCDEFGHIJ plus six spaces, then ABCDEFGH.
        if (len > 16) {
            sb.append(sources.substring(0, 16));
        }
        sb.append(sources.substring(0, 8));

        String keyString = sb.toString();
        // The password is Triple-DES encrypted with that key and hex-encoded. That hex text is
        // then Blowfish encrypted with the client's key and hex-encoded again before it replaces
        // the password field.
        byte[] encrypt = password.getBytes();
        byte[] dest = CryptoUtil.tripleDesEncrypt(encrypt, keyString, true);

        String encryptKey = client.getEncryptKey();
        byte[] blowBytes = DeviceInfo2.bytesToHex(dest).getBytes();
        byte[] respond = CryptoUtil.blowfishEncrypt(blowBytes, encryptKey);
        data.setPassword(DeviceInfo2.bytesToHex(respond));

        String res;
        Gson gson = new Gson();
        try {
            String json = gson.toJson(data);

            res = client.post("/app/card/charge", json, true);

            Card.ChangerNewRespondJson result = gson.fromJson(res,
                    Card.ChangerNewRespondJson.class);

            // A null or non-numeric res_code throws and is caught, giving -1.
            int res_code = Integer.valueOf(result.getRes_code());

            if (0 == res_code) {
                // The server's sys_serial is carried into the next request and therefore into the
                // next step's key.
                data.setSys_serial(result.getSys_serial());
                apduNum = result.getApdu_num();

                // This first test check runs before any APDU of this step reaches the card.
                if (testMode) {
                    if (testCountdown-- <= 0) {
                        AppLog.info("test return");
                        return -1;
                    }
                }

                if (apduNum > 0) {
                    // The card's replies become apduList for the next request.
                    apduList = ApduTransmitter.transmitApduList(result.getApdu_list(), session);
                    ret = 0;
                } else {
                    ret = 256;
                }

                // This check also runs when ret is already 256, so in test mode a finished
                // exchange can still return -1.
                if (testMode) {
                    if (testCountdown-- <= 0) {
                        AppLog.info("test return");
                        return -1;
                    }
                }
            } else if (10215 == res_code) {
                ret = 1;
            }

        } catch (Exception e) {
            AppLog.error(TAG, "postCharge Exception", e, new Object[0]);
        }

        return ret;
    }

    private int postCardManage(Card.CardManagePostJson data, int cnt, CardSession session) {

        int ret = -1;

        int result = 0;
        data.setReq_seq(Integer.toString(cnt));
        data.setLstapdu_num(apduNum);
        data.setLstapdu_list(apduList);

        String res;
        Gson gson = new Gson();
        try {
            String json = gson.toJson(data);

            res = client.post("/app/card/manage", json, true);

            Card.CardManageRespondJson oData = gson.fromJson(res,
                    Card.CardManageRespondJson.class);

            result = Integer.valueOf(oData.getRes_code());

            if (0 == result) {
                // apdu_num is parsed from text here, so a non-numeric value throws and gives -1.
                apduNum = Integer.valueOf(oData.getApdu_num());

                if (apduNum > 0) {
                    apduList = ApduTransmitter.transmitApduList(oData.getApdu_list(), session);
                    ret = 0;
                } else {
                    String orderId = oData.getOrd_id();
                    // On completion the server's count is stored under card_manage_count: followed
                    // by the order id; apply writes it asynchronously, and a null order id gives
                    // the key card_manage_count:null.
                    context.getPreferences().edit().putInt("card_manage_count:" + orderId, oData.getCount()).apply();
                    ret = 256;
                }
            }

        } catch (Exception e) {
            AppLog.error(TAG, "postCardManage Exception", e, new Object[0]);
        }

        return ret;
    }
}
