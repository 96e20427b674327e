package net.bradalin.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import net.bradalin.android.app.account.AuthenticateActivity;
import net.bradalin.android.app.browser.BrowserActivity;
import net.bradalin.android.app.intro.IntroActivity;
import net.bradalin.android.foundation.app.Preferences;
import net.bradalin.app.R;
import net.bradalin.stub.StorageServer;

/**
 * Runs the app as a device would for a test: the stand-in storage server on a free port, the
 * app's baseUrl preference pointing at it, and the activities that the app starts brought up on a
 * stack, paused when covered, and their results handed back when they finish.
 */
public class AppHost extends ExternalResource {
    public StorageServer server;
    public String baseUrl;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Class<?>> started = new ArrayList<>();
    /** What the app asked other apps to do, newest last. */
    public final List<Intent> external = new ArrayList<>();

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry requester;
        Intent intent;
        int requestCode;
    }

    @Override
    protected void before() throws Throwable {
        freshProcess();
        server = new StorageServer(Files.createTempDirectory("stub").toFile());
        baseUrl = server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Preferences.PREF_BASE_URL, baseUrl).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // As on a device, the app's content providers are created when its process starts.
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo p : info.providers) {
            RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(p.authority);
        }
        // As on a device, an intent that no activity handles cannot be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Each test starts the app in a new process, as a device would after a restart: what the
     * process keeps in static fields is dropped, since Robolectric runs all tests in one JVM.
     */
    private static void freshProcess() throws Exception {
        SystemJobScheduler.reset();
        SystemJobScheduler.adoptPending();
        forget("net.bradalin.android.app.saf.DocumentCache", "instance", null);
        forget("net.bradalin.android.app.files.FilesProvider$FilesCache", "instance", null);
        forget("net.bradalin.android.app.sync.OfflineSyncService", "adapter", null);
        forget("android.support.v4.content.FileProvider", "sCache", new java.util.HashMap<>());
        java.lang.reflect.Constructor<?> c = Class.forName("net.bradalin.android.app.util.ProfilePicture").getDeclaredConstructor();
        c.setAccessible(true);
        forget("net.bradalin.android.app.util.ProfilePicture", "instance", c.newInstance());
    }

    private static void forget(String cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Starts the launcher activity, as tapping the app's icon does. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        started.clear();
        return start(intent);
    }

    /** Starts an activity from outside the app, as another app or a link would. */
    public Activity start(Intent intent) {
        return start(intent, null, -1);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent, Entry requester, int requestCode) {
        if (!stack.isEmpty() && current().getComponentName().equals(intent.getComponent()) && singleTop(intent)) {
            top().controller.newIntent(intent);
            return current();
        }
        if (!stack.isEmpty()) {
            top().controller.pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            started.add(cls);
            Entry e = new Entry();
            e.controller = Robolectric.buildActivity(cls, intent).setup();
            e.requester = requester;
            e.intent = intent;
            e.requestCode = requestCode;
            stack.add(e);
            return e.controller.get();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** How often an activity of the class was started since the last launch from the icon. */
    public int started(Class<? extends Activity> cls) {
        int rv = 0;
        for (Class<?> c : started) {
            rv += c == cls ? 1 : 0;
        }
        return rv;
    }

    private static boolean singleTop(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity on top, or null when the app has none left. */
    public Activity current() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /**
     * Lets a tenth of a second pass on the main thread, starts what was started and ends what
     * finished.
     */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        SystemJobScheduler.runEnqueued();
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            if (started.intent.getComponent() != null && started.intent.getComponent().getPackageName().equals(pkg)) {
                start(started.intent, started.requestCode >= 0 ? top() : null, started.requestCode);
            } else {
                external.add(started.intent);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            Activity a = e.controller.get();
            if (a.isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                e.controller.pause().stop().destroy();
                stack.remove(i);
                if (e.requester != null && stack.contains(e.requester)) {
                    ShadowActivity s = shadowOf(a);
                    shadowOf(e.requester.controller.get()).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    top().controller.restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Pumps until the activity on top is of the given class; fails after ten seconds. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T await(Class<T> cls) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            pump();
            if (cls.isInstance(current())) {
                return (T) current();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Showing " + current() + ", not " + cls.getSimpleName());
    }

    /** Pumps the given number of times, 50 ms apart, for work that nothing can be awaited for. */
    public void pump(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            pump();
            Thread.sleep(50);
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            pump();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Never: " + what + "; showing " + current() + " " + (current() == null ? "" : texts()));
    }

    /**
     * From the launcher icon through the intro and the login page with the given password;
     * gives the WebView's engine on the page it ends on.
     */
    public WebEngine signIn(String password) throws Exception {
        launch();
        await(IntroActivity.class).findViewById(R.id.btn_sign_in).performClick();
        WebEngine web = new WebEngine((WebView) await(AuthenticateActivity.class).findViewById(R.id.login_web));
        web.load();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("email", StorageServer.USER_EMAIL);
        form.put("password", password);
        web.submit(form);
        return web;
    }

    /** Signs in and waits for the mount list, leaving auto upload off if the app asks. */
    public BrowserActivity signIn() throws Exception {
        signIn(StorageServer.USER_PASSWORD);
        BrowserActivity rv = await(BrowserActivity.class);
        String question = rv.getString(R.string.media_upload_intro_message);
        await("the mount list", () -> texts().contains("My device") || texts().contains(question));
        if (texts().contains(question)) {
            click(rv.getString(R.string.media_upload_intro_ok));
            await("the mount list", () -> texts().contains("My device"));
        }
        return rv;
    }

    /** Ends every activity, as the end of the app's process does. */
    public void clear() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).controller.pause().stop().destroy();
        }
    }

    /**
     * Runs the action and tells whether it ended the process (System.exit), which here only
     * stops the action.
     */
    @SuppressWarnings("removal")
    public boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ProcessExit();
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            action.run();
            return false;
        } catch (ProcessExit ex) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    private static class ProcessExit extends SecurityException {
    }

    /** Taps the shown view with the given text, or the row that holds it. */
    public void click(String text) {
        View v = target(text);
        if (!v.hasOnClickListeners() && v.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        pump();
    }

    /** Presses the shown view with the given text, or the row that holds it, long. */
    public void longClick(String text) {
        target(text).performLongClick();
        pump();
    }

    private View target(String text) {
        View v = button(text);
        for (int i = 0; v == null && i < 100; i++) {
            sleep();
            pump();
            v = button(text);
        }
        if (v == null) {
            throw new AssertionError("No \"" + text + "\" in " + texts());
        }
        while (!v.hasOnClickListeners() && !v.isLongClickable() && v.getParent() instanceof View
                && !(v.getParent() instanceof AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the view with the id in the list row that shows the text, such as its share button. */
    public void clickInRow(String text, int id) {
        View v = target(text);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        v.findViewById(id).performClick();
        pump();
    }

    /** Types into the focused-to-be text field on top. */
    public void type(int fieldId, String text) {
        for (int i = 0; i < 100 && root().findViewById(fieldId) == null; i++) {
            sleep();
            pump();
        }
        ((TextView) root().findViewById(fieldId)).setText(text);
        pump();
    }

    /** Installs another app whose activity handles the filter, as a device has them. */
    public static void installApp(String name, IntentFilter filter) {
        ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** An app that texts are shared to, as every device has. */
    public static void installMessenger() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        installApp("messenger", send);
    }

    /** Puts a file with the text on the server's primary mount. */
    public File put(String path, String content) throws IOException {
        File f = new File(server.mountDir("m1"), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return f;
    }

    /** Answers the newest request the app made of another app, as that app would. */
    public void reply(int resultCode, Intent data) {
        shadowOf(current()).receiveResult(external.get(external.size() - 1), resultCode, data);
        pump();
    }

    /** Pumps until the window on top shows a view of the class; gives it. */
    public <T extends View> T await(String what, Class<T> cls) throws Exception {
        List<T> found = new ArrayList<>();
        await(what, () -> {
            found.clear();
            collect(root(), cls, found);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> rv) {
        if (cls.isInstance(v)) {
            rv.add(cls.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, rv);
            }
        }
    }

    /** Presses back until the text shows; fails after five presses. */
    public void backTo(String text) throws Exception {
        for (int i = 0; i < 5 && !texts().contains(text); i++) {
            current().onBackPressed();
            for (int j = 0; j < 10 && !texts().contains(text); j++) {
                sleep();
                pump();
            }
        }
        await(text, () -> texts().contains(text));
    }

    /** Taps an action of the contextual bar that a selection shows. */
    public void contextAction(int id) {
        ((android.support.v7.widget.Toolbar) current().findViewById(R.id.contextbar)).getMenu().performIdentifierAction(id, 0);
        pump();
    }

    /** The REST client of another device of the same user. */
    public net.bradalin.api.rest.v2.Api otherClient() throws IOException {
        return net.bradalin.api.StubServerRule.client(baseUrl);
    }

    /** The shown view with the given text. */
    public View button(String text) {
        return find(root(), text);
    }

    /** The windows of the current activity that show, the one on top first. */
    private List<View> windows() {
        List<View> rv = new ArrayList<>();
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v.getVisibility() == View.VISIBLE && activityOf(v.getContext()) == current()) {
                rv.add(v);
            }
        }
        rv.add(current().getWindow().getDecorView());
        return rv;
    }

    /**
     * The window on top of the current activity that shows any text: a popup or dialog, or the
     * activity itself; a progress spinner's window is looked through.
     */
    private View root() {
        for (View w : windows()) {
            List<String> found = new ArrayList<>();
            collect(w, found);
            if (!found.isEmpty()) {
                return w;
            }
        }
        return current().getWindow().getDecorView();
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View rv = find(((ViewGroup) v).getChildAt(i), text);
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    /** The texts of the views shown by the activity on top. */
    public List<String> texts() {
        List<String> rv = new ArrayList<>();
        collect(root(), rv);
        return rv;
    }

    private static void collect(View v, List<String> rv) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            rv.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), rv);
            }
        }
    }

    /** Saves what the activity on top shows as a PNG. */
    public File screenshot(File file) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
