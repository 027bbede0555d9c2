// Stands in for the SIP SDK (org.linphone.core), which no registry serves: the SDK's checked error.
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) { super(message); }
}
