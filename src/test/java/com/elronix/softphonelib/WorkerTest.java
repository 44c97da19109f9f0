/*
 * Checks that registering enqueues exactly one unique work named SoftPhone tagged with myWorker,
 * and that once the phone service is stopped, running the worker returns success and starts
 * SoftPhoneService again.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    @Test
    public void theWorkerIsEnqueuedAndKeepsThePhoneServiceRunning() throws Exception {
        Host host = Host.registered("alice", "1234");
        List<WorkInfo> work = WorkManager.getInstance(host.top()).getWorkInfosForUniqueWork("SoftPhone").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(myWorker.class.getName()));

        SoftPhoneApplication.getAppContext().stopPhoneService();
        host.settle(200);
        assertTrue(!host.hasService(SoftPhoneService.class));
        // The worker is built outside WorkManager and doWork is called directly, so the test gets
        // its Result at once.
        myWorker worker = TestWorkerBuilder.from(host.top(), myWorker.class, Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        host.settle(200);
        assertTrue(host.hasService(SoftPhoneService.class));
    }
}
