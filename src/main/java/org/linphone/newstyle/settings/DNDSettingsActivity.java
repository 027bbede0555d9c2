/*
 * Edits the do-not-disturb settings: a master switch, phone, desktop and mobile switches, an
 * every-day weekday set and a list of timed schedule cards. On each resume the locally stored
 * state, adjusted by updateScheduleByTimezone, is handed to a view holder. The holder's listeners
 * change a working model and then redraw every widget from it. Saving reads the state back from
 * the widgets, shows a spinner and passes the JSON to HttpFacade together with a ResultReceiver.
 * Only an UPLOAD_DND result with HTTP 200 stores the state locally. A failure code shows a toast,
 * and any other outcome only hides the spinner.
 */
package org.linphone.newstyle.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.net.HttpURLConnection;

import org.linphone.R;
import org.linphone.manager.http.HttpFacade;
import org.linphone.newstyle.BaseActivity;
import org.linphone.newstyle.common.IntLst;
import org.linphone.newstyle.datamodel.CtrlDNDState;
import org.linphone.newstyle.datamodel.ModelDNDState;
import org.linphone.newstyle.settings.comp.DNDWeekDaysView;
import org.linphone.newstyle.settings.comp.LabelSwitcher;
import org.linphone.newstyle.settings.comp.SchedulingCardListView;

/**
 * 设置界面 - 勿扰模式设置界面
 */
public class DNDSettingsActivity extends BaseActivity {

    public static final String TAG = "[DNDSettingsActivity]";

    private DNDSettingsViewHolder mViewHolder;

    private ProgressDialog mProgressDialog;

