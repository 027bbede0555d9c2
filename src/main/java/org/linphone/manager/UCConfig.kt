/*
 * Reads a token and a contacts domain from the same private preferences file that
 * SupportFeatureManager uses, either singly or bundled in Info. An absent entry comes back as its
 * empty default. Nothing here writes these values.
 */
package org.linphone.manager

import android.content.Context

class UCConfig
{
    companion object {

        private const val PREF_NAME = "acerMobileExtension"

        private const val UC_TOKEN_KEY = "access_token"

        private const val UC_DOMAIN_KEY = "contacts_url"

        private fun getSp(c: Context) = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        fun token(c: Context) = getSp(c).getString(UC_TOKEN_KEY, "")

        fun domain(c: Context) = getSp(c).getString(UC_DOMAIN_KEY, "")

        fun getInfo(c: Context) = Info(
            token = token(c),
            domain = domain(c),
        )
    }

    data class Info(
        val token: String?,

        val domain: String?,
    )
}
