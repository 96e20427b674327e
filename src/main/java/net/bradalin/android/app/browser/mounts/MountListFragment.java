/*
 * Builds a shorter list of places: bookmarks whose mounts exist, device mounts sorted by
 * DeviceItemComparator, and a shared entry. It has no connectors, fixed entries, config handling,
 * expiration check or first-run steps.
 */
package net.bradalin.android.app.browser.mounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bradalin.api.rest.v2.data.Bookmarks;
import net.bradalin.api.rest.v2.data.Mounts;

public class MountListFragment extends BaseMountListFragment {

    private static final String TAG = MountListFragment.class.getName();

    /**
     * Unlike the main list, it builds without checking that an activity is attached, yet it still
     * reads preferences through app().
     */
    @Override
    protected List<MountListItem> list(MountsData data) {
        ArrayList<MountListItem> rv = new ArrayList<>();

        ArrayList<MountListItem> bookmarkItems = new ArrayList<>();
        for (Bookmarks.Bookmark b : data.bookmarks.bookmarks) {
            Mounts.Mount m = data.findMount(b.mountId);
            if (m != null) {
                bookmarkItems.add(new BookmarkItem(b, m));
            }
        }
        if (!bookmarkItems.isEmpty()) {
            BookmarksItem bookmarks = new BookmarksItem(bookmarkItems, rv);
            rv.add(bookmarks);

            bookmarks.setExpanded(app().prefs().getBookmarksOpen());
        }

        ArrayList<DeviceItem> deviceItems = new ArrayList<>();
        for (Mounts.Mount m : data.mounts.mounts) {
            if (m.type.equals("device")) {
                deviceItems.add(new DeviceItem(m));
            }
        }
        Collections.sort(deviceItems, new DeviceItemComparator());
        rv.addAll(deviceItems);

        rv.add(new SharedItem());

        return rv;
    }
}
