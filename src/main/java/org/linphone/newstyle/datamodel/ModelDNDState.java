/*
 * Holds a user's do-not-disturb settings: a master switch, mobile, desktop and phone switches, a
 * set of all-day weekdays, a list of timed schedules and the time-zone offset those times were
 * saved in. parseJson and toJson convert the settings to and from a JSON object whose schedule
 * times are stored without colons, and hash, compare and isEmpty all work by hashing that JSON
 * text. Callers edit the state through setters and day helpers, may call updateScheduleByTimezone
 * to move saved times into the device's current zone, then ask isDNDEnable whether calls should be
 * silenced right now. DNDSchedule is an inner class, so schedules are made through the factory
 * methods near the end.
 */
package org.linphone.newstyle.datamodel;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.newstyle.common.IntLst;
import org.linphone.newstyle.common.Lst;
import org.linphone.newstyle.util.HMS;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.StrUtils;
import org.linphone.newstyle.util.Utility;

public class ModelDNDState {

    public static final String TAG = "[ModelDNDState]";
    private static final String KEY_DND_STATE = "dnd_state";
    private static final String KEY_DND_MOBILE = "dnd_mobile";
    private static final String KEY_DND_DESKTOP = "dnd_desktop";
    private static final String KEY_DND_PHONE = "dnd_phone";
    public static final String DEFAULT_START_TIME = "19:00";
    public static final String DEFAULT_END_TIME = "07:00";
    private static final String KEY_DND_SCHEDULE_STATE = "dnd_schedule_state";
    private static final String KEY_DND_ALL_DAY_STATE = "dnd_allDay_state";
    private static final String KEY_DND_ALL_DAY = "dnd_allDay";
    private static final String KEY_DND_SCHEDULE = "dnd_schedule";
    private static final String KEY_DND_TIME_ZONE = "dnd_timeZone";
    private static final String KEY_WEEK = "week";
    private static final String KEY_START = "start";
    private static final String KEY_END = "end";

    /**
     * Weekdays are stored as 0 to 6, with Sunday as 0 by the mapping in isDNDEnable; ALL_DAYS
     * holds all seven.
     */
    public static final int[] ALL_DAYS_EMPTY = new int[]{};
    public static final int[] ALL_DAYS = new int[]{0, 1, 2, 3, 4, 5, 6};

    private boolean dnd_state = false;
    private boolean dnd_mobile = false;
    private boolean dnd_desktop = false;
    private boolean dnd_phone = false;
    private boolean dnd_allDay_state = false;
    private int[] dnd_allDay = new int[]{};
    private boolean dnd_schedule_state = false;
    private ArrayList<DNDSchedule> dnd_schedules = new ArrayList<>();
    /**
     * Device zone with the GMT prefix stripped, so a short name such as GMT+07:00 is kept as
     * +07:00; updateScheduleByTimezone adds the prefix back to rebuild the zone.
     */
    private String dnd_timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
            .replaceAll("GMT", "");

    public static ModelDNDState empty() {
        return new ModelDNDState();
    }

    public static ModelDNDState build() {
        return ModelDNDState.empty();
    }

    public ModelDNDState() {
    }

    /**
     * The schedule switch comes before the all-day switch here, unlike the field order. The array
     * and list are kept by reference, and the time zone stays the device default.
     */
    public ModelDNDState(boolean dndState,
                         boolean dnd_mobile,
                         boolean dnd_desktop,
                         boolean dnd_phone,
                         boolean dnd_schedule_state,
                         boolean dnd_allDay_state,
                         int[] dnd_allDay,
                         ArrayList<ModelDNDState.DNDSchedule> dnd_schedules) {
        this.dnd_state = dndState;
        this.dnd_mobile = dnd_mobile;
        this.dnd_desktop = dnd_desktop;
        this.dnd_phone = dnd_phone;
        this.dnd_allDay_state = dnd_allDay_state;
        this.dnd_allDay = dnd_allDay;
        this.dnd_schedule_state = dnd_schedule_state;
        this.dnd_schedules = dnd_schedules;
    }

