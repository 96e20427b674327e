/*
 * Shows the server's job list in a RecyclerView and keeps it current. On each start a background
 * task loads and sorts the list, and a websocket event stream is opened. In the sort order running
 * jobs come first, then failed, new and done, and newer jobs come before older ones within a
 * state. Event messages either change a listed job's state or progress in place, or fetch an
 * unlisted job and insert it at its sorted position. onMessage makes blocking API calls and passes
 * list and view changes to a Handler made in onCreate. onStop closes the stream and clears the
 * host toolbar's navigation set in onStart.
 */
package net.bradalin.android.app.browser.jobs;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocketException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.BaseBrowserActivity;
import net.bradalin.android.app.util.EmptySign;
import net.bradalin.android.app.util.TransitionTarget;
import net.bradalin.android.foundation.sdk.EventStream;
import net.bradalin.android.foundation.util.IBradalinActivity;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.api.rest.v2.data.Jobs.Job;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

/**
 * Implements EventStream.EventHandler so that the stream created in onCreate delivers its messages
 * and open, close and error callbacks to this fragment.
 */
public class JobListFragment extends BradalinFragment<BradalinApp> implements EventStream.EventHandler, TransitionTarget {
	private static final String TAG = JobListFragment.class.getName();
	
	/**
	 * Argument key for a serializable Mounts, which onCreate reads without a check and
	 * getLocationDescription uses to name mount roots.
	 */
	public static final String ARG_MOUNTS = TAG+".ARG_MOUNTS";
	
	/**
	 * State strings compared with job.state. UNKNOWN is never compared, so any state not matched
	 * here ranks last and is labelled failed.
	 */
	interface JobStates {
		String NEW = "new";
		String RUNNING = "running";
		String DONE = "done";
		String FAILED = "failed";
        String UNKNOWN = "unknown";
	}
	
	/**
	 * Compared exactly with job.type to pick the icon and title. Any other type keeps the generic
	 * icon and uses the raw type string as its title.
	 */
	interface JobTypes {
        String REMOVE = "net.bradalin.jobs.Files.Remove";
		String COPY = "net.bradalin.jobs.Files.Copy";
        String MOVE = "net.bradalin.jobs.Files.Move";
	}
	
	/**
	 * Holds the row views for one job. job is set by onBindViewHolder or by a posted event update
	 * before update() runs, and the action button deletes whichever job the holder has when it is
	 * clicked.
	 */
	protected class JobViewHolder extends RecyclerView.ViewHolder {
		Job job = null;
		TextView title;
		TextView description;
		TextView status;
		TextView percentage;
		ProgressBar progress;
		Button action;
		
