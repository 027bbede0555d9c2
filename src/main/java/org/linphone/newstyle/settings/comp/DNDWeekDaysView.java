/*
 * Draws seven tappable day circles for a do-not-disturb schedule, indexed 0 for Sunday through 6
 * for Saturday. mDaysStatus holds ON or OFF for each index, RES_ID_ARR maps an index to a view id,
 * and mDayViews maps that id to its view. A tap toggles a day's status, repaints its circle and
 * reports the index and enabled days to the listener. enableView turns the whole control on or
 * off: while off every circle is grey and getEnableDays returns EMPTY, but the stored statuses are
 * kept. lock also blocks taps and recolours the day labels.
 */
package org.linphone.newstyle.settings.comp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;

import org.linphone.R;
import org.linphone.newstyle.common.IntLst;
import org.linphone.newstyle.util.Logger;

public class DNDWeekDaysView extends LinearLayout implements View.OnClickListener {

    public static final String TAG = "[DNDWeekDaysView]";
    public final int[] EMPTY = new int[0];
    /**
     * Day indices in the same Sunday-first order as RES_ID_ARR.
     */
    public static final int[] ALL_DAYS = {0, 1, 2, 3, 4, 5, 6};

    static final int ON = 1;
    static final int OFF = 0;
    static final int INVALID_NUMBER = -1;

    /**
     * The position in this list is the day index used by mDaysStatus and by WeekDays, so the three
     * orders must match.
     */
    private final IntLst RES_ID_ARR = IntLst.of(
            R.id.view_weekdays_sunday,
            R.id.view_weekdays_monday,
            R.id.view_weekdays_tuesday,
            R.id.view_weekdays_wen,
            R.id.view_weekdays_thur,
            R.id.view_weekdays_fri,
            R.id.view_weekdays_sat
    );
    private boolean mIsStateEnabled = true;
    private boolean mIsClickable = true;//same with is lock
    /**
     * Every day starts OFF.
     */
    private int[] mDaysStatus = {OFF, OFF, OFF, OFF, OFF, OFF, OFF};

    /**
     * Filled once in initView, keyed by view id.
     */
    private Hashtable<Integer, ? super View> mDayViews = new Hashtable<>(RES_ID_ARR.size());
    private OnWeekdaysStateUpdateListener mOnWeekdaysStateUpdateListener;
    private Context mCtx;

    public DNDWeekDaysView(Context context) {
        super(context);
        init(context);
    }

    public DNDWeekDaysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DNDWeekDaysView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public DNDWeekDaysView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    private void init(Context context) {
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        mCtx = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true so that findViewById on this view finds the seven day views.
        inflater.inflate(R.layout.view_weekdays_layout, this, true);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        // Each id must exist in the inflated layout. Each view gets this class as its click
        // listener and is cached for repainting.
        for (int rid : RES_ID_ARR) {
            View v = findViewById(rid);
            v.setOnClickListener(this);

            mDayViews.put(rid, v);
        }
    }

    /**
     * Only the array length is checked. Up to seven entries, including an empty array, enables the
     * view; for example, 8 entries disables it.
     */
    public void enableView(int[] days) {
        enableView(days.length <= mDaysStatus.length);
    }

    public void enableView(boolean state) {
        mIsStateEnabled = state;
        updateAllUIStatus();
    }

    /**
     * While disabled, all circles are painted grey whatever their status. Statuses are not
     * touched, so enabling again repaints them from mDaysStatus.
     */
    private void updateAllUIStatus() {
        if (!mIsStateEnabled) {
            for (Integer rid : RES_ID_ARR) {
                disable((View) mDayViews.get(rid));
            }
            return;
        }

        for (int i = 0; i < mDaysStatus.length; i++) {
            updateUIState(mDaysStatus[i], (View) mDayViews.get(RES_ID_ARR.get(i)));
        }
    }


    /**
     * @description: set all weekdays to show state is ON
     */
    public void enableAll() {
        // Sets statuses only. If the view is disabled, the circles stay grey until it is enabled.
        for (int i = 0; i < mDaysStatus.length; i++) {
            mDaysStatus[i] = ON;
        }
        updateAllUIStatus();
    }

    /**
     * Looks at statuses only and ignores whether the view is enabled.
     */
    public boolean isAllEnabled() {
        for (int s : mDaysStatus) {
            if (s == OFF) return false;
        }
        return true;
    }

    public boolean isAllDisabled() {
        for (int s : mDaysStatus) {
            if (s == ON) return false;
        }
        return true;
    }

    public void setEnableDays(int[] enableDays) {
        // Replaces every status: index i is ON only if it is listed. For example, {1, 5} turns
        // Monday and Friday ON and all others OFF. Numbers outside 0 to 6 never match an index and
        // have no effect.
        IntLst days = IntLst.of(enableDays);
        mDaysStatus = IntLst.of(mDaysStatus)
                .map((i, s) -> //s: status : ON : OFF
                        days.containNumber(i) ? ON : OFF)
                .toIntArray();

        updateAllUIStatus();
    }