    public static ModelDNDState parseJson(String strJsObj) {
        ModelDNDState model = ModelDNDState.empty();
        // JSON nulls become empty strings so the reads below get text instead of JSONObject.NULL;
        // a null in dnd_allDay or dnd_schedule then reaches string2IntArr or the JSONArray parser
        // as an empty string.
        String strObjReplaceNull = strJsObj.replaceAll(":\\s*null\\b", ":\"\"");
        try {
            JSONObject json = new JSONObject(strObjReplaceNull);
            model.dnd_state = json.optBoolean(KEY_DND_STATE);
            model.dnd_mobile = json.optBoolean(KEY_DND_MOBILE);
            model.dnd_desktop = json.optBoolean(KEY_DND_DESKTOP);
            model.dnd_phone = json.optBoolean(KEY_DND_PHONE);
            model.dnd_allDay_state = json.optBoolean(KEY_DND_ALL_DAY_STATE);
            // getString throws if dnd_allDay is missing, which jumps to the catch and leaves every
            // later field, schedules and time zone included, at its default. An array value is
            // read back as text for string2IntArr.
            model.dnd_allDay = Utility.string2IntArr(json.getString(KEY_DND_ALL_DAY));
            model.dnd_schedule_state = json.optBoolean(KEY_DND_SCHEDULE_STATE);
            // The schedule array is read as text and parsed again; a missing key gives an empty
            // string, which the JSONArray parser rejects, so the time zone below then keeps the
            // device default.
            JSONArray jsArrDNDSchedules = new JSONArray(json.optString(KEY_DND_SCHEDULE));
            for (int i = 0; i < jsArrDNDSchedules.length(); i++) {
                JSONObject jsDNDSchedule = jsArrDNDSchedules.getJSONObject(i);
                // A throwaway outer instance is needed because DNDSchedule is an inner class;
                // parseTime restores the colons in each start and end.
                DNDSchedule schedule = ModelDNDState.build().createSchedule(jsDNDSchedule);
                model.dnd_schedules.add(schedule);
            }
            model.dnd_timeZone = json.optString(KEY_DND_TIME_ZONE);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
        }
        return model;
    }

    public void setTimezone(String timezone) {
        dnd_timeZone = timezone;
    }

    public boolean compare(ModelDNDState other) {
        // Two states count as equal when the hash codes of their JSON text match, so every field,
        // the time zone included, takes part.
        return hash() == other.hash();
    }

    public int hash() {
        return this.toJson().toString().trim().hashCode();
    }

    public boolean isEmpty() {
        // Compared with a fresh instance, so a state counts as empty only when every switch is
        // off, both day lists and the schedules are empty and its zone equals the device's current
        // one.
        return hash() == ModelDNDState.empty().hash();
    }

    public boolean isTimezoneChanged() {

        String nowTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
                .replaceAll("GMT", "");

        // Both sides use the same stripped form, e.g. a saved +07:00 against a current +09:00
        // counts as changed.
        return !nowTimeZone.equals(dnd_timeZone);
    }

    /**
     * Builds a Calendar for each HH:mm time through HMS with the saved zone, then formats it with
     * SimpleDateFormat, which uses the device's default zone, so the text comes out in the current
     * zone's clock. The schedule is changed in place and also returned.
     */
    private DNDSchedule offsetTimezone(ModelDNDState.DNDSchedule schedule,
                                       TimeZone storedTimezone) throws NumberFormatException {

        Date startTimeWithTimezone = HMS.Companion.ofHM(schedule.getStartTime(), ":")
                .toCalendar(storedTimezone)
                .getTime();

        Date endTimeWithTimezone = HMS.Companion.ofHM(schedule.getEndTime(), ":")
                .toCalendar(storedTimezone)
                .getTime();

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        schedule.setStartTime(format.format(startTimeWithTimezone));
        schedule.setEndTime(format.format(endTimeWithTimezone));

        return schedule;
    }

