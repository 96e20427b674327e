package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

/**
 * Shares a mount with other users of the server: the server's sharing page for the mount, signed
 * in with the user's token.
 */
public class ShareInternalDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = ShareInternalDialogFragment.class.getName();
    private static final String ARG_MOUNT_ID = TAG + ".ARG_MOUNT_ID";

    /**
     * The mount id travels in the arguments so it is still there when the fragment is recreated.
     */
    public static ShareInternalDialogFragment create(String mountId) {
        ShareInternalDialogFragment rv = new ShareInternalDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MOUNT_ID, mountId);
        rv.setArguments(args);
        return rv;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final WebView web = new WebView(getActivity());
        // A plain WebViewClient keeps links loading inside this view instead of handing them to a
        // browser.
        web.setWebViewClient(new WebViewClient());
        final BradalinApp app = app();
        // The server address plus "/mounts/<mount id>/share".
        final String url = app.getServer() + "/mounts/" + getArguments().getString(ARG_MOUNT_ID) + "/share";

        // The token may have to be fetched from the server, so not on the UI thread.
        new Thread() {
            public void run() {
                final Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + app.getAccessToken());
                // loadUrl must run on the view's thread, so the request is posted back to it. The
                // Authorization header goes only with this first load.
                web.post(new Runnable() {
                    public void run() {
                        web.loadUrl(url, headers);
                    }
                });
            }
        }.start();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share_internal)
                .setView(web)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
