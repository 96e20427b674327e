/*
 * In-process publish and subscribe for change, cancel and mount-removed events, carried as
 * LocalBroadcastManager intents with mount, path and optional extra strings. The broadcast methods
 * build and send an intent. The subscribe methods register a receiver that filters the intent and
 * forwards its extras to a callback, and return that receiver, which must later be passed to
 * unsubscribe. No subscribe method here listens for the cancel action.
 */
package net.bradalin.android.foundation.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ChangeMonitor {
    private static final String TAG = ChangeMonitor.class.getName();

    /**
     * Action and extra names are prefixed with the fully qualified class name held in TAG, which
     * keeps them distinct from other broadcasts in the app.
     */
    public static final String ACTION_CHANGE_BROADCAST = TAG + ".ACTION_CHANGE_BROADCAST";
    public static final String ACTION_CANCEL_BROADCAST = TAG + ".ACTION_CANCEL_BROADCAST";
    public static final String ACTION_MOUNT_REMOVED_BROADCAST = TAG + ".ACTION_MOUNT_REMOVED_BROADCAST";

    public static final String ARG_MOUNT = TAG + ".ARG_MOUNT";
    public static final String ARG_PATH = TAG + ".ARG_PATH";
    public static final String ARG_EXTRA = TAG + ".ARG_EXTRA";

    public interface ChangeCallback {
        void onChange(String mount, String path);
    }

    public interface MountRemovedCallback {
        void onMountRemoved(String mount);
    }

    private ChangeMonitor() {}

    /**
     * Sends ACTION_CHANGE_BROADCAST; delivery is asynchronous, so subscribers run later on the
     * main thread rather than inside this call.
     */
    static public void broadcastChange(Context ctx, String mount, String path, String extra) {

        Intent b = new Intent(ACTION_CHANGE_BROADCAST);
        b.putExtra(ARG_MOUNT, mount);
        b.putExtra(ARG_PATH, path);
        // The extra key is left out entirely when extra is null; no receiver in this class reads
        // it.
        if (extra != null) {
            b.putExtra(ARG_EXTRA, extra);
        }

        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(b);
    }

    static public void broadcastChange(Context ctx, String mount, String path) {
        broadcastChange(ctx, mount, path, null);
    }

    static public void broadcastMountRemoved(Context ctx, String mount) {

        Intent b = new Intent(ACTION_MOUNT_REMOVED_BROADCAST);
        b.putExtra(ARG_MOUNT, mount);

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(b);
    }

    static public void broadcastCancel(Context ctx, String mount, String path, String extra) {

        Intent b = new Intent(ACTION_CANCEL_BROADCAST);
        b.putExtra(ARG_MOUNT, mount);
        b.putExtra(ARG_PATH, path);
        if (extra != null) {
            b.putExtra(ARG_EXTRA, extra);
        }

        LocalBroadcastManager.getInstance(ctx).sendBroadcast(b);

    }


    static public BroadcastReceiver subscribeChanges(Context ctx, final ChangeCallback cb) {

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String mount = intent.getStringExtra(ARG_MOUNT);
                String path = intent.getStringExtra(ARG_PATH);

                // Intents without a mount or path are dropped silently, so a change broadcast with
                // a null mount or path never reaches the callback.
                if ((action != null) && (action.equals(ACTION_CHANGE_BROADCAST)) && (mount != null) && (path != null)) {
                    cb.onChange(mount, path);
                }
            }
        };

        LocalBroadcastManager.getInstance(ctx).registerReceiver(r, new IntentFilter(ACTION_CHANGE_BROADCAST));

        return r;
    }

    static public BroadcastReceiver subscribeMountRemoved(Context ctx, final MountRemovedCallback cb) {

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String mount = intent.getStringExtra(ARG_MOUNT);

                if ((action != null) && (action.equals(ACTION_MOUNT_REMOVED_BROADCAST)) && (mount != null)) {
                    cb.onMountRemoved(mount);
                }
            }
        };

        LocalBroadcastManager.getInstance(ctx).registerReceiver(r, new IntentFilter(ACTION_MOUNT_REMOVED_BROADCAST));

        return r;
    }

    /**
     * Filtered variant: it forwards only changes on the same mount whose path begins with the
     * given path, as a plain string prefix. For example, with path /photos a change at /photos or
     * /photos/a.jpg passes and one at /docs does not. The mount and path arguments must not be
     * null.
     */
    static public BroadcastReceiver subscribeChanges(Context ctx, final String mount, final String path, final ChangeCallback cb) {

        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String changeMount = intent.getStringExtra(ARG_MOUNT);
                String changePath = intent.getStringExtra(ARG_PATH);

                if (
                        (action != null) &&
                                (action.equals(ACTION_CHANGE_BROADCAST)) &&
                                (changeMount != null) &&
                                (changePath != null) &&
                                (mount.equals(changeMount)) &&
                                (changePath.startsWith(path))
                        ) {

                    cb.onChange(changeMount, changePath);
                }
            }
        };

        LocalBroadcastManager.getInstance(ctx).registerReceiver(r, new IntentFilter(ACTION_CHANGE_BROADCAST));

        return r;
    }

    /**
     * Takes the receiver returned by a subscribe method; each subscription is undone this way, for
     * example when its owner stops.
     */
    static public void unsubscribe(Context ctx, BroadcastReceiver r) {

        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(r);
    }
}
