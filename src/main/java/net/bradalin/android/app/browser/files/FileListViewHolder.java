/*
 * Binds a file into a plain list row: the icon or selection mark from the base class, the name
 * and, for files, a line with the formatted size and the age of the modification time.
 */
package net.bradalin.android.app.browser.files;

import android.annotation.SuppressLint;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.android.foundation.util.SizeFormatter;
import net.bradalin.app.R;

public class FileListViewHolder extends FileViewHolder {
    private static final String TAG = FileListViewHolder.class.getName();

    /**
     * A running slide, which SlidingFileListViewHolder cancels before starting another.
     */
    protected Animation animation;
    protected TextView name;
    protected TextView extra;
    protected AppCompatImageButton share;
    protected AppCompatImageButton ldel;
    protected AppCompatImageButton rdel;

    @SuppressLint("WrongViewCast")
    public FileListViewHolder(FileBrowserFragment frag, View view) {
        super(frag, view);
        icon = (ImageView) view.findViewById(R.id.icon);
        name = (TextView) view.findViewById(R.id.name);
        extra = (TextView) view.findViewById(R.id.extra);
        share = (AppCompatImageButton) view.findViewById(R.id.share);
        ldel = (AppCompatImageButton) view.findViewById(R.id.delete_l);
        rdel = (AppCompatImageButton) view.findViewById(R.id.delete_r);
    }

    @Override
    protected void fixButtons() {
        super.fixButtons();
    }

    @Override
    public void bind() {
        fixIcon();
        fixButtons();
        name.setText(item.name);
        // Holders are reused between directories and files, so the size line is hidden for
        // directories and set VISIBLE again for files.
        if (item.isDir) {
            extra.setVisibility(View.GONE);
        } else {
            extra.setText(SizeFormatter.format(item.size) + ", " + frag.timeAgo.timeAgo(item.mtime));
            extra.setVisibility(View.VISIBLE);
        }
    }
}
