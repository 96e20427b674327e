/*
 * Keeps one WebSocket to an event URL, authenticated by the app's access token in the query
 * string, and hands connection events and parsed JSON messages to one EventHandler. open closes
 * any current socket and starts a background task that creates and connects the socket; the
 * stream's monitor and the opening field let only the latest open produce one. EventListener
 * forwards socket callbacks and clears ws when the socket disconnects, while close detaches it and
 * drops the socket. send and register write to ws directly, so they need an open socket.
 */
package net.bradalin.android.foundation.sdk;

import android.util.Log;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.bradalin.android.foundation.app.ABradalinApp;
import net.bradalin.android.foundation.util.BradalinTask;
import net.bradalin.android.foundation.util.TaskManager;

public class EventStream {
    private static final String TAG = EventStream.class.getName();

    public static interface EventHandler {
        public void onOpened(EventStream es);

        public void onClosed(EventStream es);

        public void onError(EventStream es, WebSocketException cause);

        public void onMessage(EventStream es, JsonObject o);
    }

    public static class Registration {
        public String mountId;
        public String path;
    }

    private static class EventStreamOpenTask extends BradalinTask<Void, Boolean> {
        EventStream stream;
        /**
         * Weak so a pending open does not keep the app alive; if it has been collected, the open
         * gives up and returns false.
         */
        WeakReference<ABradalinApp> appRef;

        public EventStreamOpenTask(EventStream stream, TaskManager tasks, ABradalinApp app) {
            super(tasks);
            this.stream = stream;
            this.appRef = new WeakReference<ABradalinApp>(app);
        }

        @Override
        protected Boolean doWork(Void... voids) throws Exception {
            ABradalinApp app = appRef.get();
            if (app == null) {
                return false;
            } else {
                try {
                    String token = app.getAccessToken();
                    // Fields are set from the background thread, so isOpen can turn true before
                    // the connection is actually up. An open that a close or a newer open has
                    // replaced makes no socket.
                    synchronized (stream) {
                        if (stream.opening != this) {
                            return false;
                        }
                        // The token is appended after "?", so url is expected to carry no query
                        // string of its own.
                        stream.ws = stream.factory.createSocket(stream.url + "?access_token=" + token);
                        stream.ws.setMissingCloseFrameAllowed(true);
                        stream.listener = new EventListener(stream);
                        stream.ws.addListener(stream.listener);
                        // Returns at once; onConnected or onError arrives later on the library's
                        // own threads.
                        stream.ws.connectAsynchronously();
                    }
                    return true;
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to open event stream client.", ex);
                    // Failures are only logged and caught here, so neither the task's onError nor
                    // the handler hears of them.
                    return false;
                }
            }
        }

        @Override
        protected void onSuccess(Boolean aBoolean) {
        }

        @Override
        protected void onError(Exception ex) {
        }
    }

    private static class EventListener extends WebSocketAdapter {
        EventStream stream;

        public EventListener(EventStream stream) {
            this.stream = stream;
        }

        @Override
        public void onConnected(WebSocket ws, Map<String,List<String>> headers) throws Exception {
            // Handler callbacks run on the WebSocket library's threads, not on the thread that
            // called open.
            stream.handler.onOpened(stream);
        }

        @Override
        public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            // A socket the server closed is no longer open, so the handler may open a new one.
            synchronized (stream) {
                if (stream.ws == ws) {
                    stream.ws = null;
                }
            }
            stream.handler.onClosed(stream);
        }

        @Override
        public void onTextMessage(WebSocket ws, String text) throws Exception {
            try {
                // Text that does not parse, or JSON that is not an object, such as an array, is
                // logged and dropped without reaching the handler.
                JsonObject o = (JsonObject) Json.parse(text);
                stream.handler.onMessage(stream, o);
            }
            catch (Exception ex) {
                Log.w(TAG, "Failed to process message: " + text, ex);
            }
        }

        @Override
        public void onError(WebSocket ws, WebSocketException cause) throws Exception {
            Log.w(TAG, "Event stream error.", cause);
            stream.handler.onError(stream, cause);
        }
    }

    String url;
    WebSocket ws;
    WebSocketFactory factory;
    EventHandler handler;
    private EventListener listener;
    private EventStreamOpenTask opening;
    /**
     * Starts at a random int and grows by one per request, wrapping from Integer.MAX_VALUE to
     * Integer.MIN_VALUE.
     */
    AtomicInteger reqId;

    public EventStream(String url, EventHandler handler) {
        this.url = url;
        this.factory = new WebSocketFactory();
        this.handler = handler;
        this.reqId = new AtomicInteger(new SecureRandom().nextInt());
    }

    private int nextRequestId() {
        return reqId.getAndIncrement();
    }

    public void send(JsonObject o) {
        // Needs isOpen(): ws is null before the open task has run, after close, and after a
        // disconnect.
        ws.sendText(o.toString());
    }

    public void register(Registration r) {
        ws.sendText(Json.object()
                .add("action", "register")
                .add("requestId", nextRequestId())
                .add("mountId", String.valueOf(r.mountId))
                .add("path", String.valueOf(r.path))
                .toString());
    }

    public boolean isOpen() {
        return ws != null;
    }

    public synchronized void open(TaskManager tasks, ABradalinApp app) throws IOException {
        // Closing first drops any previous socket and makes a pending open task stale before the
        // new task is made.
        close();
        opening = new EventStreamOpenTask(this, tasks, app);
        tasks.add(opening).execute();
    }

    public synchronized void close() {
        // Clearing this makes a pending open task find itself replaced and create no socket.
        opening = null;
        if (ws != null) {
            // With the listener removed, the handler gets no onClosed for a socket closed this
            // way.
            ws.removeListener(listener);
            // A socket still connecting ignores disconnect, so it is dropped once it connects.
            ws.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket ws, Map<String, List<String>> headers) {
                    ws.disconnect();
                }
            });
            ws.sendClose();
            ws.disconnect();
            ws = null;
        }
    }
}
