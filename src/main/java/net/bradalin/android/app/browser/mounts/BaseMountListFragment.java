/*
 * Shows the user's mounts, bookmarks and a shared entry as a RecyclerView list, while subclasses
 * decide which items appear by implementing list(MountsData). Each time the fragment starts, a
 * background task fetches mounts, bookmarks and app config from the API, stores them in mountsData
 * and rebuilds items, and then the adapter redraws. The adapter reads the shared items list for
 * counts, view types and binding, and expandable items splice their children into that same list
 * and notify the adapter themselves. Clicks are forwarded to the hosting activity, and mountsData
 * is saved across recreation so the list can be rebuilt before the next fetch finishes.
 */
package net.bradalin.android.app.browser.mounts;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.FlipInRightYAnimator;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.util.BradalinFileIconCache;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.android.foundation.util.BradalinFragment;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Bookmarks.Bookmark;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.api.rest.v2.data.Mounts.Mount;
import net.bradalin.app.R;

public abstract class BaseMountListFragment extends BradalinFragment<BradalinApp> {
	private final static String TAG = BaseMountListFragment.class.getName();
	/**
	 * Key for the serialized MountsData in the saved-state Bundle, prefixed with the class name so
	 * it does not clash with other keys.
	 */
	private static final String STATE_MOUNTS_DATA = TAG + ".STATE_MOUNTS_DATA";

	/**
	 * View type codes returned by each item's getType; onCreateViewHolder maps each one to a
	 * layout.
	 */
	protected static final int TYPE_TOPLEVEL = 0;
	protected static final int TYPE_EXPANDABLE = 1;
	protected static final int TYPE_CHILD = 2;

	/**
	 * Result of one complete fetch; it is Serializable so onSaveInstanceState can put it into the
	 * Bundle.
	 */
	protected static class MountsData implements Serializable {
		private static final long serialVersionUID = 1L;
		Mounts mounts;
		Bookmarks bookmarks;
		Map<String, Object> cfg;

		/**
		 * Linear scan by id that returns null when no mount matches; mounts must already be set.
		 */
		public Mount findMount(String mountId) {
			for (Mount m : this.mounts.mounts) {
				if (m.id.equals(mountId))
					return m;
			}

			return null;
		}
	}

	protected interface MountListItem {
		public void bind(MountListViewHolder holder);

		public void onClick();

		public int getType();
	}

	/**
	 * Binds the icon and title from resource ids; the adapter chooses the layout from getType, not
	 * from layoutId.
	 */
	protected abstract class ResourceMountListItem implements MountListItem {
		int titleId;
		int iconId;
		int layoutId;

		public ResourceMountListItem(int titleId, int iconId, int layoutId) {
			this.titleId = titleId;
			this.iconId = iconId;
			this.layoutId = layoutId;
		}

		@Override
		public void bind(MountListViewHolder holder) {
			View view = holder.itemView;
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			iv.setImageResource(this.iconId);

			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setText(this.titleId);
		}
	}

	protected abstract class ExpandableItem extends ResourceMountListItem {
		List<MountListItem> children;
		List<MountListItem> peers;

		boolean expanded;

		public ExpandableItem(int titleId, int iconId,
				List<MountListItem> children, List<MountListItem> peers) {
			super(titleId, iconId, R.layout.item_mount_list_expandable);
			this.children = children;
			this.peers = peers;

			this.expanded = false;
		}

		/**
		 * Also sets the flag when this item is not among peers, in which case the list itself is
		 * left unchanged.
		 */
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;

			// position right after this item among its peers
			int i = 1;
			boolean found = false;
			for (MountListItem peer : peers) {
				if (peer == this) {
					found = true;
					break;
				}
				i++;
			}

			if (found) {
				if (expanded) {
					peers.addAll(i, children);
				} else {
					peers.removeAll(children);
				}

				// Only the displayed list is tied to the adapter; changes to any other peers list
				// are made without notification.
				if (peers == items) {
					if (expanded) {
						adapter.notifyItemRangeInserted(i, children.size());
					} else {
						// The removed range is reported as starting right after this item, which
						// matches where expanding inserted the children.
						adapter.notifyItemRangeRemoved(i, children.size());
					}
				}
			}
		}

		@Override
		public void onClick() {
			setExpanded(!this.expanded);
		}

		@Override
		public int getType() {
			return TYPE_EXPANDABLE;
		}

