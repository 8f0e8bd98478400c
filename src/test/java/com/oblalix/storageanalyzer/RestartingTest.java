/*
 * Runs both service classes named Restarting, one per package. For each it looks the service up in
 * the package manager, builds it through Robolectric, runs create and one start command, and
 * compares the latest toast with the restart_message string.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Both Restarting services, as declared in the manifest, show the restart toast. */
@RunWith(RobolectricTestRunner.class)
public class RestartingTest {

    @Test
    public void eitherRestartingServiceShowsTheRestartToast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : List.of(Restarting.class, com.oblalix.storageanalyzer.utils.Restarting.class)) {
            // getServiceInfo throws NameNotFoundException for a service the merged manifest does
            // not declare, so this line fails the test for an undeclared service.
            app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0);
            // Without the reset, the first service's toast could satisfy the check for the second.
            ShadowToast.reset();
            Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
            assertEquals(app.getString(R.string.restart_message), ShadowToast.getTextOfLatestToast());
        }
    }
}
