// Stand-in for the Facebook SDK's AppLinkData (deferred deep links). There is no link service
// here: the fetch reports no link unless one was set with setDeferredTargetUri (e.g. by a test);
// like a deferred link, a set one is handed out once.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {

    private static Uri pendingTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static synchronized void setDeferredTargetUri(Uri targetUri) {
        pendingTargetUri = targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri target;
        synchronized (AppLinkData.class) {
            target = pendingTargetUri;
            pendingTargetUri = null;
        }
        handler.onDeferredAppLinkDataFetched(target == null ? null : new AppLinkData(target));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
