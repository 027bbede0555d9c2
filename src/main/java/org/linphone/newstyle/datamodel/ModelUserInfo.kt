/*
 * Holds the enrolled extension read from AccountUtil and turns it into a labelled line of text.
 */
package org.linphone.newstyle.datamodel

import android.content.Context

import org.linphone.newstyle.util.AccountUtil

data class ModelUserInfo(var extension: String = "") {

    companion object {
        /**
         * Starts from an empty extension, then fills it in from the context.
         */
        fun build(context:Context):ModelUserInfo{
            val info = ModelUserInfo()
            info.extension = AccountUtil.getEnrollExt(context)
            return info
        }
    }

    fun getInfo(): StringBuilder {
        val sb = StringBuilder()
        sb.append("分機號碼: $extension")
        return sb
    }

}
