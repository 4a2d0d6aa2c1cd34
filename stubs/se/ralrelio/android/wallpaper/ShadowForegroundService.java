package se.ralrelio.android.wallpaper;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the system's side of Service.startForeground(): the system takes id 0 as "not
 * foreground" and leaves the service as it is; any other id goes to Robolectric's own shadow.
 */
@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {

	@Override
	@Implementation
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id != 0) {
			super.startForeground(id, notification);
		}
	}
}
