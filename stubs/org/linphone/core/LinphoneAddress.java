// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a SIP address, parsed
// from "sip:user@host:port;params" or "\"Name\" <sip:...>" and written back in the same form.
package org.linphone.core;

import java.util.Locale;

public class LinphoneAddress {
    public enum TransportType { LinphoneTransportUdp, LinphoneTransportTcp, LinphoneTransportTls }

    private final String scheme, userName, domain, params;
    private final int port;
    private volatile String displayName;
    private volatile TransportType transport;

    LinphoneAddress(String scheme, String userName, String domain, int port, String displayName,
                    TransportType transport, String params) {
        this.scheme = scheme;
        this.userName = userName;
        this.domain = domain == null ? "" : domain;
        this.port = port;
        this.displayName = displayName;
        this.transport = transport;
        this.params = params;
    }

    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        String s = text == null ? "" : text.trim();
        String name = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) throw invalid(text);
            name = s.substring(0, lt).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            if (name.isEmpty()) name = null;
            s = s.substring(lt + 1, gt).trim();
        }
        int colon = s.indexOf(':');
        String scheme = colon < 0 ? "" : s.substring(0, colon).toLowerCase(Locale.ROOT);
        if (!scheme.equals("sip") && !scheme.equals("sips")) throw invalid(text);
        s = s.substring(colon + 1);
        if (s.indexOf('?') >= 0) s = s.substring(0, s.indexOf('?'));
        String params = "";
        if (s.indexOf(';') >= 0) {
            params = s.substring(s.indexOf(';'));
            s = s.substring(0, s.indexOf(';'));
        }
        int at = s.lastIndexOf('@');
        String user = at < 0 ? null : s.substring(0, at);
        String host = s.substring(at + 1);
        int port = 0;
        int portColon = host.lastIndexOf(':');
        if (portColon > host.lastIndexOf(']')) {
            try {
                port = Integer.parseInt(host.substring(portColon + 1));
            } catch (NumberFormatException e) {
                throw invalid(text);
            }
            host = host.substring(0, portColon);
        }
        if (host.isEmpty() && (user == null || user.isEmpty())) throw invalid(text);
        TransportType transport = TransportType.LinphoneTransportUdp;
        StringBuilder rest = new StringBuilder();
        for (String p : params.split(";")) {
            String lower = p.toLowerCase(Locale.ROOT);
            if (lower.equals("transport=tcp")) transport = TransportType.LinphoneTransportTcp;
            else if (lower.equals("transport=tls")) transport = TransportType.LinphoneTransportTls;
            else if (!p.isEmpty() && !lower.equals("transport=udp")) rest.append(';').append(p);
        }
        return new LinphoneAddress(scheme, user, host, port, name, transport, rest.toString());
    }

    private static LinphoneCoreException invalid(String text) {
        return new LinphoneCoreException("Cannot parse address: " + text);
    }

    public String getUserName() { return userName; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getDomain() { return domain; }

    /** 0 when the address names no port. */
    public int getPort() { return port; }

    public TransportType getTransport() {
        return transport == null ? TransportType.LinphoneTransportUdp : transport;
    }

    public void setTransport(TransportType transport) { this.transport = transport; }

    public String asStringUriOnly() {
        StringBuilder b = new StringBuilder(scheme).append(':');
        if (userName != null && !userName.isEmpty()) b.append(userName).append('@');
        b.append(domain);
        if (port > 0) b.append(':').append(port);
        if (getTransport() == TransportType.LinphoneTransportTcp) b.append(";transport=tcp");
        if (getTransport() == TransportType.LinphoneTransportTls) b.append(";transport=tls");
        return b.append(params).toString();
    }

    public String asString() {
        String name = displayName;
        if (name == null || name.isEmpty()) return asStringUriOnly();
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() { return asString(); }
}
