/*
 * The host's part of JobIntentService work under Robolectric, which runs none by itself: this
 * shadow of the platform's JobScheduler keeps the work that the app enqueues, and runAll hands it,
 * item by item, to the service that it names, then lets the main looper deliver the replies. The
 * app's own code keeps its path (enqueueWork, onHandleWork, its ResultReceivers).
 * robolectric.properties installs it for the tests.
 */
package com.torvaren.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<JobWorkItem> work = new ArrayList<>();
    private static final List<String> services = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        services.add(job.getService().getClassName());
        work.add(item);
        return super.enqueue(job, item);
    }

    /** Runs all the enqueued work, including work that it enqueues in turn; returns how many items ran. */
    public static int runAll() {
        int count = 0;
        shadowOf(Looper.getMainLooper()).idle();
        while (!work.isEmpty()) {
            Intent intent = work.remove(0).getIntent();
            String service = services.remove(0);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service);
                Service instance = Robolectric.buildService(cls).create().get();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(instance, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            count++;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    @Resetter
    public static void reset() {
        work.clear();
        services.clear();
    }
}