    public ModelDNDState updateScheduleByTimezone() {

        if (!isTimezoneChanged()) return this;

        try {
            // The stripped offset gets its prefix back, e.g. +07:00 becomes GMT+07:00. This must
            // run before dnd_timeZone is overwritten below, since the conversion reads the old
            // value.
            TimeZone storedTimezone = TimeZone.getTimeZone("GMT".concat(dnd_timeZone));

            dnd_schedules = Lst.of(dnd_schedules)
                    .map((i, schedule) -> offsetTimezone(schedule, storedTimezone));

        } catch (IllegalArgumentException e) {
            // The zone below is updated even when this is reached, so a later call sees no change
            // and does not shift again.
            e.printStackTrace();
        }

        dnd_timeZone = TimeZone.getDefault()
                .getDisplayName(false, TimeZone.SHORT)
                .replaceAll("GMT", "");

        return this;
    }

    /**
     * Resets switches, days and schedules but leaves dnd_timeZone as it was.
     */
    public void clear() {
        this.dnd_state = false;
        this.dnd_mobile = false;
        this.dnd_desktop = false;
        this.dnd_phone = false;
        this.dnd_allDay_state = false;
        this.dnd_allDay = new int[]{};
        this.dnd_schedule_state = false;
        this.dnd_schedules = Lst.empty();
    }

    public void updateAllPlatformsState(boolean isOn) {
        this.dnd_mobile = isOn;
        this.dnd_desktop = isOn;
        this.dnd_phone = isOn;
    }

    /**
     * The new schedule gets the default 19:00 to 07:00 times; the array is kept by reference.
     */
    public void addSchedule(int[] enableDays) {
        dnd_schedules.add(new DNDSchedule(enableDays));
    }

    public void removeSchedule(int pos) {
        // pos is a list index; ArrayList.remove throws when it is out of range.
        dnd_schedules.remove(pos);
    }

    /**
     * Adds the given days to every schedule's weekday list and drops duplicates, e.g. days {1,3}
     * plus 3 and 5 give days 1, 3 and 5; each schedule is changed in place.
     */
    public void updateEachSchedulesEnableDays(int... enableDays) {

        dnd_schedules = Lst.of(dnd_schedules)
                .map((i, s) -> {
                    IntLst lst = IntLst.of(s.getEnableDays()).addAll(enableDays).distinct();
                    s.setEnableDays(lst.toIntArray());
                    return s;
                });
    }

    /**
     * Removes the given days from every schedule's weekday list, changing each schedule in place.
     */
    public void updateEachSchedulesDisableDays(int... dayOfWeeks) {

        dnd_schedules = Lst.of(dnd_schedules)
                .map((i, s) -> {
                    IntLst lst = IntLst.of(s.getEnableDays()).removeAll(dayOfWeeks);
                    s.setEnableDays(lst.toIntArray());
                    return s;
                });
    }

    //  ##############################
    //  ####      IsDNDOff        ####
    //  ##############################
    public boolean isAllPlatformsDndOff() {
        return !dnd_mobile && !dnd_desktop && !dnd_phone;
    }

    public boolean isAllDayAndScheduleOff() {
        return !dnd_allDay_state && !dnd_schedule_state;
    }

    public boolean isAllDayOff() {
        return !dnd_allDay_state;
    }

    public boolean isScheduleOff() {
        return !dnd_schedule_state;
    }

    public boolean isAllDaysEnable() {
        // Counts entries instead of checking values, so any seven or more stored days count as
        // every day.
        return dnd_allDay.length >= ALL_DAYS.length;
    }

    public boolean getDNDState() {
        return dnd_state;
    }

