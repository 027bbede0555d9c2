// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a video frame size.
package org.linphone.core;

public class VideoSize {
    private final int width, height;

    VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public String toDisplayableString() { return width + "x" + height; }
}
