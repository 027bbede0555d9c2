/*
 * Shows a small draggable overlay above other apps and reports taps on it to an OnClickListener.
 * The constructor sizes and places the layout params once, from the screen size at that moment.
 * show() and dismiss() add and remove the same view through WindowManager, guarded by mIsShowing.
 * The touch listener moves the window by rewriting the shared mMutableLp, and it tells a tap from
 * a drag.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.linphone.R;

public class InCallWindow {

    /**
     * Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
     * older versions use TYPE_SYSTEM_ALERT.
     */
    private final int WINDOW_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

    private Context mContext;
    private WindowManager.LayoutParams mMutableLp;
    private WindowManager mWindowMng;
    private View mView;

    private boolean mIsShowing = false;
    private OnClickListener mListener;
    private int mLimitX;
    private int mLimitY;

    public InCallWindow(Context context) {
        mContext = context;
        mWindowMng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLp();
        setupView();
    }

    public void show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the draw-over-apps permission on M and later, the call returns without
            // showing anything, because adding the window would fail.
            if(!Settings.canDrawOverlays(mContext)) return;
        }
        // The flag stops the view from being added twice or removed while not attached;
        // WindowManager rejects both with an exception.
        if (mIsShowing) return;
        mIsShowing = true;
        mWindowMng.addView(mView, mMutableLp);
    }

    public void dismiss() {
        if (!mIsShowing) return;
        mIsShowing = false;
        mWindowMng.removeView(mView);
    }

    public void setOnClickListener(final OnClickListener listener) {
        mListener = listener;
    }

    private void initLp() {
        Point point = new Point();
        mWindowMng.getDefaultDisplay().getSize(point);
        final int size = mContext.getResources().getDimensionPixelSize(R.dimen.floating_view_size);
        // The limits keep the square fully on screen. For example, a 1080x1920 display with a 150
        // px view gives mLimitX 930 and mLimitY 1770, and the window starts at x 930, y 640.
        mLimitX = point.x - size;
        mLimitY = point.y - size;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. LEFT|TOP gravity makes x
        // and y offsets from the top-left corner, which matches the raw touch coordinates used
        // while dragging.
        mMutableLp = new WindowManager.LayoutParams(size, size, WINDOW_TYPE, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                , PixelFormat.TRANSLUCENT);
        mMutableLp.gravity = Gravity.LEFT | Gravity.TOP;
        mMutableLp.x = mLimitX;
        mMutableLp.y = point.y / 3;
    }

    private void setupView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.incall_window, null, false);
        mView.setOnTouchListener(mViewTouchListener);
    }

    private View.OnTouchListener mViewTouchListener =  new View.OnTouchListener() {
        private int origX;
        private int origY;
        private float origTouchX;
        private float origTouchY;
        private float CLICK_SLOP = 20;
        private boolean click = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!click) click = true;
                    // Records where the window and the finger started, so each move is applied
                    // relative to the press and not to the previous move.
                    origX = mMutableLp.x;
                    origY = mMutableLp.y;
                    origTouchX = event.getRawX();
                    origTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final float dx = event.getRawX() - origTouchX;
                    final float dy = event.getRawY() - origTouchY;
                    mMutableLp.x = (int) (origX + dx);
                    mMutableLp.y = (int) (origY + dy);
                    // Clamps x to 0..mLimitX and y to 100..mLimitY, so the window's top always
                    // stays at least 100 px down.
                    if (mMutableLp.x < 0) mMutableLp.x = 0;
                    if (mMutableLp.x >= mLimitX) mMutableLp.x = mLimitX;
                    if (mMutableLp.y < 100) mMutableLp.y = 100;
                    if (mMutableLp.y >= mLimitY) mMutableLp.y = mLimitY;
                    mWindowMng.updateViewLayout(mView, mMutableLp);
                    // a drag beyond the threshold in any direction is no longer a click
                    if (Math.abs(dx) >= CLICK_SLOP || Math.abs(dy) >= CLICK_SLOP) click = false;
                    // Once cleared, click stays false until the next press, so dragging away and
                    // back still counts as a drag. For example, dx 15 and dy 5 still count as a
                    // tap, while dx 25 does not.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a press that never moved 20 px or more on either axis counts as a tap.
                    if (click && mListener != null) {
                        mListener.onClick();
                    }
                    click = false;
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are not consumed and leave click unchanged.
            return false;
        }
    };

    public interface OnClickListener {
        void onClick();
    }
}
