/*
 * Base activity that sets up window layout, status-bar styling, permission helpers and touch
 * filtering for its subclasses. On API 35 and above, content is drawn under the system bars, and
 * subclasses call applyStatusBarMargin on a view to push it clear of them; below 35 the window
 * already fits the system bars and that call does nothing. Touches are filtered in
 * dispatchTouchEvent, where events flagged as coming through a covering window are dropped with a
 * toast.
 */
package org.linphone.newstyle

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.linphone.R
import org.linphone.manager.PermissionManager
import org.linphone.newstyle.util.Utility

open class BaseActivity : AppCompatActivity() {
    
    /**
     * Does nothing for null or below API 35. The work is posted so it runs later on the UI thread,
     * and if no root insets are available, both offsets fall back to 0. For example, a top inset
     * of 63 and a bottom inset of 48 give topMargin 63 and paddingBottom 48, with the other
     * padding kept. Views whose layout params are not margin params are left unchanged.
     */
    fun applyStatusBarMargin(view: View?) {
        if (view == null) {
            return
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            view.post {
                val windowRoot = window.decorView
                val insets = ViewCompat.getRootWindowInsets(windowRoot)?.getInsets(WindowInsetsCompat.Type.systemBars())
                val statusBarInset = insets?.top ?: 0
                val navBarInset = insets?.bottom ?: 0

                val layoutParams = view.layoutParams
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    layoutParams.topMargin = statusBarInset
                    view.layoutParams = layoutParams
                    view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navBarInset)
                }
            }
        }
    }

    fun checkNotificationPermission() {
        // Channels exist only from API 8.0 (O). Creating one again with the same ID keeps the
        // existing channel, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val channelName = getString(R.string.app_name)
            val channel = NotificationChannel(
                "abUCForegroundChannelID",
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        PermissionManager.checkNotificationPermissionGranted(this)
    }

    fun requestBluetoothPermission() {
        val requestPermissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        // The result comes back through onRequestPermissionsResult with
        // Utility.PERMISSION_REQUEST_BLUETOOTH_CONNECT as its request code.
        ActivityCompat.requestPermissions(this, requestPermissions, Utility.PERMISSION_REQUEST_BLUETOOTH_CONNECT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Edge-to-edge, so the system bars overlap content until applyStatusBarMargin offsets
            // it.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            // 讓內容避開狀態列等系統區域
            WindowCompat.setDecorFitsSystemWindows(window, true)
        }

        // 將狀態列顏色強制設為白色並配置亮色狀態列
        window.statusBarColor = Color.WHITE
        // A light status-bar appearance gives dark icons that stay readable on the white bar.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 檢查是否被其他應用程式的畫面覆蓋
        if ((ev.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0 ||
            (ev.flags and MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {
            // 被其他視窗遮擋，不執行觸控操作
            android.widget.Toast.makeText(this, "偵測到畫面被其他應用覆蓋，請關閉後再操作", android.widget.Toast.LENGTH_SHORT).show()
            // Returning false stops the event before any view receives it.
            return false
        }

        return super.dispatchTouchEvent(ev)
    }
}
