package net.bradalin.android.app;

import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Test-side stand-in for the part of the system's job scheduler that Robolectric lacks: it keeps
 * the work that the app enqueues, and runs a job as the system does, binding the job's service
 * and starting the job through the service's binder, handing it its work one item at a time.
 * Enqueued work runs at once; scheduled jobs run when a test says their time has come.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class SystemJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * All state is static and guarded by the class lock, so it spans instances; each map is keyed
     * by job id, and reset clears everything between tests.
     */
    private static final Map<Integer, ArrayDeque<JobWorkItem>> work = new HashMap<>();
    /**
     * A job stays here after its work runs out, so later work for it runs without a new schedule.
     */
    private static final Map<Integer, JobInfo> enqueued = new HashMap<>();
    /**
     * An entry means the job is running now; jobFinished removes it.
     */
    private static final Map<Integer, JobParameters> running = new HashMap<>();
    private static final Map<Integer, IJobService> services = new HashMap<>();
    private static final Map<Integer, JobInfo> due = new HashMap<>();
    /**
     * Kept after a job ends, so ended can still name its service.
     */
    private static final Map<Integer, String> names = new HashMap<>();
    private static final java.util.Set<String> ended = new java.util.HashSet<>();
    /**
     * The last work id handed out; with the first one 1, the third item enqueued since reset gets
     * 3.
     */
    private static int workIds;

    @Resetter
    public static synchronized void reset() {
        work.clear();
        enqueued.clear();
        running.clear();
        services.clear();
        due.clear();
        names.clear();
        ended.clear();
        workIds = 0;
    }

    /** One-off jobs the app scheduled as it started are due. */
    public static synchronized void adoptPending() {
        for (JobInfo job : org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
            // Periodic and content-triggered jobs are left out; a test runs those itself through
            // run.
            if (!job.isPeriodic() && job.getTriggerContentUris() == null) {
                due.put(job.getId(), job);
            }
        }
    }

    /** A one-off job with nothing to wait for runs as soon as it is scheduled. */
    @Implementation
    @Override
    public int schedule(JobInfo job) {
        if (!job.isPeriodic() && job.getTriggerContentUris() == null) {
            synchronized (SystemJobScheduler.class) {
                due.put(job.getId(), job);
            }
        }
        // Robolectric records the job as well, so it shows among the pending jobs until cancelled.
        return super.schedule(job);
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (SystemJobScheduler.class) {
            // The id is set before Robolectric sees the item, and the queue keeps enqueue order.
            item.setWorkId(++workIds);
            work.computeIfAbsent(job.getId(), k -> new ArrayDeque<>()).add(item);
            enqueued.put(job.getId(), job);
        }
        return super.enqueue(job, item);
    }

    /** Cancelling a running job stops it, as the system does. */
    @Implementation
    @Override
    public void cancel(int jobId) {
        // Work still queued is dropped, so the job's next dequeue finds none.
        super.cancel(jobId);
        JobParameters params;
        IJobService service;
        synchronized (SystemJobScheduler.class) {
            params = running.get(jobId);
            service = services.get(jobId);
            if (work.containsKey(jobId)) {
                work.get(jobId).clear();
            }
        }
        if (params != null) {
            try {
                service.stopJob(params);
            } catch (android.os.RemoteException ex) {
                throw new IllegalStateException(ex);
            }
            // The job counts as ended once told to stop, whatever the service does next.
            new Callback().jobFinished(jobId, false);
        }
    }

    /**
     * Starts the jobs that have work waiting and are not running, and the one-off jobs that are
     * due; on the main thread.
     */
    public static void runEnqueued() {
        // Jobs are picked under the lock and started outside it.
        Map<Integer, JobInfo> now = new HashMap<>();
        synchronized (SystemJobScheduler.class) {
            for (Map.Entry<Integer, JobInfo> e : enqueued.entrySet()) {
                // Every enqueued id has a queue, since enqueue adds both together.
                if (!running.containsKey(e.getKey()) && !work.get(e.getKey()).isEmpty()) {
                    now.put(e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<Integer, JobInfo> e : due.entrySet()) {
                if (!running.containsKey(e.getKey())) {
                    now.put(e.getKey(), e.getValue());
                }
            }
            // A due job leaves the due map as it is picked, so it runs once; enqueued jobs stay
            // and run again when more work comes.
            due.keySet().removeAll(now.keySet());
        }
        android.app.job.JobScheduler js = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.job.JobScheduler.class);
        for (JobInfo job : now.values()) {
            if (!enqueued.containsKey(job.getId())) {
                // A one-off job leaves the pending list as it starts.
                js.cancel(job.getId());
            }
            // Runs with no trigger URIs.
            run(job, null);
        }
    }

    /** Whether a job of the service has run to its end. */
    public static synchronized boolean ended(Class<? extends Service> cls) {
        // Stays true until reset, even if a job of the service starts again.
        return ended.contains(cls.getName());
    }

    /** Runs a job, as the system does when its constraints are met; on the main thread. */
    @SuppressWarnings("unchecked")
    public static void run(JobInfo job, Uri[] triggeredUris) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls).create();
            // The service is bound with an empty intent.
            IJobService service = IJobService.Stub.asInterface(controller.get().onBind(new Intent()));
            String[] authorities = null;
            if (triggeredUris != null) {
                authorities = new String[triggeredUris.length];
                for (int i = 0; i < triggeredUris.length; i++) {
                    authorities[i] = triggeredUris[i].getAuthority();
                }
            }
            JobParameters params = new JobParameters(new Callback(), null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                    false, false, false, triggeredUris, authorities, null);
            synchronized (SystemJobScheduler.class) {
                // Recorded before startJob, so a job that finishes during the start is still found
                // running and marked ended.
                running.put(job.getId(), params);
                services.put(job.getId(), service);
                names.put(job.getId(), cls.getName());
            }
            service.startJob(params);
        } catch (Exception ex) {
            // A missing service class or a failed bind surfaces as an unchecked exception to the
            // test.
            throw new IllegalStateException(ex);
        }
    }

    private static class Callback extends IJobCallback.Stub {
        public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {}
        public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {}
        /**
         * A job whose service says at start that it has nothing more to do ends at once.
         */
        public void acknowledgeStartMessage(int jobId, boolean ongoing) {
            if (!ongoing) {
                jobFinished(jobId, false);
            }
        }
        public void acknowledgeStopMessage(int jobId, boolean reschedule) {}
        public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
        public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) {}
        public void setNotification(int jobId, int id, android.app.Notification n, int policy) {}

        /** When the work runs out, the job is over, as the system ends it then. */
        public JobWorkItem dequeueWork(int jobId) {
            synchronized (SystemJobScheduler.class) {
                ArrayDeque<JobWorkItem> q = work.get(jobId);
                // An empty or absent queue ends the job, so the service's dequeue loop stops and
                // the job counts as ended.
                JobWorkItem rv = q == null ? null : q.poll();
                if (rv == null) {
                    jobFinished(jobId, false);
                }
                return rv;
            }
        }

        public boolean completeWork(int jobId, int workId) {
            // Completion is not tracked; an item leaves the queue as it is dequeued.
            return true;
        }

        public void jobFinished(int jobId, boolean reschedule) {
            synchronized (SystemJobScheduler.class) {
                // Only a job found running is marked ended; a repeated finish changes nothing but
                // the binder map.
                JobParameters params = running.remove(jobId);
                if (params != null) {
                    ended.add(names.get(jobId));
                }
                services.remove(jobId);
            }
        }
    }
}
