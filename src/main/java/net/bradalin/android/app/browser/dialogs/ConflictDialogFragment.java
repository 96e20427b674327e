/*
 * Shows a three-button dialog for a copy or move whose destination already exists, and reports the
 * user's choice to the fragment that opened it. create() puts the operation code and destination
 * file into the arguments and sets the target fragment. When the fragment attaches, it takes that
 * target as its callbacks if the target implements the interface. Each button reads the arguments
 * again when clicked, so the choice still refers to the same operation after the dialog is
 * recreated.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class ConflictDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = ConflictDialogFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they stay unique within the arguments bundle.
     */
    public static final String ARG_OP = TAG + ".ARG_OP";
    public static final String ARG_DST = TAG + ".ARG_DST";

    /**
     * The code is stored with the dialog and handed back unchanged to the skip or rename callback;
     * the dialog never branches on it.
     */
    public static final int OP_COPY = 0;
    public static final int OP_MOVE = 1;

    public interface ConflictDialogCallbacks {
        void onConflictDialogCancel();
        void onConflictDialogSkip(int op, FilesProvider.FFile dst);
        void onConflictDialogRename(int op, FilesProvider.FFile dst);
    }

    ConflictDialogCallbacks callbacks;

    /**
     * The arguments bundle is kept by the framework across recreation, so op and dst do not need
     * saving again in onSaveInstanceState.
     */
    public static ConflictDialogFragment create(Fragment target, int op, FilesProvider.FFile dst) {
        Bundle args = new Bundle();
        args.putInt(ARG_OP, op);
        args.putSerializable(ARG_DST, dst);

        ConflictDialogFragment rv = new ConflictDialogFragment();
        rv.setArguments(args);
        rv.setTargetFragment(target, 0);

        return rv;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog();
    }

    @Override
    public void onAttachDo(Context context) {
        // If the target is missing or does not implement the interface, callbacks stay null and
        // every button only closes the dialog.
        if (getTargetFragment() instanceof ConflictDialogCallbacks) {
            callbacks = (ConflictDialogCallbacks)getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached from the Cancel button, the back key or a touch outside, so each of them reports
        // a cancel.
        if (callbacks != null) callbacks.onConflictDialogCancel();
        dialog.dismiss();
    }

    private Dialog dialog() {
        View contents = getActivity().getLayoutInflater().inflate(R.layout.frag_conflicts, null);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.conflict_dialog_title)
            .setView(contents)
            .create();

        ((Button)contents.findViewById(R.id.conflict_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() is used rather than dismiss() so that onCancel runs and the target
                // hears about it.
                dialog.cancel();
            }
        });

        ((Button)contents.findViewById(R.id.conflict_skip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) callbacks.onConflictDialogSkip(getArguments().getInt(ARG_OP), (FilesProvider.FFile)getArguments().getSerializable(ARG_DST));
                dialog.dismiss();
            }
        });

        ((Button)contents.findViewById(R.id.conflict_rename)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) callbacks.onConflictDialogRename(getArguments().getInt(ARG_OP), (FilesProvider.FFile)getArguments().getSerializable(ARG_DST));
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
