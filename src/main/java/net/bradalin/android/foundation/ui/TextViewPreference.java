/*
 * Shows a preference as a single TextView whose text starts as the android:title attribute and can
 * carry a left icon, a click listener and a clickable look. Each setter stores its value in a
 * field and applies it to the view if one has been inflated. onCreateView applies all stored
 * values, so settings made before the view exists still reach it.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.bradalin.android.foundation.R;

public class TextViewPreference extends Preference {
    private static final String TAG = TextViewPreference.class.getName();

    TextView text;
    /**
     * Background from the layout, kept so that setClickable(true) can restore it after the view
     * was made transparent.
     */
    Drawable originalBg;
    String content;
    Drawable icon;
    View.OnClickListener onClickListener;
    boolean clickable;

    public TextViewPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        int[] attrSet = { android.R.attr.title };
        TypedArray a = ctx.obtainStyledAttributes(attrs, attrSet);
        this.content = a.getString(0);
        this.clickable = false;
        a.recycle();
    }

    @SuppressLint("MissingSuperCall")
	@Override
    protected View onCreateView(ViewGroup parent)
    {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        text = (TextView) li.inflate(R.layout.textview_preference, parent, false);
        // setCompoundDrawables uses the drawable's existing bounds, so an icon needs its bounds
        // set beforehand to appear at a size.
        text.setCompoundDrawables(icon, null, null, null);
        text.setText(content);
        text.setOnClickListener(onClickListener);
        // Captured before the transparent background can replace it.
        originalBg = text.getBackground();
        // A preference that is not clickable gets a transparent background, which hides the
        // layout's own background.
        if (!clickable) {
            text.setBackgroundResource(android.R.color.transparent);
        }

        return text;
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
        if (text != null) {
            text.setCompoundDrawables(icon, null, null, null);
        }
    }

    public void setText(String content) {
        this.content = content;
        if (text != null) {
            text.setText(content);
        }
    };

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (text != null) {
            text.setOnClickListener(onClickListener);
        }
    }

    public void setClickable(boolean c) {
        this.clickable = c;
        if (c) {
            if (text != null) {
                text.setBackground(originalBg);
            }
        } else {
            if (text != null) {
                text.setBackgroundResource(android.R.color.transparent);
            }
        }
    }
}
