// Stands in for the SIP SDK (org.linphone.core), which no registry serves: the SIP/media core, with
// no network or media stack. It keeps what the app gives it, steps registrations and calls through
// their states and queues the listener callbacks, which iterate() delivers on the caller's (main)
// thread. The network's part comes only from the simulate* hooks; a PBX stand-in in the same JVM
// (system property "pbx.registrar") is told of each registration, and (system property "pbx.calls")
// of each call that ends, before CallEnd is delivered. Like the real core, it keeps its
// configuration (accounts, credentials, codec choices, ports, speaker gain, TLS key file) and its call history in
// the two files it is created with, read at creation and written again on each change.
package org.linphone.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.mediastream.Factory;

public class LinphoneCore {
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    public enum MediaEncryption { SRTP }

    /** Signaling ports; -1 disables a transport. */
    public static class Transports {
        public int udp, tcp, tls;

        public Transports(int udp, int tcp, int tls) {
            this.udp = udp;
            this.tcp = tcp;
            this.tls = tls;
        }
    }

    private static final EnumSet<State> ACTIVE = EnumSet.of(State.OutgoingInit, State.OutgoingProgress,
            State.OutgoingRinging, State.OutgoingEarlyMedia, State.Connected, State.StreamsRunning, State.Updating,
            State.CallUpdatedByRemote, State.Resuming);
    private static final int VIDEO_WIDTH = 640, VIDEO_HEIGHT = 480, VIDEO_FPS = 30;

    private final CopyOnWriteArrayList<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneCall> conference = new ArrayList<>();
    private final List<LinphoneCallLog> callLogs = new ArrayList<>();
    private final List<LinphoneEvent> subscriptions = new ArrayList<>();
    private final PayloadType[] audioCodecs = {
            new PayloadType("opus", 48000, 32, true), new PayloadType("speex", 16000, 16, false),
            new PayloadType("PCMU", 8000, 64, true), new PayloadType("PCMA", 8000, 64, true),
            new PayloadType("GSM", 8000, 13, false), new PayloadType("G722", 8000, 64, true),
            new PayloadType("iLBC", 8000, 15, false), new PayloadType("G729", 8000, 8, false),
            new PayloadType("iSAC", 16000, 32, false), new PayloadType("L16", 44100, 706, false)};
    private final PayloadType[] videoCodecs = {
            new PayloadType("VP8", 90000, 512, true), new PayloadType("H264", 90000, 512, false)};
    private final Factory msFactory = new Factory(this);
    private LinphoneProxyConfig defaultProxy;
    private Transports ports = new Transports(5060, 5060, 5061);
    private int missedCalls;
    private volatile boolean networkReachable = true, micMuted, speaker, videoCapture = true;
    private volatile int sipTransportTimeout = 10000, videoDevice;
    private volatile float playbackGain, microphoneGain;
    private volatile String tlsKeyPath;
    private final File config, callLogStore;

    /** Loads the files (null: none); the loaded accounts register at once. */
    LinphoneCore(LinphoneCoreListener listener, File config, File callLogStore) {
        addListener(listener);
        this.config = config;
        this.callLogStore = callLogStore;
        loadConfig();
        loadCallLogs();
        for (LinphoneProxyConfig cfg : getProxyConfigList()) register(cfg);
    }

    /* ---------- listeners and delivery ---------- */

