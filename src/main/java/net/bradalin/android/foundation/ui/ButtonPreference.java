/*
 * Shows a preference as a single button whose label comes from the android:title attribute in the
 * preference XML. The constructor captures the title, onCreateView inflates the button and applies
 * the stored title and listener, and setOnClickListener works whether it is called before or after
 * that view exists.
 */
package net.bradalin.android.foundation.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.bradalin.android.foundation.R;

public class ButtonPreference extends Preference {
    private static final String TAG = ButtonPreference.class.getName();

    /**
     * Most recently inflated button; it is null until onCreateView runs, which is why the setter
     * checks it.
     */
    Button button;
    String title;
    View.OnClickListener onClickListener;

    public ButtonPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        int[] attrSet = { android.R.attr.title };
        TypedArray a = ctx.obtainStyledAttributes(attrs, attrSet);
        // Index 0 matches the only entry in attrSet; the title is null when the attribute is
        // absent.
        title = a.getString(0);
        a.recycle();
    }

    @SuppressLint("MissingSuperCall")
	@Override
    protected View onCreateView(ViewGroup parent)
    {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        button = (Button) li.inflate(R.layout.button_preference, parent, false);
        button.setText(title);
        button.setOnClickListener(onClickListener);

        return button;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        if (this.button != null) {
            this.button.setOnClickListener(onClickListener);
        }
    }
}
