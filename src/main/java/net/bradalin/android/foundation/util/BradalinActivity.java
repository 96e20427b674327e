/*
 * Base activity that ties each screen to the typed application object and to a TaskManager of
 * running tasks, which is cancelled whenever the activity pauses. An optional BackHandler gets the
 * first chance to handle the back key, and LocaleUtils wraps the base context before it is
 * attached.
 */
package net.bradalin.android.foundation.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.bradalin.android.foundation.app.ABradalinApp;

public abstract class BradalinActivity<A extends ABradalinApp> extends AppCompatActivity implements IBradalinActivity {
    private static final String TAG = BradalinActivity.class.getName();

    public interface BackHandler {
        public boolean onBackPressed();
    }

    protected TaskManager tasks = new TaskManager();
    protected A app;
    protected BackHandler backHandler;

    public void setBackHandler(BackHandler h) {
        backHandler = h;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.onAttach(newBase));
    }

    @Override
    public void onBackPressed() {
        // The handler returns true to consume the press; a null handler or a false result falls
        // back to normal back navigation.
        if (backHandler == null || !backHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (A) getApplicationContext();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        tasks.cancel();

        super.onPause();
    }

    @Override
    public A app() {
        return app;
    }

    @Override
    public TaskManager tasks() {
        return tasks;
    }
}