		public JobViewHolder(View itemView) {
			super(itemView);
			
			title = (TextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
			status = (TextView) itemView.findViewById(R.id.status);
			percentage = (TextView) itemView.findViewById(R.id.percentage);
			progress = (ProgressBar) itemView.findViewById(R.id.progress);
			// The scale is 0 to 100, the same scale as the percentage text built from
			// job.progress.
			progress.setIndeterminate(false);
			progress.setMax(100);
			action = (Button) itemView.findViewById(R.id.action);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// DeleteJobTask's callbacks are empty, so the task itself does not change this
					// list or row.
					tasks.add(new DeleteJobTask(JobListFragment.this)).execute(job);		
				}
			});
		}
		
		public void update() {
			// Skipped while detached, because the resources and theme are reached through the
			// activity.
			if (getActivity() != null) {
				title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getJobIcon(job), getActivity().getTheme()), null, null, null);
				title.setText(Html.fromHtml(getJobTitle(job)));
				
				status.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(getJobStateLed(job), getActivity().getTheme()), null, null, null);
				status.setText(getJobState(job));
				
				description.setText(Html.fromHtml(getJobDescription(job)));
				
				// The action button shows only for NEW jobs. DONE and FAILED both fill the bar and
				// differ only in colour. A DONE job with failed entries gets a green bar, but
				// isReallyDone gives it a red LED and the failed label.
				if (job.state.equals(JobStates.NEW)) {
					progress.setProgress(0);
					progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_grey_0), PorterDuff.Mode.SRC_IN);
					percentage.setVisibility(View.GONE);
					action.setVisibility(View.VISIBLE);
				} else if (job.state.equals(JobStates.RUNNING)) {
					progress.setProgress(job.progress);
					progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_blue_0), PorterDuff.Mode.SRC_IN);
					percentage.setVisibility(View.VISIBLE);
					percentage.setText(Html.fromHtml(getResources().getString(R.string.job_percentage, job.progress)));
					action.setVisibility(View.GONE);
				} else if (job.state.equals(JobStates.DONE)) { 
					progress.setProgress(100);
					progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_green), PorterDuff.Mode.SRC_IN);
					percentage.setVisibility(View.GONE);
					action.setVisibility(View.GONE);
				} else if (job.state.equals(JobStates.FAILED)) {
					progress.setProgress(100);
					progress.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bradalin_red), PorterDuff.Mode.SRC_IN);
					percentage.setVisibility(View.GONE);
					action.setVisibility(View.GONE);
				} 
			}
		}
	}
	
	protected class JobListAdapter extends RecyclerView.Adapter<JobViewHolder> {

		@Override
		public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new JobViewHolder(inflater.inflate(R.layout.item_job, parent, false));
		}

		@Override
		public void onBindViewHolder(JobViewHolder holder, int position) {
			holder.job = jobs.get(position);
			holder.update();
		}

		@Override
		public int getItemCount() {
			return jobs.size();
		}

        @Override
        public long getItemId(int i) {
            return jobs.get(i).hashCode();
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }
	}
	
	protected Handler handler;
	protected EventStream eventStream;
	
	Mounts mounts;
	protected List<Job> jobs;
	
	protected Toolbar titlebar;
	protected ImageButton home;
	protected TextView title;
	protected RecyclerView joblist;
	protected JobListAdapter adapter;
	protected EmptySign emptySign;
	
	/**
	 * Fetches every job in the background. showProgress is set only while the list is still empty,
	 * so reloads on later starts do not set it.
	 */
	private static class ListJobsTask extends BradalinContextTask<JobListFragment, Void, List<Job>> {

		public ListJobsTask(JobListFragment parent) {
			super(parent, (BradalinActivity) parent.getActivity());
			showProgress = parent.jobs.isEmpty();
		}

		@Override
		protected List<Job> doWork(Void... args) throws Exception {
			JobListFragment parent = contextEx();
			return parent.app().api().jobs().get().jobs;
		}

		@Override
		protected void onSuccess(List<Job> result) {
			JobListFragment parent = contextEx();
			
			// Sorting before assignment keeps jobs in comparator order, which the insertion scan
			// in onMessage depends on.
			Collections.sort(result, parent.jobComparator);

			// The list is replaced rather than merged, so a job inserted by an event before this
			// returns remains only if the fetched list contains it.
			parent.jobs = result;
			if (parent.jobs.isEmpty()) {
				parent.emptySign.show(R.drawable.empty_jobs, R.string.empty_jobs);
			} else {
				parent.emptySign.hide();
			}
			parent.adapter.notifyDataSetChanged();
		}

		@Override
		protected void onError(Exception err) {
			Log.w(JobListFragment.TAG, "Failed to fetch jobs.", err);
			
			JobListFragment parent = contextEx();
			parent.app().toast(parent.getActivity(), R.string.jobs_list_error);
			
			// On failure jobs becomes a new empty list, so later event lookups and insertions
			// still have a list to work on.
			parent.jobs = new ArrayList<>();
			parent.adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Deletes the job passed as the first argument through the API. Its success and error
	 * callbacks do nothing.
	 */
	protected static class DeleteJobTask extends BradalinContextTask<JobListFragment, Job, Boolean> {
		public DeleteJobTask(JobListFragment parent) {
			super(parent, (IBradalinActivity) parent.getActivity());
		}

		@Override
		protected Boolean doWork(Job... args) throws Exception {
            JobListFragment parent = contextEx();
			parent.app().api().jobs().job(args[0].id).delete();
            return true;
		}

		@Override
		protected void onSuccess(Boolean result) {
		}

		@Override
		protected void onError(Exception err) {
		}
		
	}
	
	@Override
	public void onOpened(EventStream es) {
	}

	@Override
	public void onMessage(EventStream es, JsonObject msg) {
		// Only messages whose action is "event" are handled. The "" defaults make missing fields
		// fall through without a match.
		String action = msg.getString("action", "");
		if (action.equals("event")) {
			JsonObject e = msg.get("event").asObject();
			String type = e.getString("type", "");
			String id = e.getString("jobId", "");
			if (id != null) {
				Job job = null;
				// A copy is walked, since the handler's thread changes the list.
				for (Job j : new ArrayList<>(jobs)) {
					if (j.id.equals(id)) {
						job = j;
						break;
					}
				}
				// For a job not yet listed, the fetch runs on the calling thread and the fetched
				// copy is used as is; this event's state and progress are not read.
				if (job == null) {
					try {
						job = app().api().jobs().job(id).get();
					} catch (Exception ex) {
						Log.w(TAG, "Failed to fetch updated job.", ex);
						return;
					}
					
					/* Notify the adapter. */
					final Job newJob = job;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The duplicate check runs again on the handler thread, because
							// another event for the same job may have inserted it after the lookup
							// above.
							int position = 0;
							for (Job j : jobs) {
								if (j.id.equals(newJob.id)) {
									return;
								}
							}
							// Finds the first job that sorts after the new one. Example: a new NEW
							// job (rank 2) goes after every running (0) and failed (1) job, and
							// before any older NEW job, because a later created value sorts first
							// within a rank.
							for (Job j : jobs) {
								if (jobComparator.compare(newJob, j) < 0)
									break;
								position++;
							}
							jobs.add(position, newJob);
							adapter.notifyItemInserted(position);
							joblist.smoothScrollToPosition(position);
						}
					});
					
					return;
				}
				
				// Both fields are read for every event, but only the one matching the type is
				// applied. Any other type still triggers the redraw below.
				String state = e.getString("state", "");
				int progress = e.getInt("progress", 0);
				if (type.equals("jobState")) {
					// The job object is changed here, not on the handler thread. The list is not
					// re-sorted, so the row stays in place until the next full listing.
					job.state = state;
					if (state.equals(JobStates.DONE) || state.equals(JobStates.FAILED)) {
						/* Fetch the updated job to get its result. */
						try {
							// Only result is taken from the fresh fetch. If the fetch fails, the
							// state still changes and the row redraws with its old result, and
							// isReallyDone treats a null result as success.
							job.result = app().api().jobs().job(job.id).get().result;
						} catch (Exception ex) {
							Log.w(TAG, "Failed to fetch updated job.", ex);
						}
					}
				} else if (type.equals("jobProgress")) {
					job.progress = progress;
				}

				// The row is looked up when the update runs, so an insertion before this job in the
				// meantime does not point it at a different row.
				final Job updateJob = job;
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A row that is off screen has no view and is skipped here; it shows the
						// changed job when it is next bound.
						View view = joblist.getLayoutManager().findViewByPosition(jobs.indexOf(updateJob));
						if (view != null) {
							JobViewHolder holder = (JobViewHolder) joblist.getChildViewHolder(view);
							if (holder != null) {
								holder.job = updateJob;
								holder.update();
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onClosed(EventStream es) {
		try {
			// A stream the server closed is reopened. One that onStop closed reports no close.
			if (eventStream != null && !eventStream.isOpen()) {
				eventStream.open(tasks(), app());
			}
        } catch (Exception ex) {
            Log.w(TAG, "Failed to reopen event stream.", ex);
        }
	}
	
	@Override
	public void onError(EventStream es, WebSocketException err) {
		try {
			// Unlike onClosed, this reopens without checking isOpen.
			if (eventStream != null) {
                eventStream.open(tasks(), app());
            }
		} catch (Exception ex) {
			Log.w(TAG, "Failed to reopen event stream.", ex);
		}				
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Both casts require the host activity to be a BaseBrowserActivity.
		final BradalinActivity activity = (BradalinActivity) getActivity();
		final BaseBrowserActivity browserActivity = (BaseBrowserActivity) activity;
		
		browserActivity.getToolbar().setNavigationIcon(R.drawable.ic_bar_home);
		browserActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The navigation button pops the back stack, which leaves this fragment.
				browserActivity.getFragmentManager().popBackStack();
			}
		});
		
		// Each start reloads the list and then opens the stream. Events that arrive before the
		// listing finishes act on the previous list, which the listing then replaces.
		listJobs();
		
		try {
			eventStream.open(tasks(), app());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to open event stream.", ex);
		}
	}
	
	@Override
	public void onStop() {
		BradalinActivity activity = (BradalinActivity) getActivity();
		
		if (eventStream != null) {
            eventStream.close();
        }
		
		BaseBrowserActivity browserActivity = (BaseBrowserActivity) activity;
		// Removes the icon and listener set in onStart, so the activity's toolbar does not keep
		// them after this fragment stops.
		browserActivity.getToolbar().setNavigationIcon(null);
		browserActivity.getToolbar().setNavigationOnClickListener(null);
		
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no argument, the Handler is bound to the thread that runs onCreate. Every posted
		// insertion and row update therefore runs on that one thread.
		handler = new Handler();
		
		jobs = new ArrayList<>();
		adapter = new JobListAdapter();
		
		Bundle args = getArguments();
		// getArguments must be non-null and must carry ARG_MOUNTS. getTitle reads mounts later,
		// through getLocationDescription.
		mounts = (Mounts) args.getSerializable(ARG_MOUNTS);
		
		// Created once per fragment instance, then opened in each onStart and closed in each
		// onStop, with this fragment as its handler.
		eventStream = new EventStream(app.getEventStreamUrl(), this);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_job_list, container, false);
		
		joblist = (RecyclerView) v.findViewById(R.id.joblist);
		joblist.setAdapter(adapter);
		
		joblist.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		emptySign = new EmptySign(v);
		// Reflects jobs kept across view recreation. On first creation the list is empty, so the
		// sign shows until a listing returns jobs.
		if (jobs.isEmpty()) {
			emptySign.show(R.drawable.empty_jobs, R.string.empty_jobs);
		} else {
			emptySign.hide();
		}
		
		titlebar = (Toolbar) v.findViewById(R.id.titlebar);
		titlebar.setNavigationIcon(null);
		
		home = (ImageButton) v.findViewById(R.id.home);
		// Transition names pair these views with shared elements. The icon and title are set only
		// when the arguments carry them.
		home.setTransitionName(TRANSITION_ICON);
		Bundle args = getArguments();
		if (args.containsKey(ARG_ICON)) {
			home.setImageResource(args.getInt(ARG_ICON));
		}
		
		title = (TextView) v.findViewById(R.id.title);
		title.setTransitionName(TRANSITION_TEXT);
		if (args.containsKey(ARG_TITLE)) {
			title.setText(args.getCharSequence(ARG_TITLE));
		}
		
		return v;
	}
	
	private void listJobs() {
		tasks.add(new ListJobsTask(this)).execute();
	}
	
	/**
	 * Orders by state rank, then by created, newest first. Example: two running jobs, lhs created
	 * 100 and rhs created 200, give rank 0 and then 200 - 100 = 100, so the result is 1 and the
	 * older job sorts after. The difference is reduced to its sign.
	 */
	private Comparator<Job> jobComparator = new Comparator<Job>() {
		@Override
		public int compare(Job lhs, Job rhs) {
			long rank = getRankForJob(lhs) - getRankForJob(rhs);
			if (rank == 0) {
				rank = rhs.created - lhs.created;
			}
			return (rank > 0 ? 1 : (rank < 0 ? -1 : 0));
		}
	};
	
	private int getRankForJob(Job job) {
		// Any state that matches none of the four checks, including unknown, keeps rank 4 and
		// sorts after done.
		int rank = 4;
		if (job.state.equals(JobStates.RUNNING)) {
			rank = 0;
		} else if (job.state.equals(JobStates.FAILED)) {
			rank = 1;
		} else if (job.state.equals(JobStates.NEW)) {
			rank = 2;
		} else if (job.state.equals(JobStates.DONE)) {
			rank = 3;
		}
		
		return rank;
	}
	
	private int getJobIcon(Job job) {
		int icon = R.drawable.ic_list_jobs;
		
        if (job.type.equals(JobTypes.REMOVE)) {
			icon = R.drawable.ic_list_jobs_delete;
		} else if (job.type.equals(JobTypes.COPY)) {
			icon = R.drawable.ic_list_jobs_copy;
        } else if (job.type.equals(JobTypes.MOVE)) {
            icon = R.drawable.ic_list_jobs_move;
        }
		
		return icon;
	}
	
	private String getJobTitle(Job job) {
		// For other types the raw type string is the title, and update then passes it through
		// Html.fromHtml.
		String title = job.type;
        if (job.type.equals(JobTypes.REMOVE)) {
            // Requires a non-empty files list of maps. Remove names the first file's own location,
            // while copy and move name the first file's dst; the item count goes to the
            // description.
            List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
            Map<String, Object> f0 = files.get(0);

            String mountId = (String) f0.get("mountId");
            String path = (String) f0.get("path");

            String location = getLocationDescription(mountId, path);

            title = getResources().getString(R.string.job_title_remove, location);
		} else if (job.type.equals(JobTypes.COPY)) {
            List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
            Map<String, Object> f0 = (Map<String, Object>) files.get(0).get("dst");

            String mountId = (String) f0.get("mountId");
            String path = (String) f0.get("path");

            String location = getLocationDescription(mountId, path);

            title = getResources().getString(R.string.job_title_copy, location);
		} else if (job.type.equals(JobTypes.MOVE)) {
            List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
            Map<String, Object> f0 = (Map<String, Object>) files.get(0).get("dst");

            String mountId = (String) f0.get("mountId");
            String path = (String) f0.get("path");

            String location = getLocationDescription(mountId, path);

            title = getResources().getString(R.string.job_title_move, location);
        }
		
		return title;
	}

    /**
     * If the parent is null or the root, the mount's name is used. A parent without a leading
     * slash is returned as is. Otherwise its last segment is used, falling back to the mount name
     * when that is null or root. With no matching mount id, location keeps its prior value; with
     * several matches, the last one wins.
     */
    private String getLocationDescription(String mountId, String path) {
        String location;
        String parent = PathUtils.parent(path);
        if (parent == null || parent.equals("/")) {
            location = parent;
            for (Mounts.Mount m : mounts.mounts) {
                if (m.id.equals(mountId))
                    location = m.name;
            }
        } else if (!parent.startsWith("/")){
            location = parent;
        } else {
            location = PathUtils.last(parent);
            if (location == null || location.equals("/")) {
                for (Mounts.Mount m : mounts.mounts) {
                    if (m.id.equals(mountId))
                        location = m.name;
                }
            }
        }
        return location;
    }

	private String getJobDescription(Job job) {
		String description = "";
		// The checks allow missing parameters or a files value that is not a list, which give an
		// empty description. An empty list still produces the plural string for zero.
		if (job.parameters != null && job.parameters.containsKey("files") && job.parameters.get("files") instanceof List<?>) {
			List<Map<String, Object>> files = (List<Map<String, Object>>) job.parameters.get("files");
			int cnt = files.size();
			
			description = getResources().getQuantityString(R.plurals.job_item_count, cnt, cnt);
		}
		
		return description;
	}
	
	/**
	 * A job counts as done only when its state is DONE and its result is null, lacks a failed key,
	 * or holds an empty failed list. A failed value that is not a list counts as failure.
	 */
	private boolean isReallyDone(Job job) {
		return job.state.equals(JobStates.DONE) && 
			(                         job.result == null ||
										  !job.result.containsKey("failed") ||
				(job.result.get("failed") instanceof List<?> && ((List<?>)job.result.get("failed")).size() == 0)
			);
		
	}
	
	private String getJobState(Job job) {
		// Any state other than new or running that is not really done, including an unknown state,
		// is labelled failed.
		return job.state.equals(JobStates.NEW) ? getResources().getString(R.string.job_state_new) : 
			job.state.equals(JobStates.RUNNING) ? getResources().getString(R.string.job_state_running) : 
			isReallyDone(job) ? getResources().getString(R.string.job_state_done) : 
			getResources().getString(R.string.job_state_failed);
	}
	
	/**
	 * Follows the same case order as getJobState, so the LED colour always matches the state
	 * label.
	 */
	private int getJobStateLed(Job job) {
		return job.state.equals(JobStates.NEW) ? R.drawable.led_grey : 
			job.state.equals(JobStates.RUNNING) ? R.drawable.led_blue : 
			isReallyDone(job) ? R.drawable.led_green : R.drawable.led_red;
	}
}
