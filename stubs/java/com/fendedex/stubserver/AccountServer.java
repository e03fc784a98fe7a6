// Stand-in for the SDK's account server at acc.gamesdk.example:8080 (AccountServer/<name>.json and its file route); in-process on 127.0.0.1:8080, test members: start(), stop(), reset(), addAccount, setLocation, setGoogleKey, setRefused, clearRefused, setDownloadStatus, setDownloadRedirect, the read-only get* copies of its state and getRequests().
package com.fendedex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small, working account server for the SDK's AccountApi calls, kept in memory. It answers
 * {@code POST /AccountServer/<name>.json} for the 26 endpoints, and {@code GET /files/<name>} and
 * {@code GET /direct/<name>} for the files in stubs/server/files. App info, more apps and cd keys
 * come from stubs/server/data.json (paths relative to the repository root). Requests arrive
 * concurrently, so every method that touches the state is synchronized.
 */
public final class AccountServer {
    private static final Logger log = LoggerFactory.getLogger(AccountServer.class);

    private static final String DATA_FILE = "stubs/server/data.json";
    private static final String FILES_DIR = "stubs/server/files";
    private static final String BASE_URL = "http://acc.gamesdk.example:8080";
    private static final int PORT = 8080;
    private static final int PAGE_SIZE = 20;

    /** The protocol's DES key and IV for finishamazonorder's json_result (see CipherCodec). */
    private static final String DES_KEY = "CHANGEME";
    private static final byte[] DES_IV = {91, 61, 86, 92, 20, 93, 39, 55};

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private static final Set<String> ENDPOINTS = Set.of("signup", "signin", "anonymity", "bindingaccount",
            "editpwd", "forgetpwd", "fbsignin", "gplussignin", "amazonlogin", "bindthirdparty", "unbindthirdparty",
            "uploadfriends", "storedata", "restoredata", "putlboard", "querylboard", "logevent", "querylastevent",
            "usecdkey", "startorder", "finishgoogleorder", "finishamazonorder", "appinfo", "moreapplist",
            "querytime", "ack");

    private static final Map<String, Integer> CODES = Map.ofEntries(
            Map.entry("SIGN_ERROR", 1001), Map.entry("PARAM_ERROR", 1002), Map.entry("ACCOUNT_EXIST", 1003),
            Map.entry("ACCOUNT_NOT_EXIST", 1004), Map.entry("PASSWORD_ERROR", 1005), Map.entry("EMAIL_ERROR", 1006),
            Map.entry("USER_NOT_EXIST", 1007), Map.entry("NO_STORE_DATA", 1008),
            Map.entry("PRODUCT_NOT_EXIST", 1009), Map.entry("ORDER_NOT_EXIST", 1010),
            Map.entry("CDKEY_NOT_EXIST", 1011), Map.entry("CDKEY_USED", 1012), Map.entry("FAIL", 1013));

    /** Third-party types as the client sends them (SocialPlatform codes). */
    private static final int THIRD_FACEBOOK = 1;
    private static final int THIRD_GOOGLE = 4;

    private static AccountServer running;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;

    // Data file
    private String appId;
    private String appKey;
    private String defaultLocation;
    private JsonObject appInfo;
    private JsonArray moreApps;
    private Map<String, String> cdKeys;
    private String googleKey;

    // State; the counters are not reset, so a unid or order id is never handed out twice.
    private int nextUnid = 10001;
    private long nextOrder = 1;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> saves = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Score>> boards = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> usedCdKeys = new LinkedHashMap<>();
    private final Map<String, String> friends = new LinkedHashMap<>();
    private final List<String> acks = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Boolean> refused = new LinkedHashMap<>();
    private int downloadStatus;
    private boolean downloadRedirect;

