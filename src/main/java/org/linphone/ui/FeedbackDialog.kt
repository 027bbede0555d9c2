/*
 * Builds and drives a modal feedback form: it inflates a non-cancelable dialog, finds its input
 * views once, and wires each button to a handler in the init block. Typing in the company name or
 * content field re-runs checkSubmitStatus, which enables the submit button only when both fields
 * have text and marks whichever is empty. The issue type, date and time pickers write their
 * choices back as text in the TextViews. On submit, those texts are parsed back into a
 * ModelFeedBack and handed to the listener set with setOnSubmitListener.
 */
package org.linphone.ui

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import arrow.core.Either
import org.linphone.R
import org.linphone.manager.AlertDialogManager
import org.linphone.newstyle.datamodel.FeedbackIssueType
import org.linphone.newstyle.datamodel.ModelFeedBack
import org.linphone.newstyle.util.HMS
import org.linphone.newstyle.util.Logger
import org.linphone.newstyle.util.StrUtils
import org.linphone.newstyle.util.YMD

class FeedbackDialog(context: Context) {
    private val TAG = FeedbackDialog::class.java.simpleName
    /**
     * The dialog is not cancelable, so back presses and outside touches do nothing; it closes only
     * through close, dismiss or the confirm prompt.
     */
    private val dialog = Dialog(context, R.style.FeedbackDialog).apply {
        setContentView(R.layout.dialog_feed_back)
        setCancelable(false)
    }
    /**
     * Read from the dialog rather than the constructor argument, so child dialogs and toasts use
     * the dialog's own context.
     */
    private val context get() = dialog.context

    private val closeButton = dialog.findViewById<LinearLayout>(R.id.dialog_feed_back_close_button)
    private val submitButton = dialog.findViewById<Button>(R.id.dialog_feed_back_submit_button)
    private val issueTypeButton =
        dialog.findViewById<LinearLayout>(R.id.dialog_feed_back_issue_type_button)
    private val occurTimeButton =
        dialog.findViewById<LinearLayout>(R.id.dialog_feed_back_occur_time_button)
    private val occurDateButton =
        dialog.findViewById<LinearLayout>(R.id.dialog_feed_back_occur_date_button)
    private val occurDate = dialog.findViewById<TextView>(R.id.dialog_feed_back_occur_date_text)
    private val occurTime = dialog.findViewById<TextView>(R.id.dialog_feed_back_occur_time_text)
    private val issueType = dialog.findViewById<TextView>(R.id.dialog_feed_back_issue_type_text)
    private val companyName = dialog.findViewById<EditText>(R.id.dialog_feed_back_company_name_edit)
    private val phoneNumber = dialog.findViewById<EditText>(R.id.dialog_feed_back_phone_number_edit)
    private val content = dialog.findViewById<EditText>(R.id.dialog_feed_back_content_edit)

    companion object {
        fun build(context: Context): FeedbackDialog {
            return FeedbackDialog(context)
        }
    }

    init {
        closeButton.setOnClickListener {
            close()
        }
        submitButton.setOnClickListener {
            onSubmit()
        }
        issueTypeButton.setOnClickListener {
            showIssueTypeDialog()
        }
        occurTimeButton.setOnClickListener {
            showOccurTimeDialog()
        }
        occurDateButton.setOnClickListener {
            showOccurDateDialog()
        }

        // Runs after the listeners are attached, so both required fields start empty with the
        // warning background and a disabled submit button.
        initState()
    }

    private fun initState() {
        occurDate.text = YMD.now().toString("-")
        occurTime.text = HMS.now().toHMString(":")

        // Only these two fields gate submission; the phone number is optional and has no watcher.
        listOf(companyName, content).forEach { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    checkSubmitStatus()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
        }

        checkSubmitStatus()
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        // Clearing the fields fires the text watchers, so the form is reset to its disabled,
        // warning state before it is hidden.
        listOf(companyName, phoneNumber, content).forEach { editText ->
            editText.setText("")
        }
        dialog.dismiss()
    }

    private var onSubmitCallback: ((ModelFeedBack) -> Unit)? = null
    fun setOnSubmitListener(submitCallback: (ModelFeedBack) -> Unit) {
        onSubmitCallback = submitCallback
    }

    private fun enableSubmitButton(enable: Boolean) {
        // Skips work only when the button is already enabled and should stay enabled; a disable
        // request always reapplies the grey style.
        if (submitButton.isEnabled == enable && enable) {
            return
        }
        val buttonTextColor = if (enable) {
            android.R.color.white
        } else {
            android.R.color.darker_gray
        }
        val buttonBackground = if (enable) {
            R.drawable.dialog_feed_back_submit_button_background
        } else {
            R.drawable.dialog_feed_back_spinner_background
        }

        submitButton.isEnabled = enable
        submitButton.setTextColor(submitButton.resources.getColor(buttonTextColor))
        submitButton.setBackgroundResource(buttonBackground)
    }