    /**
     * The master and mobile switches must both be on; the desktop and phone switches play no part.
     * Then today's all-day entry, today's schedules and yesterday's overnight schedules are
     * checked in that order.
     */
    public boolean isDNDEnable() {
        if (!dnd_state) return false;

        if (!dnd_mobile) return false;

        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar days start at 1 (Sunday); stored days start at 0
        dayOfWeek = dayOfWeek != 0 ? dayOfWeek - 1 : 7;

        // Example: on Monday Calendar gives 2, stored as 1, so the all-day list must contain 1.
        if (dnd_allDay_state && IntLst.of(dnd_allDay).containNumber(dayOfWeek)) {
            return true;
        }

        if (dnd_schedule_state) {
            int finalDayOfWeek = dayOfWeek;
            List<DNDSchedule> daySchedules = Lst.of(dnd_schedules)
                    .filter((schedule) -> {
                        int[] enableDays = schedule.getEnableDays();
                        return IntLst.of(enableDays).containNumber(finalDayOfWeek);
                    });

            for (DNDSchedule schedule : daySchedules) {
                long timeNow = System.currentTimeMillis();
                // Both bounds are strict. For 19:00 to 07:00 the end falls tomorrow, so at 03:00
                // today this window has not begun yet and the loop below is needed.
                boolean inRange = schedule.getStartTimeMillis() < timeNow
                        && schedule.getEndTimeMillis() > timeNow;

                if (inRange) {
                    return true;
                }
            }

            // Yesterday's window, one day back: 19:00–07:00 begun yesterday runs until 07:00 today.
            int yesterday = (dayOfWeek + 6) % 7;
            // Example: Tuesday (2) gives yesterday 1; a 19:00 to 07:00 schedule on day 1 is
            // shifted back to Monday 19:00 through Tuesday 07:00, so at Tuesday 03:00 it returns
            // true. Sunday (0) gives yesterday 6.
            for (DNDSchedule schedule : dnd_schedules) {
                long timeNow = System.currentTimeMillis();
                if (IntLst.of(schedule.getEnableDays()).containNumber(yesterday)
                        && Utility.plusPeriodOfDay(schedule.getStartTimeMillis(), -1) < timeNow
                        && Utility.plusPeriodOfDay(schedule.getEndTimeMillis(), -1) > timeNow) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setDNDState(boolean dnd_state) {
        this.dnd_state = dnd_state;
    }

    public boolean getDNDMobile() {
        return this.dnd_mobile;
    }

    public void setDNDMobile(boolean isOn) {
        this.dnd_mobile = isOn;
    }

    public boolean getDNDDesktop() {
        return this.dnd_desktop;
    }

    public void setDNDDesktop(boolean isOn) {
        this.dnd_desktop = isOn;
    }

    public boolean getDNDPhone() {
        return this.dnd_phone;
    }

    public void setDNDPhone(boolean isOn) {
        this.dnd_phone = isOn;
    }

    public boolean getDNDScheduleState() {
        return dnd_schedule_state;
    }

    public void setDNDScheduleState(boolean isOn) {
        dnd_schedule_state = isOn;
    }

    public boolean getAllDayState() {
        return dnd_allDay_state;
    }

    public void setAllDayState(boolean isOn) {
        dnd_allDay_state = isOn;
    }

    /**
     * True when all-day days are chosen but the all-day switch is off.
     */
    public boolean isAllDayLocked() {
        boolean allDayNotEmpty = !isAllDayEmpty();
        boolean allDayNotOff = !dnd_allDay_state;

        return allDayNotEmpty && allDayNotOff;
    }

    public boolean isAllDayEmpty() {
        return dnd_allDay.length <= 0;
    }

    public int[] getDNDAllDay() {
        return dnd_allDay;
    }

    public void setDNDAllDay(int[] days) {
        dnd_allDay = days;
    }

    public void enableDNDAllDays() {
        // Assigns the shared ALL_DAYS array itself, so the field and the constant are then one
        // object.
        dnd_allDay = ALL_DAYS;
    }

    public void disableDNDAllDays() {
        dnd_allDay = ALL_DAYS_EMPTY;
    }

    /**
     * Merges the given days into the all-day list and drops duplicates; disableDNDAllDay below
     * removes them the same way.
     */
    public void enableDNDAllDay(int... dayOfWeeks) {
        IntLst intLstAllDays = IntLst.of(dnd_allDay);
        dnd_allDay = intLstAllDays.addAll(dayOfWeeks).distinct().toIntArray();
    }

    public void disableDNDAllDay(int... dayOfWeeks) {
        IntLst intLstAllDays = IntLst.of(dnd_allDay);
        dnd_allDay = intLstAllDays.removeAll(dayOfWeeks).toIntArray();
    }

    public ArrayList<DNDSchedule> getDNDSchedules() {
        return dnd_schedules;
    }

    public void setDNDSchedules(ArrayList<DNDSchedule> dnd_schedules) {
        this.dnd_schedules = dnd_schedules;
    }

    public boolean isScheduleEmpty() {
        return dnd_schedules.isEmpty();
    }

    /**
     * Builds the form parseJson reads, with times written without colons by DNDSchedule.toJson.
     * hash depends on this output, so changing keys changes every comparison. Errors are swallowed
     * and a partial object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsDNDState = new JSONObject();
        JSONArray jsArrDNDSchedules = new JSONArray();
        JSONArray jsArrDNDAllDay = new JSONArray();
        try {
            jsDNDState.put(KEY_DND_STATE, this.dnd_state);
            jsDNDState.put(KEY_DND_MOBILE, this.dnd_mobile);
            jsDNDState.put(KEY_DND_DESKTOP, this.dnd_desktop);
            jsDNDState.put(KEY_DND_PHONE, this.dnd_phone);
            jsDNDState.put(KEY_DND_ALL_DAY_STATE, this.dnd_allDay_state);
            for (int enableDay : dnd_allDay) {
                jsArrDNDAllDay.put(enableDay);
            }
            jsDNDState.put(KEY_DND_ALL_DAY, jsArrDNDAllDay);
            jsDNDState.put(KEY_DND_SCHEDULE_STATE, this.dnd_schedule_state);
            for (DNDSchedule schedule : this.dnd_schedules) {
                jsArrDNDSchedules.put(schedule.toJson());
            }
            jsDNDState.put(KEY_DND_SCHEDULE, jsArrDNDSchedules);
            jsDNDState.put(KEY_DND_TIME_ZONE, dnd_timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsDNDState;
    }

    public void println(String tag) {
        android.util.Log.d(tag, "------------------------------------");
        android.util.Log.d(tag, this.toJson().toString());
    }

    public void println() {
        println(TAG);
    }

    /**
     * One timed window: start and end as HH:mm text and the weekdays it applies to; the defaults
     * give 19:00 to 07:00 with no days.
     */
    public class DNDSchedule {
        private String mStartTime = DEFAULT_START_TIME;
        private String mEndTime = DEFAULT_END_TIME;
        private int[] mWeek = new int[]{};

        DNDSchedule() {
        }

        DNDSchedule(String start, String end, int[] week) {
            mStartTime = start;
            mEndTime = end;
            mWeek = week;
        }

        /**
         * A null object leaves the defaults; a missing week key makes getString throw to the
         * caller.
         */
        DNDSchedule(JSONObject jsSchedule) throws JSONException {
            if (jsSchedule == null) return;
            mStartTime = parseTime(jsSchedule.optString(KEY_START));
            mEndTime = parseTime(jsSchedule.optString(KEY_END));
            mWeek = Utility.string2IntArr(jsSchedule.getString(KEY_WEEK));
        }

        DNDSchedule(int[] enableDays) {
            mWeek = enableDays;
        }

        /**
         * Restores the colon dropped by formatTime at half the length: for 1900 the index is 4/2 =
         * 2, giving 19:00 when insertString places it there. Text that already has a colon is
         * returned as is.
         */
        private String parseTime(String times) {
            int colonIndex = times.length() / 2;
            return !times.contains(":") ? StrUtils.insertString(times, ":", colonIndex) : times;
        }

        /**
         * Drops colons for storage, e.g. 19:00 becomes 1900.
         */
        private String formatTime(String times) {
            return times.replaceAll(":", "");
        }

        public void setStartTime(String startTime) {
            mStartTime = startTime;
        }

        public String getStartTime() {
            return mStartTime;
        }

        public void setEndTime(String endTime) {
            mEndTime = endTime;
        }

        public String getEndTime() {
            return mEndTime;
        }

        public void setEnableDays(int[] dayOfWeek) {
            mWeek = dayOfWeek;
        }

        public int[] getEnableDays() {
            return mWeek;
        }

        public long getStartTimeMillis() {
            return getTimeMillis(mStartTime);
        }

        /**
         * Comparing HHmm numbers decides whether the window wraps past midnight: 19:00 to 07:00
         * compares 1900 with 700, so the end moves one day ahead. Equal times also wrap, giving a
         * full day. If either time fails to parse, the end stays on today.
         */
        public long getEndTimeMillis() {
            long endTimeMillis = getTimeMillis(mEndTime);
            boolean isNextDay = false;

            final String startTime = formatTime(mStartTime);
            final String endTime = formatTime(mEndTime);
            try {
                isNextDay = Integer.parseInt(startTime) >= Integer.parseInt(endTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (isNextDay) {
                return Utility.plusPeriodOfDay(endTimeMillis, 1);
            } else {
                return endTimeMillis;
            }
        }

        /**
         * Keeps today's date and the current seconds and milliseconds, replacing only hour and
         * minute in the local zone. On bad text, e.g. no colon, the current time is returned
         * instead.
         */
        private long getTimeMillis(String scheduleTime) {
            try {
                String[] hms = scheduleTime.split(":");
                int hour = Integer.parseInt(hms[0]);
                int minute = Integer.parseInt(hms[1]);

                Date date = new Date();
                date.setHours(hour);
                date.setMinutes(minute);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar.getTimeInMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return System.currentTimeMillis();
        }

        public JSONObject toJson() {
            JSONObject jsSchedule = new JSONObject();
            try {
                jsSchedule.put(KEY_START, formatTime(mStartTime));
                jsSchedule.put(KEY_END, formatTime(mEndTime));
                JSONArray jsArrWeek = new JSONArray();
                for (int aMWeek : mWeek) {
                    jsArrWeek.put(aMWeek);
                }
                jsSchedule.put(KEY_WEEK, jsArrWeek);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsSchedule;
        }

        public void println(String index) {
            android.util.Log.d(TAG, index + " ------------------------------------ ");
            android.util.Log.d(TAG, index + ": " + this.toJson().toString());
        }

        public void println() {
            println("");
        }
    }

    /**
     * Gives a 19:00 to 07:00 schedule with no days; these factories exist because DNDSchedule
     * needs an outer instance.
     */
    public DNDSchedule defaultSchedule() {
        return new DNDSchedule();
    }

    public DNDSchedule createSchedule(String start, String end, int[] week) {
        return new DNDSchedule(start, end, week);
    }

    public DNDSchedule createSchedule(JSONObject json) throws JSONException {
        return new DNDSchedule(json);
    }

    /**
     * Sample state: master and phone switches on, mobile and desktop off, all-day days 0, 2, 4 and
     * 6 with both the all-day and schedule switches off, plus the default schedule and a 09:00 to
     * 18:00 one on days 1, 3 and 5. With mobile off, isDNDEnable returns false for it.
     */
    public static ModelDNDState test1() {
        int[] dnd_allDay = {0, 2, 4, 6};

        ArrayList<DNDSchedule> dnd_schedules = new ArrayList<>();
        dnd_schedules.add(build().defaultSchedule());
        dnd_schedules.add(build().createSchedule("09:00", "18:00", new int[]{1, 3, 5}));

        return new ModelDNDState(true, false, false, true, false, false, dnd_allDay, dnd_schedules);
    }
}
