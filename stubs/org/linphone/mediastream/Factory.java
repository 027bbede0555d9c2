// Stands in for the SIP SDK's media streamer (org.linphone.mediastream), which no registry serves:
// it names the encoder and decoder of each codec in the core's codec table.
package org.linphone.mediastream;

import org.linphone.core.LinphoneCore;

public class Factory {
    private final LinphoneCore core;

    public Factory(LinphoneCore core) { this.core = core; }

    public String getEncoderText(String mime) { return describe(mime, "encoder"); }

    public String getDecoderText(String mime) { return describe(mime, "decoder"); }

    private String describe(String mime, String kind) {
        return core.findPayloadType(mime) != null ? mime + " " + kind : "No " + kind + " for " + mime;
    }
}
