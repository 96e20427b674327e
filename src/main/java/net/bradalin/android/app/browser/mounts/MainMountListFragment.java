/*
 * Builds the main list of places: a bookmarks group, the device mounts in sorted order, an
 * expandable group of third-party connectors filtered by the app config, and fixed shared,
 * offline, deleted, recent and jobs entries. The list(MountsData) override does more than build
 * rows. It caches the config for the settings menu and starts a background subscription expiration
 * check. On first run it may show the media upload intro, and it then clears the first-timer flag.
 * Clicks on the extra entries go to the hosting activity through OnExtendedMountListItemClicked.
 * Whether the connector group is expanded is kept in connectMoreExpanded and carried across
 * recreation in the instance-state bundle.
 */
package net.bradalin.android.app.browser.mounts;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bradalin.android.app.browser.dialogs.MediaUploadIntroDialogFragment;
import net.bradalin.android.app.settings.SettingsActivity;
import net.bradalin.android.foundation.util.ApiErrors;
import net.bradalin.android.foundation.util.BradalinContextTask;
import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public class MainMountListFragment extends BaseMountListFragment {

    private static final String TAG = MainMountListFragment.class.getName();

    private static final String STATE_CONNECT_MORE_EXPANDED = TAG + ".STATE_CONNECT_MORE_EXPANDED";

    /**
     * Cast from the hosting activity in onCreate; it is null before that.
     */
    OnExtendedMountListItemClicked onExtendedMountListItemClicked;

    /**
     * Config from the last attached list() call; the settings menu item does nothing while this is
     * still null.
     */
    Map<String, Object> appConfig;

    /**
     * A warning is shown only when the days remaining are at least 0 and below this value, so 0, 1
     * or 2.
     */
    private static final long EXPIRATION_THRESHOLD_DAYS = 3;

    /**
     * Set only by a successful check, so a failed check is started again on the next list() call.
     */
    boolean expirationChecked = false;

    /**
     * Restored in onCreate, saved in onSaveInstanceState, updated by ConnectMoreItem clicks and
     * forced to true on first run.
     */
    protected boolean connectMoreExpanded = false;

    /**
     * Reads the current subscription and turns its validUntil into whole days remaining; -1 means
     * there is no subscription or no Long date.
     */
    protected static class ExpirationCheckTask extends BradalinContextTask<MainMountListFragment, Void, Long> {
        public ExpirationCheckTask(MainMountListFragment parent) {
            super(parent, parent.tasks());
        }

        @Override
        protected Long doWork(Void... params) throws Exception {
            MainMountListFragment parent = contextEx();

            Map<String, Object> s = parent.app().api().subscription().current();

            if (s == null) {
                return (long) -1;
            } else {
                Object v = s.get("validUntil");

                if (v == null || !(v instanceof Long)) {
                    return (long) -1;
                } else {
                    // The millisecond difference is divided down to days, with integer division
                    // truncating toward zero; 2.5 days ahead (216,000,000 ms) gives 2, and 12
                    // hours past expiry (-43,200,000 ms) also gives 0.
                    return ((((Long) v) - (new Date()).getTime()) / 1000 / 60 / 60 / 24);
                }
            }
        }

        @Override
        protected void onSuccess(Long result) {
            MainMountListFragment parent = contextEx();

            long v = result;

            // Negative values, including the -1 sentinel, show nothing; the plural form is picked
            // by (int) v and v is also the format argument.
            if (v >= 0 && v < EXPIRATION_THRESHOLD_DAYS) {
                parent.app().snack(parent.getView(), parent.getResources().getQuantityString(R.plurals.warning_expiration_days, (int) v, v), 0);
            }

            parent.expirationChecked = true;
        }

        /**
         * Failures are dropped without a message; expirationChecked stays false.
         */
        @Override
        protected void onError(Exception err) {

        }
    }

    /**
     * Defaults to enabled when there is no config or no "external" map; once "external" exists, a
     * place is enabled only if its entry exists and its "enabled" value is true, so {dropbox:
     * {enabled: true}} enables "dropbox" and disables "oneDrive". A bad cast, or a missing
     * "enabled" unboxed from null, lands in the catch.
     */
    private boolean is3rdPartyPlaceEnabled(Map<String, Object> appConfig, String origin) {
        boolean enabled = true;

        if (appConfig != null) {
            try {
                HashMap external = (HashMap) appConfig.get("external");

                if (external != null) {
                    HashMap place = (HashMap) external.get(origin);

                    if (place != null && ((Boolean) place.get("enabled"))) {
                        enabled = true;
                    }
                    else {
                        enabled = false;
                    }
                }
            }
            catch (Exception e) {
                Log.w(TAG, "Exception while parsing app config.", e);

                // A parsing error keeps the place enabled only when ApiErrors.cause returns
                // NOTFOUND; any other cause hides it.
                if (ApiErrors.cause(e) != ApiErrors.NOTFOUND) {
                    enabled = false;
                }
            }
        }

        return enabled;
    }

    /**
     * Builds rows only while attached to an activity and otherwise returns an empty list; the
     * order of adds is the display order.
     */
    @Override
    protected List<MountListItem> list(MountsData data) {
        ArrayList<MountListItem> rv = new ArrayList<>();

        if (getActivity() != null) {
            ArrayList<MountListItem> bookmarkItems = new ArrayList<>();
            // Bookmarks whose mountId has no matching mount in data are left out.
            for (Bookmarks.Bookmark b : data.bookmarks.bookmarks) {
                Mounts.Mount m = data.findMount(b.mountId);
                if (m != null) {
                    bookmarkItems.add(new BookmarkItem(b, m));
                }
            }
            if (!bookmarkItems.isEmpty()) {
                // The group receives rv itself as its peer list.
                BookmarksItem bookmarks = new BookmarksItem(bookmarkItems, rv);
                rv.add(bookmarks);

                // The expanded state comes from stored preferences.
                bookmarks.setExpanded(app().prefs().getBookmarksOpen());
            }

            ArrayList<DeviceItem> deviceItems = new ArrayList<>();
            for (Mounts.Mount m : data.mounts.mounts) {
                // Only mounts whose type is "device" become rows; a null type would throw here.
                if (m.type.equals("device")) {
                    deviceItems.add(new DeviceItem(m));
                }
            }
            Collections.sort(deviceItems, new DeviceItemComparator());
            rv.addAll(deviceItems);

            ArrayList<MountListItem> connectorItems = new ArrayList<>();

            // The config keys are camel case while the origin handed to connect() is lower case,
            // so "googleDrive" is checked but "googledrive" is sent.
            if (is3rdPartyPlaceEnabled(data.cfg, "dropbox")) {
                connectorItems.add(new ConnectorItem(R.string.list_connect_dropbox, R.drawable.ic_list_dropbox, getResources().getString(R.string.list_connect_dropbox), "dropbox"));
            }
            if (is3rdPartyPlaceEnabled(data.cfg, "googleDrive")) {
                connectorItems.add(new ConnectorItem(R.string.list_connect_google_drive, R.drawable.ic_list_google_drive, getResources().getString(R.string.list_connect_google_drive), "googledrive"));
            }
            if (is3rdPartyPlaceEnabled(data.cfg, "cloudDrive")) {
                connectorItems.add(new ConnectorItem(R.string.list_connect_amazon, R.drawable.ic_list_amazon, getResources().getString(R.string.list_connect_amazon), "clouddrive"));
            }
            if (is3rdPartyPlaceEnabled(data.cfg, "oneDrive")) {
                connectorItems.add(new ConnectorItem(R.string.list_connect_onedrive, R.drawable.ic_list_onedrive, getResources().getString(R.string.list_connect_onedrive), "onedrive"));
            }

            // The group is added only when at least one connector passed its config check.
            if (connectorItems.size() > 0) {
                ConnectMoreItem connectMore = new ConnectMoreItem(connectorItems, rv);

                rv.add(connectMore);

                // On first run the group opens, and the field is set too so the open state is
                // saved with instance state.
                if (app().prefs().getFirstTimer()) {
                    connectMoreExpanded = true;
                    connectMore.setExpanded(connectMoreExpanded);
                }
            }


            rv.add(new SharedItem());

            rv.add(new OfflineItem());

            rv.add(new DeletedItem());

            rv.add(new RecentItem());

            rv.add(new JobsItem());

            appConfig = data.cfg;

            // A successful check therefore runs once per fragment instance.
            if (!expirationChecked) {
                tasks.add(new ExpirationCheckTask(this)).execute();
            }

            // The intro is shown on first run only if media upload is off; the dialog uses the
            // activity checked at the top.
            if (app.prefs().getFirstTimer()) {
                if (!app.prefs().isMediaUploadEnabled()) {
                    MediaUploadIntroDialogFragment f = MediaUploadIntroDialogFragment.create(data.mounts, data.cfg);
                    f.show(getActivity().getFragmentManager(), MediaUploadIntroDialogFragment.TAG);
                }
            }

            // Cleared on every attached run, so the first-run steps above happen on one list()
            // call only.
            app().prefs().setFirstTimer(false);
        }

        return rv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_CONNECT_MORE_EXPANDED, connectMoreExpanded);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            connectMoreExpanded = savedInstanceState.getBoolean(STATE_CONNECT_MORE_EXPANDED, false);
        }
        // Throws ClassCastException if the hosting activity does not implement
        // OnExtendedMountListItemClicked.
        onExtendedMountListItemClicked = (OnExtendedMountListItemClicked) getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any existing items before this fragment's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.mount_browser_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        // The SearchView uses the searchable info of the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Before the first attached list() call, settings cannot open, yet the click still
                // counts as handled.
                if (appConfig != null) {
                    SettingsActivity.start(getActivity(), appConfig, mountsData.mounts);
                }

                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * A child row under the connect-more group; a click passes the display name and lower-case
     * origin to the activity.
     */
    protected class ConnectorItem extends ResourceMountListItem {

        String origin;
        String name;

        public ConnectorItem(int titleId, int iconId, String name, String origin) {
            super(titleId, iconId, R.layout.item_mount_list_child);
            this.origin = origin;
            this.name = name;
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.connect(name, origin);
        }

        @Override
        public int getType() {
            return TYPE_CHILD;
        }
    }

    protected class ConnectMoreItem extends ExpandableItem {
        public ConnectMoreItem(List<MountListItem> connectors, List<MountListItem> peers) {
            super(R.string.list_connect_more, R.drawable.ic_list_wifi, connectors, peers);
        }

        @Override
        public void onClick() {
            super.onClick();

            // Copies the state after super.onClick() has changed it, so the saved state follows
            // the group.
            connectMoreExpanded = expanded;
        }
    }

    /**
     * Keeps the icon and title views from the last bind so that a click can hand them to the
     * activity; they are null until the first bind.
     */
    protected class RecentItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public RecentItem() {
            super(R.string.list_recent_files, R.drawable.ic_list_schedule, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.recent(iv, tv);
        }

        @Override
        public int getType() {
            // The top-level row, shared by the fixed entries.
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

    /**
     * Same pattern as RecentItem, with the click forwarded to deleted().
     */
    protected class DeletedItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public DeletedItem() {
            super(R.string.list_deleted_files, R.drawable.ic_list_delete, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.deleted(iv, tv);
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

    /**
     * Same pattern as RecentItem, with the click forwarded to offline().
     */
    protected class OfflineItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public OfflineItem() {
            super(R.string.list_offline_files, R.drawable.ic_list_offline_files, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            onExtendedMountListItemClicked.offline(iv, tv);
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


    protected class JobsItem extends ResourceMountListItem {
        ImageView iv;
        TextView tv;

        public JobsItem() {
            super(R.string.list_jobs, R.drawable.ic_list_jobs, R.layout.item_mount_list_toplevel);
        }

        @Override
        public void onClick() {
            // Also passes the mounts held by the base fragment in mountsData.
            onExtendedMountListItemClicked.jobs(mountsData.mounts, iv, tv);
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

    /**
     * Implemented by the hosting activity; each method receives the row's views or the connector
     * details.
     */
    public interface OnExtendedMountListItemClicked {
        void offline(ImageView iv, TextView tv);

        void recent(ImageView iv, TextView tv);

        void deleted(ImageView iv, TextView tv);

        void jobs(Mounts mounts, ImageView iv, TextView tv);

        void connect(String name, String origin);
    }
}
