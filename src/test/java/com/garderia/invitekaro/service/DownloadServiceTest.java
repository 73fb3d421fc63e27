/*
 * A Robolectric test that creates DownloadService, sends one start command with flags 0 and
 * startId 1, and reads from its shadow the last foreground notification: id 2, title app_name,
 * text downloading_assets.
 */
package com.garderia.invitekaro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.garderia.invitekaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DownloadService runs in the foreground with its "downloading" notification. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Test
    public void startRunsInTheForegroundWithTheDownloadingNotification() {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(service.getString(R.string.downloading_assets), shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(service.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
    }
}
