/*
 * Stand-in for recyclerview-animators' FlipInRightYAnimator, which no registry serves for the
 * support library: the RecyclerView's default item animator, which fades items in and out.
 */
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Unlike the library's, items aren't flipped.
 */
public class FlipInRightYAnimator extends DefaultItemAnimator {
}
