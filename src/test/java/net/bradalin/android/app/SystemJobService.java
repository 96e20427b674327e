package net.bradalin.android.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobService;

/**
 * Test-side stand-in for how a job service tells the system it is done, which Robolectric's job
 * service only records: as on a device, the system hears of it and may run the job again.
 */
@Implements(JobService.class)
public class SystemJobService extends ShadowJobService {
    @Implementation
    @Override
    protected void jobFinished(JobParameters params, boolean wantsReschedule) {
        // Robolectric still records the finish; then the callback that started the job hears of
        // it, which for a job run by SystemJobScheduler marks it ended.
        super.jobFinished(params, wantsReschedule);
        try {
            params.getCallback().jobFinished(params.getJobId(), wantsReschedule);
        } catch (RemoteException ex) {
            // A failure to report the finish fails the test instead of passing unseen.
            throw new IllegalStateException(ex);
        }
    }
}
