// The host that plays the phone: runs work enqueued with JobScheduler (JobIntentService) as the job engine would.
package standin.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** Robolectric's JobScheduler shadow; enqueued work also reaches the job's service. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class HostJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        Services.enqueueWork(job.getService(), work.getIntent());
        return result;
    }
}
