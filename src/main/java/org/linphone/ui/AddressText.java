package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The field that holds the address being dialled.
 */
public class AddressText extends EditText {
    public AddressText(Context context) {
        super(context);
    }

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
