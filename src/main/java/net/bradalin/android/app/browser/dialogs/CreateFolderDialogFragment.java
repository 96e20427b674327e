/*
 * Asks for a new folder name in a text box and passes it to the target fragment when OK is
 * pressed. The starting text comes from the arguments, or from saved state when the dialog is
 * rebuilt. The OK button is enabled only while the box holds at least one character. It is checked
 * once when the dialog shows, then again on every edit. Cancel, back and outside touches all go
 * through onCancel and report a cancel to the target.
 */
package net.bradalin.android.app.browser.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.bradalin.android.app.BradalinApp;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.app.R;

public class CreateFolderDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = CreateFolderDialogFragment.class.getName();
    /**
     * One key serves both the arguments and the saved-state bundle.
     */
    private static final String ARG_NAME = TAG + ".ARG_NAME";

    public interface CreateFolderDialogCallbacks {
        void onCreateFolderDialogOk(String name);
        void onCreateFolderDialogCancel();
    }

    CreateFolderDialogCallbacks callbacks;
    String name;

    public static CreateFolderDialogFragment create(String name, Fragment target) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);

        CreateFolderDialogFragment rv = new CreateFolderDialogFragment();
        rv.setArguments(args);
        rv.setTargetFragment(target, 0);

        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getString with a default gives "" when the argument is missing or null, so name
        // is not null after this.
        name = getArguments().getString(ARG_NAME, "");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved name takes priority; if the saved bundle has none, the value from onCreate
            // is kept.
            name = savedInstanceState.getString(ARG_NAME, name);
        }
        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateDialog reads back.
        outState.putString(ARG_NAME, name);
    }

    @Override
    public void onAttachDo(Context context) {
        // Callbacks come from the target fragment set in create(); without a matching target, OK
        // and Cancel only close the dialog.
        if (getTargetFragment() instanceof CreateFolderDialogCallbacks) {
            callbacks = (CreateFolderDialogCallbacks)getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (callbacks != null) callbacks.onCreateFolderDialogCancel();
        dialog.dismiss();
    }

    private Dialog dialog() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_create_folder, null);
        final EditText text = (EditText)(v.findViewById(R.id.folder_name));

        // prefill name
        if (name != null) text.setText(name);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.create_folder_title)
                .setView(v)
                .setPositiveButton(R.string.create_folder_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read before dismissing, and the callback runs after the
                        // dialog is closed.
                        String newName = text.getText().toString();
                        dialog.dismiss();
                        if (callbacks != null) callbacks.onCreateFolderDialogOk(newName);
                    }
                })
                .setNegativeButton(R.string.create_folder_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Routes through onCancel, which notifies the target and then dismisses.
                        dialog.cancel();
                    }
                })
                .create();

        // Asks for the soft keyboard to open with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The listener is added after setText, so the prefill does not trigger validation; OK is
        // set for the prefill once the dialog shows.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // For example, a prefill of "Photos" starts with OK enabled, while an empty
                // prefill starts with it disabled.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.getText().length() > 0);
            }
        });
        text.addTextChangedListener(new TextWatcher() {

            // Sets the button to match isValid on every change, so deleting the last character
            // disables OK and typing one re-enables it.
            private void validate() {
                if (isValid()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            private boolean isValid() {
                // Any character counts, including spaces: " " is valid, "" is not.
                return text.getText().toString().length() > 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validate();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return dialog;
    }
}
