package org.linphone.newstyle.message;

import android.os.Bundle;
import android.widget.TextView;

import org.linphone.R;
import org.linphone.newstyle.BaseActivity;

/**
 * The message of a row tapped in MessageListFragment, shown by its "index" extra.
 */
public class MessageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getString(R.string.message_title, getIntent().getIntExtra("index", 0)));
        setContentView(text);
        applyStatusBarMargin(text);
    }
}
