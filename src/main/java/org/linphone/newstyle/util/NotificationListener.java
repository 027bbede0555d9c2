/*
 * Once the system connects this notification listener, it starts LinphoneService if that service
 * is not ready and foreground mode is enabled.
 */
package org.linphone.newstyle.util;

import android.service.notification.NotificationListenerService;

import org.linphone.LinphoneService;

public class NotificationListener extends NotificationListenerService {

	@Override
	public void onListenerConnected() {
		super.onListenerConnected();
		if (!LinphoneService.isReady() && Utility.isForegroundMode(getApplicationContext())) {
			// Start the service
			LinphoneService.start(this);
		}
	}
}