		/**
		 * Shows the up arrow when expanded and the down arrow when collapsed; the arrow is updated
		 * only when the adapter binds this item again.
		 */
		public void bind(MountListViewHolder holder) {
			super.bind(holder);

			View view = holder.itemView;
			ImageView iv = (ImageView) view.findViewById(R.id.expand);
			if (!this.expanded) {
				iv.setImageResource(R.drawable.ic_list_arrow_drop_down);
			} else {
				iv.setImageResource(R.drawable.ic_list_arrow_drop_up);
			}
		}
	}

	protected class MountListViewHolder extends ViewHolder {
		/**
		 * Set on every bind, so a recycled holder always forwards clicks to the item it last
		 * showed; null before the first bind, and clicks are then ignored.
		 */
		MountListItem item = null;

		public MountListViewHolder(View itemView) {
			super(itemView);

			itemView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item != null) {
						item.onClick();
					}
				}

			});
		}
	}

	protected class MountListAdapter extends
			RecyclerView.Adapter<MountListViewHolder> {

		@Override
		public MountListViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			int layoutId;

			switch (type) {
			case TYPE_TOPLEVEL:
				layoutId = R.layout.item_mount_list_toplevel;
				break;
			case TYPE_EXPANDABLE:
				layoutId = R.layout.item_mount_list_expandable;
				break;
			case TYPE_CHILD:
				layoutId = R.layout.item_mount_list_child;
				break;
			default:
				// Any type outside the three codes is treated as a programming error.
				throw new IllegalArgumentException("Unknown view type: " + type);
			}

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(layoutId, parent, false);
			return new MountListViewHolder(view);
		}

		@Override
		public void onBindViewHolder(MountListViewHolder holder, int position) {
			// Storing the item in the holder is what lets the click listener reach it.
			holder.item = items.get(position);
			holder.item.bind(holder);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int i) {
			return items.get(i).hashCode();
		}

		@Override
		public int getItemViewType(int i) {
			return items.get(i).getType();
		}
	}

	protected class SharedItem extends ResourceMountListItem {
		/**
		 * Views from the most recent bind, passed to the activity on click; they stay null until
		 * the item is bound.
		 */
		ImageView iv;
		TextView tv;

		public SharedItem() {
			super(R.string.list_shared, R.drawable.ic_list_share,
					R.layout.item_mount_list_toplevel);
		}

		@Override
		public void onClick() {
			onMountListItemClicked.shared(iv, tv);
		}

		@Override
		public int getType() {
			return TYPE_TOPLEVEL;
		}

		@Override
		public void bind(MountListViewHolder holder) {
			super.bind(holder);

			View view = holder.itemView;
			iv = (ImageView) view.findViewById(R.id.icon);
			tv = (TextView) view.findViewById(R.id.title);
		}
	}

	protected class BookmarksItem extends ExpandableItem {

		public BookmarksItem(List<MountListItem> bookmarks,
				List<MountListItem> peers) {
			super(R.string.list_bookmarks, R.drawable.ic_list_bookmark,
					bookmarks, peers);
		}

		@Override
		public void onClick() {
			// Toggles first, so expanded already holds the new state when it is saved to the
			// preferences.
			super.onClick();

			app().prefs().setBookmarksOpen(expanded);
		}
	}

	protected class DeviceItem implements MountListItem {
		ImageView iv;
		TextView tv;

		Mount mount;

		public DeviceItem(Mount mount) {
			this.mount = mount;
		}

		public void bind(MountListViewHolder holder) {
			View view = holder.itemView;
			iv = (ImageView) view.findViewById(R.id.icon);
			// Icon is chosen from the mount by the icon cache; the title is the mount's name.
			iv.setImageResource(BradalinFileIconCache.getIconForMount(mount));

			tv = (TextView) view.findViewById(R.id.title);
			tv.setText(mount.name);
		}

		@Override
		public void onClick() {
			onMountListItemClicked.browse(mount, iv, tv);
		}

		@Override
		public int getType() {
			return TYPE_TOPLEVEL;
		}
	}

	protected class BookmarkItem implements MountListItem {
		ImageView iv;
		TextView tv;

		Bookmark bookmark;
		Mount mount;

		public BookmarkItem(Bookmark bookmark, Mount mount) {
			this.bookmark = bookmark;
			this.mount = mount;
		}

		public void bind(MountListViewHolder holder) {
			View view = holder.itemView;
			iv = (ImageView) view.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.ic_list_folder_open);

			tv = (TextView) view.findViewById(R.id.title);
			tv.setText(bookmark.name);
		}

		@Override
		public void onClick() {
			// Opens the bookmark's path inside the mount it was built with.
			onMountListItemClicked.browse(mount, bookmark.path, iv, tv);
		}

		@Override
		public int getType() {
			return TYPE_CHILD;
		}

	}

	/**
	 * Orders devices by the position of their origin in ORIGIN_RANKS: "dropbox" ranks 1, and an
	 * unlisted origin ranks 6, after "desktop".
	 */
	protected static class DeviceItemComparator implements Comparator<DeviceItem> {
		private static final String[] ORIGIN_RANKS = { "hosted", "dropbox",
				"googledrive", "onedrive", "clouddrive", "desktop" };

		// unknown origins rank after all listed ones
		private int toRank(DeviceItem item) {
			int rank = 0;
			while (rank < ORIGIN_RANKS.length) {
				if (item.mount.origin.equals(ORIGIN_RANKS[rank])) {
					return rank;
				}
				rank++;
			}
			return rank;
		}

		@Override
		public int compare(DeviceItem lhs, DeviceItem rhs) {
			// Ranks lie between 0 and 6, so the subtraction cannot overflow.
			return toRank(lhs) - toRank(rhs);
		}
	}

	/**
	 * The list the adapter displays; it is replaced as a whole by setMountsData and edited in
	 * place by ExpandableItem.
	 */
	protected List<MountListItem> items;
	protected MountListAdapter adapter;
	private OnMountListItemClicked onMountListItemClicked;
	protected MountsData mountsData;

	public interface OnMountListItemClicked {
		void browse(Mount mount, ImageView icon, TextView title);

		void browse(Mount mount, String path, ImageView icon, TextView title);

		void shared(ImageView icon, TextView title);

		void browse(FilesProvider filesProvider, ImageView icon, TextView title);
	}

	public interface OnNetworkStateChanged {
		void onNetworkRestored();

		void onNetworkError();
	}

	public interface OnMountListShow {
		void onMountListShow();

		void onMountListHide();
	}

	@Override
	public void onStart() {
		super.onStart();

		Activity activity = getActivity();
		if (activity instanceof OnMountListShow) {
			((OnMountListShow) activity).onMountListShow();
		}

		// Refreshes on every start, not only the first, so returning to the screen reloads the
		// data.
		listMounts();
	}

	@Override
	public void onStop() {
		Activity activity = getActivity();
		if (activity instanceof OnMountListShow) {
			((OnMountListShow) activity).onMountListHide();
		}

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The hosting activity must be a BradalinActivity that has a support action bar.
		BradalinActivity<BradalinApp> activity = (BradalinActivity<BradalinApp>) getActivity();
		activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_MOUNTS_DATA, this.mountsData);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Throws ClassCastException unless the hosting activity implements OnMountListItemClicked.
		onMountListItemClicked = (OnMountListItemClicked) getActivity();

		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_MOUNTS_DATA)) {
			this.mountsData = (MountsData) savedInstanceState
					.getSerializable(STATE_MOUNTS_DATA);

			// Rebuilds items from the restored data so the list has content before the fetch
			// finishes; the adapter does not exist yet, so nothing is notified.
			if (this.mountsData != null) {
				this.items = list(this.mountsData);
			}
		}

		// Leaves an empty list when nothing was restored, so the adapter and ListMountsTask can
		// read items safely.
		if (items == null) {
			this.items = new ArrayList<MountListItem>();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		RecyclerView rv = (RecyclerView) inflater.inflate(
				R.layout.frag_mount_list, container, false);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));

		// The adapter is created here, so setMountsData works only after onCreateView; onStart,
		// which starts the fetch, runs later in the lifecycle.
		this.adapter = new MountListAdapter();

		rv.setItemAnimator(new FlipInRightYAnimator());

		rv.setAdapter(adapter);

		return rv;
	}

	private void setMountsData(MountsData mountsData) {
		// Replaces the whole list with a fresh one from the subclass, so expanded states held by
		// the old items are dropped and the adapter redraws everything.
		this.mountsData = mountsData;
		this.items = list(this.mountsData);
		this.adapter.notifyDataSetChanged();
	}

	private void listMounts() {
		// The task is registered in tasks before it is executed.
		tasks.add(new ListMountsTask(this)).execute();
	}

	protected abstract List<MountListItem> list(MountsData mountsData);

	protected MountsData list() throws Exception {
		// Three blocking calls made in order on the task's worker; if any of them throws, no
		// MountsData is built and the previous data stays.
		Mounts mounts = app().api().mounts().get();
		Bookmarks bookmarks = app().api().self().bookmarks().get();
		Map<String, Object> cfg = app().api().self().appConfig().get();

		MountsData mountsData = new MountsData();
		mountsData.mounts = mounts;
		mountsData.bookmarks = bookmarks;
		mountsData.cfg = cfg;

		return mountsData;
	}

	private static class ListMountsTask extends
			BradalinContextTask<BaseMountListFragment, Void, MountsData> {

		public ListMountsTask(BaseMountListFragment parent) {
			super(parent, (BradalinActivity) parent.getActivity());

			// The progress indicator is shown only when there is nothing to display yet, such as a
			// first load with no restored state.
			showProgress = parent.items.isEmpty();
		}

		@Override
		protected MountsData doWork(Void... params) throws Exception {
			BaseMountListFragment parent = contextEx();
			// Runs off the main thread and returns the fetched data to onSuccess.
			return parent.list();
		}

		@Override
		protected void onSuccess(MountsData data) {
			BaseMountListFragment parent = contextEx();
			// Delivers the new data, which replaces items and refreshes the list.
			parent.setMountsData(data);
		}

		@Override
		protected void onError(Exception e) {
			BaseMountListFragment parent = contextEx();

			// An IO error is handled as a lost connection. The activity is told, if it listens, and
			// no error toast is shown.
			if (ApiErrors.cause(e) == ApiErrors.IO) {
				Log.i(TAG, "IO error: showing offline files only.");
				
				if (parent.getActivity() instanceof OnNetworkStateChanged) {
					((OnNetworkStateChanged) parent.getActivity()).onNetworkError();
				}
			} else {
				// Any other failure is logged and reported to the user with a toast, and the
				// current list is kept.
				Log.w(TAG, "Failed to fetch mounts.", e);
				parent.app().toast(parent.getActivity(), R.string.list_mounts_error);
			}
		}
	}
}
