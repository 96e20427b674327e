/*
 * Takes content shared from other apps and uploads it to a remote folder picked in the selector
 * screen. onCreate relabels the selector buttons and asks for write access to external storage. A
 * refused request closes the activity, and a granted request result calls mounts(). When a folder
 * is chosen, onSelect turns the incoming share into one upload intent per item, writing shared
 * text to a temporary file first. It then stamps each intent with the chosen mount and path and
 * starts it through UploadService.
 */
package net.bradalin.android.app.share;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.bradalin.android.app.browser.SelectorActivity;
import net.bradalin.android.app.files.FilesProvider.FFile;
import net.bradalin.android.foundation.services.UploadService;
import net.bradalin.android.foundation.util.PathUtils;
import net.bradalin.android.foundation.util.PermissionExplanationDialogFragment;
import net.bradalin.android.foundation.util.Slugify;
import net.bradalin.app.R;

public class ShareToActivity extends SelectorActivity implements PermissionExplanationDialogFragment.PermissionDialogCallbacks {
    private static final int REQ_SHARETO = 1;
    private static final String TAG = ShareToActivity.class.getName();

    /**
     * Rebuilt on each selection in onSelect; the add helpers append to it, so they may only run
     * after onSelect has created it.
     */
    ArrayList<Intent> uploadIntents;

    private String getRandomName(String base, String sfx) {
        // Gives "text-", then the first eight characters of a random UUID, then ".txt", so
        // repeated unnamed text shares do not overwrite each other in the temporary directory.
        return base + "-" + UUID.randomUUID().toString().substring(0, 8) + "." + sfx;
    }

    private void addTextUpload(String name, String text) {
        String tmpDir = app().getTmpDir();
        String tmpPath = PathUtils.join(tmpDir, name);
        FileWriter writer;
        try {
            writer = new FileWriter(tmpPath);
            try {
                writer.write(text);
            } finally {
                // Closed in finally so the file handle is released even if the write throws; the
                // IOException still reaches the catch below.
                writer.close();
            }

            Intent upload = new Intent(ShareToActivity.this, UploadService.class);
            upload.setAction(UploadService.ACTION_UPLOAD_FILE);
            upload.putExtra(UploadService.ARG_SOURCE_PATH, tmpPath);

            uploadIntents.add(upload);
        } catch (IOException ex) {
            // On failure no intent is added, but other items in the same share still upload.
            Log.w(TAG, "Failed to create temporary file " + tmpPath, ex);

            app().snack(findViewById(android.R.id.content), R.string.share_to_failed);
        }
    }

    private void addUriUpload(Uri uri) {
        Intent upload = new Intent(ShareToActivity.this, UploadService.class);
        upload.setAction(UploadService.ACTION_UPLOAD_FILE);
        upload.putExtra(UploadService.ARG_SOURCE_URI, uri);

        uploadIntents.add(upload);
    }

    @Override
    protected void onSelect(FFile file) {
        if (file != null) {
            uploadIntents = new ArrayList<>();

            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            if (Intent.ACTION_SEND.equals(action)) {
                if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    String text = null;
                    String uploadName = null;

                    if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                        String subject = extras.getString(Intent.EXTRA_SUBJECT);
                        if (subject != null) {
                            // The subject becomes the file name after slugifying. If that leaves
                            // an empty string, or there is no subject, a random name is used
                            // below.
                            uploadName = Slugify.slugify(subject);
                        }
                    }

                    if (uploadName == null || uploadName.length() == 0) {
                        uploadName = getRandomName("text", "txt");
                    }

                    CharSequence cs = extras.getCharSequence(Intent.EXTRA_TEXT);
                    text = cs.toString();

                    addTextUpload(uploadName, text);
                }

                // A single send can carry both text and a stream, and then both are uploaded.
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uploadUri = extras.getParcelable(Intent.EXTRA_STREAM);

                    addUriUpload(uploadUri);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
                // For multiple sends only the stream list is read, and a text extra is ignored.
                ArrayList<Uri> uploadUris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                if (uploadUris != null) {
                    for (Uri uploadUri : uploadUris) {
                        addUriUpload(uploadUri);
                    }
                }
            }

            for (Intent upload : uploadIntents) {
                upload.putExtra(UploadService.ARG_MOUNT, file.mountId);
                upload.putExtra(UploadService.ARG_PATH, file.path);

                UploadService.upload(this, upload);
            }
        }

        // Runs even when file is null, so cancelling the selection closes the activity without
        // uploading.
        finish();
    }

    @Override
    protected void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ok.setText(R.string.btn_share_to_share);
        cancel.setText(R.string.btn_share_to_cancel);

        requestShareToBradalin();
    }

    @Override
    public void onPermissionExplanationConfirmed(int id) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SHARETO);
    }

    public boolean requestShareToBradalin() {
        boolean granted = true;

        // Returns true only when the permission is already granted. Otherwise the result arrives
        // later in onRequestPermissionsResult, after an explanation dialog first when the system
        // says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionExplanationDialogFragment dialog = PermissionExplanationDialogFragment.create(R.string.permission_explanation_storage, REQ_SHARETO);
                dialog.show(getFragmentManager(), PermissionExplanationDialogFragment.TAG);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_SHARETO);
            }
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any outcome except a single granted result for this request code closes the activity.
        if (requestCode != REQ_SHARETO || grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            mounts();
        }
    }
}
