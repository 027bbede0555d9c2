/*
 * Offers a fixed two-entry list of audio codec choices and applies the one tapped. The tapped
 * entry's label goes to the registered OnCodecChangeListener, and its index selects the matching
 * AudioCodecManager.AudioCodec constant, so the item order must follow that enum's declaration
 * order.
 */
package org.linphone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.linphone.R;
import org.linphone.manager.codec.AudioCodecManager;

public class CodecListDialog {

    private Context mContext;

    public CodecListDialog(Context context) {
        mContext = context;
        final String[] items = new String[]{getResString(R.string.pref_codec_config_g711),
                getResString(R.string.pref_codec_config_g729)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResString(R.string.pref_codec_config));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a listener a tap only closes the list, and the codec is not changed
                // either.
                if (mOnCodecChangeListener != null) {
                    mOnCodecChangeListener.onCodecUpdated(items[which]);
                    setCodec(which);
                }
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(true);
    }

    private String getResString(int res) {
        // Returns an empty label when no context was given.
        if (mContext == null) return "";
        return mContext.getString(res);
    }

    private AlertDialog mAlertDialog;
    private OnCodecChangeListener mOnCodecChangeListener;

    public void setOnCodecChangeListener(OnCodecChangeListener listener) {
        mOnCodecChangeListener = listener;
    }

    public interface OnCodecChangeListener {
        void onCodecUpdated(String codec);
    }

    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    private void setCodec(int which) {
        // Index 0 (the G.711 entry) maps to the first enum constant, and index 1 (the G.729 entry)
        // to the second.
        AudioCodecManager.setCodec(AudioCodecManager.AudioCodec.values()[which]);
    }
}
