/*
 * Stands in for androidx.webkit's WebViewAssetLoader, which no reachable registry serves. It holds
 * only what MainActivity calls: the Builder with addPathHandler, AssetsPathHandler and
 * shouldInterceptRequest(Uri). It answers https://appassets.androidplatform.net/<registered path>
 * alone, opening the rest of the path from the package assets; any other URL gives null.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {

    private static final String DOMAIN = "appassets.androidplatform.net";

    /** Answers the part of a path that follows the prefix it was registered under. */
    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !DOMAIN.equals(url.getHost()) || path == null) {
            return null;
        }
        for (Map.Entry<String, PathHandler> e : handlers.entrySet()) {
            if (path.startsWith(e.getKey())) {
                return e.getValue().handle(path.substring(e.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }

    /** Opens the path from the package assets, with the mime type of its extension. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
                        context.getAssets().open(path));
            } catch (IOException e) {
                return null;
            }
        }
    }
}
