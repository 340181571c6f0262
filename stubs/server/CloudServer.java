/*
 * Stand-in for the app's cloud server, which can't be had: a small working replacement written on
 * the JDK's HTTP server and Gson. It keeps users, SMS and image codes, uploaded pictures and orders
 * in memory and answers the app's calls from them: accounts, orders, the APDU rounds that load an
 * order onto the card (PBOC e-purse INITIALIZE FOR LOAD and CREDIT FOR LOAD), an order's pay page
 * (/pay, a stand-in for the billing service's), the static files in stubs/server/cloud/ and the
 * HTTP-DNS query /d?dn=<host>, which names this machine for every host. The same handlers answer
 * plain HTTP and TLS (a key made at start). Nothing here takes a payment: an order stays unpaid
 * until a test calls markPaid; a reader top-up's report, paid on the reader's side, is stored paid.
 *
 * In-process: new CloudServer(3001, 443, 80).start() ... stop(). Alone, from the project root:
 * mvn -q compile && mvn -q exec:java -Dexec.mainClass=server.CloudServer -Dexec.args="3001 443 80"
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.awt.image.BufferedImage;

public class CloudServer implements HttpHandler {

    /** The purse's load key (DLK) this server shares with the cards it loads; key index 01. */
    public static final String LOAD_KEY = "404142434445464748494A4B4C4D4E4F";
    /** Terminal id sent in INITIALIZE FOR LOAD. */
    public static final String TERMINAL = "000000000001";

    // result codes: 0 ok; the others are the app's own (cloud/Constants), except WRONG_CODE, a wrong
    // SMS, image or active code, which the app only sees as "not 0"
    static final String OK = "0";
    static final String WRONG_CODE = "10012";
    static final String USER_ERROR = "10013";
    static final String PASSWORD_ERROR = "10014";
    static final String NO_LOGIN = "10015";
    static final String LOGIN_DATA_ERROR = "10016";
    static final String CARD_ERROR = "10033";
    static final String ORDER_ERROR = "10032";
    static final String NOT_COMPLETE = "10221";
    static final String REGISTER_ERROR = "10513";

    // ordstate as the app maps it: 0 nothing to load (unpaid or loaded), 1 paid and waiting for
    // the load, 2 a credit was sent and its answer not seen (card manage finds out)
    static final int NOTHING = 0, PAID = 1, IN_DOUBT = 2;

    private static final File DATA = new File("stubs/server/cloud");
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001001001", "111101111101111", "111101111001111"};
    private static SSLContext tls;
    private static Certificate certificate;

    private final int httpPort;
    private final int httpsPort;
    private final int[] otherHttpPorts;
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    private final Gson gson = new Gson();
    private final Random random = new SecureRandom();

    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> imageCodes = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int serial;
    private String lastImageCode;

    /** One order of a user; pay status only changes through markPaid or a reader top-up's report. */
    static class Order {
        String ordId, orderNum, payOrderNo, sysSerial, username, type, cardNo, cityId, seid;
        String status = "";
        int amount, ordstate = NOTHING, result, stage, seq, loadSeq = -1, manages;
        boolean paid;
        Date updated = new Date();
        String random, date, time;
    }

    /**
     * Opens httpPort and otherHttpPorts for plain HTTP and httpsPort for TLS on 127.0.0.1; a port
     * below 0 is not opened, 0 is any free one.
     */
    public CloudServer(int httpPort, int httpsPort, int... otherHttpPorts) {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.otherHttpPorts = otherHttpPorts;
    }

    public synchronized CloudServer start() throws IOException {
        executor = Executors.newCachedThreadPool();
        try {
            servers.add(open(HttpServer.create(address(httpPort), 0)));
            if (httpsPort >= 0) {
                HttpsServer server = HttpsServer.create(address(httpsPort), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls()));
                servers.add(open(server));
            }
            for (int port : otherHttpPorts) {
                if (port >= 0) {
                    servers.add(open(HttpServer.create(address(port), 0)));
                }
            }
        } catch (IOException e) {
            // a port that can't be bound: close the ones already open
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }

    /** The plain HTTP port actually bound (the one the app's http_port names). */
    public int getHttpPort() {
        return servers.get(0).getAddress().getPort();
    }

    public int getHttpsPort() {
        return httpsPort < 0 ? -1 : servers.get(1).getAddress().getPort();
    }

    /** The self-signed certificate the TLS port shows (for localhost and the image host), for a client to trust. */
    public static Certificate getCertificate() {
        return certificate;
    }

    /** A test's stand-in for a payment: marks the order with this ord_id, order_num or pay_order_no paid. */
    public synchronized boolean markPaid(String id) {
        Order o = findOrder(null, id, id, id);
        if (o == null) {
            return false;
        }
        if (!o.paid) {
            o.paid = true;
            o.ordstate = o.result == 1 ? NOTHING : PAID;
            o.updated = new Date();
        }
        return true;
    }

    /** The last SMS code issued for this mobile and type (stands in for the text message). */
    public synchronized String getSmsCode(String mobile, String type) {
        return smsCodes.get(mobile + ":" + type);
    }

    /** The code drawn in the last image issued (stands in for reading the picture). */
    public synchronized String getImageCode() {
        return lastImageCode;
    }

    public static void main(String[] args) throws IOException {
        int[] ports = {3001, 443, 80};
        for (int i = 0; i < args.length && i < ports.length; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        CloudServer server = new CloudServer(ports[0], ports[1], ports[2]).start();
        System.out.println("cloud server: http " + server.getHttpPort() + ", https " + server.getHttpsPort()
                + ", http " + ports[2]);
    }

    private HttpServer open(HttpServer server) {
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    private static InetSocketAddress address(int port) {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JsonObject p = new JsonObject();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        p.addProperty(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                    }
                }
            }
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : new JsonParser().parse(body).getAsJsonObject().entrySet()) {
                    p.add(e.getKey(), e.getValue());
                }
            }
            Object reply;
            synchronized (this) {
                reply = dispatch(exchange.getRequestURI().getPath(), p, exchange);
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] out;
            if (reply instanceof JsonObject) {
                out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            } else if (reply instanceof String) {
                out = ((String) reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
            } else {
                out = (byte[]) reply;
                String type = contentType(exchange.getRequestURI().getPath(), out);
                exchange.getResponseHeaders().set("Content-Type", type);
            }
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(String path, JsonObject p, HttpExchange exchange) throws Exception {
        switch (path) {
            case "/d":
                return InetAddress.getLoopbackAddress().getHostAddress();
            case "/app/user/sms":
                return sms(p);
            case "/app/user/register":
                return register(p);
            case "/app/user/login":
                return login(p);
            case "/app/user/revise":
                return revise(p);
            case "/app/user/reset":
                return reset(p);
            case "/app/user/verify":
                return verify(p);
            case "/app/user/mobile":
                return changeMobile(p);
            case "/app/user/card_id":
                return cardId(p);
            case "/app/common/grap":
                return imageCode(str(p, "lable"));
            case "/app/common/user_image":
                return userImage(p, exchange);
            case "/pay":
                return payPage(orders.get(str(p, "ord_id")));
            case "/app/user/data":
            case "/app/card/order":
            case "/card/order_charge":
            case "/app/card/recharge":
            case "/app/card/create":
            case "/app/card/status":
            case "/card/query_status":
            case "/app/card/query":
            case "/app/card/charge":
            case "/card/charge_new":
            case "/app/card/manage":
            case "/card/card_manage":
            case "/app/card/active":
            case "/app/order/bluetoothcard":
                Map<String, String> user = session(p);
                if (user == null) {
                    return code(findUser(str(p, "username"), str(p, "mobile")) != null ? NO_LOGIN : LOGIN_DATA_ERROR);
                }
                return withToken(path, p, user, exchange);
            default:
                return file(path);
        }
    }

    private Object withToken(String path, JsonObject p, Map<String, String> user, HttpExchange exchange)
            throws Exception {
        switch (path) {
            case "/app/user/data":
                return profile(p, user);
            case "/app/card/order":
            case "/card/order_charge":
                return order(p, user, exchange);
            case "/app/card/recharge":
                return recharge(p, user, exchange);
            case "/app/card/create":
                return create(p, user, exchange);
            case "/app/card/status":
            case "/card/query_status":
                return status(p, user, "/card/query_status".equals(path));
            case "/app/card/query":
                return query(p, user);
            case "/app/order/bluetoothcard":
                return bluetoothCard(p, user);
            default:
                return load(p, user, path);
        }
    }

    // ---- accounts

    private JsonObject sms(JsonObject p) {
        String mobile = str(p, "mobile");
        String lable = str(p, "lable");
        if (mobile.isEmpty() || (!lable.isEmpty() && !str(p, "text").equalsIgnoreCase(imageCodes.remove(lable)))) {
            return code(WRONG_CODE);
        }
        // the register code (type 1) is not sent to a number that already has an account
        if ("1".equals(str(p, "type")) && findUser(str(p, "username"), mobile) != null) {
            return code(REGISTER_ERROR);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + ":" + str(p, "type"), code);
        System.out.println("cloud server: SMS to " + mobile + ": " + code);
        return code(OK);
    }

    private boolean takeSms(String mobile, String type, String code) {
        String key = mobile + ":" + type;
        if (!code.isEmpty() && code.equals(smsCodes.get(key))) {
            smsCodes.remove(key);
            return true;
        }
        return false;
    }

    private JsonObject register(JsonObject p) {
        String username = str(p, "username");
        String mobile = str(p, "mobile");
        if (username.isEmpty() || findUser(username, mobile) != null) {
            return code(REGISTER_ERROR);
        }
        if (!takeSms(mobile, "1", str(p, "message"))) {
            return code(WRONG_CODE);
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("username", username);
        user.put("mobile", mobile);
        user.put("password", str(p, "password"));
        user.put("city_id", str(p, "cityid"));
        users.put(username, user);
        JsonObject r = code(OK);
        r.addProperty("password", user.get("password"));
        return r;
    }

    private JsonObject login(JsonObject p) {
        Map<String, String> user = findUser(str(p, "username"), str(p, "mobile"));
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!user.get("password").equals(str(p, "password"))) {
            return code(PASSWORD_ERROR);
        }
        user.put("token", hex(16));
        JsonObject r = code(OK);
        for (Map.Entry<String, String> e : user.entrySet()) {
            if (!"password".equals(e.getKey()) && !"active_code".equals(e.getKey())) {
                r.addProperty(e.getKey(), e.getValue());
            }
        }
        return r;
    }

    private JsonObject profile(JsonObject p, Map<String, String> user) {
        for (String key : new String[]{"nick", "real_name", "email", "address", "city_id", "card_id"}) {
            if (p.has(key)) {
                user.put(key, str(p, key));
            }
        }
        // the app sends 男 or 女 and reads "1" or "2" at login
        String sex = str(p, "sex");
        user.put("sex", "女".equals(sex) || "2".equals(sex) ? "2" : sex.isEmpty() ? "" : "1");
        return code(OK);
    }

    private JsonObject revise(JsonObject p) {
        Map<String, String> user = findUser(str(p, "username"), "");
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!user.get("password").equals(str(p, "password"))) {
            return code(PASSWORD_ERROR);
        }
        user.put("password", str(p, "new_password"));
        return code(OK);
    }

    private JsonObject reset(JsonObject p) {
        Map<String, String> user = findUser(str(p, "username"), str(p, "mobile"));
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!takeSms(str(p, "mobile"), "2", str(p, "active_code"))) {
            return code(WRONG_CODE);
        }
        user.put("password", str(p, "password"));
        return code(OK);
    }

    private JsonObject verify(JsonObject p) {
        Map<String, String> user = findUser(str(p, "username"), "");
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!takeSms(str(p, "mobile"), str(p, "type"), str(p, "message"))) {
            return code(WRONG_CODE);
        }
        user.put("active_code", hex(8));
        JsonObject r = code(OK);
        r.addProperty("active_code", user.get("active_code"));
        return r;
    }

    private JsonObject changeMobile(JsonObject p) {
        Map<String, String> user = findUser(str(p, "username"), "");
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!user.get("password").equals(str(p, "password"))) {
            return code(PASSWORD_ERROR);
        }
        // a number that signs another account in is not bound a second time
        Map<String, String> owner = findUser(str(p, "mobile"), str(p, "mobile"));
        if (owner != null && owner != user) {
            return code(REGISTER_ERROR);
        }
        if (!str(p, "active_code").equals(user.get("active_code"))
                || !takeSms(str(p, "mobile"), "3", str(p, "message"))) {
            return code(WRONG_CODE);
        }
        user.remove("active_code");
        user.put("mobile", str(p, "mobile"));
        return code(OK);
    }

    private JsonObject cardId(JsonObject p) {
        Map<String, String> user = findUser(str(p, "username"), str(p, "mobile"));
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!user.get("password").equals(str(p, "password"))) {
            return code(PASSWORD_ERROR);
        }
        if (!takeSms(str(p, "mobile"), "4", str(p, "message"))) {
            return code(WRONG_CODE);
        }
        user.put("card_id", str(p, "card_id"));
        return code(OK);
    }

    /** Draws a new 4-digit code for this label as a PNG. */
    private byte[] imageCode(String lable) throws IOException {
        String code = String.format("%04d", random.nextInt(10000));
        imageCodes.put(lable, code);
        lastImageCode = code;
        int scale = 6;
        BufferedImage image = new BufferedImage((4 * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int col = x / scale - 1, row = y / scale - 1;
                boolean ink = col >= 0 && col % 4 < 3 && col / 4 < 4 && row >= 0 && row < 5
                        && DIGITS[code.charAt(col / 4) - '0'].charAt(row * 3 + col % 4) == '1';
                image.setRGB(x, y, ink ? 0x1A237E : 0xFFF8E1);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JsonObject userImage(JsonObject p, HttpExchange exchange) {
        Map<String, String> user = findUser(str(p, "username"), str(p, "mobile"));
        if (user == null) {
            return code(USER_ERROR);
        }
        if (!user.get("password").equals(str(p, "password"))) {
            return code(PASSWORD_ERROR);
        }
        String pic = str(p, "pic");
        // hex or base64, as AccountAdapterV3 sends it
        boolean hex = pic.matches("[0-9A-Fa-f]+") && pic.length() % 2 == 0;
        byte[] data = hex ? bytes(pic) : Base64.getMimeDecoder().decode(pic);
        String path = "/user_image/" + user.get("username") + "/" + (++serial);
        uploads.put(path, data);
        // without a scheme: the app puts "http://" in front
        user.put("user_image", host(exchange) + ":" + getHttpPort() + path);
        JsonObject r = code(OK);
        r.addProperty("image", user.get("user_image"));
        return r;
    }

    private Map<String, String> findUser(String username, String mobile) {
        Map<String, String> user = users.get(username);
        if (user == null && !mobile.isEmpty()) {
            for (Map<String, String> u : users.values()) {
                if (mobile.equals(u.get("mobile"))) {
                    return u;
                }
            }
        }
        return user;
    }

    /**
     * The user whose token signs this request: the app sends no token, it puts "token" into the
     * sorted key=value string whose SHA-256 is the body's "sign".
     */
    private Map<String, String> session(JsonObject p) throws Exception {
        for (Map<String, String> user : users.values()) {
            if (user.get("token") != null && sign(p, user.get("token")).equals(str(p, "sign"))) {
                return user;
            }
        }
        return null;
    }

    private static String sign(JsonObject p, String token) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            sorted.put(e.getKey(), str(p, e.getKey()));
        }
        sorted.remove("sign");
        sorted.put("token", token);
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if ("pic".equals(e.getKey()) && e.getValue().length() > 1024) {
                continue;
            }
            b.append(b.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        return hex(MessageDigest.getInstance("SHA-256").digest(b.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- orders

    private Order newOrder(Map<String, String> user, String type, int amount, String cardNo, JsonObject p) {
        Order o = new Order();
        o.ordId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++serial);
        o.orderNum = "N" + o.ordId;
        o.payOrderNo = "P" + o.ordId;
        o.sysSerial = "S" + o.ordId;
        o.username = user.get("username");
        o.type = type;
        o.amount = amount;
        o.cardNo = cardNo;
        o.cityId = str(p, "city_id");
        o.seid = str(p, "seid");
        orders.put(o.ordId, o);
        return o;
    }

    private JsonObject created(Order o, HttpExchange exchange) {
        JsonObject r = code(OK);
        r.addProperty("pay_url", "http://" + host(exchange) + ":" + getHttpPort() + "/pay?ord_id=" + o.ordId);
        r.addProperty("ord_id", o.ordId);
        r.addProperty("order_num", o.orderNum);
        r.addProperty("pay_order_no", o.payOrderNo);
        r.addProperty("ref_num", "R" + o.ordId);
        r.addProperty("sys_serial", o.sysSerial);
        r.addProperty("order_amt", o.amount);
        return r;
    }

    private JsonObject order(JsonObject p, Map<String, String> user, HttpExchange exchange) {
        String type = str(p, "type");
        if (type.isEmpty()) {
            type = "0".equals(str(p, "card_chnl")) || !str(p, "seid").isEmpty() ? "02" : "03";
        }
        return created(newOrder(user, type, num(p, "txm_amt"), str(p, "card_no"), p), exchange);
    }

    /** A top-up by card number, written to the card later at an outlet; refused while an earlier one waits. */
    private JsonObject recharge(JsonObject p, Map<String, String> user, HttpExchange exchange) {
        String card = str(p, "card_code");
        for (Order o : orders.values()) {
            if ("04".equals(o.type) && card.equals(o.cardNo) && o.paid && o.result == 0) {
                return code(NOT_COMPLETE);
            }
        }
        return created(newOrder(user, "04", num(p, "txm_amt"), card, p), exchange);
    }

    /** The issuance order of an SE card; its activation (/app/card/active) loads its amount. */
    private JsonObject create(JsonObject p, Map<String, String> user, HttpExchange exchange) {
        Order o = newOrder(user, "01", num(p, "txm_amt"), "", p);
        o.status = "10203";
        JsonObject r = created(o, exchange);
        r.addProperty("res_desc", "");
        r.addProperty("mobile", user.get("mobile"));
        return r;
    }

    private JsonObject bluetoothCard(JsonObject p, Map<String, String> user) {
        Order o = newOrder(user, "10", num(p, "order_amt"), str(p, "card_no"), p);
        o.orderNum = str(p, "order_no");
        o.result = "0".equals(str(p, "status")) ? 1 : 0;
        o.status = o.result == 1 ? "10209" : "10210";
        o.paid = true;
        return code(OK);
    }

    /**
     * Stand-in for the billing service's pay page of an order (pay_url): its number and amount and
     * a button per pay channel whose script hands the app's pay bridge the channel's Base64 JSON.
     */
    private byte[] payPage(Order o) {
        if (o == null) {
            return null;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>收银台</title>"
                + "</head><body><p>订单号：" + o.orderNum + "</p><p>金额：" + String.format("%d.%02d", o.amount / 100,
                o.amount % 100) + " 元</p>");
        for (String[] channel : new String[][]{{"wechat_app", "微信支付"}, {"alipay_app", "支付宝支付"}}) {
            JsonObject data = new JsonObject();
            data.addProperty("ord_id", o.ordId);
            data.addProperty("pay_order_no", o.payOrderNo);
            data.addProperty("txn_amt", o.amount);
            data.addProperty("channel", channel[0]);
            page.append("<p><button onclick=\"window.pipClient.pay('")
                    .append(Base64.getEncoder().encodeToString(gson.toJson(data).getBytes(StandardCharsets.UTF_8)))
                    .append("')\">").append(channel[1]).append("</button></p>");
        }
        return page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject status(JsonObject p, Map<String, String> user, boolean flat) {
        List<Order> list = new ArrayList<>();
        String ordId = str(p, "ord_id");
        for (Order o : orders.values()) {
            if (o.username.equals(user.get("username")) && (ordId.isEmpty() ? match(o.type, str(p, "type"))
                    && match(o.seid, str(p, "seid")) : ordId.equals(o.ordId))) {
                list.add(o);
            }
        }
        JsonObject r = code(OK);
        if (flat) {
            // API version 1 reads one flat order, with the status already mapped
            if (!list.isEmpty()) {
                Order o = list.get(0);
                r.addProperty("ord_id", o.ordId);
                r.addProperty("txn_amt", o.amount);
                r.addProperty("status", o.ordstate == PAID ? 2 : o.ordstate == IN_DOUBT ? 1 : 0);
            }
            return r;
        }
        List<Map<String, Object>> array = new ArrayList<>();
        for (Order o : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ord_id", o.ordId);
            m.put("txn_amt", o.amount);
            m.put("status", 0);
            m.put("ordstate", o.ordstate);
            m.put("date", new SimpleDateFormat("yyyyMMdd").format(o.updated));
            m.put("time", new SimpleDateFormat("HHmmss").format(o.updated));
            m.put("sys_serial", o.sysSerial);
            array.add(m);
        }
        r.add("ord_array", gson.toJsonTree(array));
        return r;
    }

    /** The user's orders, newest first; the history form (limit, min_time, max_time) windows them. */
    private JsonObject query(JsonObject p, Map<String, String> user) {
        String min = str(p, "min_time"), max = str(p, "max_time");
        List<Map<String, Object>> array = new ArrayList<>();
        for (Order o : orders.values()) {
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(o.updated);
            boolean typed = str(p, "type").matches("0[1-4]|10");
            if (o.username.equals(user.get("username")) && (!typed || o.type.equals(str(p, "type")))
                    && (min.isEmpty() || time.compareTo(min) >= 0) && (max.isEmpty() || time.compareTo(max) <= 0)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ord_id", o.ordId);
                m.put("order_num", o.orderNum);
                m.put("pay_order_no", o.payOrderNo);
                m.put("txm_amt", o.amount);
                m.put("order_amt", o.amount);
                m.put("pay_status", o.paid ? 1 : 0);
                m.put("result", o.result);
                m.put("status", o.status);
                m.put("type", o.type);
                m.put("item1", o.cardNo);
                m.put("update_time", time);
                m.put("refund_status", 0);
                array.add(0, m);
            }
        }
        int skip = Math.min(num(p, "skip"), array.size());
        int limit = num(p, "limit") > 0 ? num(p, "limit") : array.size();
        JsonElement list = gson.toJsonTree(array.subList(skip, Math.min(array.size(), skip + limit)));
        JsonObject r = code(OK);
        // the same list under the name each caller reads: order lists, API version 1, order history
        r.add("card_array", list);
        r.add("order", list);
        r.add("data", list);
        return r;
    }

    private static boolean match(String value, String wanted) {
        return wanted.isEmpty() || wanted.equals(value);
    }

    private Order findOrder(String username, String ordId, String orderNum, String payOrderNo) {
        for (Order o : orders.values()) {
            if ((username == null || username.equals(o.username)) && (o.ordId.equals(ordId)
                    || (!orderNum.isEmpty() && orderNum.equals(o.orderNum))
                    || (!payOrderNo.isEmpty() && payOrderNo.equals(o.payOrderNo)))) {
                return o;
            }
        }
        return null;
    }

    // ---- the load rounds of /app/card/charge, /app/card/manage and /app/card/active

    /**
     * Round 0 selects the purse, verifies the PIN and sends INITIALIZE FOR LOAD with the order's
     * amount; round 1 checks the card's MAC1 and sends CREDIT FOR LOAD with MAC2; round 2 reads the
     * TAC and ends with apdu_num 0, the order loaded. A card whose online sequence number has moved
     * past the one of an earlier unanswered credit was loaded then (card manage): that ends at round 1.
     */
    private JsonObject load(JsonObject p, Map<String, String> user, String path) throws Exception {
        boolean active = path.endsWith("active");
        Order o = findOrder(user.get("username"), str(p, "ord_id"), str(p, "order_num"), str(p, "pay_order_no"));
        if (o == null && active) {
            for (Order each : orders.values()) {
                if (each.username.equals(user.get("username")) && "01".equals(each.type) && each.result == 0
                        && each.seid.equals(str(p, "seid"))) {
                    o = each;
                }
            }
        }
        if (o == null || o.result == 1) {
            return code(ORDER_ERROR);
        }
        // an order is loaded onto the card it was placed for
        if (!o.cardNo.isEmpty() && !o.cardNo.equals(str(p, "card_no"))) {
            return code(CARD_ERROR);
        }
        if (!o.paid && o.amount > 0) {
            return code(NOT_COMPLETE);
        }
        String[] answers = str(p, "lstapdu_list").split(",");
        String last = answers[answers.length - 1];
        int round = num(p, "req_seq");
        List<String> apdus = new ArrayList<>();
        if (round == 0) {
            // the purse application: the AID the read tables (CardHelper) use for the card's city
            boolean other = "330100".equals(o.cityId) || "350200".equals(o.cityId);
            String aid = other ? "A00000000386980701" : "A000000632010105";
            apdus.add(String.format("00A40400%02X%s", aid.length() / 2, aid));
            apdus.add("00200000021234");
            apdus.add(String.format("805000020B01%08X%s10", o.amount, TERMINAL));
            o.stage = 1;
            o.manages += path.contains("manage") ? 1 : 0;
        } else if (round == 1 && o.stage == 1 && answers.length == 3 && allOk(answers) && last.length() == 36) {
            o.seq = Integer.parseInt(last.substring(8, 12), 16);
            o.random = last.substring(16, 24);
            String mac1 = mac(o, last.substring(0, 8) + String.format("%08X", o.amount) + "02" + TERMINAL);
            if (!mac1.equals(last.substring(24, 32))) {
                return fail(o, CARD_ERROR);
            }
            if (o.loadSeq >= 0 && o.seq > o.loadSeq) {
                return loaded(o, active, p);
            }
            o.loadSeq = o.seq;
            Date now = new Date();
            o.date = new SimpleDateFormat("yyyyMMdd").format(now);
            o.time = new SimpleDateFormat("HHmmss").format(now);
            String mac2 = mac(o, String.format("%08X", o.amount) + "02" + TERMINAL + o.date + o.time);
            apdus.add("805200000B" + o.date + o.time + mac2 + "04");
            o.ordstate = IN_DOUBT;
            o.stage = 2;
        } else if (round == 2 && o.stage == 2 && answers.length == 1 && allOk(answers) && last.length() == 12) {
            return loaded(o, active, p);
        } else if (round == 2 && o.stage == 2 && answers.length == 1 && !last.isEmpty()) {
            // the card refused the credit: the order is still to be loaded
            o.loadSeq = -1;
            o.ordstate = PAID;
            return fail(o, CARD_ERROR);
        } else {
            return fail(o, CARD_ERROR);
        }
        o.updated = new Date();
        JsonObject r = code(OK);
        r.addProperty("sys_serial", o.sysSerial);
        r.addProperty("apdu_num", apdus.size());
        r.addProperty("apdu_list", String.join(",", apdus));
        r.addProperty("attach", str(p, "attach"));
        return r;
    }

    private JsonObject loaded(Order o, boolean active, JsonObject p) {
        o.ordstate = NOTHING;
        o.result = 1;
        o.stage = 0;
        o.status = active ? "10205" : "02".equals(o.type) ? "10207" : "04".equals(o.type) ? "10213" : "10209";
        o.updated = new Date();
        JsonObject r = code(OK);
        r.addProperty("sys_serial", o.sysSerial);
        r.addProperty("apdu_num", 0);
        r.addProperty("apdu_list", "");
        r.addProperty("attach", str(p, "attach"));
        r.addProperty("ord_id", o.ordId);
        r.addProperty("count", o.manages);
        return r;
    }

    /** A card answer that is not the expected one ends the rounds; the order keeps its ordstate. */
    private JsonObject fail(Order o, String code) {
        o.status = "01".equals(o.type) ? "10206" : "02".equals(o.type) ? "10208" : "10210";
        o.stage = 0;
        o.updated = new Date();
        return code(code);
    }

    private static boolean allOk(String[] answers) {
        for (String a : answers) {
            if (!a.toUpperCase().endsWith("9000")) {
                return false;
            }
        }
        return true;
    }

    /**
     * PBOC MAC: session key = 3DES(load key, random | online seq | 8000), then a single-DES CBC MAC
     * over the data padded with 80 00...
     */
    private static String mac(Order o, String data) throws Exception {
        byte[] key = bytes(LOAD_KEY + LOAD_KEY.substring(0, 16));
        Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
        des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
        byte[] session = des3.doFinal(bytes(o.random + String.format("%04X", o.seq) + "8000"));
        return mac(session, bytes(data));
    }

    private static String mac(byte[] key, byte[] data) throws Exception {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
        byte[] out = des.doFinal(padded);
        return hex(Arrays.copyOfRange(out, out.length - 8, out.length - 4));
    }

    // ---- files

    private Object file(String path) throws IOException {
        if (uploads.containsKey(path)) {
            return uploads.get(path);
        }
        File f = new File(DATA, path);
        if (f.isFile() && f.getCanonicalPath().startsWith(DATA.getCanonicalPath() + File.separator)) {
            return Files.readAllBytes(f.toPath());
        }
        return null;
    }

    private static String contentType(String path, byte[] data) {
        if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (data.length > 0 && data[0] == '<') {
            return "text/html; charset=utf-8";
        }
        if (data.length > 1 && data[0] == (byte) 0x89) {
            return "image/png";
        }
        return data.length > 1 && data[0] == (byte) 0xFF ? "image/jpeg" : "application/octet-stream";
    }

    // ---- helpers

    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                File store = File.createTempFile("cloudserver", ".p12");
                store.delete();
                char[] pass = "cloudserver".toCharArray();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:images.example",
                        "-storetype", "PKCS12", "-keystore", store.getPath(),
                        "-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, pass);
                }
                store.delete();
                certificate = keys.getCertificate("server");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), null, null);
                tls = context;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    private static JsonObject code(String code) {
        JsonObject r = new JsonObject();
        r.addProperty("res_code", code);
        return r;
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int num(JsonObject p, String key) {
        String s = str(p, key);
        return s.matches("-?\\d+") ? Integer.parseInt(s) : 0;
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? InetAddress.getLoopbackAddress().getHostAddress() : host.replaceAll(":\\d+$", "");
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