    /**
     * Created on the first onResume and cleared in onDestroy. Its Handler is built inside
     * onResume, so results are delivered on that thread. Every upload started by the save button
     * is given this receiver.
     */
    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dnd);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so edits that were never saved are replaced by the stored state
        // when the screen returns.
        updateData();
        registerHttpReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyView();
        unregisterHttpReceiver();
    }


    private void registerHttpReceiver() {
        // Keeps a single receiver across repeated resumes. A new one is created only after
        // onDestroy has cleared the field.
        if (null != mResultReceiver) {
            return;
        }
        mResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // A receiver dropped at destroy ignores the results that still reach it.
                if (mResultReceiver != this) return;
                // Any code other than success counts as a failure and shows the failure toast,
                // without reading the bundle.
                if (resultCode != HttpFacade.ACTION_CODE_SUCCESS) {
                    DNDSettingsActivity.this.onUploadFailed();
                    return;
                }

                String actionName = resultData.getString(HttpFacade.KEY_ACTION_NAME);
                // Enum.valueOf throws IllegalArgumentException when the name matches no Action
                // constant, and NullPointerException when the key is absent.
                HttpFacade.Action action = HttpFacade.Action.valueOf(actionName);

                // A result for any other action only hides the spinner.
                if (action != HttpFacade.Action.UPLOAD_DND) {
                    DNDSettingsActivity.this.onUploadCancel();
                    return;
                }

                int statusCode = resultData.getInt(HttpFacade.KEY_HTTP_STATUS_CODE);
                resultData.getString(HttpFacade.KEY_HTTP_STATUS_MESSAGE);
                resultData.getString(HttpFacade.KEY_RESPONSE);

                // Only an exact 200 counts as saved. Any other status, such as 201 or 500, hides
                // the spinner and shows no toast.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    DNDSettingsActivity.this.onUploadSuccess();
                } else {
                    DNDSettingsActivity.this.onUploadCancel();
                }
            }
        };
    }

    /**
     * Drops the reference. Results that arrive later still reach the old receiver object, which
     * then ignores them.
     */
    private void unregisterHttpReceiver() {
        if (null != mResultReceiver) {
            mResultReceiver = null;
        }
    }

    private void initView() {
        initToolBar();
        mViewHolder = new DNDSettingsViewHolder(this);
    }

    private void destroyView() {
        mViewHolder = null;
        // Dismisses a showing spinner so the dialog is not left attached to a window that is being
        // destroyed.
        releaseProgress();
    }

    private void releaseProgress() {
        if (null == mProgressDialog) {
            return;
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Builds the dialog lazily on first use and reuses it afterwards. Only releaseProgress
     * discards it.
     */
    private void showProgress(boolean visible) {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (visible) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }

    }


    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.activity_settings_dnd_toolbar);
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });
    }

    private void updateData() {
        ModelDNDState state = CtrlDNDState.getLocalData(this).updateScheduleByTimezone();
        // mViewHolder is set in onCreate before the first resume and is cleared only by
        // destroyView.
        if (null != mViewHolder) {
            mViewHolder.initState(state);
        }
    }

    private void onUploadSuccess() {
        // Stores the widget state as it is read back at this moment, not the JSON string that was
        // sent. Both strings come from state2DataModel.
        CtrlDNDState.storeData(this, mViewHolder.state2DataModel().toJson().toString());
        showProgress(false);

        // 仅在勿扰模式开启时提示已保存
        if (!mViewHolder.isDndModeOff()) {
            Toast.makeText(DNDSettingsActivity.this, R.string.activity_settings_dnd_schedule_saved, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUploadFailed() {
        Toast.makeText(DNDSettingsActivity.this, R.string.activity_settings_dnd_schedule_save_failed, Toast.LENGTH_SHORT).show();
        showProgress(false);
    }

    private void onUploadCancel() {
        showProgress(false);
    }

    private void saveAndUploadData() {
        showProgress(true);

        // The payload is built from the widgets through state2DataModel, not from the working
        // model.
        String json = mViewHolder.state2DataModel().toJson().toString();
        HttpFacade.uploadApiDNDState(this, mResultReceiver, json);
    }

    /**
     * Visibility groups used by updateVisibility. ALL expands to DND, ALL_DAY and SCHEDULE.
     */
    enum Part {
        ALL, DND, ALL_DAY, SCHEDULE
    }

    /**
     * Holds the working model mDataModel. Every listener changes the model first, then calls
     * updateState to push it back into the views.
     */
    class DNDSettingsViewHolder {

        /**
         * Starts empty and is replaced by initState on every resume. Listeners edit this object,
         * and updateViewState copies it into the widgets.
         */
        private ModelDNDState mDataModel = ModelDNDState.empty();

        private LabelSwitcher mDNDState;

        private LabelSwitcher mDNDPhone;

        private LabelSwitcher mDNDDesktop;

        private LabelSwitcher mDNDMobile;

        private DNDWeekDaysView mWdvAllDay;

        private LabelSwitcher mDNDAllDayState;

        private LabelSwitcher mDNDSchedule;

        private SchedulingCardListView mSchedulingListView;

        private TextView mAddScheduleBtn;

        private TextView mSaveScheduleBtn;

        private LinearLayout mAddScheduleBtnLayout;

        private LinearLayout mSettingTimeLayout;


        private View mDivider0;

        private View mDivider1;

        private View mDivider2;

        private View mDivider3;


        DNDSettingsViewHolder(Activity act) {
            mDNDState = act.findViewById(R.id.activity_dnd_label_switcher_dnd_state);
            // Turning the master switch off only redraws. Turning it on first re-enables every
            // platform if all of them were off. It then picks the active mode. With no every-day
            // days and no schedules, every day is enabled. When isAllDayLocked is true and there
            // are no schedules, every-day mode is switched on. In all other cases only the
            // schedule switch is recalculated.
            mDNDState.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mDataModel.setDNDState(isChecked);
                if (!isChecked) {
                    updateState();
                    return;
                }
                if (mDataModel.isAllPlatformsDndOff()) {
                    mDataModel.updateAllPlatformsState(true);
                }

                if (mDataModel.isAllDayEmpty() && mDataModel.isScheduleEmpty()) {
                    // 开启勿扰模式，如果排程为空，则需要开启【毎日】勿扰
                    mDataModel.enableDNDAllDays();
                    mDataModel.setAllDayState(true);
                }
                else if (mDataModel.isAllDayLocked() && mDataModel.isScheduleEmpty()) {
                    mDataModel.setAllDayState(true);
                }

                else {
                    boolean dndScheduleState;
                    // With every-day mode on, the schedule switch keeps its value. With every-day
                    // off and no schedules, it turns off. With every-day off and at least one
                    // schedule, it turns on.
                    if (mDataModel.getAllDayState()) {
                        dndScheduleState = mDataModel.getDNDScheduleState();
                    } else if (mDataModel.isScheduleEmpty()) {
                        dndScheduleState = false;
                    } else {
                        dndScheduleState = true;
                    }
                    mDataModel.setDNDScheduleState(dndScheduleState);
                }
                updateState();
            });

            mDNDPhone = act.findViewById(R.id.activity_dnd_label_switcher_dnd_phone);
            mDNDPhone.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Turning off the last enabled platform also turns off the master switch. The
                // desktop and mobile listeners below follow the same rule.
                mDataModel.setDNDPhone(isChecked);
                if (mDataModel.isAllPlatformsDndOff()) {
                    mDataModel.setDNDState(false);
                }
                updateState();
            });

            mDNDDesktop = act.findViewById(R.id.activity_dnd_label_switcher_dnd_desktop);
            mDNDDesktop.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mDataModel.setDNDDesktop(isChecked);
                if (mDataModel.isAllPlatformsDndOff()) {
                    mDataModel.setDNDState(false);
                }
                updateState();
            });

            mDNDMobile = act.findViewById(R.id.activity_dnd_label_switcher_dnd_mobile);
            mDNDMobile.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mDataModel.setDNDMobile(isChecked);
                if (mDataModel.isAllPlatformsDndOff()) {
                    mDataModel.setDNDState(false);
                }
                updateState();
            });

            mWdvAllDay = act.findViewById(R.id.activity_dnd_week_days_all_day);
            mWdvAllDay.setOnWeekdaysStateUpdateListener((day, enableDays) -> {
                // day is the tapped weekday and enableDays holds the days now selected.
                // selectAllDays is true when enableDays has exactly one entry fewer than
                // ModelDNDState.ALL_DAYS. Every-day mode is on whenever at least one day is
                // selected. If every-day and schedule modes both end up off, the master switch
                // goes off too.
                boolean selectAllDays = (enableDays.length == ModelDNDState.ALL_DAYS.length - 1);
                if (mDataModel.isAllDaysEnable() && selectAllDays) {
                    mDataModel.updateEachSchedulesEnableDays(day);
                }
                boolean enableStateOfAllDay = (enableDays.length > 0);
                mDataModel.setAllDayState(enableStateOfAllDay);
                mDataModel.setDNDAllDay(enableDays);
                if (mDataModel.isAllDayAndScheduleOff()) {
                    mDataModel.setDNDState(false);
                }

                // A day that is now selected for every day is passed to the schedule cards through
                // updateEachSchedulesDisableDays.
                if (IntLst.of(enableDays).containNumber(day)) {
                    mDataModel.updateEachSchedulesDisableDays(day);
                }

                // 如果点击 AllDay 全部天数都打开了，那么则做相应的切换
                boolean disableScheduleDndState = (enableDays.length >= DNDWeekDaysView.ALL_DAYS.length);

                // This overrides any earlier value. The schedule switch turns off once the
                // every-day set reaches DNDWeekDaysView.ALL_DAYS.length days, and turns on for any
                // smaller set.
                mDataModel.setDNDScheduleState(!disableScheduleDndState);
                updateState();
            });

            mDNDAllDayState = act.findViewById(R.id.activity_dnd_label_switcher_dnd_all_day_state);
            mDNDAllDayState.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Turning every-day off while schedules are also off turns the master switch off.
                mDataModel.setAllDayState(isChecked);
                if (mDataModel.isAllDayAndScheduleOff()) {
                    mDataModel.setDNDState(false);
                }
                updateState();
            });

            mDNDSchedule = act.findViewById(R.id.activity_dnd_label_switcher_dnd_schedule_state);
            mDNDSchedule.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mDataModel.setDNDScheduleState(isChecked);
                if (mDataModel.isAllDayAndScheduleOff()) {
                    mDataModel.setDNDState(false);
                }
                // Switching schedules on with no cards adds one card for the uncovered days, so
                // the list that is shown is never empty.
                if (isChecked && mDataModel.getDNDSchedules().isEmpty()) {
                    addUnselectDayCard();
                }
                updateState();
            });

            mSchedulingListView = act.findViewById(R.id.activity_dnd_label_switcher_dnd_scheduling_list_view);
            mSchedulingListView.setOnCardScheduleUpdateListener((cardIndex, schedule) -> {
                // Any edit to a card passes the union of all cards' days to disableDNDAllDay. If
                // the cards together cover at least DNDWeekDaysView.ALL_DAYS.length days,
                // every-day mode is switched off.
                int[] enableDaysAll = mSchedulingListView.getUnionEnableDays();
                mDataModel.disableDNDAllDay(enableDaysAll);
                boolean overAll = (enableDaysAll.length >= DNDWeekDaysView.ALL_DAYS.length);
                if (overAll) {
                    mDataModel.setAllDayState(false);
                }
                updateState();
            });
            mSchedulingListView.setOnRemoveCardListener((isOk, deleteIndex, remainingCount) -> {
                // Schedule mode is turned off only when remainingCount is zero or less.
                boolean isCanceled = (remainingCount <= 0);
                // When cards remain, this listener does not redraw.
                if (isCanceled) {
                    mDataModel.setDNDScheduleState(false);
                    updateState();
                }
            });

            mAddScheduleBtn = act.findViewById(R.id.activity_settings_dnd_add_schedule_card);
            mAddScheduleBtn.setOnClickListener(v -> {
                addUnselectDayCard();
                updateState();
            });

            mSaveScheduleBtn = act.findViewById(R.id.activity_settings_dnd_save_btn);
            mSaveScheduleBtn.setOnClickListener(v -> saveAndUploadData());

            mAddScheduleBtnLayout = act.findViewById(R.id.activity_settings_dnd_add_schedule_card_layout);
            mSettingTimeLayout = act.findViewById(R.id.activity_dnd_setting_time_layout);

            mDivider0 = act.findViewById(R.id.activity_settings_dnd_divider_0);
            mDivider1 = act.findViewById(R.id.activity_settings_dnd_divider_1);
            mDivider2 = act.findViewById(R.id.activity_settings_dnd_divider_2);
            mDivider3 = act.findViewById(R.id.activity_settings_dnd_divider_3);
        }


        public void initState(ModelDNDState dataModel) {
            mDataModel = dataModel;
            updateState();
        }

        /**
         * Every listener ends with this call. All three steps read only mDataModel, so repeating
         * the call produces the same screen.
         */
        private void updateState() {
            updateViewState();
            updateVisibility();
            updateViewClickable();
        }

        private void updateViewState() {
            ModelDNDState d = mDataModel;
            mDNDState.setChecked(d.getDNDState());
            mDNDDesktop.setChecked(d.getDNDDesktop());
            mDNDMobile.setChecked(d.getDNDMobile());
            mDNDPhone.setChecked(d.getDNDPhone());
            mWdvAllDay.setEnableDays(d.getDNDAllDay());
            // The every-day picker is locked whenever every-day mode is off.
            mWdvAllDay.lock(!d.getAllDayState());
            mDNDAllDayState.setChecked(d.getAllDayState());
            mDNDSchedule.setChecked(d.getDNDScheduleState());
            mSchedulingListView.setDataSchedules(d.getDNDSchedules());
            // Cards can be edited only while schedule mode is on.
            mSchedulingListView.enableView(d.getDNDScheduleState());
            mSchedulingListView.refresh();
        }

        private void updateVisibility() {
            ModelDNDState d = mDataModel;
            // When true, every section is hidden.
            boolean allPartsHidden = (!d.getDNDState() || d.isAllPlatformsDndOff() || d.isAllDayAndScheduleOff());
            if (allPartsHidden) {
                updateVisibility(false, Part.ALL);
                return;
            }
            // With the master switch on and something enabled, the card list and the add button
            // appear only when schedule mode is on and at least one card exists. Otherwise only
            // the DND and every-day parts are shown.
            boolean scheduleHidden = (!d.getDNDScheduleState() || d.getDNDSchedules().isEmpty());
            if (scheduleHidden) {
                updateVisibility(true, Part.DND, Part.ALL_DAY);
                // SCHEDULE is applied after DND, so mDivider3, which both parts set, ends up
                // hidden here.
                updateVisibility(false, Part.SCHEDULE);
            } else {
                updateVisibility(true, Part.ALL);
            }
        }

        private void updateViewClickable() {
            ModelDNDState d = mDataModel;
            // The schedule switch cannot be tapped while isAllDaysEnable is true.
            mDNDSchedule.setClickable(!d.isAllDaysEnable());
        }

        private void addUnselectDayCard() {
            if (null == mSchedulingListView) {
                return;
            }
            // Joins the days of all cards with the every-day days. The every-day days are removed
            // from the card days before being appended, so a day in both sets appears once. For
            // example, cards with days 1 and 2 plus every-day days 2 and 3 give 1, 2, 3.
            int[] days = IntLst.of(mSchedulingListView.getUnionEnableDays())
                    .removeAll(mWdvAllDay.getEnableDays())
                    .addAll(mWdvAllDay.getEnableDays())
                    .toIntArray();
            // The new card receives the days of DNDWeekDaysView.ALL_DAYS that are not in that
            // union.
            days = IntLst.of(DNDWeekDaysView.ALL_DAYS).removeAll(days).toIntArray();
            mDataModel.addSchedule(days);
        }


        /**
         * ALL recurses with the three concrete parts. The SCHEDULE case falls through into
         * default, which only breaks.
         */
        private void updateVisibility(boolean visible, Part... parts) {
            for (Part p : parts) {
                switch (p) {
                    case ALL: {
                        updateVisibility(visible, Part.DND, Part.ALL_DAY, Part.SCHEDULE);
                    }
                    break;
                    case DND: {
                        visibleDND(visible);
                    }
                    break;
                    case ALL_DAY: {
                        visibleWeekAllDay(visible);
                    }
                    break;
                    case SCHEDULE: {
                        visibleSchedule(visible);
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Shows or hides the time layout, the platform and mode switches and all four dividers.
         */
        private void visibleDND(boolean visible) {
            int visValue = (visible) ? View.VISIBLE : View.GONE;
            mSettingTimeLayout.setVisibility(visValue);
            mDNDPhone.setVisibility(visValue);
            mDNDMobile.setVisibility(visValue);
            mDNDDesktop.setVisibility(visValue);
            mDNDAllDayState.setVisibility(visValue);
            mDNDSchedule.setVisibility(visValue);

            mDivider0.setVisibility(visValue);
            mDivider1.setVisibility(visValue);
            mDivider2.setVisibility(visValue);
            mDivider3.setVisibility(visValue);
        }

        private void visibleWeekAllDay(boolean visible) {
            int visValue = (visible) ? View.VISIBLE : View.GONE;
            mWdvAllDay.setVisibility(visValue);
        }

        private void visibleSchedule(boolean visible) {
            int visValue = (visible) ? View.VISIBLE : View.GONE;
            mAddScheduleBtnLayout.setVisibility(visValue);
            mSchedulingListView.setVisibility(visValue);
            // mDivider3 is also set by visibleDND, so whichever of the two runs last decides its
            // visibility.
            mDivider3.setVisibility(visValue);
        }


        public boolean isDndModeOff() {
            // Reads the switch widget rather than mDataModel.
            return (!mDNDState.isChecked());
        }

        public ModelDNDState state2DataModel() {
            // Builds a fresh model from the widgets' current values, with schedules taken from the
            // card list. It relies on updateViewState having already copied mDataModel into the
            // widgets.
            ModelDNDState d = ModelDNDState.empty();
            d.setDNDState(mDNDState.isChecked());
            d.setDNDPhone(mDNDPhone.isChecked());
            d.setDNDMobile(mDNDMobile.isChecked());
            d.setDNDDesktop(mDNDDesktop.isChecked());
            d.setAllDayState(mDNDAllDayState.isChecked());
            d.setDNDAllDay(mWdvAllDay.getEnableDays());
            d.setDNDScheduleState(mDNDSchedule.isChecked());
            d.setDNDSchedules(mSchedulingListView.getScheduleDataList());
            return d;
        }

    }

}
