/*
 * Shows an alert explaining why a permission is needed, with a single confirm button. create
 * stores the explanation string resource and a request id in the fragment arguments, and onCreate
 * reads them back. When the user confirms, the request id is passed to a callback. That callback
 * is chosen when the fragment attaches, preferring the target fragment over the hosting context.
 */
package net.bradalin.android.foundation.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import net.bradalin.android.foundation.R;
import net.bradalin.android.foundation.app.ABradalinApp;

public class PermissionExplanationDialogFragment extends BradalinDialogFragment<ABradalinApp> {

    public static final String TAG = PermissionExplanationDialogFragment.class.getName();

    public static final String ARG_EXPLANATION_ID = TAG + ".ARG_EXPLANATION_ID";

    public static final String ARG_REQUEST_ID = TAG + ".ARG_REQUEST_ID";

    public interface PermissionDialogCallbacks {
        void onPermissionExplanationConfirmed(int requestId);
    }

    int explanationId;

    int requestId;

    PermissionDialogCallbacks callbacks;

    public static PermissionExplanationDialogFragment create(int explanationId, int requestId) {
        Bundle args = new Bundle();
        args.putInt(ARG_EXPLANATION_ID, explanationId);
        args.putInt(ARG_REQUEST_ID, requestId);

        PermissionExplanationDialogFragment rv = new PermissionExplanationDialogFragment();
        rv.setArguments(args);

        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the ids from the arguments rather than from constructor fields keeps them when
        // the system recreates the fragment. getInt returns 0 for a missing key, but create always
        // sets both keys.
        explanationId = getArguments().getInt(ARG_EXPLANATION_ID);
        requestId = getArguments().getInt(ARG_REQUEST_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    public void onAttachDo(Context context) {
        // The target fragment wins when it implements the interface. If neither it nor the context
        // does, callbacks stays null and confirming only dismisses the dialog.
        if (getTargetFragment() != null && getTargetFragment() instanceof PermissionDialogCallbacks) {
            callbacks = (PermissionDialogCallbacks) getTargetFragment();
        } else if (context instanceof PermissionDialogCallbacks) {
            callbacks = (PermissionDialogCallbacks) context;
        }
    }

    private Dialog dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // explanationId is used directly as the string resource id for the message body.
        builder.setTitle(R.string.permission_explain_title).setMessage(explanationId)
            .setNeutralButton(R.string.permission_explain_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks != null) {
                        callbacks.onPermissionExplanationConfirmed(requestId);
                    }
                    dialog.dismiss();
                }
            });

        return builder.create();
    }
}
