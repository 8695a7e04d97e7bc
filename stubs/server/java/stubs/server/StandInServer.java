package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the hospital web services, the store page and the mail server.
 *
 * Every placeholder host of the app is mapped to 127.0.0.1 by stubs/hosts. This server answers them
 * all: HTTPS on 127.0.0.1:443 (key pair of the system property test.server.keystore, password
 * changeit), HTTP on 127.0.0.1:80, SMTP on 127.0.0.1:587 (plain, AUTH PLAIN/LOGIN accepted),
 * keeping each mail received.
 * It answers from the seed file stubs/server/seed.json (system property stand.in.seed to change it)
 * and from what the app has sent: accounts, push keys, reservations, messages.
 * The app's wire rules: a POST/PUT/DELETE body is the JSON that the app appends to the URL, replies
 * are plain JSON without backslashes, arrays of objects only.
 */
public final class StandInServer {

    private static StandInServer running;

    /** One mail received by the SMTP listener. data is the message as sent (headers, blank line, body). */
    public static final class Mail {
        public final String user;
        public final String from;
        public final List<String> to;
        public final String data;

        Mail(String user, String from, List<String> to, String data) {
            this.user = user;
            this.from = from;
            this.to = to;
            this.data = data;
        }
    }

    private final Map<String, Object> seed;
    private final List<Map<String, Object>> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Mail> mails = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> accounts = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> appointments = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> pushKeys = Collections.synchronizedMap(new LinkedHashMap<>());
    private int nextReserveId = 5001;

    private ExecutorService pool;
    private HttpsServer https;
    private HttpServer http;
    private ServerSocket smtp;
    private String[] groups;

    private StandInServer(Map<String, Object> seed) {
        this.seed = seed;
        for (Map<String, Object> patient : list(seed.get("patients"))) {
            patient.put("uniqueKey", uniqueKey(s(patient, "name"), s(patient, "birthDate"), s(patient, "phoneNumber")));
            for (Map<String, Object> a : list(patient.get("appointments"))) {
                Map<String, Object> row = new LinkedHashMap<>(a);
                row.put("uniqueKey", patient.get("uniqueKey"));
                row.put("reserveDate", day(((Number) a.get("dayOffset")).intValue(), "yyyy-MM-dd"));
                row.put("confirmDate", row.get("reserveDate"));
                row.put("requestDate", day(-3, "yyyy-MM-dd") + " 10:00:00");
                row.put("reserveStatus", status(s(a, "status")));
                row.remove("dayOffset");
                row.remove("status");
                appointments.add(row);
            }
        }
    }

