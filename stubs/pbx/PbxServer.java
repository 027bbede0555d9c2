/*
 * Stands in for the PBX web API (https://<server address>:3310) and the provisioning service
 * (<prov_url>/provision, <prov_url>/pwd) that the app calls; neither server can be had here.
 * Accounts, features and monitor code (an account may have its own), the phone book and the first call logs come from a JSON data file
 * (stubs/pbx/pbx-data.json); what the calls change is kept in <stateDir>/state.json. On first start
 * it makes a self-signed certificate for 127.0.0.1 with keytool, and on each start writes the trust
 * store <stateDir>/truststore.jks (password changeit) that the app's runs use as
 * javax.net.ssl.trustStore. A real PBX is also the SIP registrar: the SIP stand-in, when it runs in
 * the same JVM, hands each registration on through the system property REGISTRAR, and the push
 * token in its contact (pn-prid) tells a device record's own device. It also hands on each call that
 * ends (system property CALLS): the PBX adds it to the account's call logs and, when the account's
 * monitor code was sent during it, keeps a recording of it. Only the JDK is used, so it
 * also runs on its own:
 * java stubs/pbx/PbxServer.java [port [dataFile [stateDir]]]
 */
package pbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PbxServer {
    /** The provisioning calls are served under this path: prov_url = https://127.0.0.1:3310/prov */
    public static final String PROV_PATH = "/prov";
    /** Password of the trust store and of the key stores in the state folder. */
    public static final String STORE_PASSWORD = "changeit";
    /** Entries of the certificate zip: the SIP-TLS client key with its certificate, and the CA. */
    private static final String CERT_KEY_FILE = "abuc_key.pem";
    private static final String CERT_CA_FILE = "abuc_ca.pem";
    /** LoginUtil completes the AES key of the initial-code answer from this prefix. */
    private static final String KEY_PREFIX = "changeme";
    /** The address it serves on; the devices' SIP traffic comes from it here too. */
    private static final String HOST = "127.0.0.1";
    /** System property holding a BiConsumer of (user, contact parameters) for each SIP registration. */
    public static final String REGISTRAR = "pbx.registrar";
    /** System property holding a BiConsumer of (user, call) for each call of the SIP stand-in that ends. */
    public static final String CALLS = "pbx.calls";

    private final SecureRandom random = new SecureRandom();
    private final Path stateDir;
    private final Map<String, Object> data;
    private final Map<String, Object> state;
    private Certificate serverCertificate;
    private HttpsServer server;

    private record Reply(int code, String type, byte[] body) { }

    private PbxServer(Path dataFile, Path stateDir) throws IOException {
        this.stateDir = stateDir;
        Files.createDirectories(stateDir);
        data = cast(Json.parse(Files.readString(dataFile)));
        Path saved = stateDir.resolve("state.json");
        state = Files.exists(saved) ? cast(Json.parse(Files.readString(saved))) : new LinkedHashMap<>();
        // Users added to the data file join the state; what the state already holds stays.
        map(data, "users").forEach((user, fields) -> {
            Map<String, Object> u = cast(fields);
            map(state, "password").putIfAbsent(user, u.get("password"));
            map(state, "calllogs").putIfAbsent(user, u.getOrDefault("calllogs", new ArrayList<>()));
            map(state, "dnd").putIfAbsent(user, data.get("dnd"));
            map(state, "dnd_legacy").putIfAbsent(user, data.get("dnd_legacy"));
        });
        String bookHash = String.valueOf(vCards().hashCode());
        if (!bookHash.equals(state.get("book_hash"))) {
            state.put("book_hash", bookHash);
            state.put("book_version", ((Number) state.getOrDefault("book_version", 0L)).longValue() + 1);
        }
        save();
    }

    /** Starts serving on 127.0.0.1:port; the app's PBX port is 3310. */
    public static PbxServer start(int port, Path dataFile, Path stateDir) throws Exception {
        PbxServer pbx = new PbxServer(dataFile, stateDir);
        KeyStore keys = pbx.keyStore("server", "CN=127.0.0.1", "san=ip:127.0.0.1");
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        pbx.serverCertificate = keys.getCertificate("server");
        trust.setCertificateEntry("pbx", pbx.serverCertificate);
        try (OutputStream out = Files.newOutputStream(pbx.trustStore())) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        pbx.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        pbx.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        pbx.server.createContext("/", pbx::exchange);
        pbx.server.start();
        System.getProperties().put(REGISTRAR, (BiConsumer<String, String>) pbx::registered);
        System.getProperties().put(CALLS, (BiConsumer<String, Map<String, Object>>) pbx::callEnded);
        return pbx;
    }

    /** Stops serving; the state file stays. */
    public void stop() {
        server.stop(0);
    }

    /** The JKS trust store holding this server's certificate, password STORE_PASSWORD. */
    public Path trustStore() {
        return stateDir.resolve("truststore.jks");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3310;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/pbx/pbx-data.json");
        PbxServer pbx = start(port, dataFile, Path.of(args.length > 2 ? args[2] : "target/pbx"));
        System.out.println("PBX stand-in on https://127.0.0.1:" + port + ", prov_url https://127.0.0.1:" + port
                + PROV_PATH + ", trust store " + pbx.trustStore() + " (password " + STORE_PASSWORD + ")");
    }

    /** The PKCS12 store <alias>.p12 in the state folder, made with keytool when missing. */
    private KeyStore keyStore(String alias, String dname, String... ext) throws Exception {
        Path file = stateDir.resolve(alias + ".p12");
        if (!Files.exists(file)) {
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", alias, "-dname", dname, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD));
            for (String e : ext) cmd.addAll(List.of("-ext", e));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
                save();
            }
        } catch (RuntimeException e) {
            // A body or header that is not the JSON the call needs
            System.out.println("[PBX] bad request: " + e);
            reply = status(400);
        } catch (Exception e) {
            e.printStackTrace();
            reply = status(500);
        }
        System.out.println("[PBX] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    /** A SIP registration of user: its push token becomes that of the account's device record, if it has none. */
    private synchronized void registered(String user, String contactParameters) {
        Map<String, Object> device = cast(map(state, "devices").get(user));
        Matcher prid = Pattern.compile("pn-prid=([^;]+)").matcher(String.valueOf(contactParameters));
        if (device == null || device.containsKey("pn_tok") || !prid.find()) return;
        device.put("pn_tok", prid.group(1));
        saveFromSip();
    }

    /**
     * A call of user ended: a call-log record in the data file's format (a name the call does not
     * give from the phone book), and a recording when the account's monitor code is among the DTMF sent.
     */
    private synchronized void callEnded(String user, Map<String, Object> call) {
        if (!map(data, "users").containsKey(user)) return;
        boolean out = (Boolean) call.get("outgoing");
        long answered = ((Number) call.get("answered")).longValue() / 1000;
        String number = (String) call.get("number"), name = (String) call.get("name"), own = phoneBookName(user);
        if (name.isEmpty()) name = phoneBookName(number);
        long start = ((Number) call.get("start")).longValue() / 1000;
        int seconds = ((Number) call.get("duration")).intValue();
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("endpoint", "");
        log.put("direction", out ? 1 : 0);
        log.put("start_time", start);
        log.put("connected_time", answered);
        log.put("duration", seconds);
        log.put("call_status", answered != 0 ? 0 : 1);
        log.put("is_video", Boolean.TRUE.equals(call.get("video")) ? 1 : 0);
        log.put("caller_ip", HOST);
        log.put("caller_username", out ? own : name);
        log.put("caller_number", out ? user : number);
        log.put("callee_ip", HOST);
        log.put("callee_username", out ? name : own);
        log.put("callee_number", out ? number : user);
        list(map(state, "calllogs"), user).add(log);
        map(state, "calllog_synced").remove(user);
        String monitor = monitorCode(user);
        if (!monitor.isEmpty() && String.valueOf(call.get("dtmfs")).contains(monitor)) {
            long id = 0;
            for (Object rec : allRecordings()) id = Math.max(id, ((Number) PbxServer.<Map<String, Object>>cast(rec).get("id")).longValue());
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("id", ++id);
            rec.put("caller", log.get("caller_number"));
            rec.put("callee", log.get("callee_number"));
            rec.put("calltime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(start * 1000)));
            rec.put("filename", "rec-" + id + ".wav");
            rec.put("callername", log.get("caller_username"));
            rec.put("dialnum", log.get("callee_number"));
            rec.put("seconds", Math.max(1, seconds));
            list(state, "recordings").add(rec);
        }
        saveFromSip();
    }

    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        switch (method + " " + path) {
            case "POST /mobile/initial-code": return initialCode(obj(body));
            case "POST /authentication/login": return login(obj(body));
            case "GET " + PROV_PATH + "/provision": return provision(obj(auth), query(ex));
            case "GET " + PROV_PATH + "/pwd": return changePassword(obj(auth), query(ex));
        }
        String user = auth == null ? null : (String) map(state, "tokens").get(auth);
        if (user == null) return status(401);
        switch (method + " " + path) {
            case "POST /mobile/restricted-device-info": {
                Map<String, Object> device = obj(body);
                Map<String, Object> bound = cast(map(state, "devices").putIfAbsent(user, device));
                if (bound != null && !String.valueOf(bound.get("uuid")).equals(String.valueOf(device.get("uuid")))) {
                    return status(403);
                }
                return json(Map.of());
            }
            case "DELETE /mobile/device-info": {
                // Only the record's own device, told by its push token, frees the account for another
                // device; a record whose push token is not known yet goes with any.
                Object pnTok = obj(body).get("pn_tok");
                if (!(pnTok instanceof String)) return status(400);
                Map<String, Object> device = cast(map(state, "devices").get(user));
                if (device == null || !pnTok.equals(device.getOrDefault("pn_tok", pnTok))) return status(404);
                map(state, "devices").remove(user);
                return json(Map.of());
            }
            case "GET /mobile/required-info": {
                Map<String, Object> info = new LinkedHashMap<>();
                for (String key : List.of("android", "config", "featureCodes")) info.put(key, data.get(key));
                info.put("services", services(user));
                return json(info);
            }
            case "GET /mobile/certificate/android": return new Reply(200, "application/zip", certificates());
            case "GET /mobile/dnd-state":
                return json(map(state, services(user).contains("ABUC_DND") ? "dnd" : "dnd_legacy").get(user));
            case "PUT /mobile/dnd-state": {
                Map<String, Object> dnd = obj(body);
                String format = dnd.containsKey("state") ? "dnd_legacy" : dnd.containsKey("dnd_state") ? "dnd" : null;
                if (format == null) return status(400);
                map(state, format).put(user, dnd);
                return json(dnd);
            }
            case "GET /mobile/prefix-code": return json(Map.of("code", data.get("prefix")));
            case "GET /mobile/featurecode/voicemail": return json(Map.of("feature", "voicemail", "code", data.get("voicemail")));
            case "GET /mobile/featurecode/monitor": return json(Map.of("feature", "monitor", "code", monitorCode(user)));
            case "GET /mobile/recordings": return json(recordings(user));
            case "POST /mobile/customized-notification": {
                Map<String, Object> msg = obj(body);
                Object to = msg.get("callid"), content = msg.get("content");
                if (!(content instanceof String) || ((String) content).isEmpty()) return status(400);
                if (!map(data, "users").containsKey(to)) return status(404);
                list(state, "messages").add(Map.of("from", user, "to", to, "content", content,
                        "time", System.currentTimeMillis() / 1000));
                return json(Map.of());
            }
            case "GET /company/information": return json(data.get("company"));
            case "POST /mobile/call-log/checkSync/mobile":
                return json(Map.of("calllog_sync_mobile", !map(state, "calllog_synced").containsKey(user)));
            case "POST /mobile/call-log/sync/mobile":
                map(state, "calllog_synced").put(user, true);
                return json(list(map(state, "calllogs"), user));
            case "POST /mobile/call-log/delete/bystarttime": {
                List<Object> times = cast(Json.parse(body));
                Set<Long> starts = times.stream().map(t -> ((Number) t).longValue()).collect(Collectors.toSet());
                list(map(state, "calllogs"), user).removeIf(log ->
                        starts.contains(((Number) PbxServer.<Map<String, Object>>cast(log).get("start_time")).longValue()));
                map(state, "calllog_synced").remove(user);
                return json(Map.of());
            }
            case "POST /mobile/call-log/delete/all":
                list(map(state, "calllogs"), user).clear();
                map(state, "calllog_synced").remove(user);
                return json(Map.of());
            case "GET /phone-book": return new Reply(200, "text/vcard; charset=utf-8", vCards().getBytes(UTF_8));
            case "GET /phone-book/version": return json(Map.of("version", state.get("book_version")));
        }
        if (path.startsWith("/mobile/recordings/")) {
            String id = path.substring("/mobile/recordings/".length());
            for (Map<String, Object> rec : recordings(user)) {
                if (!String.valueOf(rec.get("id")).equals(id)) continue;
                if (method.equals("GET")) {
                    return new Reply(200, "audio/wav", wav(((Number) rec.getOrDefault("seconds", 1L)).intValue()));
                }
                if (method.equals("DELETE")) {
                    list(state, "deleted_recordings").add(rec.get("id"));
                    return json(Map.of());
                }
            }
        }
        return status(404);
    }

    /** Answers the activation code's SIP account, AES-encrypted under "changeme" + an 8-character salt. */
    private Reply initialCode(Map<String, Object> body) throws Exception {
        Map<String, Object> code = cast(map(data, "codes").get(body.get("code")));
        if (code == null) return status(404);
        Map<String, Object> account = new LinkedHashMap<>(code);
        String user = (String) account.remove("user");
        account.put("name", user);
        account.put("pwd", map(state, "password").get(user));
        String salt = String.format("%08x", random.nextInt());
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((KEY_PREFIX + salt).getBytes(UTF_8), "AES"));
        byte[] sealed = aes.doFinal(Json.write(account).getBytes(UTF_8));
        return json(Map.of("conf", salt + Base64.getEncoder().encodeToString(sealed)));
    }

    /**
     * Issues a new token for the account. Earlier ones stay valid, so a device already logged in still
     * hears from the device check (403) once the account is bound to another device.
     */
    private Reply login(Map<String, Object> body) {
        String user = (String) body.get("account");
        if (!passwordMatches(user, body.get("password"))) return status(401);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        map(state, "tokens").put(token, user);
        // A new log-in (a new install may have a new push token): the next SIP registration tells it again.
        Map<String, Object> device = cast(map(state, "devices").get(user));
        if (device != null) device.remove("pn_tok");
        return json(Map.of("token", token));
    }

    /** The Authorization header is {"main_num":..,"user_name":..,"password":..}. */
    private Reply provision(Map<String, Object> auth, Map<String, String> query) {
        Object user = auth.get("user_name");
        if (!passwordMatches(user, auth.get("password")) || !user.equals(query.get("ext"))) return status(401);
        return json(Map.of("status", Map.of("code", 0), "contents", List.of(data.get("provisioning"))));
    }

    /** 413 for an unknown extension, 412 for a wrong old password. */
    private Reply changePassword(Map<String, Object> auth, Map<String, String> query) {
        String user = query.get("ext"), newPassword = query.get("newpwd");
        if (!map(state, "password").containsKey(user) || !user.equals(auth.get("user_name"))) return status(413);
        if (!passwordMatches(user, auth.get("password")) || !passwordMatches(user, query.get("oldpwd"))) return status(412);
        if (!"change".equals(query.get("act")) || newPassword == null || newPassword.isEmpty()) return status(400);
        map(state, "password").put(user, newPassword);
        return json(Map.of("status", Map.of("code", 0)));
    }

    private boolean passwordMatches(Object user, Object password) {
        Object known = map(state, "password").get(user);
        return known != null && known.equals(password);
    }

    /** The name of the phone book's entry with this extension, else "". */
    private String phoneBookName(String ext) {
        for (Object o : list(data, "phonebook")) {
            Map<String, Object> entry = cast(o);
            if (ext.equals(entry.get("ext"))) return (String) entry.get("name");
        }
        return "";
    }

    /** The account's own recording code ("" where recording is not set up for it), else the data file's. */
    private String monitorCode(String user) {
        Map<String, Object> account = cast(map(data, "users").get(user));
        return (String) account.getOrDefault("monitor", data.get("monitor"));
    }

    /** The data file's recordings and those kept since. */
    private List<Object> allRecordings() {
        List<Object> all = new ArrayList<>(list(data, "recordings"));
        all.addAll(list(state, "recordings"));
        return all;
    }

    /** The user's recordings (as caller or callee) that are not deleted, with iscaller set. */
    private List<Map<String, Object>> recordings(String user) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Object o : allRecordings()) {
            Map<String, Object> rec = new LinkedHashMap<>(cast(o));
            if ((user.equals(rec.get("caller")) || user.equals(rec.get("callee")))
                    && !list(state, "deleted_recordings").contains(rec.get("id"))) {
                rec.put("iscaller", user.equals(rec.get("caller")));
                mine.add(rec);
            }
        }
        return mine;
    }

    /** A mono 16-bit 8 kHz WAV holding a 440 Hz tone. */
    private static byte[] wav(int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(UTF_8)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    /** The zip of CERT_KEY_FILE (client key, then its certificate) and CERT_CA_FILE (this server's certificate). */
    private byte[] certificates() throws Exception {
        KeyStore client = keyStore("client", "CN=UC SIP client");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(CERT_KEY_FILE));
            zip.write((pem("PRIVATE KEY", client.getKey("client", STORE_PASSWORD.toCharArray()).getEncoded())
                    + pem("CERTIFICATE", client.getCertificate("client").getEncoded())).getBytes(UTF_8));
            zip.putNextEntry(new ZipEntry(CERT_CA_FILE));
            zip.write(pem("CERTIFICATE", serverCertificate.getEncoded()).getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** The phone book as vCard 3.0 blocks, the lines Utility.parseCompanyContact reads, "\n" line ends. */
    private String vCards() {
        StringBuilder b = new StringBuilder();
        for (Object o : list(data, "phonebook")) {
            Map<String, Object> entry = cast(o);
            b.append("BEGIN:VCARD\nVERSION:3.0\n");
            vCardLine(b, "FN", entry.get("name"));
            vCardLine(b, "ORG;CHARSET=UTF-8", entry.get("org"));
            vCardLine(b, "TEL;TYPE=ISDN", entry.get("ext"));
            List<Object> mobiles = list(entry, "mobile");
            for (int i = 0; i < mobiles.size(); i++) vCardLine(b, i == 0 ? "TEL;TYPE=CELL" : "TEL;TYPE=NEWCELL", mobiles.get(i));
            vCardLine(b, "TEL;TYPE=WORK", entry.get("work"));
            b.append("END:VCARD\n");
        }
        return b.toString();
    }

    private static void vCardLine(StringBuilder b, String name, Object value) {
        if (value != null) b.append(name).append(':').append(value).append('\n');
    }

    private void save() throws IOException {
        Files.writeString(stateDir.resolve("state.json"), Json.write(state));
    }

    /** save() for the SIP stand-in's callbacks, which cannot pass an IOException on. */
    private void saveFromSip() {
        try {
            save();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", Json.write(value).getBytes(UTF_8));
    }

    private static Reply status(int code) {
        return new Reply(code, "application/json", new byte[0]);
    }

    private static Map<String, Object> obj(String json) {
        return cast(Json.parse(json));
    }

    /** The account's features: its own list (e.g. no CALL_LOG_SYNC, or MOBILE_DND), else the data file's. */
    private List<Object> services(String user) {
        Map<String, Object> account = cast(map(data, "users").get(user));
        return account.containsKey("services") ? list(account, "services") : list(data, "services");
    }

    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        return cast(parent.computeIfAbsent(key, k -> new LinkedHashMap<>()));
    }

    private static List<Object> list(Map<String, Object> parent, String key) {
        return cast(parent.computeIfAbsent(key, k -> new ArrayList<>()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    /** The JSON reading and writing this stand-in needs: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object value = j.value();
            j.space();
            if (j.i != text.length()) throw j.error();
            return value;
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(value, b);
            return b.toString();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw error();
        }

        private Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    space();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw error();
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error();
            StringBuilder b = new StringBuilder();
            for (i++; i < s.length(); ) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\' || i >= s.length()) {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            throw error();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                String sep = "{";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append(sep.equals("{") ? "{}" : "}");
            } else if (v instanceof List) {
                String sep = "[";
                for (Object item : (List<?>) v) {
                    b.append(sep);
                    write(item, b);
                    sep = ",";
                }
                b.append(sep.equals("[") ? "[]" : "]");
            } else if (v instanceof String) {
                quote((String) v, b);
            } else {
                b.append(v);
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
