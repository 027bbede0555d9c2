package org.linphone.newstyle.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the stroke asset, keyed there by code point. Only the stroke count is read; the
 * entry's other fields are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stroke {
    private String strokeSum;

    public String getStrokeSum() {
        return strokeSum;
    }

    public void setStrokeSum(String strokeSum) {
        this.strokeSum = strokeSum;
    }
}
