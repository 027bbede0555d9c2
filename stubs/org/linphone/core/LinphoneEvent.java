// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a subscription made by
// LinphoneCore.subscribe.
package org.linphone.core;

public class LinphoneEvent {
    private final String eventName;
    private final LinphoneAddress resource;

    LinphoneEvent(String eventName, LinphoneAddress resource) {
        this.eventName = eventName;
        this.resource = resource;
    }

    public String getEventName() { return eventName; }

    public LinphoneAddress getResource() { return resource; }
}