    public void setDisableDays(int[] disableDays) {
        // An empty disable list means every day is ON.
        if (disableDays.length <= 0) {
            mDaysStatus = IntLst.of(mDaysStatus)
                    .map((i, s) -> //s: status : ON : OFF
                            ON)
                    .toIntArray();
            updateAllUIStatus();
            return;
        }

        IntLst days = IntLst.of(disableDays);
        // The inverse of setEnableDays. For example, {0, 6} turns Sunday and Saturday OFF and the
        // five weekdays ON.
        mDaysStatus = IntLst.of(mDaysStatus)
                .map((i, s) -> //s: status : ON : OFF
                        days.containNumber(i) ? OFF : ON)
                .toIntArray();

        updateAllUIStatus();
    }


    /**
     * @return if disabled will return {@link #EMPTY}.Otherwise will return enable days
     */
    public int[] getEnableDays() {
        return mIsStateEnabled ? getSelectedDays() : EMPTY;
    }

    // getter day which is on/enabled
    private int[] getSelectedDays() {

        // Maps each ON index to itself and each OFF index to -1, then drops the -1 entries. For
        // example, statuses {0,1,0,0,0,1,0} give {1, 5}, in ascending order.
        return IntLst.of(mDaysStatus)
                .map((i, s) -> //s: status : ON : OFF
                        s == ON ? i : INVALID_NUMBER)
                .removeAll(new int[]{INVALID_NUMBER})
                .toIntArray();
    }

    public void println() {
        println("");
    }

    public void println(String label) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mDaysStatus.length; i++) {
            // Relies on WeekDays declaring its constants in the same index order as mDaysStatus.
            WeekDays dayName = WeekDays.values()[i];
            boolean isOn = mDaysStatus[i] > OFF;
            sb.append(dayName.mandarin() + " : " + (isOn ? "on" : "off") + "\n");
        }

        Log.d(TAG, label + ": " + sb.toString());
    }

    enum WeekDays {
        SUNDAY("\u65e5"), MONDAY("\u3127"), TUESDAY("\u4e8c"), WEDNESDAY("\u4e09"),
        THURSDAY("\u56db"), FRIDAY("\u4e94"), SATURDAY("\u516d");

        String mMandarin;

        WeekDays(String mandarin) {
            mMandarin = mandarin;
        }

        public String mandarin() {
            return mMandarin;
        }
    }

    private void disable(View v) {
        if (v == null) return;
        v.setBackgroundResource(R.drawable.ic_dnd_week_of_days_circular_bg_disable);

    }


    private void enable(View v) {
        if (v == null) return;
        v.setBackgroundResource(R.drawable.ic_dnd_week_of_days_circular_bg_enable);
    }

    /**
     * true blocks taps through setClickable, greys every circle and colours ON days with the
     * locked colour and OFF days grey. false restores white text and repaints from the statuses,
     * which respects mIsStateEnabled.
     */
    public void lock(boolean showLockGraph) {
        setClickable(!showLockGraph);
        if (showLockGraph) {
            RES_ID_ARR.forEach((idx, rid) -> {
                // Each day view must be a TextView, or this cast throws.
                TextView daysBg = (TextView) mDayViews.get(rid);
                disable(daysBg);
                daysBg.setTextColor(mDaysStatus[idx] == ON ? getResources().getColor(R.color.dnd_all_day_locked) : Color.GRAY);
            });
        } else {
            RES_ID_ARR.forEach((idx, rid) -> ((TextView) mDayViews.get(rid)).setTextColor(Color.WHITE));
            updateAllUIStatus();
        }
    }

    private void updateUIState(int status, View v) {
        // Statuses are only ever ON or OFF, so this guard catches a negative value.
        if (status < 0) {
            Logger.e(TAG, "Error to find RID index.");
            return;
        }

        if (status == OFF) {
            DNDWeekDaysView.this.disable(v);
        } else {
            DNDWeekDaysView.this.enable(v);
        }
    }

    /**
     * index is -1 when the tapped id is not in RES_ID_ARR. Turning a day on paints it enabled only
     * while the view is enabled, so in a disabled view the status flips but the circle stays grey.
     */
    private void switchStatus(int index, View weekDaysV) {
        if (index < 0) {
            Logger.e(TAG, "Error to find RID index.");
            return;
        }


        if (mDaysStatus[index] > OFF) { // is on
            mDaysStatus[index] = OFF;
            DNDWeekDaysView.this.disable(weekDaysV);
        } else {
            mDaysStatus[index] = ON;
            if (mIsStateEnabled) DNDWeekDaysView.this.enable(weekDaysV);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        // onClick reads mIsClickable because the day views have their own click listeners and
        // would still get taps on a non-clickable parent.
        super.setClickable(clickable);
        mIsClickable = clickable;
    }

    @Override
    public void onClick(View v) {

        if (!mIsClickable) return;
        // The listener gets getEnableDays, which is EMPTY while the view is disabled even though
        // the tapped status changed.
        int indexOfRes = RES_ID_ARR.indexOf(v.getId());
        switchStatus(indexOfRes, (View) mDayViews.get(v.getId()));

        if (mOnWeekdaysStateUpdateListener != null) {
            mOnWeekdaysStateUpdateListener.onUpdate(indexOfRes, getEnableDays());
        }
    }

    public void setOnWeekdaysStateUpdateListener(OnWeekdaysStateUpdateListener onWeekdaysStateUpdateListener) {
        mOnWeekdaysStateUpdateListener = onWeekdaysStateUpdateListener;
    }

    public interface OnWeekdaysStateUpdateListener {
        void onUpdate(int index, int[] enableDays);
    }
}
