/*
 * Shows a spinning progress indicator in a dialog with the TransparentDialog style. onCreate loads
 * the layout, builds a MaterialProgressDrawable tied to the layout's progress ImageView, sets its
 * colors, size and background, starts it and makes it that view's image.
 */
package net.bradalin.android.foundation.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import net.bradalin.android.foundation.R;

public class MinimalProgressDialog extends Dialog {
    public MinimalProgressDialog(Activity activity) {
        super(activity, R.style.TransparentDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_progress);

        ImageView v = (ImageView) findViewById(R.id.progress);
        MaterialProgressDrawable d = new MaterialProgressDrawable(getContext(), v);
        d.setColorSchemeColors(getContext().getResources().getColor(R.color.bradalin_green),
                getContext().getResources().getColor(R.color.bradalin_grey_0));
        d.updateSizes(MaterialProgressDrawable.LARGE);
		d.setColorFilter(null);
        d.setBackgroundColor(Color.TRANSPARENT);
        // 0xff is full opacity on the 0 to 255 alpha scale.
        d.setAlpha(0xff);
        d.start();

        v.setBackgroundColor(Color.TRANSPARENT);
        // CENTER draws the drawable at its own size without scaling it to the view.
        v.setScaleType(ImageView.ScaleType.CENTER);
        v.setImageDrawable(d);
    }
}
