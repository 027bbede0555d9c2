// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a message body, such as
// a NOTIFY's.
package org.linphone.core;

public class LinphoneContent {
    private final String data;

    LinphoneContent(String data) { this.data = data; }

    public String getDataAsString() { return data; }
}
