package net.bradalin.android.foundation.util;

import net.bradalin.android.foundation.app.ABradalinApp;

/**
 * An activity that hands its background tasks a task manager and its application.
 */
public interface IBradalinActivity {
    public ABradalinApp app();

    /**
     * Tasks added here can all be cancelled together.
     */
    public TaskManager tasks();
}
