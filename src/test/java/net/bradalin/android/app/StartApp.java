package net.bradalin.android.app;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the stand-in server, then the app from its launcher icon in
 * Robolectric. Prints which screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        System.out.println("Storage server: " + host.baseUrl + " (user " + net.bradalin.stub.StorageServer.USER_EMAIL + ")");
        host.launch();
        // Waits until neither the login nor the authenticate screen is current, so the capture
        // shows the screen the app settles on past them.
        host.await("the first screen", () -> !(host.current() instanceof net.bradalin.android.app.account.LoginActivity)
                && !(host.current() instanceof net.bradalin.android.app.account.AuthenticateActivity));
        host.pump(10);
        // The path is relative to the working directory.
        File png = host.screenshot(new File("target/start.png"));
        System.out.println("Showing: " + host.current().getClass().getSimpleName() + ", saved as " + png);
    }
}
