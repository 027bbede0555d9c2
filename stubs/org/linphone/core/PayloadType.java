// Stands in for the SIP SDK (org.linphone.core), which no registry serves: one codec of the core's
// codec table.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    private final int rate;
    final int bitrate; // nominal, kbit/s
    volatile boolean enabled;

    PayloadType(String mime, int rate, int bitrate, boolean enabled) {
        this.mime = mime;
        this.rate = rate;
        this.bitrate = bitrate;
        this.enabled = enabled;
    }

    public String getMime() { return mime; }

    /** Clock rate in Hz. */
    public int getRate() { return rate; }
}
