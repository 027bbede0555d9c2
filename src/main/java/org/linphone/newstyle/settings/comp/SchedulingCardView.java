/*
 * Displays and edits one do-not-disturb schedule: a weekday selector plus start and end times,
 * each time kept in a field and shown through Utility.getTimeFormattedString. Time edits go
 * through a TimePickerDialog seeded from the stored value, and weekday changes arrive through
 * onUpdate. Both paths end in onCardStateUpdate, which builds a DNDSchedule with getScheduleState
 * and passes it with the card's position to OnCardStateUpdateListener. The remove button only
 * notifies OnRemoveClickListener, leaving confirmation and deletion to that listener. setPosition
 * must run before any edit, otherwise listeners receive the initial -1.
 */
package org.linphone.newstyle.settings.comp;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import org.linphone.R;
import org.linphone.newstyle.datamodel.ModelDNDState;
import org.linphone.newstyle.datamodel.ModelDNDState.DNDSchedule;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

public class SchedulingCardView extends LinearLayout implements View.OnClickListener, DNDWeekDaysView.OnWeekdaysStateUpdateListener {

    private static final String TAG = "[SchedulingCardView]";
    /**
     * Indexes of entries in R.array.dnd_time_selector as handled by showTimeSelector: 0 opens the
     * start picker and 1 opens the end picker.
     */
    private static final int    ITEM_START_TIME = 0;
    private static final int    ITEM_END_TIME   = 1;

    /** Each card keeps its own times, which getScheduleState reports. */
    private String mStartTime = ModelDNDState.DEFAULT_START_TIME;
    private String mEndTime   = ModelDNDState.DEFAULT_END_TIME;

    private Context mCtx;
    private LinearLayout mEditEndTimeBtn;
    private LinearLayout mEditStartTimeBtn;
    private TextView mTvStartTime;
    private TextView mTvStopTime;
    private ImageView mRemoveBtn;

    /**
     * Holds -1 until setPosition runs; onCardStateUpdate passes the value along unchanged.
     */
    private int mPos = -1;
    private DNDWeekDaysView mWdv;

    private OnCardStateUpdateListener mOnCardStateUpdateListener;
    private OnRemoveClickListener     mOnRemoveListener;
    public SchedulingCardView(Context context) {
        super(context);
        init(context);
    }

