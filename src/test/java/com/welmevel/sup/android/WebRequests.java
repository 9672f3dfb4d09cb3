/*
 * Builds fixed fakes of the three objects a WebView hands its client, so tests can drive client
 * callbacks without a live WebView. Each factory returns a new anonymous instance whose getters
 * give constants or the captured arguments.
 */
package com.welmevel.sup.android;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/**
 * What the WebView hands its client: requests, load errors and renderer loss.
 */
final class WebRequests {
    private WebRequests() {
    }

    static WebResourceRequest request(String url) {
        // The request reads as a plain user-started page load: a top-level GET with a gesture, no
        // redirect and no request headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    static WebResourceError error(int code, String description) {
        // Code and description come back exactly as passed, so the test picks which failure the
        // client sees.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }

    static RenderProcessGoneDetail rendererCrashed() {
        // didCrash is true, so the renderer counts as crashed rather than killed by the system;
        // the priority 0 is WebView.RENDERER_PRIORITY_WAIVED.
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }
}
