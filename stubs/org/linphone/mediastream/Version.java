// Stands in for the SIP SDK's media streamer (org.linphone.mediastream), which no registry serves:
// the device facts it reports.
package org.linphone.mediastream;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class Version {
    /** The device's ABIs, preferred first. */
    public static List<String> getCpuAbis() { return Arrays.asList(Build.SUPPORTED_ABIS); }
}
