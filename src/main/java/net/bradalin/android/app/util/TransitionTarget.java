package net.bradalin.android.app.util;

/**
 * A fragment whose title bar takes the shared-element transition of a location's icon and title.
 */
public interface TransitionTarget {
    /**
     * The transition names that the views on both screens must carry, so that the shared elements
     * pair up.
     */
    public static final String TRANSITION_TEXT = "transition_text";
    public static final String TRANSITION_ICON = "transition_icon";
    /**
     * Argument keys for the title text and icon that the title bar starts with.
     */
    public static final String ARG_TITLE = TransitionTarget.class.getName() + ".ARG_TITLE";
    public static final String ARG_ICON = TransitionTarget.class.getName() + ".ARG_ICON";
}
