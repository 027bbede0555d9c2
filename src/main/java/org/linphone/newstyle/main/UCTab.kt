/*
 * Builds a tab view from an inflated layout that holds an icon, a missed-count badge and a label.
 * The companion creates the four tabs in a fixed order: contacts, call log, dialer, my info. Each
 * factory sets a starting icon and text, then records the tab's type. setSelected later swaps both
 * the text color and the icon for the highlighted or normal pair of that type, so the type must be
 * set before the selection changes. setBadge turns a count into the badge's text and visibility.
 */
package org.linphone.newstyle.main

import android.content.Context
import android.os.Build
import android.util.Range
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.linphone.R
import org.linphone.newstyle.common.Lst

class UCTab(context: Context?) : LinearLayout(context) {
    private var mIcon: ImageView
    private var mBadge: TextView
    private var mText: TextView
    private var mType: EType = EType.CALL_LOG
    /**
     * Counts from this value upward show the capped text instead of the number.
     */
    private val MAX_MISS_COUNT = 100
    private val MAX_MISS_COUNT_DISPLAY = "99+"
    /**
     * Lower end of the range of counts that are shown as plain digits.
     */
    private var DEFAULT_MISS_COUNT = 0

    companion object {
        /**
         * The call log tab starts with zero missed calls, so its badge stays hidden until
         * setBadge is called again.
         */
        fun all(c: Context): Lst<UCTab> = Lst.of(
            tabContacts(c),
            tabCallLog(c, 0),
            tabDialer(c),
            tabMyInfo(c)
        )

        private fun tabContacts(c: Context): UCTab {
            val tab = UCTab(c)
            with(tab) {
                setImageIcon(R.drawable.abuc_icon_contacts)
                setTabText(c.resources.getString(R.string.activity_main_tab_contacts))
                setType(EType.CONTACTS)
            }
            return tab
        }

        private fun tabCallLog(c: Context, missCallCount: Int): UCTab {
            val tab = UCTab(c)
            with(tab) {
                setBadge(missCallCount)
                setImageIcon(R.drawable.abuc_icon_call_logs)
                setTabText(c.resources.getString(R.string.activity_main_tab_call_log))
                setType(EType.CALL_LOG)
            }
            return tab
        }

        private fun tabDialer(c: Context): UCTab {
            val tab = UCTab(c)
            with(tab) {
                setImageIcon(R.drawable.abuc_icon_dialer)
                setTabText(c.resources.getString(R.string.activity_main_tab_dialer))
                setType(EType.DIALER)
            }
            return tab
        }

        private fun tabMyInfo(c: Context): UCTab {
            val tab = UCTab(c)
            with(tab) {
                setImageIcon(R.drawable.abuc_icon_my_info)
                setTabText(c.resources.getString(R.string.activity_main_tab_my_info))
                setType(EType.MY_INFO)
            }
            return tab
        }
    }

    init {
        val inflater: LayoutInflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching to this view adds the layout's children here, which is why the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.tab_mainpage_custom_view, this, true)
        this.mIcon = findViewById(R.id.custom_tab_icon)
        mBadge = findViewById(R.id.custom_tab_bandage)
        mText = findViewById(R.id.custom_tab_text)
        // Until setType runs, a tab picks the call log icons when its selection changes.
        mType = EType.CALL_LOG
    }

    fun setType(type: EType) {
        mType = type
    }

    fun setImageIcon(res: Int) {
        this.mIcon.setImageResource(res)
    }

    fun setTabText(tabText: String) {
        mText.text = tabText
    }

    fun setBadge(count: Int) {
        // Range includes both ends, so 0 to 99 print as digits: 7 gives "7", 100 or more gives
        // "99+", and a negative count gives empty text.
        val text = if (Range(DEFAULT_MISS_COUNT, MAX_MISS_COUNT - 1).contains(count))
            count.toString()
        else
            if (MAX_MISS_COUNT <= count && count <= Int.MAX_VALUE) MAX_MISS_COUNT_DISPLAY
            else ""

        // INVISIBLE keeps the badge's space in the layout, and a count of 0 hides the badge even
        // though its text is "0".
        mBadge.visibility = if (count <= 0) INVISIBLE else VISIBLE
        mBadge.text = text
    }

    fun getText(): String = mText.text.toString()

    override fun setSelected(isSelected: Boolean) {
        val color = if (isSelected) R.color.colorPrimary else R.color.colorD
        // The overload that takes a theme is used from Android N on, and older versions fall back
        // to the single-argument form.
        val textColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.getColor(color, null)
        } else {
            resources.getColor(color)
        }
        mText.setTextColor(textColor)
        // The when covers every EType value, so a new value needs its own icon pair here.
        val imageResId = when (mType) {
            EType.CONTACTS ->
                if (isSelected) R.drawable.icon_contacts_highlighted
                else R.drawable.icon_contacts_normal

            EType.CALL_LOG ->
                if (isSelected) R.drawable.icon_call_logs_highlighted
                else R.drawable.icon_call_logs_normal

            EType.DIALER ->
                if (isSelected) R.drawable.icon_tabbar_dialer_highlighted
                else R.drawable.icon_tabbar_dialer_normal

            EType.MY_INFO ->
                if (isSelected) R.drawable.icon_my_info_highlighted
                else R.drawable.icon_my_info_normal
        }
        mIcon.setImageResource(imageResId)
    }

    enum class EType {
        CONTACTS, CALL_LOG, DIALER, MY_INFO
    }

}
