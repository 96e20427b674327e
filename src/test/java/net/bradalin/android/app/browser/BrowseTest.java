package net.bradalin.android.app.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.bradalin.android.app.AppHost;
import net.bradalin.app.R;

/**
 * Browsing the mount list and folders, on a tall screen so that more rows are laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BrowseTest {
    @Rule
    public AppHost host = new AppHost();

    private String text(int id) {
        return host.current().getString(id);
    }

    @Test
    public void mountListShowsEveryGroupAndTheExpiryWarning() throws Exception {
        // An expiry 36 hours ahead is shown as a one-day warning.
        host.server.validUntil = System.currentTimeMillis() + 36L * 3600 * 1000;
        host.signIn();
        host.await("the expiry warning", () -> host.texts().contains(
                host.current().getResources().getQuantityString(R.plurals.warning_expiration_days, 1, 1L)));
        // Each group of the mount list has a row.
        for (String s : new String[]{"My device", text(R.string.list_connect_dropbox), text(R.string.list_connect_google_drive),
                text(R.string.list_shared), text(R.string.list_offline_files), text(R.string.list_deleted_files),
                text(R.string.list_recent_files), text(R.string.list_jobs)}) {
            assertTrue(s, host.texts().contains(s));
        }
        // Disabled in the server's app config.
        assertFalse(host.texts().contains(text(R.string.list_connect_amazon)));
    }

    @Test
    public void browseIntoFoldersBackAndHome() throws Exception {
        // put writes into mount m1, listed as "My device"; the empty folder is made on disk
        // because put only writes files.
        host.put("Photos/2024/cat.txt", "meow");
        host.put("a.txt", "a");
        new File(host.server.mountDir("m1"), "Empty").mkdirs();
        host.signIn();
        host.click("My device");
        host.await("the root folder", () -> host.texts().contains("Photos") && host.texts().contains("a.txt"));
        host.click("Empty");
        host.await("the empty sign", () -> host.texts().contains(text(R.string.empty_files)));
        // Back to the root, from where Photos is opened.
        host.current().onBackPressed();
        host.click("Photos");
        host.await("Photos", () -> host.texts().contains("2024"));
        host.click("2024");
        host.await("2024", () -> host.texts().contains("cat.txt"));
        host.current().onBackPressed();
        // Back from 2024 leads to its parent, Photos, not to the root.
        host.await("back in Photos", () -> host.texts().contains("2024") && !host.texts().contains("cat.txt"));
        // Home from two folders deep returns to the mount's root.
        host.current().findViewById(R.id.home).performClick();
        host.await("home in the root folder", () -> host.texts().contains("a.txt"));
    }

    @Test
    public void overQuotaMountWarns() throws Exception {
        host.put("big.bin", "0123456789");
        // The 10-byte file against a total of 5 bytes puts the mount over quota.
        host.server.spaceTotal = 5;
        host.signIn();
        host.click("My device");

        host.await("the quota warning", () -> host.texts().contains(text(R.string.warning_over_quota)));
    }

    /** The names in the listing, in the order shown. */
    private java.util.List<String> names(String... candidates) {
        // A filtered copy keeps the order of host.texts(): texts [Sort, sub, a.txt, More] with
        // candidates sub and a.txt give [sub, a.txt].
        java.util.List<String> rv = new java.util.ArrayList<>(host.texts());
        rv.retainAll(java.util.Arrays.asList(candidates));
        return rv;
    }

    @Test
    public void sortIsKeptForTheFolder() throws Exception {
        // Sizes are a.txt 3 bytes, b.txt 2, c.txt 1, so size order is the reverse of name order;
        // the folder sub comes first in both.
        host.put("dir/b.txt", "bb");
        host.put("dir/c.txt", "c");
        host.put("dir/a.txt", "aaa");
        host.put("dir/sub/x", "x");
        host.signIn();
        host.click("My device");
        host.click("dir");
        host.await("the names in order", () -> names("sub", "a.txt", "b.txt", "c.txt").equals(java.util.Arrays.asList("sub", "a.txt", "b.txt", "c.txt")));

        shadowOf(host.current()).clickMenuItem(R.id.menu_sort);
        host.click(text(R.string.sort_size));
        host.click(text(R.string.sort_ok));
        host.await("sorted by size", () -> names("sub", "a.txt", "b.txt", "c.txt").equals(java.util.Arrays.asList("sub", "c.txt", "b.txt", "a.txt")));

        // Leaving the folder and opening it again must keep the size order.
        host.current().onBackPressed();
        host.click("dir");
        host.await("still by size", () -> names("sub", "a.txt", "b.txt", "c.txt").equals(java.util.Arrays.asList("sub", "c.txt", "b.txt", "a.txt")));
    }

    @Test
    public void gridViewShowsThumbnailsAndIsKept() throws Exception {
        // A real PNG, so that a thumbnail can be drawn from it.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(600, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        File pic = new File(host.server.mountDir("m1"), "pics/p.png");
        pic.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(image, "png", pic);
        host.signIn();
        host.click("My device");
        host.click("pics");
        host.await("p.png", () -> host.texts().contains("p.png"));

        shadowOf(host.current()).clickMenuItem(R.id.menu_viewmode);
        RecyclerView list = host.current().findViewById(R.id.filelist);
        // Grid mode, with the file's single cell showing a loaded thumbnail.
        host.await("the thumbnail", () -> list.getLayoutManager() instanceof GridLayoutManager
                && list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.thumb).getVisibility() == View.VISIBLE
                && ((ImageView) list.getChildAt(0).findViewById(R.id.thumb)).getDrawable() != null);

        // Leaving and reopening pics keeps the grid.
        host.current().onBackPressed();
        host.click("pics");
        host.await("the grid again", () -> ((RecyclerView) host.current().findViewById(R.id.filelist)).getLayoutManager() instanceof GridLayoutManager
                && host.texts().contains("p.png"));
    }

    /** Submits a query, as the search field's system search does. */
    private void search(String query) {
        host.start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query).setClass(host.current(), BrowserActivity.class));
        host.pump();
    }

    @Test
    public void searchAllMountsOrTheFolder() throws Exception {
        // plan-a and plan-b are in m1, plan-c in s1.
        host.put("plans/plan-a.txt", "a");
        host.put("plan-b.txt", "b");
        Files.writeString(new File(host.server.mountDir("s1"), "plan-c.txt").toPath(), "c");
        host.signIn();
        search("plan");
        // Searched from the mount list, the query covers every mount: 3 hits.
        host.await("hits on both mounts", () -> names("plan-a.txt", "plan-b.txt", "plan-c.txt").size() == 3);

        host.backTo("My device");
        host.click("My device");
        host.click("plans");
        host.await("plans", () -> host.texts().contains("plan-a.txt"));
        search("plan");
        // Searched inside plans, only hits in that folder show, so plan-b at the root and the
        // folder itself are left out.
        host.await("the hits in the folder", () -> !host.texts().contains("plans") && host.texts().contains("plan-a.txt"));
        assertFalse(host.texts().contains("plan-b.txt"));
    }

    @Test
    public void recentFilesNewestFirst() throws Exception {
        // old.txt last changed an hour ago, new.txt now.
        host.put("old.txt", "o").setLastModified(System.currentTimeMillis() - 3600_000);
        host.put("docs/new.txt", "n");
        host.signIn();
        host.click(text(R.string.list_recent_files));
        host.await("newest first", () -> names("old.txt", "new.txt").equals(java.util.Arrays.asList("new.txt", "old.txt")));
    }

    @Test
    public void sharedWithMeOpensTheSharedMount() throws Exception {
        host.signIn();
        host.click(text(R.string.list_shared));
        // A shared mount the stub server offers, holding welcome.txt.
        host.click("Holiday photos");
        host.await("the shared files", () -> host.texts().contains("welcome.txt"));
    }

    @Test
    public void trashUndeletesIntoItsFolder() throws Exception {
        File f = host.put("docs/gone.txt", "g");
        // Deleted on the server by another client, so the file is in the trash before the app
        // signs in.
        host.otherClient().mounts().mount("m1").files().delete("/docs/gone.txt", null);
        assertFalse(f.exists());
        host.signIn();
        host.click(text(R.string.list_deleted_files));
        host.longClick("gone.txt");
        host.contextAction(R.id.menu_undelete);
        host.await("the file back", f::exists);
    }

    @Test
    public void bookmarkedFolderShowsOnTheMountList() throws Exception {
        host.put("Projects/p.txt", "p");
        host.signIn();
        host.click("My device");
        host.click("Projects");
        host.await("Projects", () -> host.texts().contains("p.txt"));
        host.current().findViewById(R.id.bookmark).performClick();
        // Checked on the server through another client, not in the app's own list.
        host.await("the bookmark on the server", () -> host.otherClient().self().bookmarks().get().bookmarks.size() == 1);
        host.backTo(text(R.string.list_bookmarks));
        // The bookmark row may already be shown; otherwise the bookmarks row is tapped to list it.
        if (!host.texts().contains("Projects")) {
            host.click(text(R.string.list_bookmarks));
        }
        host.click("Projects");
        host.await("the bookmarked folder", () -> host.texts().contains("p.txt"));
    }

    private boolean shows(int id) {
        // Whether an action in the contextual bar's menu is visible.
        return ((Toolbar) host.current().findViewById(R.id.contextbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void selectionOffersWhatItAllows() throws Exception {
        host.put("a.txt", "a");
        host.put("b.txt", "b");
        host.signIn();
        host.click("My device");
        host.longClick("a.txt");
        host.await("the contextual bar", () -> host.current().findViewById(R.id.contextbar).getVisibility() == View.VISIBLE);
        // One own file selected: every file action is offered, but not receive.
        for (int id : new int[]{R.id.menu_download, R.id.menu_copy, R.id.menu_move, R.id.menu_delete, R.id.menu_copy_offline,
                R.id.menu_rename, R.id.menu_share}) {
            assertTrue(shows(id));
        }
        assertFalse(shows(R.id.menu_receive));
        host.click("b.txt");
        // Two selected: rename and share are gone, move stays.
        host.await("two selected", () -> !shows(R.id.menu_rename));
        assertFalse(shows(R.id.menu_share));
        assertTrue(shows(R.id.menu_move));

        // Back ends the selection.
        host.current().onBackPressed();
        host.backTo(text(R.string.list_shared));
        host.click(text(R.string.list_shared));
        host.click("Holiday photos");
        host.longClick("welcome.txt");
        // The shared mount is read only: no delete or move, but copy is still offered.
        host.await("read only", () -> host.current().findViewById(R.id.contextbar).getVisibility() == View.VISIBLE && !shows(R.id.menu_delete));
        assertFalse(shows(R.id.menu_move));
        assertTrue(shows(R.id.menu_copy));
    }
}
