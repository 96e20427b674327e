/*
 * Hosts one fragment container, R.id.list, and swaps a mount list or a file browser into it,
 * pushing each swap onto the back stack so that back and the toolbar's home button return to the
 * previous screen. onCreate installs the toolbar as the action bar, and onStart fills an empty
 * container with the mount list. Every browse overload and search end in the four-argument browse,
 * which packs a FilesProvider into fragment arguments. shared builds its fragment directly. The
 * mount list's show and hide callbacks switch the toolbar between a titled, bordered look and a
 * transparent, untitled one.
 */
package net.bradalin.android.app.browser;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.browser.files.FileBrowserFragment;
import net.bradalin.android.app.browser.files.bradalin.ShareBrowserFragment;
import net.bradalin.android.app.browser.mounts.BaseMountListFragment;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.app.files.MountPathFilesProvider;
import net.bradalin.android.app.files.SearchFilesProvider;
import net.bradalin.android.app.files.SharedFilesProvider;
import net.bradalin.android.app.util.TransitionTarget;
import net.bradalin.android.foundation.util.BradalinActivity;
import net.bradalin.android.foundation.util.TitleTransition;
import net.bradalin.api.rest.v2.data.Mounts;
import net.bradalin.app.R;

public abstract class BaseBrowserActivity extends BradalinActivity<BradalinApp>
		implements BaseMountListFragment.OnMountListItemClicked, BaseMountListFragment.OnMountListShow {

	private final static String TAG = BaseBrowserActivity.class.getName();

	/**
	 * Copied into the limit field of each SearchFilesProvider that search creates.
	 */
	private static final int MAX_SEARCH_HITS = 666;

	Toolbar toolbar;

	@Override
	public void onMountListShow() {
		// Undone by onMountListHide, which hides the title and makes the toolbar background
		// transparent again.
		toolbar.setBackgroundResource(R.drawable.bottom_border);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.app_name);
	}

	@Override
	public void onMountListHide() {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setBackgroundResource(android.R.color.transparent);
	}

	protected abstract BaseMountListFragment getMountListFragment();

	/**
	 * browse calls this on every navigation and sets fresh arguments on the result, so it should
	 * return a fragment that is not already attached.
	 */
	protected abstract FileBrowserFragment getFileListFragment();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setOverflowIcon(getResources().getDrawable(
				R.drawable.ic_bar_more, getTheme()));

		setSupportActionBar(toolbar);
		// The title stays hidden until onMountListShow turns it on.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(R.drawable.ic_bar_home);
	}

	public void mounts() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.list, getMountListFragment());
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Does nothing unless both views are non-null, so a caller that passes null views gets a plain
	 * replace with no shared-element animation and no ARG_TITLE. It must run on the same
	 * transaction before commit, because the shared elements are registered on that transaction.
	 */
	protected void setUpTransition(Fragment fragment,
			FragmentTransaction transaction, Bundle arguments, ImageView icon,
			TextView text) {

		if (icon != null && text != null) {
			text.setTransitionName(TransitionTarget.TRANSITION_TEXT);
			transaction.addSharedElement(text, TransitionTarget.TRANSITION_TEXT);
			arguments.putCharSequence(TransitionTarget.ARG_TITLE, text.getText());

			icon.setTransitionName(TransitionTarget.TRANSITION_ICON);
			transaction.addSharedElement(icon, TransitionTarget.TRANSITION_ICON);

			fragment.setSharedElementEnterTransition(new TitleTransition());
			fragment.setSharedElementReturnTransition(new TitleTransition());
		}
	}

	public void browse(FilesProvider provider, String scrollToFile,
			ImageView icon, TextView text) {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		FileBrowserFragment fragment = getFileListFragment();

		Bundle arguments = new Bundle();

		arguments.putSerializable(FileBrowserFragment.ARG_PROVIDER, provider);
		// The header icon comes from the provider's location, so each kind of provider chooses its
		// own icon.
		arguments.putInt(FileBrowserFragment.ARG_ICON, provider.location().icon);

		setUpTransition(fragment, ft, arguments, icon, text);

		// The three-argument overload passes null here, so ARG_FILE is present only when a scroll
		// target is given.
		if (scrollToFile != null) {
			arguments.putSerializable(FileBrowserFragment.ARG_FILE,
					scrollToFile);
		}

		fragment.setArguments(arguments);

		ft.replace(R.id.list, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void browse(FilesProvider provider, ImageView icon,
			TextView text) {
		browse(provider, null, icon, text);
	}

	@Override
	public void browse(Mounts.Mount mount, ImageView icon, TextView text) {
		browse(new MountPathFilesProvider(mount, "/"), icon, text);
	}

	@Override
	public void browse(Mounts.Mount mount, String filePath, ImageView icon, TextView text) {
		// filePath becomes the starting directory of the provider; no scroll target is set.
		browse(new MountPathFilesProvider(mount, filePath), icon, text);
	}

	public void search(String pattern, String mountId, String currentPath) {

		SearchFilesProvider provider = new SearchFilesProvider(pattern);

		provider.limit = MAX_SEARCH_HITS;
		// The pattern is passed to the constructor and also assigned to query.
		provider.query = pattern;
		provider.mountId = mountId;
		provider.path = currentPath;

		// With null views there is no transition and no title argument for the new fragment.
		browse(provider, null, null);
	}

	@Override
	public void shared(ImageView icon, TextView text) {
		SharedFilesProvider provider = new SharedFilesProvider(getResources()
				.getString(R.string.list_shared));
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Always uses ShareBrowserFragment rather than getFileListFragment, with a fixed share
		// icon instead of one taken from the provider's location.
		FileBrowserFragment fragment = new ShareBrowserFragment();

		Bundle arguments = new Bundle();

		arguments.putSerializable(ShareBrowserFragment.ARG_PROVIDER, provider);
		arguments.putInt(FileBrowserFragment.ARG_ICON, R.drawable.ic_bar_share);

		setUpTransition(fragment, ft, arguments, icon, text);

		fragment.setArguments(arguments);

		ft.replace(R.id.list, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			getFragmentManager().popBackStack();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	protected void onStart() {
		super.onStart();

		// The check prevents a second mount list from being stacked when the activity restarts
		// with its fragments already restored.
		if (getFragmentManager().findFragmentById(R.id.list) == null) {
			mounts();
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}
}
