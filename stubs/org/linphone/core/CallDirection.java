// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a call's direction.
package org.linphone.core;

public enum CallDirection { Incoming, Outgoing }
