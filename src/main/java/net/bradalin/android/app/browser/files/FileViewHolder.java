/*
 * Base for file row and cell holders. It keeps the fragment, the bound item and the icon view, and
 * it routes clicks and long clicks on the whole item view to the fragment. Subclasses find their
 * own views, implement bind, and may override fixIcon and fixButtons.
 */
package net.bradalin.android.app.browser.files;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import net.bradalin.android.app.files.FilesProvider;
import net.bradalin.app.R;

public abstract class FileViewHolder<F extends FileBrowserFragment> extends RecyclerView.ViewHolder {
    private static final String TAG = FileViewHolder.class.getName();
    protected F frag;
    protected FilesProvider.FFile item;
    protected ImageView icon;

    public FileViewHolder(F frag, View view) {
        super(view);
        this.frag = frag;
        this.item = null;

        // The listeners read item when the click happens, so they follow whichever file the holder
        // is bound to at that moment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileViewHolder.this.frag.onFileClick(item);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return FileViewHolder.this.frag.onFileLongClick(item);
            }
        });
    }

    protected void fixIcon() {
        icon.setVisibility(View.VISIBLE);
        icon.setAlpha(1.0f);
        // In selection mode the icon is a check or uncheck mark; otherwise it is the small icon
        // the app supplies for the item.
        if (frag.listSelection != null && frag.listSelection.isStarted()) {
            if (frag.listSelection.isSelected(item)) {
                icon.setImageResource(R.drawable.ic_file_check);
            } else {
                icon.setImageResource(R.drawable.ic_file_uncheck);
            }
        } else {
            icon.setImageBitmap(frag.app().icons().getSmall(item));
        }
    }

    protected void fixButtons() {
    }

    public abstract void bind();
}
