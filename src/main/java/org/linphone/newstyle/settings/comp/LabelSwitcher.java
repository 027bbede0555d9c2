/*
 * A row made of a text label and a Switch inflated from a layout. The label text can come from the
 * LabelSwitcher_label XML attribute or from setLabel. Checked state, clickability, enabled state
 * and the change listener are passed through to the switch, and each accessor does nothing, or
 * returns "" or false, when its child view is null.
 */
package org.linphone.newstyle.settings.comp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.linphone.R;

public class LabelSwitcher extends RelativeLayout {

    private Context mCtx;

    private TextView mLabel;
    private Switch mSwitch;

    public LabelSwitcher(Context context) {
        super(context);
        init(context);
    }

    public LabelSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LabelSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LabelSwitcher(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context) {
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        mCtx = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true so that findViewById in initView finds the label and switch inside
        // this view.
        inflater.inflate(R.layout.view_label_switcher, this, true);

        initView(attrs);
    }

    private void initView(AttributeSet attrs) {

        mLabel = findViewById(R.id.view_label_switcher_label);
        mSwitch = findViewById(R.id.view_label_switcher_switch);

        if (attrs != null) {
            // The TypedArray is recycled right after reading and must not be used after recycle.
            TypedArray ta = mCtx.obtainStyledAttributes(attrs, R.styleable.LabelSwitcher);

            // first attribute of the LabelSwitcher styleable holds the label text
            String label = ta.getString(R.styleable.LabelSwitcher_label);
            // getString gives null when the attribute is not set, and TextView shows null as empty
            // text.
            mLabel.setText(label);
            ta.recycle();
        }
    }

    public void setLabel(String text) {
        if (mLabel == null) return;
        mLabel.setText(text);
    }

    public String getLabel() {
        // Returns "" rather than null when there is no label view.
        return mLabel == null ? "" : mLabel.getText().toString();
    }

    public boolean isChecked() {
        return mSwitch != null && mSwitch.isChecked();
    }

    public void setChecked(boolean checked) {
        if (mSwitch == null) return;
        mSwitch.setChecked(checked);
    }

    /**
     * Affects only the switch. super is not called, so the container's own clickable flag is left
     * as it is.
     */
    @Override
    public void setClickable(boolean clickable) {
        if (mSwitch == null) return;
        mSwitch.setClickable(clickable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Also switch-only: the label and container keep their enabled state.
        if (mSwitch == null) return;
        mSwitch.setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (mSwitch == null) return;
        // CompoundButton calls this listener for user toggles and also when setChecked changes the
        // state.
        mSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
