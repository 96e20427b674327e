/*
 * Crops each bitmap it is given into a circle whose diameter is the bitmap's shorter side, inside
 * a view kept square. Each constructor forces SMALLER, so both the view size and the crop follow
 * the shorter side.
 */
package net.bradalin.android.foundation.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

public class CircularImageView extends SquareImageView {
    public CircularImageView(Context context) {
        super(context);
        fixAlong = FixAlong.SMALLER;
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fixAlong = FixAlong.SMALLER;
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fixAlong = FixAlong.SMALLER;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();

        int d = getDesiredDimension(w, h);

        // A new transparent bitmap is built rather than drawing on the source.
        Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect srect = new Rect(0, 0, w, h);
        // Centers the source at its own size so the longer side overflows and is cut off; e.g. a
        // 200x100 bitmap gives d=100 and drect (-50,0,150,100).
        final Rect drect = new Rect((d - w) / 2, (d - h) / 2, (d + w) / 2, (d + h) / 2);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(d / 2, d / 2, d / 2, paint);

        // SRC_IN keeps bitmap pixels only where the circle was painted, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, srect, drect, paint);

        super.setImageBitmap(output);
    }
}