    public void addListener(LinphoneCoreListener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(LinphoneCoreListener listener) { listeners.remove(listener); }

    private void post(String what, Consumer<LinphoneCoreListener> event) {
        LinphoneCoreFactory.instance().log(what);
        events.add(() -> {
            for (LinphoneCoreListener l : listeners) event.accept(l);
        });
    }

    /** Delivers the queued callbacks, and each second the stats of running streams; run it on the main thread. */
    public void iterate() {
        for (Runnable event; (event = events.poll()) != null; ) event.run();
        long now = System.currentTimeMillis();
        for (LinphoneCall call : getCalls()) {
            if (call.state != State.StreamsRunning || now - call.lastStats < 1000) continue;
            call.lastStats = now;
            for (LinphoneCoreListener l : listeners) {
                l.callStatsUpdated(this, call, call.getAudioStats());
                if (call.currentParams.getVideoEnabled()) l.callStatsUpdated(this, call, call.getVideoStats());
            }
        }
    }

    /** Ends every call and drops the listeners and undelivered callbacks. */
    public void destroy() {
        terminateAllCalls();
        listeners.clear();
        events.clear();
    }

    /* ---------- accounts and registration ---------- */

    /** The first added becomes the default; it registers at once when register is enabled. */
    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
        if (proxies.contains(cfg)) return;
        proxies.add(cfg);
        cfg.core = this;
        if (defaultProxy == null) defaultProxy = cfg;
        register(cfg);
        saveConfig();
    }

    /** Clears its registration; the next account, if any, becomes the default. */
    public synchronized void removeProxyConfig(LinphoneProxyConfig cfg) {
        if (!proxies.remove(cfg)) return;
        unregister(cfg);
        cfg.core = null;
        if (defaultProxy == cfg) defaultProxy = proxies.isEmpty() ? null : proxies.get(0);
        saveConfig();
    }

