/*
 * Posts runnables to the main thread, optionally grouped under a string key. Each key has one
 * KeyToken, reference-counted in a synchronized static map: acquire raises the count when a post
 * is queued, and the wrapping runnable releases it after running. The map entry is removed when
 * the count reaches zero. The token also becomes the posted message's token.
 */
package com.garderia.invitekaro;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class KeyedHandler
{
    /* maps a key to a reference-counting token */
    private static final Map<String, KeyToken> tokens = new HashMap<String, KeyToken>();

    private static void release(KeyToken token)
    {
        synchronized (tokens) {
            // If the map now holds a different token for the key, that token is put back.
            if (--token.refCount == 0) {
                String key = token.key;
                KeyToken removed = tokens.remove(key);
                if (removed != token) {
                    tokens.put(key, removed);  // put it back
                }
            }
        }
    }

    private static KeyToken acquire(String key)
    {
        KeyToken token;
        synchronized (tokens) {
            token = tokens.get(key);
            if (token == null) {
                token = new KeyToken(key);
                tokens.put(key, token);
            }
            ++token.refCount;
        }
        return token;
    }

    private final static Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.getCallback() != null) {
                msg.getCallback().run();
                release((KeyToken) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /* uniquely identifies a (potential) sequence of messages */
    private static final class KeyToken
    {
        final String key;
        int refCount = 0;

        private KeyToken(String key) { this.key = key; }
    }

    public static void postWithKey(String key, Runnable runnable, long rel) {
        // An empty key skips counting, while a null key is counted like any other key.
        if ("".equals(key)) {
            handler.postDelayed(runnable, rel);
        } else {
            // postAtTime takes an absolute uptime, so the relative delay is added to the current
            // uptime.
            long abs = SystemClock.uptimeMillis() + rel;
            final KeyToken token = acquire(key);
            final Runnable task = runnable;
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    release(token);
                }
            }, token, abs);
        }
    }
}
