/*
 * Wraps an Android Dialog holding a DatePicker and passes the chosen date, as a YMD, to one
 * registered callback along with the dialog, which the callback may dismiss. On Android O and
 * later, every date change or a tap on the today button fires the callback. On older versions
 * extra buttons are shown, and only confirm or today fires it. YMD months run from 1 to 12 and
 * DatePicker months from 0 to 11, so each crossing between them adds or subtracts one.
 */
package org.linphone.ui

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import org.linphone.R
import org.linphone.newstyle.util.YMD
import org.linphone.ui.FeedbackDatePickerDialog.RIDs.*

class FeedbackDatePickerDialog(context: Context) {

    // Null until onDateSelect is called, so any selection made before then is dropped.
    private var onConfirmCallback: ((ymd: YMD, dialog: Dialog) -> Unit)? = null

    private val dialog: Dialog
    private val datePicker: DatePicker

    init {
        dialog = Dialog(context, R.style.FeedbackCalendarPicker)
        dialog.setContentView(R.layout.dialog_feed_back_date_picker)
        datePicker = DATE_PICKER.from(dialog)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initView()
        } else {
            initSupportOldVersionView()
        }
    }

    private fun initView() {
        datePicker.setOnDateChangedListener { _, year, month, day ->
            invokeOnConfirmCallback(YMD(year, month + 1, day))
        }

        val button = TODAY_BUTTON.from<LinearLayout>(dialog)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            invokeOnConfirmCallback(YMD.now())
        }
    }

    private fun initSupportOldVersionView() {
        OLD_VER_BUTTONS_LAYOUT
                .from<LinearLayout>(dialog)
                .visibility = View.VISIBLE


        OLD_VER_CONFIRM_BUTTON
                .from<LinearLayout>(dialog)
                .setOnClickListener {
                    invokeOnConfirmCallback(
                            YMD(datePicker.year, datePicker.month + 1, datePicker.dayOfMonth)
                    )
                }


        OLD_VER_TODAY_BUTTON
                .from<LinearLayout>(dialog)
                .setOnClickListener {
                    invokeOnConfirmCallback(YMD.now())
                }
    }

    private fun invokeOnConfirmCallback(ymd: YMD) {
        onConfirmCallback?.invoke(ymd, dialog)
    }

    fun onDateSelect(callBack: (ymd: YMD, dialog: Dialog) -> Unit) {
        // Replaces any earlier callback, because only one is kept.
        this.onConfirmCallback = callBack
    }

    fun show(ymd: YMD) {
        // The month is shifted down, so YMD month 1 becomes picker month 0.
        datePicker.updateDate(ymd.year, ymd.month - 1, ymd.day)
        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }


    enum class RIDs(val id: Int) {
        DATE_PICKER(R.id.dialog_feed_back_date_picker),
        TODAY_BUTTON(R.id.dialog_feed_back_date_picker_today_button),
        OLD_VER_BUTTONS_LAYOUT(R.id.dialog_feed_back_date_picker_button_layout),
        OLD_VER_TODAY_BUTTON(R.id.dialog_feed_back_today_button),
        OLD_VER_CONFIRM_BUTTON(R.id.dialog_feed_back_date_button_confirm);

        /**
         * The cast is unchecked, so a type argument that doesn't match the real view fails with
         * ClassCastException where the result is used.
         */
        fun <T : View> from(parent: Dialog): T = parent.findViewById<View>(id) as T
    }
}
