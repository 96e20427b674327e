/*
 * Shows and hides a placeholder made of an image and text inside a given layout, and fades it in
 * when shown. The constructor finds the three views and starts the sign hidden. show fills the
 * views from resource ids, where zero means none, and plays the fade-in; hide removes the sign at
 * once.
 */
package net.bradalin.android.app.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import net.bradalin.app.R;

public class EmptySign {
	
	protected View emptySign;
	protected ImageView emptyImage;
	protected TextView emptyText;
	protected Animator fadeOutAnimator;
	protected Animator fadeInAnimator;
	
	public EmptySign(View root) {
		emptySign = root.findViewById(R.id.emptysign);
		emptyImage = (ImageView) root.findViewById(R.id.emptyimage);
		emptyText = (TextView) root.findViewById(R.id.emptytext);
		
		emptySign.setVisibility(View.GONE);
		
		fadeOutAnimator = AnimatorInflater
				.loadAnimator(root.getContext(), R.animator.fade_to_transparent);
		fadeOutAnimator.setTarget(emptySign);
		fadeOutAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				emptySign.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		
		// fade-in reuses the fade-out animator played backwards
		fadeInAnimator = AnimatorInflater
				.loadAnimator(root.getContext(), R.animator.fade_to_transparent);
		fadeInAnimator.setInterpolator(new ReverseInterpolator());
		fadeInAnimator.setTarget(emptySign);
	}
	
	private static class ReverseInterpolator implements Interpolator {
		@Override
		public float getInterpolation(float v) {
			// Maps progress v to 1 - v, so at v = 0.25 the fade-out animation is read at 0.75,
			// which runs it backwards.
			return Math.abs(1.0f - v);
		}
	}
	
	public void show(int imageResId, int textResId) {
		try {
			if (imageResId != 0) {
				emptyImage.setImageResource(imageResId);
			} else {
				emptyImage.setImageDrawable(null);
			}
		} catch (OutOfMemoryError e) {
			emptyImage.setImageDrawable(null);
		}
		
		if (textResId != 0) {
			emptyText.setText(textResId);
		} else {
			emptyText.setText("");
		}
		
		// Alpha is set to zero before the sign becomes visible, so it does not flash at full
		// opacity before the fade-in's first frame.
		emptySign.setAlpha(0.0f);
		emptySign.setVisibility(View.VISIBLE);
		
		fadeInAnimator.start();
	}
	
	public void hide() {
		emptySign.setVisibility(View.GONE);
	}
	
	/**
	 * The same listener goes on all three views, so a tap anywhere on the sign triggers it.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		emptyImage.setOnClickListener(l);
		emptySign.setOnClickListener(l);
		emptyText.setOnClickListener(l);
	}
}