    public SchedulingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SchedulingCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SchedulingCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context) {
        init(context, null);
    }

    /**
     * All constructors end here. Inflating with attachToRoot set to true makes the layout's views
     * children of this card, so initView can look them up with findViewById.
     */
    private void init(Context context, AttributeSet attrs) {
        mCtx = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_scheduling_card, this, true);

        initView(attrs);
    }

    /**
     * This card is both the click handler for the remove, start and end buttons and the update
     * listener for the weekday view, so those events reach onClick and onUpdate.
     */
    private void initView(AttributeSet attrs) {
        mTvStartTime = findViewById(R.id.view_scheduling_start_time);
        mTvStopTime = findViewById(R.id.view_scheduling_stop_time);
        mWdv = findViewById(R.id.view_scheduling_card_wdv);
        mWdv.setOnWeekdaysStateUpdateListener(this);

        mRemoveBtn = findViewById(R.id.view_scheduling_card_remove_btn);
        mRemoveBtn.setOnClickListener(this);

        mEditStartTimeBtn = findViewById(R.id.view_scheduling_card_set_start_time_btn);
        mEditStartTimeBtn.setOnClickListener(this);

        mEditEndTimeBtn = findViewById(R.id.view_scheduling_card_set_end_time_btn);
        mEditEndTimeBtn.setOnClickListener(this);
    }

    /**
     * Only the weekday view holds the days; getScheduleState reads them back from it, and the
     * stored times are not affected.
     */
    public void setEnableDays(int[] days) {
        if (mWdv == null) return;

        mWdv.setEnableDays(days);
    }

    /**
     * Builds a new schedule from the default one. Days come from the weekday view and times from
     * this card's fields, not from the text views.
     */
    public DNDSchedule getScheduleState() {
        DNDSchedule data = ModelDNDState.build().defaultSchedule();

        data.setEnableDays(mWdv.getEnableDays());
        data.setStartTime(mStartTime);
        data.setEndTime(mEndTime);

        return data;
    }

    /**
     * Trims the start text and removes every occurrence of the AM string, or returns
     * DEFAULT_START_TIME when the text is shorter than that string. The cutNumbers test is the
     * same check as the length test: a 3-character text with a 2-character marker passes, a
     * 1-character text does not.
     */
    private String getStartTimeText() {
        final String val = mTvStartTime.getText().toString();
        final int valLength = val.length();
        final String ampm = getResources().getString(R.string.activity_settings_dnd_schedule_am);
        final int ampmLength = ampm.length();
        final int cutNumbers = valLength - ampmLength;

        return valLength >= ampmLength && cutNumbers >= 0 ?
                val.trim().replace(ampm, "") : ModelDNDState.DEFAULT_START_TIME;
    }

    /**
     * Mirrors getStartTimeText, using the PM string and DEFAULT_END_TIME as the fallback.
     */
    private String getEndTimeText() {
        final String val = mTvStartTime.getText().toString();
        final int valLength = val.length();
        final String ampm = getResources().getString(R.string.activity_settings_dnd_schedule_pm);
        final int ampmLength = ampm.length();
        final int cutNumbers = valLength - ampmLength;

        return valLength >= ampmLength && cutNumbers >= 0 ?
                val.trim().replace(ampm, "") : ModelDNDState.DEFAULT_END_TIME;
    }

    /**
     * Set by the adapter on every bind; it is used only as the position reported with state
     * updates.
     */
    public void setPosition(int pos) {
        mPos = pos;
    }

    public int position() {
        return mPos;
    }

    /**
     * The field is stored before the null check, so getScheduleState reports the new time even
     * without the text view. The text shows the formatted form, not the stored string.
     */
    public void setStartTime(String time) {
        mStartTime = time;
        if (mTvStartTime == null) return;

        mTvStartTime.setText(Utility.getTimeFormattedString(time));
    }

    public void setEndTime(String time) {
        mEndTime = time;
        if (mTvStopTime == null) return;

        mTvStopTime.setText(Utility.getTimeFormattedString(time));
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Removal is only forwarded, so nothing happens on that button
        // unless a remove listener is set.
        switch (view.getId()) {
            case R.id.view_scheduling_card_remove_btn:
                if (mOnRemoveListener != null) mOnRemoveListener.onRemove();
                break;
            case R.id.view_scheduling_card_set_start_time_btn:
                showStartTimeDialog();
                break;
            case R.id.view_scheduling_card_set_end_time_btn:
                showEndTimeDialog();
                break;
        }
    }

    /**
     * Offers a two-item choice that opens the matching picker, and any other index does nothing.
     * With no context held it logs and returns without showing a dialog.
     */
    private void showTimeSelector() {
        if (mCtx == null) {
            Logger.e(TAG, "context is null or empty.");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        builder.setTitle(R.string.disturb_schedule)
            .setItems(R.array.dnd_time_selector, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                     switch(which) {
                         case ITEM_START_TIME:
                             showStartTimeDialog();
                             break;
                         case ITEM_END_TIME:
                             showEndTimeDialog();
                             break;
                     }
                }
            });
        builder.setCancelable(true);
        builder.create().show();
    }

    // Picks a new value for mStartTime, starting from its current value when valid
    public void showStartTimeDialog() {
        // These clock values are used unless mStartTime passes the check below.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // Seeds the picker only when the stored time splits into exactly two parts within the
        // bounds, for example "07:30" opens at 7:30. Otherwise the current clock time is used.
        // Non-numeric parts make Integer.parseInt throw NumberFormatException.
        final String parts[] = mStartTime.split(":");
        if (parts.length == 2) {
            if (Integer.parseInt(parts[0]) >= 0 && Integer.parseInt(parts[0]) <= 24
            && Integer.parseInt(parts[1]) >= 0 && Integer.parseInt(parts[1]) <= 60) {
                hour = Integer.parseInt(parts[0]);
                minute = Integer.parseInt(parts[1]);
            }
        }

        // The false argument asks for a 12-hour picker; onTimeSet still receives hours from 0 to
        // 23.
        TimePickerDialog dialog = new TimePickerDialog(mCtx, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Stores zero-padded 24-hour HH:mm, so hour 9 and minute 5 give 09:05, a form the
                // split and parse above read back on the next open.
                mStartTime = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);
                String newTimeString = Utility.getTimeFormattedString(mStartTime);
                mTvStartTime.setText(newTimeString);

                // Reports only after both the field and the text are updated, so the listener sees
                // the new time.
                onCardStateUpdate();
            }
        }, hour, minute, false);
        dialog.show();
    }

    // Picks a new value for mEndTime, starting from its current value when valid
    public void showEndTimeDialog() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // Seeds the picker the same way as the start dialog, but from mEndTime, with the same
        // bounds and the same exception on non-numeric parts.
        final String parts[] = mEndTime.split(":");
        if (parts.length == 2) {
            if (Integer.parseInt(parts[0]) >= 0 && Integer.parseInt(parts[0]) <= 24
                    && Integer.parseInt(parts[1]) >= 0 && Integer.parseInt(parts[1]) <= 60) {
                hour = Integer.parseInt(parts[0]);
                minute = Integer.parseInt(parts[1]);
            }
        }

        TimePickerDialog dialog = new TimePickerDialog(mCtx, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Uses the same HH:mm form as the start time; hour 22 and minute 0 give 22:00.
                mEndTime = String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute);
                String newTimeString = Utility.getTimeFormattedString(mEndTime);
                mTvStopTime.setText(newTimeString);

                onCardStateUpdate();
            }
        }, hour, minute, false);
        dialog.show();
    }

    public void setOnRemoveClickListener(OnRemoveClickListener l) {
        mOnRemoveListener = l;
    }

    /**
     * Rebuilds the schedule from the card's current days and times on each call; nothing happens
     * without a listener.
     */
    public void onCardStateUpdate() {
        if (mOnCardStateUpdateListener != null) mOnCardStateUpdateListener.onUpdate(
                getScheduleState(), mPos);
    }

    public void setOnCardStateUpdateListener(OnCardStateUpdateListener l) {
        mOnCardStateUpdateListener = l;
    }

    public interface OnRemoveClickListener {
        public void onRemove();
    }

    public interface OnCardStateUpdateListener {
        public void onUpdate(DNDSchedule data, int pos);
    }

    /**
     * Ignores the changed index and the day array, because getScheduleState reads the weekday view
     * again, so any change sends the whole schedule.
     */
    @Override
    public void onUpdate(int index, int[] days) {
        onCardStateUpdate();
    }
}
