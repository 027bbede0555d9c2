/*
 * Maps each feedback issue category to a string resource, so a category can be shown as localized
 * text and recovered from that text again. Every lookup resolves the resource through the given
 * Context.
 */
package org.linphone.newstyle.datamodel

import android.content.Context
import org.linphone.R

enum class FeedbackIssueType(private val textRes:Int) {
    T1_NO_SOUND(R.string.feed_back_type_1), T2_POOR_SOUND(R.string.feed_back_type_2),
    T3_CALL_DISCONNECTION_ISSUES(R.string.feed_back_type_3),
    T4_INCOMING_CALLS_NOT_RING(R.string.feed_back_type_4),
    T5_INCOMING_CALLS_CANT_ANSWER(R.string.feed_back_type_5),
    T6_UNABLE_MAKE_OUTGOING_CALLS(R.string.feed_back_type_6),
    T7_APP_CRASHES_OR_SYSTEM_FREEZES(R.string.feed_back_type_7),
    T8_OTHER_ISSUES(R.string.feed_back_type_8);
fun getString(context: Context): String = context.getString(textRes)
    companion object {
        // Matching compares against the resolved text, so it depends on the current locale. Text
        // that matches no entry gives null.
        fun valueOf(context: Context, type: String): FeedbackIssueType? = values().firstOrNull{
            context.getString(it.textRes) == type
        }
        fun getStringValues(context: Context): Array<String> = values().map {
            context.getString(it.textRes)
        }.toTypedArray()
    }
}