    private AccountServer() throws IOException {
        loadData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized AccountServer start() {
        if (running == null) {
            try {
                AccountServer accountServer = new AccountServer();
                accountServer.server.start();
                running = accountServer;
                log.info("account server stand-in listening on 127.0.0.1:{}", PORT);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("account server stand-in: listening on 127.0.0.1:" + PORT + " (acc.gamesdk.example)");
        Thread.currentThread().join();
    }

    // ---- test members ----

    /**
     * Clears the in-memory state (accounts, saves, scores, events, orders, used keys, friends,
     * acks, the request log, refusals and the download settings) and reloads the data file. A key
     * given with setGoogleKey stays.
     */
    public synchronized void reset() {
        accounts.clear();
        saves.clear();
        boards.clear();
        events.clear();
        orders.clear();
        usedCdKeys.clear();
        friends.clear();
        acks.clear();
        requests.clear();
        refused.clear();
        downloadStatus = 0;
        downloadRedirect = false;
        try {
            loadData();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Seeds an account with that id, password and e-mail and returns its unid. */
    public synchronized String addAccount(String accountid, String pwd, String email) {
        if (byAccountId(accountid) != null) {
            throw new IllegalStateException("account id taken: " + accountid);
        }
        Account account = newAccount(accountid);
        account.accountId = accountid;
        account.pwd = pwd;
        account.email = email;
        return String.valueOf(account.unid);
    }

    /** Gives the account a location for the location scope of querylboard. */
    public synchronized void setLocation(String unid, String location) {
        Account account = accounts.get(Integer.valueOf(unid));
        if (account == null) {
            throw new IllegalArgumentException("unknown unid: " + unid);
        }
        account.location = location;
    }

    /** Replaces the data file's google_key (base64 X.509 RSA public key) in appinfo and in the check. */
    public synchronized void setGoogleKey(String base64PublicKey) {
        googleKey = base64PublicKey;
    }

    /**
     * From now on the endpoint (a name such as "finishgoogleorder") answers
     * {"code":1013,"codeValue":"FAIL"}, with data.clearData when clearData is not null.
     */
    public synchronized void setRefused(String endpoint, Boolean clearData) {
        refused.put(endpoint, clearData);
    }

    /** Lets the endpoint answer normally again. */
    public synchronized void clearRefused(String endpoint) {
        refused.remove(endpoint);
    }

    /** Makes /files/... answer this HTTP status; 0 means normal. */
    public synchronized void setDownloadStatus(int status) {
        downloadStatus = status;
    }

    /** Makes /files/&lt;name&gt; answer 302 with Location /direct/&lt;name&gt;. */
    public synchronized void setDownloadRedirect(boolean redirect) {
        downloadRedirect = redirect;
    }

    public synchronized List<Account> getAccounts() {
        List<Account> result = new ArrayList<>();
        for (Account account : accounts.values()) {
            result.add(account.copy());
        }
        return result;
    }

    /** The account with that unid, or null. */
    public synchronized Account getAccount(String unid) {
        Account account = accounts.get(Integer.valueOf(unid));
        return account == null ? null : account.copy();
    }

    /** unid to the last saved Base64 string. */
    public synchronized Map<String, String> getSaves() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(saves));
    }

    /** The best score of each account on each board. */
    public synchronized List<Score> getScores() {
        List<Score> result = new ArrayList<>();
        for (Map<Integer, Score> board : boards.values()) {
            for (Score score : board.values()) {
                result.add(score);
            }
        }
        return result;
    }

    /** Every logged event, oldest first. */
    public synchronized List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized List<Order> getOrders() {
        List<Order> result = new ArrayList<>();
        for (Order order : orders.values()) {
            result.add(order.copy());
        }
        return result;
    }

    /** Used cd key to the unid that used it. */
    public synchronized Map<String, String> getUsedCdKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(usedCdKeys));
    }

    /** me to the friend_data text uploaded last. */
    public synchronized Map<String, String> getFriends() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(friends));
    }

    public synchronized List<String> getAcks() {
        return Collections.unmodifiableList(new ArrayList<>(acks));
    }

    /** Every request received since the start or the last reset, oldest first. */
    public synchronized List<Request> getRequests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.startsWith("/AccountServer/") && path.endsWith(".json")) {
                Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()),
                        StandardCharsets.UTF_8));
                logRequest(path, params, exchange.getRequestHeaders().getFirst("Range"));
                String name = path.substring("/AccountServer/".length(), path.length() - ".json".length());
                JsonObject reply = answer(name, params);
                if (reply == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                serveFile(exchange, path, path.substring("/files/".length()), true);
            } else if ("GET".equals(method) && path.startsWith("/direct/")) {
                serveFile(exchange, path, path.substring("/direct/".length()), false);
            } else {
                logRequest(path, parseForm(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders().getFirst("Range"));
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            log.warn("Exception", e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * Serves a file of stubs/server/files with an ETag (the quoted MD5 of its content) and
     * answers "Range: bytes=N-" with 206. The /files/ route obeys setDownloadStatus and
     * setDownloadRedirect; /direct/ always serves the file.
     */
    private void serveFile(HttpExchange exchange, String path, String name, boolean route) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        logRequest(path, parseForm(exchange.getRequestURI().getRawQuery()), range);
        int status;
        boolean redirect;
        synchronized (this) {
            status = downloadStatus;
            redirect = downloadRedirect;
        }
        if (route && status != 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        if (route && redirect) {
            exchange.getResponseHeaders().set("Location", "/direct/" + name);
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        File file = new File(FILES_DIR, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        long length = content.length;
        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(content) + "\"");
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        int from = 0;
        if (matcher != null && matcher.matches()) {
            long start = Long.parseLong(matcher.group(1));
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            from = (int) start;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
            exchange.sendResponseHeaders(206, length - from);
        } else {
            exchange.sendResponseHeaders(200, length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, from, content.length - from);
        }
    }

    private synchronized void logRequest(String path, Map<String, String> params, String range) {
        log.debug("request {} {} range:{}", path, params, range);
        requests.add(new Request(path, params, range));
    }

    // ---- endpoints ----

    /** The reply to one endpoint call, or null for an unknown endpoint (404). */
    private synchronized JsonObject answer(String name, Map<String, String> p) {
        if (!ENDPOINTS.contains(name)) {
            return null;
        }
        if (!signValid(p)) {
            return failure("SIGN_ERROR", null);
        }
        if (refused.containsKey(name)) {
            return failure("FAIL", refused.get(name));
        }
        try {
            switch (name) {
                case "signup":
                    return signUp(p);
                case "signin":
                    return signIn(p);
                case "anonymity":
                    return anonymity(p);
                case "bindingaccount":
                    return bindingAccount(p);
                case "editpwd":
                    return editPwd(p);
                case "forgetpwd":
                    return forgetPwd(p);
                case "fbsignin":
                    return fbSignIn(p);
                case "gplussignin":
                    return gplusSignIn(p);
                case "amazonlogin":
                    return amazonLogin(p);
                case "bindthirdparty":
                    return bindThirdParty(p);
                case "unbindthirdparty":
                    return unbindThirdParty(p);
                case "uploadfriends":
                    return uploadFriends(p);
                case "storedata":
                    return storeData(p);
                case "restoredata":
                    return restoreData(p);
                case "putlboard":
                    return putLboard(p);
                case "querylboard":
                    return queryLboard(p);
                case "logevent":
                    return logEvent(p);
                case "querylastevent":
                    return queryLastEvent(p);
                case "usecdkey":
                    return useCdKey(p);
                case "startorder":
                    return startOrder(p);
                case "finishgoogleorder":
                    return finishGoogleOrder(p);
                case "finishamazonorder":
                    return finishAmazonOrder(p);
                case "appinfo":
                    return success(appInfoData());
                case "moreapplist":
                    need(p, "type");
                    return success(moreAppsData());
                case "querytime":
                    return success(gson.toJsonTree(System.currentTimeMillis()));
                case "ack":
                    acks.add(need(p, "ack"));
                    return success(null);
                default:
                    return null;
            }
        } catch (Refusal r) {
            return failure(r.codeValue, r.clearData);
        }
    }

    /** MD5 of appKey + the values of the other parameters ordered by name + ts, as AccountApi signs. */
    private boolean signValid(Map<String, String> p) {
        String ts = p.get("ts");
        String sign = p.get("sign");
        if (!appId.equals(p.get("appid")) || ts == null || sign == null) {
            return false;
        }
        StringBuilder text = new StringBuilder(appKey);
        for (Map.Entry<String, String> entry : new TreeMap<>(p).entrySet()) {
            if (!entry.getKey().equals("appid") && !entry.getKey().equals("ts") && !entry.getKey().equals("sign")) {
                text.append(entry.getValue());
            }
        }
        text.append(ts);
        return md5Hex(text.toString().getBytes()).equals(sign);
    }

    private JsonObject signUp(Map<String, String> p) {
        String accountid = need(p, "accountid");
        String pwd = need(p, "pwd");
        String email = need(p, "email");
        if (byAccountId(accountid) != null) {
            throw new Refusal("ACCOUNT_EXIST");
        }
        Account account = newAccount(accountid);
        account.accountId = accountid;
        account.pwd = pwd;
        account.email = email;
        return success(loginData(account));
    }

    private JsonObject signIn(Map<String, String> p) {
        Account account = knownAccountId(need(p, "accountid"));
        if (!account.pwd.equals(need(p, "pwd"))) {
            throw new Refusal("PASSWORD_ERROR");
        }
        return success(loginData(account));
    }

    private JsonObject anonymity(Map<String, String> p) {
        String deviceid = need(p, "deviceid");
        need(p, "client");
        Account account = byDeviceId(deviceid);
        if (account == null) {
            account = newAccount(null);
            account.displayName = "Guest" + account.unid;
            account.deviceId = deviceid;
        }
        return success(loginData(account));
    }

    private JsonObject bindingAccount(Map<String, String> p) {
        String accountid = need(p, "accountid");
        String pwd = need(p, "pwd");
        String email = need(p, "email");
        String deviceid = need(p, "deviceid");
        need(p, "client");
        Account guest = byDeviceId(deviceid);
        if (guest == null) {
            throw new Refusal("USER_NOT_EXIST");
        }
        Account owner = byAccountId(accountid);
        if (owner != null && owner != guest) {
            throw new Refusal("ACCOUNT_EXIST");
        }
        guest.accountId = accountid;
        guest.pwd = pwd;
        guest.email = email;
        return success(loginData(guest));
    }

    private JsonObject editPwd(Map<String, String> p) {
        Account account = knownAccountId(need(p, "accountid"));
        String opwd = need(p, "opwd");
        String npwd = need(p, "npwd");
        if (!account.pwd.equals(opwd)) {
            throw new Refusal("PASSWORD_ERROR");
        }
        account.pwd = npwd;
        return success(null);
    }

    private JsonObject forgetPwd(Map<String, String> p) {
        Account account = knownAccountId(need(p, "accountid"));
        if (account.email == null || !account.email.equalsIgnoreCase(need(p, "email"))) {
            throw new Refusal("EMAIL_ERROR");
        }
        return success(null);
    }

    private JsonObject fbSignIn(Map<String, String> p) {
        String fbid = need(p, "fbid");
        String fbname = need(p, "fbname");
        need(p, "token");
        return success(loginData(thirdPartyAccount(THIRD_FACEBOOK, fbid, fbname, null)));
    }

    private JsonObject gplusSignIn(Map<String, String> p) {
        String gplusid = need(p, "gplusid");
        String gplusname = need(p, "gplusname");
        need(p, "deviceid");
        return success(loginData(thirdPartyAccount(THIRD_GOOGLE, gplusid, gplusname, p.get("email"))));
    }

    /** The account bound to (type, id), else a new one bound to it. */
    private Account thirdPartyAccount(int type, String thirdId, String displayName, String email) {
        Account account = byBinding(type, thirdId);
        if (account == null) {
            account = newAccount(displayName);
            account.email = email;
            account.bindings.put(type, thirdId);
        }
        return account;
    }

    private JsonObject amazonLogin(Map<String, String> p) {
        String playerId = need(p, "accountid");
        String alias = need(p, "alias");
        need(p, "imgurl");
        Account account = null;
        for (Account a : accounts.values()) {
            if (playerId.equals(a.amazonId)) {
                account = a;
            }
        }
        if (account == null) {
            account = newAccount(alias);
            account.amazonId = playerId;
        }
        return success(loginData(account));
    }

    private JsonObject bindThirdParty(Map<String, String> p) {
        Account account = user(p);
        int type = needInt(p, "third_type");
        String thirdId = need(p, "third_id");
        boolean force = Boolean.parseBoolean(need(p, "force"));
        need(p, "display_name");
        Account owner = byBinding(type, thirdId);
        boolean bound = owner == null || owner == account || force;
        if (bound) {
            if (owner != null) {
                owner.bindings.remove(type);
            }
            account.bindings.put(type, thirdId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", bound);
        return success(data);
    }

    private JsonObject unbindThirdParty(Map<String, String> p) {
        Account account = user(p);
        account.bindings.remove(needInt(p, "third_type"));
        return success(null);
    }

    private JsonObject uploadFriends(Map<String, String> p) {
        friends.put(need(p, "me"), need(p, "friend_data"));
        return success(null);
    }

    private JsonObject storeData(Map<String, String> p) {
        Account account = user(p);
        need(p, "deviceid");
        saves.put(String.valueOf(account.unid), need(p, "store"));
        return success(null);
    }

    private JsonObject restoreData(Map<String, String> p) {
        Account account = user(p);
        need(p, "deviceid");
        need(p, "limit");
        need(p, "fetch");
        String store = saves.get(String.valueOf(account.unid));
        if (store == null) {
            throw new Refusal("NO_STORE_DATA");
        }
        return success(gson.toJsonTree(store));
    }

    private JsonObject putLboard(Map<String, String> p) {
        Account account = user(p);
        String bid = need(p, "bid");
        int score = needInt(p, "score");
        long putTime;
        try {
            putTime = Long.parseLong(need(p, "put_time"));
        } catch (NumberFormatException e) {
            throw new Refusal("PARAM_ERROR");
        }
        Map<Integer, Score> board = boards.computeIfAbsent(bid, k -> new LinkedHashMap<>());
        Score best = board.get(account.unid);
        if (best == null || score > best.score) {
            board.put(account.unid, new Score(account.unid, bid, score, putTime));
        }
        return success(null);
    }

    private JsonObject queryLboard(Map<String, String> p) {
        String bid = need(p, "b_id");
        Account me = user(p);
        needInt(p, "lboard_type");
        int scope = needInt(p, "load_status");
        int page = needInt(p, "time_index");
        String friendStatus = need(p, "friend_status");
        if (scope < 1 || scope > 3 || page < 0) {
            throw new Refusal("PARAM_ERROR");
        }
        List<Account> members = new ArrayList<>();
        if (scope == 3) {
            members.add(me);
            for (Map.Entry<Integer, List<String>> entry : friendIds(friendStatus).entrySet()) {
                for (String id : entry.getValue()) {
                    Account friend = byBinding(entry.getKey(), id);
                    if (friend != null && !members.contains(friend)) {
                        members.add(friend);
                    }
                }
            }
        } else {
            for (Account account : accounts.values()) {
                if (scope == 1 || account.location.equals(me.location)) {
                    members.add(account);
                }
            }
        }
        Map<Integer, Score> board = boards.getOrDefault(bid, Collections.emptyMap());
        List<Score> ranked = new ArrayList<>();
        for (Account account : members) {
            Score score = board.get(account.unid);
            if (score != null) {
                ranked.add(score);
            }
        }
        ranked.sort(Comparator.comparingInt((Score s) -> -s.score).thenComparingLong(s -> s.putTime)
                .thenComparingInt(s -> s.unid));
        JsonObject data = new JsonObject();
        JsonArray others = new JsonArray();
        int otherIndex = 0;
        for (int i = 0; i < ranked.size(); i++) {
            Score score = ranked.get(i);
            JsonObject entry = boardEntry(score, i + 1);
            if (score.unid == me.unid) {
                data.add("myValue", entry);
            } else {
                if (otherIndex >= page * PAGE_SIZE && otherIndex < (page + 1) * PAGE_SIZE) {
                    others.add(entry);
                }
                otherIndex++;
            }
        }
        data.add("otherValues", others);
        return success(data);
    }

    /** friend_status is {"1":[Facebook ids],"4":[Google ids]}, or the text "null" for none. */
    private Map<Integer, List<String>> friendIds(String friendStatus) {
        Map<Integer, List<String>> result = new LinkedHashMap<>();
        try {
            JsonElement element = JsonParser.parseString(friendStatus);
            if (element.isJsonNull()) {
                return result;
            }
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                List<String> ids = new ArrayList<>();
                for (JsonElement id : entry.getValue().getAsJsonArray()) {
                    ids.add(id.getAsString());
                }
                result.put(Integer.valueOf(entry.getKey()), ids);
            }
        } catch (RuntimeException e) {
            throw new Refusal("PARAM_ERROR");
        }
        return result;
    }

    /** One entry with the keys and types of LBoardValue. */
    private JsonObject boardEntry(Score score, int rank) {
        Account account = accounts.get(score.unid);
        JsonObject entry = new JsonObject();
        entry.addProperty("unid", account.unid);
        entry.addProperty("appid", appId);
        entry.addProperty("bid", score.bid);
        entry.addProperty("score", score.score);
        entry.addProperty("numId", rank);
        entry.addProperty("displayName", account.displayName);
        entry.addProperty("location", account.location);
        return entry;
    }

    private JsonObject logEvent(Map<String, String> p) {
        Event event = new Event(need(p, "targetid"), need(p, "eventkey"), need(p, "eventvalue"),
                System.currentTimeMillis());
        events.add(event);
        return success(event.toJson());
    }

    private JsonObject queryLastEvent(Map<String, String> p) {
        String targetid = need(p, "targetid");
        String eventkey = need(p, "eventkey");
        for (int i = events.size() - 1; i >= 0; i--) {
            Event event = events.get(i);
            if (event.targetId.equals(targetid) && event.eventKey.equals(eventkey)) {
                return success(event.toJson());
            }
        }
        return success(null);
    }

    private JsonObject useCdKey(Map<String, String> p) {
        String key = need(p, "cdkey");
        Account account = user(p);
        String reward = cdKeys.get(key);
        if (reward == null) {
            throw new Refusal("CDKEY_NOT_EXIST");
        }
        if (usedCdKeys.containsKey(key)) {
            throw new Refusal("CDKEY_USED");
        }
        usedCdKeys.put(key, String.valueOf(account.unid));
        return success(gson.toJsonTree(reward));
    }

    private JsonObject startOrder(Map<String, String> p) {
        Account account = user(p);
        String product = need(p, "product");
        int payChannel = needInt(p, "pay_channel");
        String payLoad = p.get("pay_load");
        if (!appInfo.getAsJsonObject("productMap").has(product)) {
            throw new Refusal("PRODUCT_NOT_EXIST");
        }
        Order order = new Order();
        order.orderTxid = "ord-" + nextOrder++;
        order.unid = String.valueOf(account.unid);
        order.product = product;
        order.payChannel = payChannel;
        order.payLoad = payLoad;
        order.state = Order.STARTED;
        JsonObject txData = new JsonObject();
        txData.addProperty("order_txid", order.orderTxid);
        txData.addProperty("unid", account.unid);
        txData.addProperty("product", product);
        txData.addProperty("pay_channel", payChannel);
        if (payLoad != null) {
            txData.addProperty("pay_load", payLoad);
        }
        order.txData = txData.toString();
        orders.put(order.orderTxid, order);
        JsonObject data = new JsonObject();
        data.addProperty("order_txid", order.orderTxid);
        data.addProperty("tx_data", order.txData);
        data.addProperty("product_id", product);
        return success(data);
    }

    /**
     * Checks the purchase's SHA1withRSA signature with google_key, finds the order by the
     * purchase's developerPayload and marks it paid by the purchase (its orderId, else the MD5 of
     * the data, as PurchaseVerifier names it).
     */
    private JsonObject finishGoogleOrder(Map<String, String> p) {
        String data = need(p, "google_data");
        String signature = need(p, "google_signature");
        if (!googleSignatureValid(data, signature)) {
            throw new Refusal("FAIL", true);
        }
        String payload;
        String productId;
        String receipt;
        try {
            JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
            payload = purchase.has("developerPayload") ? purchase.get("developerPayload").getAsString() : null;
            productId = purchase.has("productId") ? purchase.get("productId").getAsString() : null;
            receipt = purchase.has("orderId") ? purchase.get("orderId").getAsString() : md5Hex(data.getBytes());
        } catch (RuntimeException e) {
            throw new Refusal("PARAM_ERROR");
        }
        Order order = payload == null ? null : orders.get(payload);
        if (order == null) {
            throw new Refusal("ORDER_NOT_EXIST", true);
        }
        if (!order.product.equals(productId)) {
            throw new Refusal("FAIL", true);
        }
        markPaid(order, receipt);
        return success(null);
    }

    private boolean googleSignatureValid(String data, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(currentGoogleKey())));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes());
            return verifier.verify(Base64.getMimeDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.debug("google signature not valid", e);
            return false;
        }
    }

    /**
     * json_result is Base64 of DES/CBC/PKCS5Padding({"userid", "receiptid", "sandbox", "unid",
     * "order_txid"?}). With order_txid the order is paid by the receipt; without, the order the
     * receipt paid is answered again.
     */
    private JsonObject finishAmazonOrder(Map<String, String> p) {
        String jsonResult = need(p, "json_result");
        String receiptId;
        String orderTxid;
        try {
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY.getBytes(), "DES"),
                    new IvParameterSpec(DES_IV));
            String text = new String(cipher.doFinal(Base64.getMimeDecoder().decode(jsonResult)));
            JsonObject result = JsonParser.parseString(text).getAsJsonObject();
            receiptId = result.get("receiptid").getAsString();
            orderTxid = result.has("order_txid") ? result.get("order_txid").getAsString() : null;
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refusal("PARAM_ERROR");
        }
        Order order;
        if (orderTxid != null) {
            order = orders.get(orderTxid);
            if (order == null) {
                throw new Refusal("ORDER_NOT_EXIST", true);
            }
            markPaid(order, receiptId);
        } else {
            order = byReceipt(receiptId);
            if (order == null) {
                throw new Refusal("ORDER_NOT_EXIST", true);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("order_txid", order.orderTxid);
        data.addProperty("product_id", order.product);
        data.addProperty("tx_data", order.txData);
        JsonObject signed = new JsonObject();
        signed.addProperty("order_txid", order.orderTxid);
        signed.addProperty("product_id", order.product);
        signed.addProperty("receiptid", receiptId);
        JsonObject reply = success(data);
        reply.addProperty("signedData", signed.toString());
        return reply;
    }

    /** Marks the order paid by the receipt; FAIL when either was already used with another. */
    private void markPaid(Order order, String receipt) {
        Order paidBy = byReceipt(receipt);
        if ((paidBy != null && paidBy != order) || (order.receipt != null && !order.receipt.equals(receipt))) {
            throw new Refusal("FAIL", true);
        }
        order.receipt = receipt;
        order.state = Order.PAID;
    }

    /** The data file's appinfo with res_data as a URL, res_size its length and the current google_key. */
    private JsonObject appInfoData() {
        JsonObject data = appInfo.deepCopy();
        String resData = data.get("res_data").getAsString();
        data.addProperty("res_data", BASE_URL + "/files/" + resData);
        data.addProperty("res_size", new File(FILES_DIR, resData).length());
        data.addProperty("google_key", currentGoogleKey());
        return data;
    }

    private JsonArray moreAppsData() {
        JsonArray data = moreApps.deepCopy();
        for (JsonElement element : data) {
            JsonObject app = element.getAsJsonObject();
            app.addProperty("pic", BASE_URL + "/files/" + app.get("pic").getAsString());
        }
        return data;
    }

    // ---- helpers ----

    private void loadData() throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(DATA_FILE), StandardCharsets.UTF_8))
                .getAsJsonObject();
        appId = data.get("app_id").getAsString();
        appKey = data.get("app_key").getAsString();
        defaultLocation = data.get("default_location").getAsString();
        appInfo = data.getAsJsonObject("appinfo");
        moreApps = data.getAsJsonArray("moreapps");
        cdKeys = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("cdkeys")) {
            JsonObject cdKey = element.getAsJsonObject();
            cdKeys.put(cdKey.get("key").getAsString(), cdKey.get("reward").getAsString());
        }
    }

    private String currentGoogleKey() {
        return googleKey != null ? googleKey : appInfo.get("google_key").getAsString();
    }

    private Account newAccount(String displayName) {
        Account account = new Account();
        account.unid = nextUnid++;
        account.displayName = displayName;
        account.location = defaultLocation;
        accounts.put(account.unid, account);
        return account;
    }

    /** The login data: unid, display_name, location, plus accountid and email when present; all strings. */
    private JsonObject loginData(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("unid", String.valueOf(account.unid));
        data.addProperty("display_name", account.displayName);
        data.addProperty("location", account.location);
        if (account.accountId != null) {
            data.addProperty("accountid", account.accountId);
        }
        if (account.email != null) {
            data.addProperty("email", account.email);
        }
        return data;
    }

    private Account byAccountId(String accountid) {
        for (Account account : accounts.values()) {
            if (accountid.equals(account.accountId)) {
                return account;
            }
        }
        return null;
    }

    private Account knownAccountId(String accountid) {
        Account account = byAccountId(accountid);
        if (account == null) {
            throw new Refusal("ACCOUNT_NOT_EXIST");
        }
        return account;
    }

    private Account byDeviceId(String deviceid) {
        for (Account account : accounts.values()) {
            if (deviceid.equals(account.deviceId)) {
                return account;
            }
        }
        return null;
    }

    private Account byBinding(int type, String thirdId) {
        for (Account account : accounts.values()) {
            if (thirdId.equals(account.bindings.get(type))) {
                return account;
            }
        }
        return null;
    }

    private Order byReceipt(String receipt) {
        for (Order order : orders.values()) {
            if (receipt.equals(order.receipt)) {
                return order;
            }
        }
        return null;
    }

    /** The account named by the unid parameter; USER_NOT_EXIST when there is none. */
    private Account user(Map<String, String> p) {
        Account account = accounts.get(needInt(p, "unid"));
        if (account == null) {
            throw new Refusal("USER_NOT_EXIST");
        }
        return account;
    }

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null) {
            throw new Refusal("PARAM_ERROR");
        }
        return value;
    }

    private static int needInt(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(need(p, name));
        } catch (NumberFormatException e) {
            throw new Refusal("PARAM_ERROR");
        }
    }

    private static JsonObject success(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1000);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject failure(String codeValue, Boolean clearData) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", CODES.get(codeValue));
        reply.addProperty("codeValue", codeValue);
        if (clearData != null) {
            JsonObject data = new JsonObject();
            data.addProperty("clearData", clearData);
            reply.add("data", data);
        }
        return reply;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Lowercase hex MD5, as AdsCallback.digest. */
    private static String md5Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A failure answer: codeValue, plus data.clearData when clearData is not null. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final String codeValue;
        final Boolean clearData;

        Refusal(String codeValue) {
            this(codeValue, null);
        }

        Refusal(String codeValue, Boolean clearData) {
            super(codeValue, null, false, false);
            this.codeValue = codeValue;
            this.clearData = clearData;
        }
    }

    // ---- read-only views of the state (copies) ----

    /** An account with its third-party bindings (type 1 Facebook, 4 Google) and Amazon player id. */
    public static final class Account {
        private int unid;
        private String accountId;
        private String pwd;
        private String email;
        private String displayName;
        private String location;
        private String deviceId;
        private String amazonId;
        private Map<Integer, String> bindings = new TreeMap<>();

        public String getUnid() {
            return String.valueOf(unid);
        }

        public String getAccountId() {
            return accountId;
        }

        public String getPwd() {
            return pwd;
        }

        public String getEmail() {
            return email;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getLocation() {
            return location;
        }

        /** The device id of the guest login that made it, or null. */
        public String getDeviceId() {
            return deviceId;
        }

        public String getAmazonId() {
            return amazonId;
        }

        /** third_type to third_id. */
        public Map<Integer, String> getBindings() {
            return bindings;
        }

        private Account copy() {
            Account copy = new Account();
            copy.unid = unid;
            copy.accountId = accountId;
            copy.pwd = pwd;
            copy.email = email;
            copy.displayName = displayName;
            copy.location = location;
            copy.deviceId = deviceId;
            copy.amazonId = amazonId;
            copy.bindings = Collections.unmodifiableMap(new TreeMap<>(bindings));
            return copy;
        }

        @Override
        public String toString() {
            return "Account[unid=" + unid + ", accountid=" + accountId + ", email=" + email + ", displayName="
                    + displayName + ", location=" + location + ", deviceId=" + deviceId + ", amazonId=" + amazonId
                    + ", bindings=" + bindings + "]";
        }
    }

    /** The best score of an account on a board (immutable). */
    public static final class Score {
        private final int unid;
        private final String bid;
        private final int score;
        private final long putTime;

        private Score(int unid, String bid, int score, long putTime) {
            this.unid = unid;
            this.bid = bid;
            this.score = score;
            this.putTime = putTime;
        }

        public String getUnid() {
            return String.valueOf(unid);
        }

        public String getBid() {
            return bid;
        }

        public int getScore() {
            return score;
        }

        public long getPutTime() {
            return putTime;
        }

        @Override
        public String toString() {
            return "Score[unid=" + unid + ", bid=" + bid + ", score=" + score + ", putTime=" + putTime + "]";
        }
    }

    /** A logged event (immutable). */
    public static final class Event {
        private final String targetId;
        private final String eventKey;
        private final String eventValue;
        private final long time;

        private Event(String targetId, String eventKey, String eventValue, long time) {
            this.targetId = targetId;
            this.eventKey = eventKey;
            this.eventValue = eventValue;
            this.time = time;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getEventKey() {
            return eventKey;
        }

        public String getEventValue() {
            return eventValue;
        }

        public long getTime() {
            return time;
        }

        private JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("targetid", targetId);
            json.addProperty("eventkey", eventKey);
            json.addProperty("eventvalue", eventValue);
            json.addProperty("time", time);
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /** An order: state "started" until a finish…order call marks it "paid" with a receipt. */
    public static final class Order {
        public static final String STARTED = "started";
        public static final String PAID = "paid";

        private String orderTxid;
        private String unid;
        private String product;
        private int payChannel;
        private String payLoad;
        private String txData;
        private String state;
        private String receipt;

        public String getOrderTxid() {
            return orderTxid;
        }

        public String getUnid() {
            return unid;
        }

        public String getProduct() {
            return product;
        }

        /** 1 Google, 8 Amazon. */
        public int getPayChannel() {
            return payChannel;
        }

        /** The pay_load sent, or null. */
        public String getPayLoad() {
            return payLoad;
        }

        public String getTxData() {
            return txData;
        }

        public String getState() {
            return state;
        }

        /** The Google purchase's orderId (or MD5 of its data) or the Amazon receiptid that paid it, or null. */
        public String getReceipt() {
            return receipt;
        }

        private Order copy() {
            Order copy = new Order();
            copy.orderTxid = orderTxid;
            copy.unid = unid;
            copy.product = product;
            copy.payChannel = payChannel;
            copy.payLoad = payLoad;
            copy.txData = txData;
            copy.state = state;
            copy.receipt = receipt;
            return copy;
        }

        @Override
        public String toString() {
            return "Order[order_txid=" + orderTxid + ", unid=" + unid + ", product=" + product + ", payChannel="
                    + payChannel + ", payLoad=" + payLoad + ", state=" + state + ", receipt=" + receipt + "]";
        }
    }

    /** One request as received: its path, its parameters (form body or query) and its Range header. */
    public static final class Request {
        private final String path;
        private final Map<String, String> params;
        private final String range;

        private Request(String path, Map<String, String> params, String range) {
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.range = range;
        }

        /** For example "/AccountServer/signin.json" or "/files/res_pack.dat". */
        public String getPath() {
            return path;
        }

        public Map<String, String> getParams() {
            return params;
        }

        /** The Range header, or null. */
        public String getRange() {
            return range;
        }

        @Override
        public String toString() {
            return "Request[" + path + " " + params + (range == null ? "" : " Range: " + range) + "]";
        }
    }
}
