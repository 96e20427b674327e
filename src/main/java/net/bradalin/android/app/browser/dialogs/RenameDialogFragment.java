/*
 * Asks for a new name for a file, editing only the base name and adding the original extension
 * back on OK. The file and the starting name travel in the arguments, and both are written again
 * to saved state. The text box is prefilled with the file's base name, fully selected. On OK, the
 * target fragment receives the file and the rebuilt full name. OK is disabled whenever the box
 * becomes empty. Cancel, back and outside touches report a cancel through onCancel.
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
import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.android.foundation.util.BradalinDialogFragment;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.app.R;

public class RenameDialogFragment extends BradalinDialogFragment<BradalinApp> {
    public static final String TAG = RenameDialogFragment.class.getName();
    private static final String ARG_NAME = TAG + ".ARG_NAME";
    private static final String ARG_FILE = TAG + ".ARG_FILE";

    public interface RenameDialogCallbacks {
        void onRenameDialogOk(FilesProvider.FFile file, String name);
        void onRenameDialogCancel();
    }

    RenameDialogCallbacks callbacks;
    String name;
    /**
     * Must be non-null before dialog() runs, since its name is read to prefill the box and to get
     * the extension.
     */
    FilesProvider.FFile file;

    public static RenameDialogFragment create(FilesProvider.FFile file, String name, Fragment target) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putSerializable(ARG_FILE, file);

        RenameDialogFragment rv = new RenameDialogFragment();
        rv.setArguments(args);
        rv.setTargetFragment(target, 0);

        return rv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or null name arguments become "".
        name = getArguments().getString(ARG_NAME, "");
        file = (FilesProvider.FFile)getArguments().getSerializable(ARG_FILE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The name comes from saved state, but the file is read again from the arguments when
            // they hold it.
            name = savedInstanceState.getString(ARG_NAME, name);
            if (getArguments().containsKey(ARG_FILE)) {
                file = (FilesProvider.FFile)getArguments().getSerializable(ARG_FILE);
            }
        }
        return dialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_NAME, name);
        // The file is saved next to the name under the argument keys.
        outState.putSerializable(ARG_FILE, file);
    }

    @Override
    public void onAttachDo(Context context) {
        // Callbacks come from the target fragment; without one, OK and Cancel only close the
        // dialog.
        if (getTargetFragment() instanceof RenameDialogCallbacks) {
            callbacks = (RenameDialogCallbacks)getTargetFragment();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Notifies the target, then dismisses; this is reached from the Cancel button, the back
        // key or a touch outside.
        if (callbacks != null) callbacks.onRenameDialogCancel();
        dialog.dismiss();
    }

    private Dialog dialog() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.frag_files_rename, null);
        final EditText text = (EditText)(v.findViewById(R.id.rename_new_name));

        // prefill name with base name
        String baseName = PathUtils.getBaseName(file.name);
        text.setText(baseName);
        // Selecting the whole base name means the first keystroke replaces it.
        text.setSelection(0, baseName.length());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.rename_file_title).setView(v)
                .setPositiveButton(R.string.rename_file_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, with file name "report.pdf" and getExtension giving "pdf",
                        // typing "summary" sends "summary.pdf".
                        String newName = text.getText().toString();

                        // re-append extension
                        String ext = PathUtils.getExtension(file.name);
                        // With an empty extension the typed name is sent as it is, with no
                        // trailing dot.
                        if (ext.length() > 0) {
                            newName = newName + "." + ext;
                        }

                        // Here the callback runs before the dismiss; Create Folder does the
                        // reverse.
                        if (callbacks != null) callbacks.onRenameDialogOk(file, newName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.rename_file_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through onCancel so the target is told about the cancel.
                        dialog.cancel();
                    }
                })
                .create();

        // Opens the soft keyboard with the dialog so the selected name can be typed over straight
        // away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        // Runs on every edit, so clearing the whole base name disables OK until a character is
        // typed again.
        text.addTextChangedListener(new TextWatcher() {

            private void validate() {
                if (isValid()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            private boolean isValid() {
                // Any character counts, including a single space.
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
