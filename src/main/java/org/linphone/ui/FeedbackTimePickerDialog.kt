/*
 * Shows a dialog with hour and minute wheels for picking a time, then passes the chosen HMS and
 * the dialog to the callback set through onConfirm. The now button sends the current time, while
 * the ok button turns the wheel positions back into an hour and minute. show opens the dialog and
 * then moves the wheels to the given time.
 */
package org.linphone.ui

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout

import com.shawnlin.numberpicker.NumberPicker

import org.linphone.R
import org.linphone.newstyle.util.HMS

class FeedbackTimePickerDialog(context: Context) {
    /**
     * Unset until onConfirm is called; button clicks before that are ignored.
     */
    private lateinit var onConfirmCallback: (time: HMS, dialog: Dialog) -> Unit

    private val dialog: Dialog =
        Dialog(context, android.R.style.ThemeOverlay_Material_Dialog_Alert)
    private val hoursPicker: NumberPicker
    private val minutesPicker: NumberPicker
    private val nowButton: LinearLayout
    private val okButton: LinearLayout

    init {
        dialog.setContentView(R.layout.dialog_feed_back_time_picker)
        hoursPicker = dialog.findViewById(R.id.dialog_feed_back_time_hours_picker)
        minutesPicker = dialog.findViewById(R.id.dialog_feed_back_time_minutes_picker)
        nowButton = dialog.findViewById(R.id.dialog_feed_back_now_button)
        // Sends the current time directly, without reading or moving the wheels.
        nowButton.setOnClickListener { invokeOnConfirmCallback(HMS.now()) }
        okButton = dialog.findViewById(R.id.dialog_feed_back_ok_button)
        okButton.setOnClickListener {
            invokeOnConfirmCallback(getSelectedTime())
        }
        initState()
    }

    private fun format(num: Int): String {
        return String.format("%02d", num)
    }

    private fun initState() {
        val hours = (0..23).map { format(it) }.toTypedArray()
        hoursPicker.displayedValues = hours
        // Max equals the label count, so the top value 24 shows hour 23 under the one-above
        // offset.
        hoursPicker.maxValue = hours.size

        val minutes = (0..59).map { format(it) }.toTypedArray()
        minutesPicker.displayedValues = minutes
        minutesPicker.maxValue = minutes.size
    }

    // Picker values are one above the hour/minute they display
    private fun getSelectedTime(): HMS {
        return HMS.EMPTY.apply {
            hour = hoursPicker.value - 1
            minute = minutesPicker.value - 1
        }
    }

    private fun setNow() {
        updatePickerValues(HMS.now())
    }

    private fun updatePickerValues(hms: HMS) {
        // Adds the offset back, so 09:05 puts the hour wheel at 10 and the minute wheel at 6.
        hoursPicker.value = hms.hour + 1
        minutesPicker.value = hms.minute + 1
    }

    private fun invokeOnConfirmCallback(time: HMS) {
        if (::onConfirmCallback.isInitialized) {
            onConfirmCallback(time, dialog)
        }
    }

    fun onConfirm(callBack: (time: HMS, dialog: Dialog) -> Unit) {
        onConfirmCallback = callBack
    }

    fun show(currentOccurTime: HMS) {
        dialog.show()
        // Wheels are moved each time the dialog opens, after it is shown.
        updatePickerValues(currentOccurTime)
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
