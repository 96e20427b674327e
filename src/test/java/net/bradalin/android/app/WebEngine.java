package net.bradalin.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test-side stand-in for the WebView engine, which Robolectric lacks: it loads the page that the
 * app asked its WebView for, submits the page's form as a user would, and follows redirects the
 * way a WebView does, asking the app's WebViewClient before each one and telling it when a page
 * has finished. It runs no script.
 */
public class WebEngine {
    private final WebView web;
    private String url;
    /**
     * The last page that finished loading and its URL; submit and follow read from these, so they
     * need a load first.
     */
    private String page;

    public WebEngine(WebView web) {
        this.web = web;
    }

    /** Loads what the app last asked the WebView to load. */
    public String load() throws IOException {
        url = shadowOf(web).getLastLoadedUrl();
        // These headers go with every request of the chain, redirects included.
        return open(url, "GET", shadowOf(web).getLastAdditionalHttpHeaders(), null);
    }

    /** Submits the page's form with the given fields, as its submit button would. */
    public String submit(Map<String, String> fields) throws IOException {
        // Only the first form with a double-quoted action is used, and only the given fields are
        // sent, none from the page itself.
        Matcher m = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
        if (!m.find()) {
            throw new IllegalStateException("No form on " + url);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Values are URL-encoded as UTF-8 and names sent as given; a=1 2 gives a=1+2.
            body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        // The entity in the attribute is unescaped before the action is resolved against the page
        // URL.
        String action = new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString();
        return open(action, "POST", null, body.toString());
    }

    /** Follows a link of the page, as a tap on it does; gives the URL the engine ends on. */
    public String follow(String link) throws IOException {
        // Matches only an anchor whose href is its sole attribute and whose text is exactly the
        // link.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(link) + "</a>").matcher(page);
        if (!m.find()) {
            throw new IllegalStateException("No link " + link + " on " + url);
        }
        String target = new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString();
        // The client may take over a tapped link; then nothing loads and page and url stay as they
        // were.
        if (shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target)) {
            return target;
        }
        return open(target, "GET", null, null);
    }

    public String page() {
        return page;
    }

    /** The page's own request, as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /** Gives the URL the engine ends on; a redirect that the app took over ends there too. */
    private String open(String target, String method, Map<String, String> headers, String form) throws IOException {
        WebViewClient client = shadowOf(web).getWebViewClient();
        while (true) {
            // Told again on every hop of a redirect chain.
            client.onPageStarted(web, target, null);
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
            // Redirects are followed here, not by HttpURLConnection, so the client is asked about
            // each one.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = c.getHeaderField("Location");
                // A Location with a scheme is kept as is, since URL cannot resolve a scheme it
                // does not know; a relative one is resolved against the current URL.
                String next = location.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? location : new URL(new URL(target), location).toString();
                c.disconnect();
                // A redirect the client takes over ends the load with no onPageFinished, leaving
                // page and url as they were.
                if (client.shouldOverrideUrlLoading(web, next)) {
                    return next;
                }
                target = next;
                // Every redirect is followed as a GET without a body, whatever its status.
                method = "GET";
                form = null;
                continue;
            }
            if (status >= 400) {
                // The client hears of the error, yet the error page is still read and finishes
                // like any other page.
                client.onReceivedHttpError(web, request(target, method), new WebResourceResponse("text/html", "utf-8", status,
                        c.getResponseMessage(), null, null));
            }
            page = new String((status >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            url = target;
            client.onPageFinished(web, target);
            return target;
        }
    }
}
