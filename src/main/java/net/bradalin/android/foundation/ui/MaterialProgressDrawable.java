package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The material spinning progress circle, drawn in the given colours in turn.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {
    public MaterialProgressDrawable(Context context, View parent) {
        super(context);
    }

    /**
     * @param size CircularProgressDrawable.LARGE (0) or DEFAULT (1)
     */
    public void updateSizes(int size) {
        // setStyle sets the ring's radius and stroke width together for the chosen size.
        setStyle(size);
    }
}
