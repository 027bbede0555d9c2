/*
 * Holds one feedback report's fields and renders them as a block of labelled text lines, one line
 * per field, with dates and times formatted through the YMD and HMS helpers.
 */
package org.linphone.newstyle.datamodel

import android.content.Context

import org.linphone.newstyle.util.HMS
import org.linphone.newstyle.util.YMD

data class ModelFeedBack(
        val id: Long = -1,
        val companyName: String = "",
        val occurDate: YMD = YMD.EMPTY,
        val occurTime: HMS = HMS.EMPTY,
        val phoneNumber: String? = "",
        val issueType: FeedbackIssueType = FeedbackIssueType.T1_NO_SOUND,
        val content: String = ""
) {
  /**
   * Returns the builder itself rather than a String, so callers can keep appending. The last line
   * has no trailing newline. A null phoneNumber prints as the text "null" through the string
   * template.
   */
  fun getInfo(context: Context): StringBuilder {
    val info = StringBuilder()
    info.append("公司名稱: $companyName").append("\n")
    info.append("發生日期: ${occurDate.toString("-")}").append("\n")
    info.append("發生時間: ${occurTime.toHMString(":")}").append("\n")
    info.append("聯絡號碼: $phoneNumber").append("\n")
    info.append("問題類型: ${issueType.getString(context)}").append("\n")
    info.append("問題簡述: $content")
    return info
  }
}
