/*
 * Shows a chooser dialog for sharing a file target, listing up to two built-in entries (internal
 * folder, clipboard) followed by external apps that handle a plain-text ACTION_SEND intent. A
 * factory method stores the target and a receive flag in the arguments. onCreate reads them back
 * and grabs the PackageManager, which ShareAppsAdapter then uses to build its item list when
 * onCreateDialog runs. Tapping an item runs that item's ShareHandler, which forwards the target
 * (and, for apps, an explicit intent) to ShareDialogCallbacks resolved in onAttachDo from the
 * target fragment or the activity. The receive flag picks between the receiver and link callbacks
 * throughout.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class ShareAppsDialogFragment extends BradalinDialogFragment<BradalinApp> {

    public static final String TAG = ShareAppsDialogFragment.class.getName();

    /**
     * Argument keys are prefixed with the class name so they cannot clash with other keys in the
     * same Bundle.
     */
    public final static String ARG_TARGET = TAG + ".ARG_TARGET";
    public final static String ARG_RECEIVE = TAG + ".ARG_RECEIVE";

    ShareAppsAdapter adapter;
    ShareDialogCallbacks callbacks;
    PackageManager pm;

    FilesProvider.FFile target;
    boolean receive;

    /**
     * Builds the explicit intent only for app entries (those with a DisplayResolveInfo); the
     * internal and clipboard entries get a null intent, which their handlers ignore or pass on as
     * null.
     */
    private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            ShareAppsAdapter.Item item = (ShareAppsAdapter.Item) adapter.getItem(which);
            Intent intent = null;
            if (item.dri != null) {
                intent = item.dri.intent();
            }

            item.handler.share(dialog, intent);

            dialog.dismiss();
        }
    };

    /**
     * Handler for app entries; in receive mode the chosen intent goes to onShareReceiver,
     * otherwise to onShareLink.
     */
    private ShareHandler externalAppShare = new ShareHandler() {
        @Override
        public void share(DialogInterface dlg, Intent intent) {
            if (ShareAppsDialogFragment.this.receive) {
                ShareAppsDialogFragment.this.callbacks.onShareReceiver(ShareAppsDialogFragment.this.target, intent);
            } else {
                ShareAppsDialogFragment.this.callbacks.onShareLink(ShareAppsDialogFragment.this.target, intent);
            }
        }
    };

    private ShareHandler internalFolderShare = new ShareHandler() {
        @Override
        public void share(DialogInterface dlg, Intent intent) {
            ShareAppsDialogFragment.this.callbacks.onShareInternal(ShareAppsDialogFragment.this.target);
        }
    };

    /**
     * Calls the same two callbacks as the external app handler but always with a null intent,
     * which is the only thing that sets a clipboard choice apart from an app choice on the
     * callback side.
     */
    private ShareHandler clipboardShare = new ShareHandler() {
        @Override
        public void share(DialogInterface dlg, Intent intent) {
            if (ShareAppsDialogFragment.this.receive) {
                ShareAppsDialogFragment.this.callbacks.onShareReceiver(ShareAppsDialogFragment.this.target, null);
            } else {
                ShareAppsDialogFragment.this.callbacks.onShareLink(ShareAppsDialogFragment.this.target, null);
            }
        }
    };

    /**
     * Sets the caller as target fragment so onAttachDo can pick it up as the callbacks receiver.
     */
    public static ShareAppsDialogFragment createForLink(Fragment fragment, FilesProvider.FFile target) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, target);
        args.putBoolean(ARG_RECEIVE, false);
        ShareAppsDialogFragment rv = new ShareAppsDialogFragment();
        rv.setArguments(args);
        rv.setTargetFragment(fragment, 0);
        return rv;
    }

    public static ShareAppsDialogFragment createForReceiver(Fragment fragment, FilesProvider.FFile target) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, target);
        args.putBoolean(ARG_RECEIVE, true);
        ShareAppsDialogFragment rv = new ShareAppsDialogFragment();
        rv.setArguments(args);
        rv.setTargetFragment(fragment, 0);
        return rv;
    }

    /**
     * No target fragment is set here, so onAttachDo falls back to the hosting activity for
     * callbacks; the receive flag is stored as false, giving link mode.
     */
    public static ShareAppsDialogFragment createForLink(Activity activity, FilesProvider.FFile target) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TARGET, target);
        args.putBoolean(ARG_RECEIVE, false);
        ShareAppsDialogFragment rv = new ShareAppsDialogFragment();
        rv.setArguments(args);
        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // receive defaults to false, so a missing flag means link mode.
        target = (FilesProvider.FFile) args.getSerializable(ARG_TARGET);
        receive = args.getBoolean(ARG_RECEIVE, false);

        // pm must be set here because the adapter constructor, reached from onCreateDialog after
        // onCreate, queries it.
        pm = getActivity().getPackageManager();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    protected void onAttachDo(Context activity) {
        // The target fragment wins over the activity; if neither implements ShareDialogCallbacks,
        // callbacks stays null.
        if (getTargetFragment() instanceof ShareDialogCallbacks) {
            callbacks = (ShareDialogCallbacks) getTargetFragment();
        } else if (activity instanceof ShareDialogCallbacks) {
            callbacks = (ShareDialogCallbacks) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) {
            callbacks.onShareCancel();
        }
        dialog.dismiss();
    }

    private Dialog dialog() {
        // This local intent only serves to discover apps that accept plain-text sends; it is
        // unrelated to the target field of the same name.
        Intent target = new Intent();
        target.setAction(android.content.Intent.ACTION_SEND);
        target.setType("text/plain");

        adapter = new ShareAppsAdapter(getActivity(), target);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder
                .setTitle(R.string.share_title)
                .setAdapter(adapter, itemClickListener);

        return builder.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the whole item list once, in the constructor, so the list does not change while the
     * dialog is shown.
     */
    protected class ShareAppsAdapter extends BaseAdapter {

        /**
         * Activities whose class name starts with this prefix are left out of the app entries.
         */
        private static final String IGNORE_PREFIX = "net.bradalin";

        private final Intent mIntent;
        private final LayoutInflater mInflater;
        private List<Item> mList;

        public ShareAppsAdapter(Context context, Intent intent) {
            // A copy with no component is kept as the base that DisplayResolveInfo.intent() later
            // clones and points at one activity.
            mIntent = new Intent(intent);
            mIntent.setComponent(null);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            List<ResolveInfo> rList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (rList != null) {
                int N = rList.size();
                if (N > 0) {

                    // Keeps only the leading run of entries that match the first one's priority
                    // and isDefault; at the first mismatch every remaining entry is removed.
                    // Example: priorities [5, 5, 0, 5] stop at index 2 and leave two entries; the
                    // inner loop leaves i equal to N, ending the outer loop.
                    ResolveInfo r0 = rList.get(0);
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = rList.get(i);
                        if (r0.priority != ri.priority ||
                                r0.isDefault != ri.isDefault) {
                            while (i < N) {
                                rList.remove(i);
                                N--;
                            }
                        }
                    }

                    // Sorting by display name puts equal labels next to each other, which the
                    // grouping pass below relies on.
                    if (N > 1) {
                        ResolveInfo.DisplayNameComparator rComparator =
                                new ResolveInfo.DisplayNameComparator(pm);
                        Collections.sort(rList, rComparator);
                    }

                    // mList is only created when at least one activity resolves; getCount treats a
                    // null list as empty.
                    mList = new ArrayList<>();

                    Activity activity = getActivity();

                    // The internal folder entry is offered only in link mode and only when the
                    // target's permMount flag is set.
                    if (!ShareAppsDialogFragment.this.receive && ShareAppsDialogFragment.this.target.permMount) {
                        mList.add(new Item(
                                activity.getResources().getDrawable(R.drawable.ic_share_internal),
                                activity.getResources().getString(R.string.share_internal),
                                ShareAppsDialogFragment.this.internalFolderShare
                        ));
                    }

                    // The clipboard entry needs permReceive in receive mode or permLink in link
                    // mode; the app entries are built only inside this branch, so they appear only
                    // together with the clipboard entry.
                    if ((
                            ShareAppsDialogFragment.this.receive && ShareAppsDialogFragment.this.target.permReceive
                    ) || (
                            !ShareAppsDialogFragment.this.receive && ShareAppsDialogFragment.this.target.permLink
                    )) {
                        mList.add(new Item(
                                activity.getResources().getDrawable(R.drawable.ic_share_clipboard),
                                activity.getResources().getString(R.string.share_clipboard),
                                ShareAppsDialogFragment.this.clipboardShare
                        ));

                        // Group consecutive entries of rList by label and generate items for each group.
                        r0 = rList.get(0);
                        // Walks the sorted list once, closing a group whenever the label changes.
                        // Example: labels [A, A, B] close group 0..1 at i = 2, and the final call
                        // handles 2..2. A null label falls back to the package name.
                        int start = 0;
                        CharSequence r0Label = r0.loadLabel(pm);
                        for (int i = 1; i < N; i++) {
                            if (r0Label == null) {
                                r0Label = r0.activityInfo.packageName;
                            }
                            ResolveInfo ri = rList.get(i);
                            CharSequence riLabel = ri.loadLabel(pm);
                            if (riLabel == null) {
                                riLabel = ri.activityInfo.packageName;
                            }
                            if (!riLabel.equals(r0Label)) {
                                processGroup(rList, start, i - 1, r0, r0Label);
                                r0 = ri;
                                r0Label = riLabel;
                                start = i;
                            }
                        }
                        // Process last group in the list.
                        processGroup(rList, start, N - 1, r0, r0Label);
                    }
                }
            }
        }

        /**
         * A single-entry group gets just its label. For a larger group, the application label of
         * each entry becomes extra info when every one is present and distinct; otherwise the
         * package name is used for all. Example: two "Send" activities from apps X and Y get X and
         * Y; two from app X get their package names.
         */
        private void processGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo ro,
                                  CharSequence roLabel) {
            // Process labels from start to end
            int num = end - start + 1;
            if (num == 1) {
                // check if we should strip our own name
                if (!ro.activityInfo.name.startsWith(IGNORE_PREFIX)) {
                    // No duplicate labels. Use label for entry at start
                    mList.add(new Item(
                            new DisplayResolveInfo(ro, roLabel, null, null),
                            ShareAppsDialogFragment.this.externalAppShare
                    ));
                }
            } else {
                boolean usePkg = false;
                CharSequence startApp = ro.activityInfo.applicationInfo.loadLabel(pm);
                if (startApp == null) {
                    usePkg = true;
                }
                if (!usePkg) {
                    // Use HashSet to track duplicates
                    HashSet<CharSequence> duplicates =
                            new HashSet<CharSequence>();
                    duplicates.add(startApp);
                    for (int j = start + 1; j <= end; j++) {
                        ResolveInfo jRi = rList.get(j);
                        CharSequence jApp = jRi.activityInfo.applicationInfo.loadLabel(pm);
                        if ((jApp == null) || (duplicates.contains(jApp))) {
                            usePkg = true;
                            break;
                        } else {
                            duplicates.add(jApp);
                        }
                    }
                    duplicates.clear();
                }
                for (int k = start; k <= end; k++) {
                    ResolveInfo add = rList.get(k);
                    // Own activities are dropped only at this point, so they still count in the
                    // duplicate check above.
                    if (!add.activityInfo.name.startsWith(IGNORE_PREFIX)) {
                        if (usePkg) {
                            // Use package name for all entries from start to end
                            mList.add(new Item(
                                    new DisplayResolveInfo(add, roLabel, add.activityInfo.packageName, null),
                                    ShareAppsDialogFragment.this.externalAppShare
                            ));
                        } else {
                            // Use application name for all entries from start to end
                            mList.add(new Item(
                                    new DisplayResolveInfo(add, roLabel, add.activityInfo.applicationInfo.loadLabel(pm), null),
                                    ShareAppsDialogFragment.this.externalAppShare
                            ));
                        }
                    }
                }
            }

        }

        @Override
        public int getCount() {
            // mList is null when the query found no activities.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list provides one and only inflates a new row
            // otherwise.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.frag_share_apps_item, parent, false);
            }

            bindView(view, mList.get(position));

            return view;
        }

        private void bindView(View view, Item item) {
            TextView text = (TextView) view.findViewById(R.id.app_name);
            ImageView icon = (ImageView) view.findViewById(R.id.app_icon);

            // App icons are loaded on first bind and cached in the DisplayResolveInfo, so later
            // binds of the same row skip loadIcon.
            if (item.dri != null) {
                text.setText(item.dri.displayLabel);
                if (item.dri.displayIcon == null) {
                    item.dri.displayIcon = item.dri.ri.loadIcon(pm);
                }
                icon.setImageDrawable(item.dri.displayIcon);
            } else {
                text.setText(item.label);
                icon.setImageDrawable(item.icon);
            }
        }

        /**
         * An item is either backed by a DisplayResolveInfo (app entry) or carries its own icon and
         * label (built-in entry); bindView and the click listener check dri to tell them apart.
         */
        public class Item {
            Drawable icon;
            CharSequence label;
            ShareHandler handler;

            DisplayResolveInfo dri;

            public Item(DisplayResolveInfo dri, ShareHandler handler) {
                this.dri = dri;
                this.handler = handler;
            }

            public Item(Drawable drawable, String label, ShareHandler handler) {
                this.icon = drawable;
                this.label = label;
                this.handler = handler;
            }
        }

        public class DisplayResolveInfo {
            ResolveInfo ri;
            CharSequence displayLabel;
            Drawable displayIcon;
            CharSequence extendedInfo;
            Intent origIntent;

            DisplayResolveInfo(ResolveInfo ri, CharSequence displayLabel, CharSequence extendedInfo, Intent origIntent) {
                this.ri = ri;
                this.displayLabel = displayLabel;
                this.extendedInfo = extendedInfo;
                this.origIntent = origIntent;
            }

            /**
             * Clones origIntent when present, else the adapter's component-less base, then makes
             * it explicit by setting the component from the activity's package and class name.
             * Every DisplayResolveInfo built here passes a null origIntent, so the base is used.
             */
            public Intent intent() {
                if (ri == null) {
                    return null;
                }

                Intent intent = new Intent(origIntent != null ? origIntent : mIntent);

                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT |
                        Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                ActivityInfo ai = ri.activityInfo;
                ComponentName cn = new ComponentName(ai.applicationInfo.packageName, ai.name);
                intent.setComponent(cn);

                return intent;
            }
        }

    }

    /**
     * One implementation per kind of entry; the dialog passes itself and the intent, or null for
     * built-in entries.
     */
    private interface ShareHandler {
        void share(DialogInterface dlg, Intent intent);
    }

    /**
     * Implemented by the target fragment or the hosting activity; see onAttachDo.
     */
    public interface ShareDialogCallbacks {
        void onShareLink(FilesProvider.FFile f, Intent intent);

        void onShareReceiver(FilesProvider.FFile f, Intent intent);

        void onShareFailed(Exception e);

        void onShareCancel();

        void onShareInternal(FilesProvider.FFile f);
    }
}