    private fun updateInputWarningStatus() {
        listOf(companyName, content).forEach { editText ->
            val bgId = if (editText.text.isEmpty()) {
                R.drawable.dialog_feed_back_input_empty_warning_background
            } else {
                R.drawable.dialog_feed_back_input_background
            }

            editText.setBackgroundResource(bgId)
        }
    }

    private fun checkSubmitStatus() {
        val enable = listOf(companyName, content).all { it.text.isNotEmpty() }
        enableSubmitButton(enable)
        updateInputWarningStatus()
    }

    /**
     * If all three fields are empty the dialog closes at once; otherwise a confirm prompt appears,
     * and confirming goes through dismiss so the typed text is cleared.
     */
    private fun close() = when (hasDataInput()) {
        is Either.Left -> dialog.dismiss()
        is Either.Right -> {
            AlertDialogManager.CLOSE_FEEDBACK_DIALOG_WITHOUT_SUBMIT.build(
                context, { _, _ -> dismiss() }, null
            ).show()
        }
    }

    private fun showIssueTypeDialog(
    ) {
        // The chosen label is stored as text and later turned back into a FeedbackIssueType by
        // getIssueType, so the items must be the strings that valueOf accepts.
        val items = FeedbackIssueType.getStringValues(context)
        AlertDialog.Builder(
            context, R.style.FeedbackIssueTypeDialog
        ).setTitle(
            StrUtils.fromResource(context, R.string.feed_back_your_issue_type)
        ).setItems(items) { di, which ->
            issueType.text = items[which]
            di.dismiss()
        }.show()
    }

    private fun showOccurTimeDialog() {
        // This local shadows the feedback dialog field, and the lambda's own dialog parameter is
        // the picker, so the dismiss inside closes only the picker.
        val dialog = FeedbackTimePickerDialog(context)
        // The picker opens on the time currently shown, which initState set to the current time.
        dialog.show(getOccurTime())
        dialog.onConfirm { hms, dialog ->
            occurTime.text = hms.toHMString(":")
            dialog.dismiss()
        }
    }

    private fun showOccurDateDialog() {
        val dialog = FeedbackDatePickerDialog(context)
        dialog.show(getOccurDate())
        dialog.onDateSelect { ymd, dialog ->
            occurDate.text = ymd.toString("-")
            dialog.dismiss()
        }
    }

    // Right when any of the fields holds text, Left when all are empty
    private fun hasDataInput() = listOf(
        companyName,
        phoneNumber,
        content
    ).sumOf { it.text.length }.let {
        // Sums the text lengths, so one character anywhere counts: empty, empty and "a" gives 1,
        // which yields Right.
        if (it > 0) {
            Either.Right(Unit)
        } else {
            Either.Left(Unit)
        }
    }

    private fun checkAllFieldInput(): Boolean {
        // Company name comes first in the list, so when both fields are empty the company name
        // message is the one shown.
        val emptyInputs = listOf(companyName, content).filter { it.text.toString().isEmpty() }

        if (emptyInputs.isEmpty()) {
            return true
        }

        val warnings = hashMapOf(
            R.id.dialog_feed_back_company_name_edit to R.string.dialog_feed_back_please_input_company_name,
            R.id.dialog_feed_back_content_edit to R.string.dialog_feed_back_please_input_content
        )
        // Finds the message by the view id of the first empty field; both checked fields have an
        // entry in the map.
        val warningText = warnings.getValue(emptyInputs.first().id).let {
            StrUtils.fromResource(context, it)
        }
        if (warningText.isNotEmpty()) {
            Toast.makeText(
                context, warningText, Toast.LENGTH_SHORT
            ).show()
        }

        return false
    }

    private fun onSubmit() {
        val message = getFeedBack()
        Logger.i(TAG, "Submit Feedback Message: $message")
        // Submitting neither checks the fields again nor closes the dialog; both are left to the
        // registered callback, and nothing happens if none is set.
        onSubmitCallback?.invoke(message)
    }

    private fun getContent() = content.text.toString().trim()
    /**
     * The non-null assertion means an issue type label that valueOf cannot map throws here, during
     * submit.
     */
    private fun getIssueType() = FeedbackIssueType.valueOf(
        context, issueType.text.toString()
    )!!

    private fun getPhoneNumber() = phoneNumber.text.toString().trim()
    private fun getCompanyName() = companyName.text.toString().trim()
    /**
     * Parses the same "-" separator that initState and the date picker use to write this text.
     */
    private fun getOccurDate() = YMD.of(occurDate.text.toString(), "-")
    private fun getOccurTime() = HMS.ofHM(occurTime.text.toString(), ":")
    /**
     * The first argument is the moment of submission in epoch milliseconds, not the chosen
     * occurrence date and time. The text fields are passed trimmed.
     */
    private fun getFeedBack() = ModelFeedBack(
        System.currentTimeMillis(),
        getCompanyName(),
        getOccurDate(),
        getOccurTime(),
        getPhoneNumber(),
        getIssueType(),
        getContent()
    )
}