    public synchronized void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : getProxyConfigList()) removeProxyConfig(cfg);
    }

    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxies.toArray(new LinphoneProxyConfig[0]);
    }

    /** Null when there is no account. */
    public synchronized LinphoneProxyConfig getDefaultProxyConfig() { return defaultProxy; }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxy = cfg;
        saveConfig();
    }

    /** Replaces the credentials of the same username; accounts that failed for want of them register again. */
    public synchronized void addAuthInfo(LinphoneAuthInfo info) {
        LinphoneAuthInfo old = findAuthInfo(info.getUsername());
        if (old != null) authInfos.remove(old);
        authInfos.add(info);
        for (LinphoneProxyConfig cfg : proxies) {
            if (cfg.state == RegistrationState.RegistrationFailed && cfg.registerEnabled()
                    && info.getUsername().equals(cfg.getAddress().getUserName())) {
                register(cfg);
            }
        }
        saveConfig();
    }

    public synchronized void removeAuthInfo(LinphoneAuthInfo info) {
        authInfos.remove(info);
        saveConfig();
    }

    public synchronized void clearAuthInfos() {
        authInfos.clear();
        saveConfig();
    }

    public synchronized LinphoneAuthInfo[] getAuthInfosList() { return authInfos.toArray(new LinphoneAuthInfo[0]); }

    private LinphoneAuthInfo findAuthInfo(String username) {
        for (LinphoneAuthInfo info : authInfos) {
            if (info.getUsername() != null && info.getUsername().equals(username)) return info;
        }
        return null;
    }

    /** Progress, then Ok or Failed; Cleared instead when register is disabled. */
    synchronized void register(LinphoneProxyConfig cfg) {
        if (!cfg.registerEnabled()) {
            unregister(cfg);
            return;
        }
        setState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
        String user = cfg.getAddress().getUserName();
        if (!networkReachable) {
            setState(cfg, RegistrationState.RegistrationFailed, "Network unreachable");
        } else if (user == null || user.isEmpty() || cfg.getDomain().isEmpty()) {
            setState(cfg, RegistrationState.RegistrationFailed, "Incomplete identity " + cfg.getAddress());
        } else if (findAuthInfo(user) == null) {
            setState(cfg, RegistrationState.RegistrationFailed, "No credentials for " + user);
        } else if (cfg.getProxy() != null && cfg.getProxy().contains(";transport=tls") && !hasTlsKey()) {
            setState(cfg, RegistrationState.RegistrationFailed, "TLS handshake failed: no client key in " + tlsKeyPath);
        } else {
            setState(cfg, RegistrationState.RegistrationOk, "Registration successful");
            Object registrar = System.getProperties().get("pbx.registrar");
            if (registrar instanceof BiConsumer) ((BiConsumer<String, String>) registrar).accept(user, cfg.getContactParameters());
        }
    }

    /** The PEM file of the client key (with its certificate) that TLS registrations present, read at each one. */
    public synchronized void setTlsKeyPath(String path) {
        tlsKeyPath = path;
        saveConfig();
    }

    private boolean hasTlsKey() {
        try {
            return tlsKeyPath != null && new String(Files.readAllBytes(new File(tlsKeyPath).toPath())).contains("PRIVATE KEY-----");
        } catch (IOException e) {
            return false;
        }
    }

    private void unregister(LinphoneProxyConfig cfg) {
        if (cfg.state != RegistrationState.RegistrationNone && cfg.state != RegistrationState.RegistrationCleared) {
            setState(cfg, RegistrationState.RegistrationCleared, "Unregistration done");
        }
    }

    private void setState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        post("registrationState " + cfg.getAddress() + " " + state, l -> l.registrationState(this, cfg, state, message));
    }

    public synchronized void refreshRegisters() {
        for (LinphoneProxyConfig cfg : proxies) {
            if (cfg.registerEnabled()) register(cfg);
        }
    }

    public boolean isNetworkReachable() { return networkReachable; }

    /** A change registers the accounts again, which fails while unreachable. */
    public synchronized void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) return;
        networkReachable = reachable;
        refreshRegisters();
    }

    /* ---------- settings ---------- */

    public int getSipTransportTimeout() { return sipTransportTimeout; }

    /** Milliseconds. */
    public void setSipTransportTimeout(int ms) { sipTransportTimeout = ms; }

    /** Ignored: there is no resolver. */
    public void setDnsServers(String[] servers) {}

    /** Ignored: there is no media stream to encrypt. */
    public void setMediaEncryption(MediaEncryption encryption) {}

    /** A copy. */
    public synchronized Transports getSignalingTransportPorts() { return new Transports(ports.udp, ports.tcp, ports.tls); }

    public synchronized void setSignalingTransportPorts(Transports t) {
        ports = new Transports(t.udp, t.tcp, t.tls);
        saveConfig();
    }

    public void muteMic(boolean muted) { micMuted = muted; }

    public boolean isMicMuted() { return micMuted; }

    public void enableSpeaker(boolean enabled) { speaker = enabled; }

    public boolean isSpeakerEnabled() { return speaker; }

    /** dB. */
    public void setPlaybackGain(float gain) {
        playbackGain = gain;
        saveConfig();
    }

    public float getPlaybackGain() { return playbackGain; }

    /** dB. */
    public void setMicrophoneGain(float gain) { microphoneGain = gain; }

    public float getMicrophoneGain() { return microphoneGain; }

    /** The display flag is not kept: nothing reads it. */
    public void enableVideo(boolean capture, boolean display) { videoCapture = capture; }

    public boolean isVideoCaptureEnabled() { return videoCapture; }

    /** The camera (device index) that captures video; a running call takes a new one at once. */
    public int getVideoDevice() { return videoDevice; }

    public void setVideoDevice(int id) { videoDevice = id; }

    /** No codec download. */
    public boolean downloadOpenH264Enabled() { return false; }

    public Factory getMSFactory() { return msFactory; }

    /* ---------- codecs ---------- */

    public PayloadType[] getAudioCodecs() { return audioCodecs.clone(); }

    public PayloadType[] getVideoCodecs() { return videoCodecs.clone(); }

    /** Null when the core has no codec of that mime (case ignored). */
    public PayloadType findPayloadType(String mime) {
        for (PayloadType[] table : new PayloadType[][] {audioCodecs, videoCodecs}) {
            for (PayloadType pt : table) if (pt.getMime().equalsIgnoreCase(mime)) return pt;
        }
        return null;
    }

    public boolean isPayloadTypeEnabled(PayloadType pt) { return pt != null && pt.enabled; }

    public void enablePayloadType(PayloadType pt, boolean enabled) throws LinphoneCoreException {
        if (pt == null) throw new LinphoneCoreException("No such payload type");
        pt.enabled = enabled;
        saveConfig();
    }

    private static PayloadType firstEnabled(PayloadType[] table) {
        for (PayloadType pt : table) if (pt.enabled) return pt;
        return null;
    }

    /* ---------- calls ---------- */

    /** Audio only, no custom header. */
    public LinphoneCallParams createDefaultCallParameters() { return new LinphoneCallParams(); }

    /** A copy of the call's current params, or the default ones for null. */
    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return call == null ? new LinphoneCallParams() : new LinphoneCallParams(call.getCurrentParams());
    }

    /**
     * Pauses the current call, then calls: OutgoingInit, OutgoingProgress, OutgoingRinging. The
     * params (video flag, custom headers) are what is offered; simulateRemoteAnswer goes on from there.
     */
    public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params)
            throws LinphoneCoreException {
        if (to == null) throw new LinphoneCoreException("No destination");
        if (!networkReachable) throw new LinphoneCoreException("Network unreachable");
        pauseCurrentCall();
        LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, to, localAddress(), new LinphoneCallParams(params));
        calls.add(call);
        setState(call, State.OutgoingInit, "Starting outgoing call");
        setState(call, State.OutgoingProgress, "Outgoing call in progress");
        setState(call, State.OutgoingRinging, "Remote ringing");
        return call;
    }

    private LinphoneAddress localAddress() {
        return defaultProxy != null ? defaultProxy.getAddress()
                : new LinphoneAddress("sip", null, "localhost", 0, null, null, "");
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, createDefaultCallParameters());
    }

    /** Pauses the current call, then Connected and StreamsRunning; video runs if both sides want it. */
    public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || call.state != State.IncomingReceived) throw new LinphoneCoreException("No incoming call to accept");
        pauseCurrentCall();
        startMedia(call, params);
    }

    private void startMedia(LinphoneCall call, LinphoneCallParams local) {
        call.mediaStart = call.lastStats = System.currentTimeMillis();
        applyParams(call, local);
        setState(call, State.Connected, "Connected");
        setState(call, State.StreamsRunning, "Streams running");
    }

    private void applyParams(LinphoneCall call, LinphoneCallParams local) {
        LinphoneCallParams p = new LinphoneCallParams(local);
        p.usedAudioCodec = firstEnabled(audioCodecs);
        p.usedVideoCodec = local.getVideoEnabled() && call.remoteParams.getVideoEnabled() ? firstEnabled(videoCodecs) : null;
        boolean video = p.usedVideoCodec != null;
        p.setVideoEnabled(video);
        p.sentVideoSize = p.receivedVideoSize = new VideoSize(video ? VIDEO_WIDTH : 0, video ? VIDEO_HEIGHT : 0);
        p.receivedFramerate = video ? VIDEO_FPS : 0;
        call.currentParams = p;
    }

    /** Re-offers the call with new params (e.g. video added); the remote side takes them. */
    public synchronized void updateCall(LinphoneCall call, LinphoneCallParams params) {
        if (call == null || call.state != State.StreamsRunning) return;
        LinphoneCallParams remote = new LinphoneCallParams(call.remoteParams);
        remote.setVideoEnabled(params.getVideoEnabled());
        call.remoteParams = remote;
        applyParams(call, params);
        setState(call, State.Updating, "Updating call");
        setState(call, State.StreamsRunning, "Streams running");
    }

    /** Takes params as the call's own; a live call that awaits nothing keeps its state. */
    public synchronized void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call == null || !calls.contains(call) || call.remoteParams == null) throw new LinphoneCoreException("No call to update");
        State before = call.state;
        applyParams(call, params);
        if (before == State.CallUpdatedByRemote) setState(call, State.StreamsRunning, "Streams running");
    }

    public synchronized void pauseCall(LinphoneCall call) {
        if (call == null || call.state != State.StreamsRunning) return;
        setState(call, State.Pausing, "Pausing call");
        setState(call, State.Paused, "Call paused");
    }

    private void pauseCurrentCall() {
        pauseCall(getCurrentCall());
    }

    /** Pauses the current call first. */
    public synchronized void resumeCall(LinphoneCall call) {
        if (call == null || call.state != State.Paused) return;
        pauseCurrentCall();
        setState(call, State.Resuming, "Resuming call");
        setState(call, State.StreamsRunning, "Streams running");
    }

    /** Ends it with status Success once media ran, else Declined (incoming) or Aborted (outgoing). */
    public synchronized void terminateCall(LinphoneCall call) {
        if (call == null || !calls.contains(call)) return;
        boolean incoming = call.getDirection() == CallDirection.Incoming;
        end(call, call.mediaStart != 0 ? CallStatus.Success : incoming ? CallStatus.Declined : CallStatus.Aborted, "Call terminated");
    }

    public void declineCall(LinphoneCall call) { terminateCall(call); }

    public synchronized void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) terminateCall(call);
    }

    /** Records referTo on the call and ends it. */
    public synchronized void transferCall(LinphoneCall call, String referTo) {
        if (call == null || !calls.contains(call)) return;
        call.referTo = referTo;
        terminateCall(call);
    }

    /** The log is in getCallLogs(), the PBX told and the call out of getCalls() before CallEnd is delivered. */
    private void end(LinphoneCall call, CallStatus status, String message) {
        calls.remove(call);
        conference.remove(call);
        LinphoneCallLog log = call.getCallLog();
        if (call.mediaStart != 0) call.mediaEnd = System.currentTimeMillis();
        log.status = status;
        log.duration = call.getDuration();
        if (status == CallStatus.Missed) missedCalls++;
        addCallLog(log);
        Object pbx = System.getProperties().get("pbx.calls");
        if (pbx instanceof BiConsumer) {
            boolean out = call.getDirection() == CallDirection.Outgoing;
            LinphoneAddress other = call.getRemoteAddress();
            String name = other.getDisplayName();
            Map<String, Object> ended = Map.of("number", String.valueOf(other.getUserName()), "name", name == null ? "" : name,
                    "outgoing", out, "start", log.getTimestamp(), "answered", call.mediaStart, "duration", log.duration,
                    "video", call.getCurrentParams().getVideoEnabled(), "dtmfs", call.getDtmfsSent());
            ((BiConsumer<String, Map<String, Object>>) pbx).accept((out ? log.getFrom() : log.getTo()).getUserName(), ended);
        }
        setState(call, State.CallEnd, message);
        setState(call, State.CallReleased, "Call released");
    }

    private void setState(LinphoneCall call, State state, String message) {
        call.state = state;
        post("callState " + call.getRemoteAddress() + " " + state, l -> l.callState(this, call, state, message));
    }

    /** The live calls, in the order they started. */
    public synchronized LinphoneCall[] getCalls() { return calls.toArray(new LinphoneCall[0]); }

    public synchronized int getCallsNb() { return calls.size(); }

    /** The call that has the media: not ringing in, not paused, not in the conference; else null. */
    public synchronized LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            if (ACTIVE.contains(call.state) && !conference.contains(call)) return call;
        }
        return null;
    }

    public synchronized boolean isInConference() { return !conference.isEmpty(); }

    /** Merges every connected call, resuming the paused ones. */
    public synchronized void addAllToConference() {
        for (LinphoneCall call : getCalls()) {
            if (call.mediaStart == 0 || conference.contains(call)) continue;
            conference.add(call);
            if (call.state == State.Paused) {
                setState(call, State.Resuming, "Resuming call");
                setState(call, State.StreamsRunning, "Streams running");
            }
        }
    }

    public synchronized void terminateConference() {
        for (LinphoneCall call : conference.toArray(new LinphoneCall[0])) terminateCall(call);
    }

    /** Recorded on the current call (LinphoneCall.getDtmfsSent); nothing without one. */
    public synchronized void sendDtmf(char digit) { sendDtmfs(String.valueOf(digit)); }

    public synchronized void sendDtmfs(String digits) {
        LinphoneCall call = getCurrentCall();
        if (call != null && digits != null) call.addDtmfs(digits);
    }

    /* ---------- subscriptions ---------- */

    /** Renews an earlier subscription to the same event and resource; expires and body are ignored. */
    public synchronized LinphoneEvent subscribe(LinphoneAddress resource, String event, int expires, LinphoneContent body) {
        for (LinphoneEvent old : subscriptions.toArray(new LinphoneEvent[0])) {
            if (old.getEventName().equals(event) && old.getResource().asStringUriOnly().equals(resource.asStringUriOnly())) {
                subscriptions.remove(old);
            }
        }
        LinphoneEvent ev = new LinphoneEvent(event, resource);
        subscriptions.add(ev);
        return ev;
    }

    /* ---------- call logs ---------- */

    /** Newest first. */
    public synchronized LinphoneCallLog[] getCallLogs() { return callLogs.toArray(new LinphoneCallLog[0]); }

    private void addCallLog(LinphoneCallLog log) {
        int i = 0;
        while (i < callLogs.size() && callLogs.get(i).getTimestamp() > log.getTimestamp()) i++;
        callLogs.add(i, log);
        saveCallLogs();
    }

    /** Adds a log for a call made elsewhere; times in seconds; connectedTime, videoEnabled and quality are not kept. */
    public synchronized LinphoneCallLog createCallLog(LinphoneAddress from, LinphoneAddress to, CallDirection direction,
            int duration, long startTime, long connectedTime, CallStatus status, boolean videoEnabled, float quality) {
        LinphoneCallLog log = new LinphoneCallLog(from, to, direction, startTime * 1000, "", status);
        log.duration = duration;
        addCallLog(log);
        return log;
    }

    public synchronized void removeCallLog(LinphoneCallLog log) {
        callLogs.remove(log);
        saveCallLogs();
    }

    public synchronized void clearCallLogs() {
        callLogs.clear();
        saveCallLogs();
    }

    /** Incoming calls that ended Missed since the last reset. */
    public synchronized int getMissedCallsCount() { return missedCalls; }

    public synchronized void resetMissedCallsCount() { missedCalls = 0; }

    /* ---------- the files kept across restarts ---------- */

    private static Properties read(File file) {
        Properties p = new Properties();
        if (file == null || !file.exists()) return p;
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            LinphoneCoreFactory.instance().log("Cannot read " + file + ": " + e);
        }
        return p;
    }

    /** Through a temporary file that then replaces the old one, so that a crash leaves one whole file. */
    private static void write(File file, Properties p) {
        if (file == null) return;
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, null);
        } catch (IOException e) {
            LinphoneCoreFactory.instance().log("Cannot write " + file + ": " + e);
            return;
        }
        if (!tmp.renameTo(file)) LinphoneCoreFactory.instance().log("Cannot replace " + file);
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) p.setProperty(key, value);
    }

    private static int intOf(Properties p, String key, int def) {
        return Integer.parseInt(p.getProperty(key, String.valueOf(def)));
    }

    synchronized void saveConfig() {
        Properties p = new Properties();
        for (int i = 0; i < authInfos.size(); i++) {
            LinphoneAuthInfo info = authInfos.get(i);
            String s = "auth_info_" + i + ".";
            put(p, s + "username", info.getUsername());
            put(p, s + "userid", info.getUserId());
            put(p, s + "passwd", info.getPassword());
            put(p, s + "ha1", info.getHa1());
            put(p, s + "realm", info.getRealm());
            put(p, s + "domain", info.getDomain());
        }
        for (int i = 0; i < proxies.size(); i++) {
            LinphoneProxyConfig cfg = proxies.get(i);
            String s = "proxy_" + i + ".";
            p.setProperty(s + "reg_identity", cfg.getAddress().asString());
            put(p, s + "reg_proxy", cfg.getProxy());
            p.setProperty(s + "reg_expires", String.valueOf(cfg.getExpires()));
            p.setProperty(s + "reg_sendregister", String.valueOf(cfg.registerEnabled()));
            put(p, s + "contact_parameters", cfg.getContactParameters());
        }
        p.setProperty("default_proxy", String.valueOf(proxies.indexOf(defaultProxy)));
        p.setProperty("sip_udp_port", String.valueOf(ports.udp));
        p.setProperty("sip_tcp_port", String.valueOf(ports.tcp));
        p.setProperty("sip_tls_port", String.valueOf(ports.tls));
        for (PayloadType[] table : new PayloadType[][] {audioCodecs, videoCodecs}) {
            for (PayloadType pt : table) p.setProperty("codec_" + pt.getMime(), String.valueOf(pt.enabled));
        }
        p.setProperty("playback_gain_db", String.valueOf(playbackGain));
        put(p, "client_cert_key", tlsKeyPath);
        write(config, p);
    }

    private void loadConfig() {
        Properties p = read(config);
        for (int i = 0; p.containsKey("auth_info_" + i + ".username"); i++) {
            String s = "auth_info_" + i + ".";
            authInfos.add(new LinphoneAuthInfo(p.getProperty(s + "username"), p.getProperty(s + "userid"),
                    p.getProperty(s + "passwd"), p.getProperty(s + "ha1"), p.getProperty(s + "realm"), p.getProperty(s + "domain")));
        }
        for (int i = 0; p.containsKey("proxy_" + i + ".reg_identity"); i++) {
            String s = "proxy_" + i + ".";
            try {
                LinphoneProxyConfig cfg = new LinphoneProxyConfig(LinphoneAddress.parse(p.getProperty(s + "reg_identity")),
                        Boolean.parseBoolean(p.getProperty(s + "reg_sendregister")));
                cfg.setProxy(p.getProperty(s + "reg_proxy"));
                cfg.setExpires(intOf(p, s + "reg_expires", cfg.getExpires()));
                cfg.setContactParameters(p.getProperty(s + "contact_parameters"));
                cfg.core = this;
                proxies.add(cfg);
            } catch (LinphoneCoreException e) {
                LinphoneCoreFactory.instance().log("Skipping account " + i + ": " + e.getMessage());
            }
        }
        int def = intOf(p, "default_proxy", 0);
        defaultProxy = def >= 0 && def < proxies.size() ? proxies.get(def) : null;
        ports = new Transports(intOf(p, "sip_udp_port", ports.udp), intOf(p, "sip_tcp_port", ports.tcp),
                intOf(p, "sip_tls_port", ports.tls));
        for (PayloadType[] table : new PayloadType[][] {audioCodecs, videoCodecs}) {
            for (PayloadType pt : table) pt.enabled = Boolean.parseBoolean(p.getProperty("codec_" + pt.getMime(), String.valueOf(pt.enabled)));
        }
        playbackGain = Float.parseFloat(p.getProperty("playback_gain_db", "0"));
        tlsKeyPath = p.getProperty("client_cert_key");
    }

    /** Newest first, as getCallLogs() gives them. */
    private void saveCallLogs() {
        Properties p = new Properties();
        for (int i = 0; i < callLogs.size(); i++) {
            LinphoneCallLog log = callLogs.get(i);
            String s = "call_" + i + ".";
            p.setProperty(s + "from", log.getFrom().asString());
            p.setProperty(s + "to", log.getTo().asString());
            p.setProperty(s + "direction", log.getDirection().name());
            p.setProperty(s + "start", String.valueOf(log.getTimestamp()));
            p.setProperty(s + "call_id", log.getCallId());
            p.setProperty(s + "status", log.getStatus().name());
            p.setProperty(s + "duration", String.valueOf(log.getCallDuration()));
        }
        write(callLogStore, p);
    }

    private void loadCallLogs() {
        Properties p = read(callLogStore);
        for (int i = 0; p.containsKey("call_" + i + ".from"); i++) {
            String s = "call_" + i + ".";
            try {
                LinphoneCallLog log = new LinphoneCallLog(LinphoneAddress.parse(p.getProperty(s + "from")),
                        LinphoneAddress.parse(p.getProperty(s + "to")), CallDirection.valueOf(p.getProperty(s + "direction")),
                        Long.parseLong(p.getProperty(s + "start")), p.getProperty(s + "call_id"),
                        CallStatus.valueOf(p.getProperty(s + "status")));
                log.duration = intOf(p, s + "duration", 0);
                callLogs.add(log);
            } catch (LinphoneCoreException e) {
                LinphoneCoreFactory.instance().log("Skipping call log " + i + ": " + e.getMessage());
            }
        }
    }

    /* ---------- the network's part: hooks for a run or a test ---------- */

    /** An INVITE from fromUri carrying headers (e.g. X-Call-Type) and offering video or not: IncomingReceived. */
    public synchronized LinphoneCall simulateIncomingCall(String fromUri, Map<String, String> headers, boolean video) {
        LinphoneAddress from;
        try {
            from = LinphoneAddress.parse(fromUri);
        } catch (LinphoneCoreException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        LinphoneCall call = new LinphoneCall(CallDirection.Incoming, from, localAddress(), new LinphoneCallParams());
        call.remoteParams = remoteParams(null, headers, video);
        calls.add(call);
        setState(call, State.IncomingReceived, "Incoming call");
        return call;
    }

    private static LinphoneCallParams remoteParams(LinphoneCallParams old, Map<String, String> headers, boolean video) {
        LinphoneCallParams p = old == null ? new LinphoneCallParams() : new LinphoneCallParams(old);
        p.setVideoEnabled(video);
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) p.addCustomHeader(h.getKey(), h.getValue());
        return p;
    }

    /** The callee answers an outgoing call, taking the offered video, with headers (may be null). */
    public synchronized void simulateRemoteAnswer(LinphoneCall call, Map<String, String> headers) {
        if (call == null || call.getDirection() != CallDirection.Outgoing || call.mediaStart != 0 || !calls.contains(call)) return;
        call.remoteParams = remoteParams(null, headers, call.currentParams.getVideoEnabled());
        startMedia(call, call.currentParams);
    }

    /**
     * The remote side re-offers a running call with video or not and headers added: CallUpdatedByRemote,
     * then StreamsRunning with the call's own params kept; acceptCallUpdate may take new ones later.
     */
    public synchronized void simulateRemoteUpdate(LinphoneCall call, Map<String, String> headers, boolean video) {
        if (call == null || call.state != State.StreamsRunning) return;
        call.remoteParams = remoteParams(call.remoteParams, headers, video);
        setState(call, State.CallUpdatedByRemote, "Call updated by remote");
        applyParams(call, call.currentParams);
        setState(call, State.StreamsRunning, "Streams running");
    }

    /** The callee declines an unanswered outgoing call (Declined); otherwise as simulateRemoteHangup. */
    public synchronized void simulateRemoteDecline(LinphoneCall call) {
        if (call != null && call.getDirection() == CallDirection.Outgoing && call.mediaStart == 0 && calls.contains(call)) {
            end(call, CallStatus.Declined, "Call declined");
        } else {
            simulateRemoteHangup(call);
        }
    }

    /** The remote side ends the call: Success once media ran, else Missed (incoming) or Aborted (outgoing). */
    public synchronized void simulateRemoteHangup(LinphoneCall call) {
        if (call == null || !calls.contains(call)) return;
        boolean incoming = call.getDirection() == CallDirection.Incoming;
        end(call, call.mediaStart != 0 ? CallStatus.Success : incoming ? CallStatus.Missed : CallStatus.Aborted, "Call ended by remote");
    }

    public void simulateDtmfReceived(LinphoneCall call, char digit) {
        post("dtmfReceived " + digit, l -> l.dtmfReceived(this, call, digit));
    }

    /** A NOTIFY with body for each subscription to eventName; none without one. */
    public synchronized void simulateNotify(String eventName, String body) {
        LinphoneContent content = new LinphoneContent(body);
        for (LinphoneEvent ev : subscriptions) {
            if (ev.getEventName().equals(eventName)) post("notifyReceived " + eventName, l -> l.notifyReceived(this, ev, eventName, content));
        }
    }
}
