/*
 * Collects a short free-text message for a contact and sends it to the contact's company extension
 * on a background thread, then toasts whether the send succeeded. The text watcher keeps the
 * trimmed text in mContent and keeps the length counter and the OK button state in step with the
 * field. show() installs the OK handler, which passes the extension and the text to
 * SendCustomizedMsgTask. dismiss() clears the field, so a reused dialog starts empty.
 */
package org.linphone.newstyle.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.linphone.LinphoneContact;
import org.linphone.R;
import org.linphone.newstyle.util.Utility;

public class CustomizedMsgDialog extends AlertDialog {

    /**
     * Counter text shows the current length over 50, e.g. "12/50".
     */
    private static final String FORMAT_CONTENT_LENGTH = "%s/50";

    private View mRootView;
    private EditText mEtContent;
    private Context mContext;
    private TextView mTvLength;

    private String mCallId = "";
    private String mContent = "";

    public CustomizedMsgDialog(Context context, final LinphoneContact contact) {
        super(context);

        mCallId = contact.getCompanyExtension();
        mContext = context;
        mRootView = LayoutInflater.from(context).inflate(R.layout.layout_customized_msg_code, null, false);
        mEtContent = mRootView.findViewById(R.id.et_content);
        mTvLength = mRootView.findViewById(R.id.tv_length);
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // mContent keeps the trimmed text while the counter and the button check use the
                // raw length, so "  hi " shows 5/50 but sends "hi".
                mContent = s.toString().trim();
                getButton(BUTTON_POSITIVE).setEnabled(s.length() > 0);
                mTvLength.setText(String.format(FORMAT_CONTENT_LENGTH, s.length()));
            }
        });
        mTvLength.setText(String.format(FORMAT_CONTENT_LENGTH, mContent.length()));
        setView(mRootView);
        setTitle(context.getString(R.string.text_msg_dialog_title, contact.getFullName()));
        // Null listeners here only create the buttons; the real OK handler is attached in show().
        setButton(BUTTON_POSITIVE, mContext.getString(android.R.string.ok), (OnClickListener) null);
        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.cancel), (OnClickListener) null);
        // The back key and outside touches do not close the dialog; only the buttons do.
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
        final InputMethodManager imm = (InputMethodManager)
                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEtContent.getRootView(), InputMethodManager.SHOW_IMPLICIT);

        // The buttons exist only once the dialog is shown, so the OK state and handler are set
        // after super.show(). Replacing the button's own click listener also removes its automatic
        // dismiss, which is why onClick calls dismiss() itself.
        getButton(BUTTON_POSITIVE).setEnabled(mContent.length() > 0);
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The extension and the text are read here, before dismiss() clears the field and,
                // through the watcher, mContent.
                new SendCustomizedMsgTask().execute(mCallId, mContent);
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the field fires afterTextChanged, which resets mContent to empty and the
        // counter to 0/50.
        mEtContent.setText("");
    }

    private class SendCustomizedMsgTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Parameters arrive in the order they were passed to execute(): the extension first,
            // then the text.
            String callId = params[0];
            String content = params[1];

            return Utility.sendCustomizedMessage(mContext, callId, content);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Toast.makeText(mContext, mContext.getString(result ?
                    R.string.text_send_msg_success : R.string.text_send_msg_fail), Toast.LENGTH_SHORT).show();
            // The dialog was already dismissed on click; this call clears the field again.
            dismiss();
        }
    }
}
