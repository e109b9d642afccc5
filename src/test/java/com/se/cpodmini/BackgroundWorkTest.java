/*
 * Checks the app's background scheduling. One test sends the boot broadcast and then the app's own
 * alarm action, and after each expects a single repeating alarm at the saved backend interval,
 * aimed at AlarmReceiver. The other opens the splash screen for a logged-in user, finds the worker
 * it enqueued by tag, runs it by hand and waits until the server has recorded a background service
 * for that user.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.se.cpodmini.services.local.AlarmReceiver;
import com.se.cpodmini.services.local.SparaPeriodicWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Executors;

import stubserver.StubServer;

public class BackgroundWorkTest extends AppTestBase {

    @Test
    public void bootAndOwnAlarmScheduleTheRepeatingAlarmAtTheBackendInterval() {
        prefs().setBackendRefreshInterval(300000);
        AlarmManager manager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "ColoocAlarm"}) {
            context().sendBroadcast(new Intent(action).setPackage(context().getPackageName()));
            idleFor(10);
            List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(manager).getScheduledAlarms();
            // A count of 1 after the second broadcast shows that scheduling again leaves one
            // alarm, not two.
            assertEquals(1, alarms.size());
            assertEquals(300000, alarms.get(0).getIntervalMs());
            assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void splashEnqueuesTheWorkerThatReportsTheBackgroundService() throws Exception {
        String userId = logIn("anna@example.com", "secret12");
        start(SplashActivity.class, new Intent(context(), SplashActivity.class));
        List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosByTag("beacon_scanner").get();
        assertEquals(1, work.size());

        // The work runs as WorkManager runs it: the worker made with its parameters, then doWork.
        WorkerParameters parameters = new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        // doWork runs synchronously on the test thread; its success alone doesn't show the report
        // arrived, so the next line waits until the server has it.
        assertEquals(ListenableWorker.Result.success(), new SparaPeriodicWorker(context(), parameters).doWork());
        waitFor(() -> StubServer.backgroundServiceAt(userId) != null);
    }
}