    // ---------------------------------------------------------------- start, stop, what it keeps

    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        File seedFile = new File(System.getProperty("stand.in.seed", "stubs/server/seed.json"));
        StandInServer server = new StandInServer(map(Json.parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8))));
        server.listen();
        running = server;
    }

    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        running.https.stop(0);
        running.http.stop(0);
        try {
            running.smtp.close();
        } catch (IOException ignored) {
        }
        running.pool.shutdownNow();
        running = null;
    }

    /** Every HTTP call received: method, host, path, query, body, user (from either Authorization form), authorization (as sent), status. */
    public static List<Map<String, Object>> requests() {
        return running.requests;
    }

    public static List<Mail> mails() {
        return running.mails;
    }

    /** Accounts registered (POST api/accounts) and not dropped (DELETE api/accounts). */
    public static List<Map<String, Object>> accounts() {
        return running.accounts;
    }

    /** Messages posted to doctors (POST api/messengers/users). */
    public static List<Map<String, Object>> messages() {
        return running.messages;
    }

    /** Simple reservations: the seed ones and those the app requested (POST api/appointment). */
    public static List<Map<String, Object>> appointments() {
        return running.appointments;
    }

    /** Push keys by "uniqueKey|appCode" (PUT api/accounts/push). */
    public static Map<String, String> pushKeys() {
        return running.pushKeys;
    }

    /** The seed checkup with this server id (HWCheckupId), live: a test may change its "CStatus" or rooms. */
    public static Map<String, Object> checkup(String hwCheckupId) {
        synchronized (running) {
            for (Map<String, Object> patient : list(running.seed.get("patients"))) {
                for (Map<String, Object> c : list(patient.get("checkups"))) {
                    if (s(c, "HWCheckupId").equals(hwCheckupId)) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    /** The app's user key: lower-case hex MD5 of the EUC-KR bytes of name + birthDate[2..8] + phone digits. */
    public static String uniqueKey(String name, String birthDate, String phoneNumber) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((name + birthDate.substring(2, 8) + phoneNumber).getBytes(Charset.forName("EUC-KR")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.server.keystore", "target/test-certs/server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
        smtp = new ServerSocket(587, 50, loopback);
        pool.execute(() -> {
            while (!smtp.isClosed()) {
                try {
                    Socket client = smtp.accept();
                    pool.execute(() -> smtpSession(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Map<String, Object> call = new LinkedHashMap<>();
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            call.put("method", exchange.getRequestMethod());
            call.put("host", host);
            call.put("path", exchange.getRequestURI().getPath());
            call.put("query", exchange.getRequestURI().getRawQuery());
            call.put("body", body);
            call.put("user", user(exchange.getRequestHeaders().getFirst("Authorization")));
            call.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            requests.add(call);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, "error");
        }
        call.put("status", reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** "Basic b64(user:pw)" (WCF tasks) or b64("Basic user:pw") (GetLegacyAsyncTask): both give user:pw. */
    private static String user(String authorization) {
        if (authorization == null) {
            return "";
        }
        try {
            String value = authorization.startsWith("Basic ") ? authorization.substring(6) : authorization;
            String decoded = new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
            return decoded.startsWith("Basic ") ? decoded.substring(6) : decoded;
        } catch (IllegalArgumentException e) {
            return authorization;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception ignored) {
            }
            params.put(key, value);
        }
        return params;
    }

    private boolean at(String method, String wanted, String regex, String subject) {
        if (subject == null || !method.equals(wanted)) {
            return false;
        }
        Matcher m = Pattern.compile(regex).matcher(subject);
        if (!m.matches()) {
            return false;
        }
        groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) {
            groups[i] = m.group(i);
        }
        return true;
    }

    private Reply route(String method, String path, Map<String, String> q, String body) {
        Map<String, Object> in = body.trim().startsWith("{") ? map(Json.parse(body.trim())) : new LinkedHashMap<>();
        int apiAt = path.indexOf("/api/");
        String api = apiAt < 0 ? null : path.substring(apiAt + 5);

        // start-up: branches, access and versions, push key, library, notices, banners
        if (at(method, "GET", "hospitals/(\\d+)/branches", api)) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> b : list(seed.get("branches"))) {
                if (s(b, "holdingAppCode").equals(groups[1])) {
                    out.add(obj("appCode", b.get("appCode"), "branchName", b.get("branchName"), "branchDBName", b.get("branchDBName"),
                            "branchImgUrl", "https://ws.hospital-api.example/images/branches/" + b.get("appCode") + ".png",
                            "homepage", s(map(b.get("details")), "homepage"), "branchType", b.get("branchType")));
                }
            }
            return json(out);
        }
        if (at(method, "PUT", "accounts/access", api)) {
            Map<String, Object> b = branch(s(in, "appCode"));
            List<Object> out = new ArrayList<>();
            if (b != null) {
                out.add(obj("applicationVersion", seed.get("storeVersion"), "databaseVersion", b.get("databaseVersion"),
                        "noticeVersion", b.get("noticeVersion"), "appClassification", b.get("appClassification"),
                        "useReservation", b.get("useReservation"), "minimumVersionAndroid", seed.get("minimumVersionAndroid")));
            }
            return json(out);
        }
        if (at(method, "PUT", "accounts/push", api)) {
            pushKeys.put(s(in, "uniqueKey").toLowerCase() + "|" + s(in, "appCode"), s(in, "pushKey"));
            Map<String, Object> account = account(s(in, "uniqueKey"), s(in, "appCode"));
            if (account != null) {
                account.put("pushKey", s(in, "pushKey"));
            }
            return text(200, "true");
        }
        if (at(method, "GET", "notices/hospitals/(\\d+)", api)) {
            List<Object> out = new ArrayList<>();
            Map<String, Object> b = branch(groups[1]);
            if (b != null) {
                for (Map<String, Object> n : list(b.get("notices"))) {
                    out.add(obj("noticeTitle", b64(s(n, "title")), "noticeText", b64(s(n, "text")), "noticeDate", n.get("date"),
                            "noticeId", n.get("id"), "isDeleted", "0", "noticeClass", n.get("class"), "noticeType", n.get("type"),
                            "appCode", b.get("appCode")));
                }
            }
            return json(out);
        }
        if (at(method, "GET", "test-results/categories", api)) {
            return json(seed.get("testCategories"));
        }
        if (at(method, "GET", "test-results", api)) {
            return json(seed.get("tests"));
        }
        if (at(method, "GET", "test-results/hospitals/([^/]*)/mappings", api)) {
            // the app asks for the hospitals it knows (comma-joined); none known yet: every mapping
            List<String> wanted = groups[1].isEmpty() ? null : List.of(groups[1].split(","));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : list(seed.get("testMappings"))) {
                if (wanted == null || wanted.contains(s(m, "hospitalNo"))) {
                    out.add(m);
                }
            }
            return json(out);
        }
        if (at(method, "GET", "reports/qr-code/types", api)) {
            return json(seed.get("reportCategories"));
        }
        if (at(method, "GET", "hospitals/(\\d+)/details", api)) {
            Map<String, Object> b = branch(groups[1]);
            return json(b == null ? List.of() : List.of(b.get("details")));
        }
        if (at(method, "GET", "test-contents", api)) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> t : list(seed.get("testContents"))) {
                out.add(obj("ediCode", t.get("ediCode"), "testName", t.get("testName"), "testPurpose", t.get("testPurpose")));
            }
            return json(out);
        }
        if (at(method, "GET", "test-contents/(.+)", api)) {
            for (Map<String, Object> t : list(seed.get("testContents"))) {
                if (s(t, "ediCode").equalsIgnoreCase(groups[1])) {
                    return json(obj("testName", t.get("testName"), "testPurpose", t.get("testPurpose"),
                            "testSuspectedDisease", t.get("testSuspectedDisease"), "testOtherInformation", t.get("testOtherInformation")));
                }
            }
            return notFound();
        }
        if (at(method, "GET", "hospitals/(\\d+)/banners/(\\d+)", api)) {
            Map<String, Object> b = branch(groups[1]);
            List<Map<String, Object>> banners = b == null ? List.of() : list(b.get("banners"));
            int index = Integer.parseInt(groups[2]) - 1;
            if (index < 0 || index >= banners.size()) {
                return notFound();
            }
            return json(obj("imageBase64String", Base64.getEncoder().encodeToString(png(720, 360, s(banners.get(index), "color")))));
        }
        if (at(method, "GET", "hospitals/(\\d+)/reportcovers/(\\d+)(SC|GG)", api)) {
            Map<String, Object> b = branch(groups[1]);
            Object color = b == null || !s(map(b.get("details")), "hospitalNo").equals(groups[2]) ? null : map(b.get("reportCovers")).get(groups[3]);
            return color == null ? notFound() : json(obj("imageBase64String", Base64.getEncoder().encodeToString(png(300, 420, (String) color))));
        }
        if (at(method, "GET", "hospitals/(\\d+)/image", api)) {
            Map<String, Object> b = branch(groups[1]);
            return b == null ? notFound() : json(obj("imageBase64String", Base64.getEncoder().encodeToString(png(720, 400, s(b, "imageColor")))));
        }
        if (at(method, "GET", "hospitals/(\\d+)/sns/list", api)) {
            Map<String, Object> b = branch(groups[1]);
            return json(b == null ? List.of() : b.get("sns"));
        }

        // checkup service of a hospital, reservations of the legacy web service
        if (at(method, "GET", "hospitals/(\\d+)/checkup", api)) {
            Map<String, Object> b = branch(groups[1]);
            List<Object> out = new ArrayList<>();
            if (b != null && b.get("checkupService") != null) {
                Map<String, Object> d = map(b.get("details"));
                Map<String, Object> service = map(b.get("checkupService"));
                out.add(obj("hospitalNo", d.get("hospitalNo"), "hospitalName", d.get("hospitalName"),
                        "wsAddress", "https://ws.checkup-service.example/hospitals/" + d.get("hospitalNo") + "/",
                        "wsUserId", service.get("userId"), "wsUserPwd", service.get("password"),
                        "wsReportAddress", "https://ws.checkup-service.example/reports/" + d.get("hospitalNo") + "/"));
            }
            return json(out);
        }
        if (at(method, "GET", "/hospitals/([^/]+)/Get_ReserveInformation", path)) {
            List<Object> info = new ArrayList<>();
            List<Object> order = new ArrayList<>();
            Map<String, Object> patient = patient(q.get("uniqueKey"));
            for (Map<String, Object> c : patient == null ? List.<Map<String, Object>>of() : list(patient.get("checkups"))) {
                // only reservations not yet checked in (status 10), today or later
                if (s(c, "hospitalNo").equals(groups[1]) && s(c, "CStatus").equals("10") && ((Number) c.get("dayOffset")).intValue() >= 0) {
                    info.add(checkupInfo(c, true));
                    for (Map<String, Object> item : list(c.get("items"))) {
                        order.add(obj("HWCheckupId", c.get("HWCheckupId"), "RItem", item.get("RItem")));
                    }
                }
            }
            return json(obj("Info", info, "Order", order));
        }
        if (at(method, "GET", "/hospitals/([^/]+)/Get_CheckupStatus", path)) {
            Map<String, Object> c = checkupOf(q.get("uniqueKey"), q.get("HWCheckupId"), groups[1]);
            List<Object> rooms = new ArrayList<>();
            for (Map<String, Object> room : c == null ? List.<Map<String, Object>>of() : list(c.get("rooms"))) {
                rooms.add(obj("RName", room.get("RName"), "RStatus", room.get("RStatus"), "RGId", room.get("RGId"), "RId", room.get("RId"),
                        "WCnt", room.get("WCnt"), "Turn", room.get("Turn"), "ExistTResult", room.get("ExistTResult")));
            }
            return json(obj("Info", c == null ? List.of() : List.of(checkupInfo(c, false)), "CUItems", rooms));
        }
        if (at(method, "GET", "/hospitals/([^/]+)/Get_RoomInformation", path)) {
            Map<String, Object> c = checkup(q.get("HWCheckupId"));
            List<Object> results = new ArrayList<>();
            if (c != null && s(c, "hospitalNo").equals(groups[1])) {
                for (Map<String, Object> room : list(c.get("rooms"))) {
                    if (s(room, "RId").equals(q.get("roomId"))) {
                        results.addAll(list(room.get("results")));
                    }
                }
            }
            return json(obj("TResults", results));
        }
        if (at(method, "GET", "/reports/([^/]+)/WebAPIReport/PDFReportFileOpenAPI.aspx", path)) {
            for (Map<String, Object> patient : list(seed.get("patients"))) {
                for (Map<String, Object> c : list(patient.get("checkups"))) {
                    if (s(c, "hospitalNo").equals(groups[1]) && List.of(s(c, "reportKeys").split(",")).contains(q.get("ReportKey"))) {
                        return pdf("Checkup report " + q.get("ReportKey"), "Checkup " + c.get("HWCheckupId") + " of " + c.get("hospitalNo"));
                    }
                }
            }
            return notFound();
        }

        // certification, questionnaire and notice pages
        if (at(method, "GET", "hospitals/url/(\\w+)", api)) {
            Object url = map(seed.get("pageUrls")).get(groups[1]);
            return url == null ? notFound() : json(obj("url", url));
        }
        if (at(method, "GET", "/pages/cert/(mobile|ipin)\\.html", path)) {
            return html(certificationPage(groups[1].equals("ipin")));
        }
        if (at(method, "GET", "/pages/notices\\.html", path)) {
            StringBuilder sb = new StringBuilder("<h2>공지사항</h2>");
            Map<String, Object> b = branch(String.valueOf(q.get("appCode")));
            for (Map<String, Object> n : b == null ? List.<Map<String, Object>>of() : list(b.get("notices"))) {
                sb.append("<h3>").append(n.get("title")).append("</h3><p>").append(n.get("date")).append("</p><p>").append(n.get("text")).append("</p>");
            }
            sb.append("<button onclick=\"Healthwallet.closeNotice()\">닫기</button>");
            return html(sb.toString());
        }
        if (at(method, "GET", "/pages/munjin\\.html", path)) {
            StringBuilder sb = new StringBuilder("<h2>건강검진 문진표</h2><table>");
            for (Map.Entry<String, String> e : q.entrySet()) {
                sb.append("<tr><td>").append(esc(e.getKey())).append("</td><td>").append(esc(e.getValue())).append("</td></tr>");
            }
            sb.append("</table><button onclick=\"Healthwallet.closeMunjin()\">제출</button>");
            return html(sb.toString());
        }

        // accounts
        if (at(method, "POST", "accounts/check", api)) {
            Map<String, Object> account = account(s(in, "uniqueKey"), s(in, "appCode"));
            return text(200, String.valueOf(account != null && s(account, "isMainAccount").equals("1")));
        }
        if (at(method, "POST", "accounts", api)) {
            if (s(in, "uniqueKey").isEmpty()) {
                return text(400, "false");
            }
            Map<String, Object> account = account(s(in, "uniqueKey"), s(in, "appCode"));
            if (account != null) {
                accounts.remove(account);
            }
            Map<String, Object> row = new LinkedHashMap<>(in);
            row.put("appCode", s(in, "appCode"));
            accounts.add(row);
            return text(200, "true");
        }
        if (at(method, "DELETE", "accounts", api)) {
            Map<String, Object> account = account(s(in, "uniqueKey"), s(in, "appCode"));
            if (account != null) {
                accounts.remove(account);
            }
            return text(200, "true");
        }

        // simple reservations
        if (at(method, "GET", "appointment/hospitals/(\\d+)/users/([^/]+)/([^/]+)/([^/]+)", api)) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : appointments) {
                if (s(a, "appCode").equals(groups[1]) && s(a, "uniqueKey").equalsIgnoreCase(groups[2])) {
                    out.add(obj("reserveId", a.get("reserveId"), "requestDate", a.get("requestDate"), "reserveClassName", a.get("reserveClassName"),
                            "reserveDate", a.get("reserveDate"), "reserveTime", a.get("reserveTime"), "confirmDate", a.get("confirmDate"),
                            "confirmTime", a.get("confirmTime"), "celNumber", a.get("celNumber"), "reserveStatus", a.get("reserveStatus")));
                }
            }
            return json(out);
        }
        if (at(method, "POST", "appointment", api)) {
            String date = s(in, "reserveDate").replaceAll("^(\\d{4})[.]?(\\d{2})[.]?(\\d{2})$", "$1-$2-$3").replace('.', '-');
            if (branch(s(in, "appCode")) == null || s(in, "uniqueKey").isEmpty() || !date.matches("\\d{4}-\\d{2}-\\d{2}")
                    || !s(in, "reserveTime").matches("\\d{1,2}:\\d{2}")) {
                return text(400, "예약 정보가 올바르지 않습니다.");
            }
            Map<String, Object> row = new LinkedHashMap<>(in);
            row.put("appCode", s(in, "appCode"));
            row.put("reserveId", String.valueOf(nextReserveId++));
            row.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            row.put("reserveDate", date);
            row.put("confirmDate", date);
            row.put("confirmTime", in.get("reserveTime"));
            row.put("reserveStatus", status("apply"));
            appointments.add(row);
            return text(200, "true");
        }
        if (at(method, "PUT", "appointment/([^/]+)", api)) {
            for (Map<String, Object> a : appointments) {
                if (s(a, "reserveId").equals(groups[1])) {
                    if (s(in, "reserveStatusCode").equals("2")) {
                        a.put("reserveStatus", status("cancel"));
                    }
                    return json(List.of(obj("reserveId", a.get("reserveId"), "reserveStatus", a.get("reserveStatus"))));
                }
            }
            return notFound();
        }

        // messages to doctors
        if (at(method, "GET", "messengers/hospitals", api)) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> b : list(seed.get("branches"))) {
                if (!list(b.get("doctors")).isEmpty()) {
                    Map<String, Object> d = map(b.get("details"));
                    out.add(obj("appCode", b.get("appCode"), "hospitalNo", d.get("hospitalNo"), "hospitalName", d.get("hospitalName")));
                }
            }
            return json(out);
        }
        if (at(method, "GET", "messengers/hospitals/(\\d+)", api)) {
            List<Object> out = new ArrayList<>();
            Map<String, Object> b = branch(groups[1]);
            for (Map<String, Object> doctor : b == null ? List.<Map<String, Object>>of() : list(b.get("doctors"))) {
                Map<String, Object> d = map(b.get("details"));
                // the messenger screens read lower-case keys, the result-sending screen capitalised ones
                out.add(obj("doctorId", doctor.get("doctorId"), "doctorName", doctor.get("doctorName"), "hospitalNo", d.get("hospitalNo"),
                        "hospitalName", d.get("hospitalName"), "DoctorId", doctor.get("doctorId"), "DoctorName", doctor.get("doctorName"),
                        "HospitalNo", d.get("hospitalNo")));
            }
            return json(out);
        }
        if (at(method, "POST", "messengers/users", api)) {
            boolean known = false;
            for (Map<String, Object> b : list(seed.get("branches"))) {
                for (Map<String, Object> doctor : list(b.get("doctors"))) {
                    known |= s(doctor, "doctorId").equals(s(in, "doctorId"));
                }
            }
            if (!known || s(in, "uniqueKey").isEmpty()) {
                return text(200, "false");
            }
            messages.add(new LinkedHashMap<>(in));
            return text(200, "true");
        }

        // reports
        if (at(method, "GET", "reports/checkup/hospitals/(\\d+)/users/([^/]+)", api)) {
            List<Object> out = new ArrayList<>();
            Map<String, Object> patient = patient(groups[2]);
            Map<String, Object> b = branch(groups[1]);
            for (Map<String, Object> c : patient == null || b == null ? List.<Map<String, Object>>of() : list(patient.get("checkups"))) {
                if (s(c, "hospitalNo").equals(s(map(b.get("details")), "hospitalNo")) && s(c, "CStatus").equals("40")) {
                    out.add(obj("hwcheckupId", c.get("HWCheckupId"), "hno", c.get("hospitalNo"), "hname", c.get("HName"),
                            "infoDate", day(((Number) c.get("dayOffset")).intValue(), "yyyyMMdd"),
                            "reportKeys", c.get("reportKeys"), "reportNames", c.get("reportNames")));
                }
            }
            return json(out);
        }
        if (at(method, "GET", "reports/pdf/(\\w+)/hospitals/(\\d+)/users/([^/]+)", api)) {
            List<Object> out = new ArrayList<>();
            Map<String, Object> patient = patient(groups[3]);
            for (Map<String, Object> r : patient == null ? List.<Map<String, Object>>of() : list(patient.get("pdfReports"))) {
                if (s(r, "appCode").equals(groups[2]) && (groups[1].equals("AL") || s(r, "reportType").equals(groups[1]))) {
                    out.add(obj("pdfReportId", r.get("pdfReportId"), "reportUrl", "https://ws.records-api.example/files/" + r.get("file"),
                            "reportType", r.get("reportType"), "reportTypeName", r.get("reportTypeName"),
                            "hospitalName", r.get("hospitalName"), "testDate", r.get("testDate")));
                }
            }
            return json(out);
        }
        if (at(method, "GET", "/hhadmin/pdfreports/(\\d+)/(\\d+)/file/([^/]+)", path)) {
            Map<String, Object> r = pdfReport(patient(groups[3]), groups[2]);
            if (r == null || !s(r, "appCode").equals(groups[1])) {
                return notFound();
            }
            return json(obj("fileBase64String", Base64.getEncoder().encodeToString(pdf(r).body)));
        }
        if (at(method, "GET", "/files/([^/]+)", path)) {
            for (Map<String, Object> patient : list(seed.get("patients"))) {
                for (Map<String, Object> r : list(patient.get("pdfReports"))) {
                    if (s(r, "file").equals(groups[1])) {
                        return pdf(r);
                    }
                }
            }
            return notFound();
        }
        if (at(method, "GET", "reports/qr-code/company/([^/]+)/url", api)) {
            Map<String, Object> company = qrCompany(groups[1]);
            return company == null ? notFound()
                    : json(obj("reportUrl", "http://www.reports-service.example/qrreports/" + company.get("companyCode") + "/%s.pdf"));
        }
        if (at(method, "GET", "reports/qr-code/company/([^/]+)/mappings", api)) {
            Map<String, Object> company = qrCompany(groups[1]);
            return json(company == null ? List.of() : company.get("mappings"));
        }
        if (at(method, "GET", "/qrreports/([^/]+)/([^/]+)\\.pdf", path)) {
            return qrCompany(groups[1]) == null ? notFound() : pdf("QR report " + groups[2], "Company " + groups[1]);
        }
        if (at(method, "GET", ".*/DataServices\\.svc/SetLogQRcodeScan", path)) {
            return text(200, "true");
        }

        // data import of the settings screen
        if (at(method, "GET", "hospitals/(\\d+)/data-exports/([^/]+)", api)) {
            List<Object> history = new ArrayList<>();
            Map<String, Object> patient = patient(groups[2]);
            for (Map<String, Object> e : patient == null ? List.<Map<String, Object>>of() : list(patient.get("dataExports"))) {
                if (s(e, "appCode").equals(groups[1])) {
                    history.add(obj("hospitalName", e.get("hospitalName"), "creationDate", e.get("creationDate"),
                            "limitDate", e.get("limitDate"), "isAndroid", 1));
                }
            }
            return json(obj("exportHistory", history));
        }
        if (at(method, "GET", "hospitals/data-exports/([^/]+)", api)) {
            Map<String, Object> patient = patient(groups[1]);
            List<Map<String, Object>> exports = patient == null ? List.of() : list(patient.get("dataExports"));
            return exports.isEmpty() ? notFound()
                    : json(obj("exportData", Base64.getEncoder().encodeToString(Json.write(exports.get(0).get("data")).getBytes(StandardCharsets.UTF_8))));
        }

        // the store page read for the version check, branch images
        if (at(method, "GET", "/store/apps/details", path)) {
            return html("<div class=\"hAyfc\"><div class=\"BgcNfc\">현재 버전</div><span class=\"htlgb\"><div class=\"IQ1z0d\">"
                    + "<span class=\"htlgb\">" + seed.get("storeVersion") + "</span></div></span></div>");
        }
        if (at(method, "GET", "/images/branches/(\\d+)\\.png", path)) {
            Map<String, Object> b = branch(groups[1]);
            return b == null ? notFound() : new Reply(200, "image/png", png(240, 160, s(b, "imageColor")));
        }
        return notFound();
    }

    private Map<String, Object> checkupInfo(Map<String, Object> c, boolean reservation) {
        Map<String, Object> b = null;
        for (Map<String, Object> branch : list(seed.get("branches"))) {
            if (s(map(branch.get("details")), "hospitalNo").equals(s(c, "hospitalNo"))) {
                b = branch;
            }
        }
        Map<String, Object> info = obj("HNo", c.get("hospitalNo"), "HName", c.get("HName"),
                "HTelNum", b == null ? "" : s(map(b.get("details")), "telNum"), "HWCheckupId", c.get("HWCheckupId"));
        if (reservation) {
            info.put("InfoDate", day(((Number) c.get("dayOffset")).intValue(), "yyyyMMdd") + s(c, "time").replace(":", "") + "00");
            info.put("Class", c.get("Class"));
        } else {
            info.put("CStatus", c.get("CStatus"));
        }
        info.put("Gender", c.get("Gender"));
        info.put("PatAge", c.get("PatAge"));
        info.put("QType", c.get("QType"));
        return info;
    }

    private String certificationPage(boolean ipin) {
        StringBuilder sb = new StringBuilder("<h2>").append(ipin ? "아이핀 인증" : "휴대폰 본인확인").append("</h2>");
        for (Map<String, Object> p : list(seed.get("patients"))) {
            if (!Boolean.TRUE.equals(p.get("certifies"))) {
                continue;
            }
            String args = "'" + p.get("name") + "','" + p.get("birthDate") + "','" + p.get("gender") + "','" + p.get("di") + "','" + p.get("ci") + "'";
            sb.append("<p>").append(p.get("name")).append(" (").append(p.get("birthDate")).append(")</p><button onclick=\"")
                    .append(ipin ? "Healthwallet.closeActivityIpin(" + args + ")" : "Healthwallet.closeActivity(" + args + ",'" + p.get("phoneNumber") + "')")
                    .append("\">인증 완료</button>");
        }
        sb.append("<button onclick=\"Healthwallet.CertificationError('본인확인에 실패했습니다.')\">인증 실패</button>");
        return sb.toString();
    }

    // ---------------------------------------------------------------- state look-ups

    private Map<String, Object> branch(String appCode) {
        for (Map<String, Object> b : list(seed.get("branches"))) {
            if (s(b, "appCode").equals(appCode)) {
                return b;
            }
        }
        return null;
    }

    private Map<String, Object> patient(String uniqueKey) {
        for (Map<String, Object> p : list(seed.get("patients"))) {
            if (s(p, "uniqueKey").equalsIgnoreCase(String.valueOf(uniqueKey))) {
                return p;
            }
        }
        return null;
    }

    private Map<String, Object> checkupOf(String uniqueKey, String hwCheckupId, String hospitalNo) {
        Map<String, Object> patient = patient(uniqueKey);
        for (Map<String, Object> c : patient == null ? List.<Map<String, Object>>of() : list(patient.get("checkups"))) {
            if (s(c, "HWCheckupId").equals(hwCheckupId) && s(c, "hospitalNo").equals(hospitalNo)) {
                return c;
            }
        }
        return null;
    }

    private Map<String, Object> pdfReport(Map<String, Object> patient, String id) {
        for (Map<String, Object> r : patient == null ? List.<Map<String, Object>>of() : list(patient.get("pdfReports"))) {
            if (s(r, "pdfReportId").equals(id)) {
                return r;
            }
        }
        return null;
    }

    private Map<String, Object> qrCompany(String code) {
        for (Map<String, Object> c : list(seed.get("qrCompanies"))) {
            if (s(c, "companyCode").equalsIgnoreCase(code)) {
                return c;
            }
        }
        return null;
    }

    private Map<String, Object> account(String uniqueKey, String appCode) {
        for (Map<String, Object> a : accounts) {
            if (s(a, "uniqueKey").equalsIgnoreCase(uniqueKey) && s(a, "appCode").equals(appCode)) {
                return a;
            }
        }
        return null;
    }

    /** The display text of a simple-reservation status (the app compares it with its own strings). */
    private String status(String key) {
        return s(map(seed.get("reserveStatusText")), key);
    }

    // ---------------------------------------------------------------- replies and small helpers

    private static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String content) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + content + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply pdf(Map<String, Object> report) {
        return pdf("Report " + report.get("pdfReportId") + " " + report.get("reportType"), "Test date " + report.get("testDate"));
    }

    /** A one-page PDF with two lines of text (ASCII), with a correct cross-reference table. */
    private static Reply pdf(String title, String line) {
        String content = "BT /F1 18 Tf 72 760 Td (" + title.replaceAll("[^ -~]|[()\\\\]", "?") + ") Tj 0 -28 Td /F1 12 Tf ("
                + line.replaceAll("[^ -~]|[()\\\\]", "?") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Reply(200, "application/pdf", sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** A PNG of the colour "#RRGGBB" with a lighter band across the middle. */
    private static byte[] png(int width, int height, String color) {
        int rgb = Integer.parseInt(color.substring(1), 16);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            boolean band = y > height * 2 / 5 && y < height * 3 / 5;
            for (int x = 0; x < width; x++) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int c = (rgb >> shift) & 0xff;
                    raw.write(band ? (c + 255) / 2 : c);
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            header[i] = (byte) (width >> (24 - 8 * i));
            header[4 + i] = (byte) (height >> (24 - 8 * i));
        }
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        for (int shift = 24; shift >= 0; shift -= 8) out.write(data.length >> shift);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (crc.getValue() >> shift));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String day(int offset, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value == null ? new LinkedHashMap<>() : (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    private static String s(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    // ---------------------------------------------------------------- SMTP

    private void smtpSession(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String user = "";
            String from = "";
            List<String> to = new ArrayList<>();
            say(out, "220 smtp.mail.example ESMTP stand-in");
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.toUpperCase(Locale.US);
                if (command.startsWith("EHLO")) {
                    say(out, "250-smtp.mail.example\r\n250-AUTH PLAIN LOGIN\r\n250 SIZE 20000000");
                } else if (command.startsWith("HELO") || command.startsWith("NOOP")) {
                    say(out, "250 OK");
                } else if (command.startsWith("AUTH PLAIN")) {
                    String credentials = line.length() > 11 ? line.substring(11).trim() : null;
                    if (credentials == null) {
                        say(out, "334 ");
                        credentials = in.readLine();
                    }
                    String[] parts = new String(Base64.getDecoder().decode(credentials.trim()), StandardCharsets.UTF_8).split("\u0000");
                    user = parts.length > 1 ? parts[1] : "";
                    say(out, "235 2.7.0 Authentication successful");
                } else if (command.startsWith("AUTH LOGIN")) {
                    String name = line.length() > 11 ? line.substring(11).trim() : null;
                    if (name == null) {
                        say(out, "334 VXNlcm5hbWU6");
                        name = in.readLine();
                    }
                    user = new String(Base64.getDecoder().decode(name.trim()), StandardCharsets.UTF_8);
                    say(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                    say(out, "235 2.7.0 Authentication successful");
                } else if (command.startsWith("MAIL FROM:")) {
                    from = address(line);
                    to = new ArrayList<>();
                    say(out, "250 OK");
                } else if (command.startsWith("RCPT TO:")) {
                    to.add(address(line));
                    say(out, "250 OK");
                } else if (command.startsWith("DATA")) {
                    say(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    mails.add(new Mail(user, from, to, data.toString()));
                    say(out, "250 OK queued");
                } else if (command.startsWith("RSET")) {
                    from = "";
                    to = new ArrayList<>();
                    say(out, "250 OK");
                } else if (command.startsWith("QUIT")) {
                    say(out, "221 Bye");
                    return;
                } else {
                    say(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String address(String line) {
        String value = line.substring(line.indexOf(':') + 1).trim();
        int space = value.indexOf(' ');
        return (space < 0 ? value : value.substring(0, space)).replace("<", "").replace(">", "");
    }

    private static void say(PrintWriter out, String reply) {
        out.print(reply + "\r\n");
        out.flush();
    }
}
