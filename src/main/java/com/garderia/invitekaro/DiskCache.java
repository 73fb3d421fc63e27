/*
 * Keeps byte arrays in a size-limited LRU cache in the external cache directory, behind one shared
 * instance. Each caller key is hashed to hex before use, and every operation holds the same lock
 * object. The constructor opens the cache at once; with no directory, too little usable space or
 * an open error, the cache stays null, so put and flush do nothing and get returns null. clear
 * deletes everything and reopens, while close2 shuts the cache down with no way back in this
 * class.
 */
package com.garderia.invitekaro;

import android.content.Context;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
Helper class to make easy use of a disk cache
Does caching of data to disk and reading it back from disk.
 */
public class DiskCache {
    /**
     * Null whenever opening failed or after close2; every method checks this before use.
     */
    private DiskLruCache diskCache;
    /**
     * Guards diskCache and loading, and is also the monitor that get waits on until open finishes.
     */
    private Object lock;
    private Context context;
    /**
     * True until open has run; get blocks while it is set, and clear sets it again before
     * reopening.
     */
    private boolean loading = true;
    private int maxSize;
    private static DiskCache instance = null;

    /*
    @param maxSize Maximum size of the cache in bytes
     */
    private DiskCache(int maxSize, Context context)
    {
        super();
        this.context = context;
        this.maxSize = maxSize;
        lock = new Object();
        open();
    }

    /**
     * Two lowercase hex digits per byte: masking with 0xff turns a byte of -1 into 255, giving
     * "ff", and a value below 16 such as 10 gets a leading zero, giving "0a".
     */
    private static String toHex(byte[] input) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length; i++) {
            String nextByte = Integer.toHexString(input[i] & 0xff);
            if (nextByte.length() == 1) {
                output.append('0');
            }
            output.append(nextByte);
        }
        return output.toString();
    }

    /**
     * The first call fixes maxSize and context; later calls return that same instance and ignore
     * their arguments.
     */
    public static DiskCache getInstance(int maxSize, Context context) {
        if (instance == null) {
            instance = new DiskCache(maxSize, context);
        }
        return instance;
    }

    /**
     * A 16-byte MD5 digest becomes a 32-character hex key, so any caller string maps to lowercase
     * letters and digits that DiskLruCache accepts as a key; if MD5 is unavailable, the string's
     * hashCode is used instead.
     */
    static public String hashKey(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = toHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }

        return cacheKey;
    }

    private void open() {
        synchronized (lock)
        {
            if (diskCache == null || diskCache.isClosed()) {
                File cacheDir;
                cacheDir = new FileStorage(context).getExternalCacheDir();

                if (cacheDir != null)
                {
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }

                    // The cache opens only when the disk has more free space than the full
                    // maxSize; otherwise diskCache stays null.
                    if (cacheDir.getUsableSpace() > maxSize) {
                        try {
                            // One value per entry, which is why reads and writes always use index
                            // 0.
                            diskCache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
                        }
                        catch (IOException ioe)
                        {
                            Log.e("DiskCacheLog", "IOException caught while trying to open diskcache : " + ioe.getMessage());
                        }
                    }
                }
            }

            // Set and notify even when opening failed, so a waiting get wakes up and finds a null
            // cache instead of blocking.
            loading = false;
            lock.notifyAll();
        }
    }

    public void put(String key, byte[] value) {
        if (key != null && value != null) {
            synchronized (lock) {
                if (diskCache != null) {
                    DiskLruCache.Editor editor = null;
                    key = hashKey(key);

                    OutputStream outputStream = null;

                    try {
                        DiskLruCache.Snapshot snapshot = diskCache.get(key);
                        // An existing entry is kept as it is and never overwritten; only absent
                        // keys are written.
                        if (snapshot == null) {
                            editor = diskCache.edit(key);
                            // edit returns null while another edit of the same key is open, and
                            // the write is then skipped.
                            if (editor != null) {
                                outputStream = editor.newOutputStream(0);
                                outputStream.write(value);
                                outputStream.flush();
                                editor.commit();
                                outputStream.close();
                            }
                        } else {
                            // Closing the snapshot's stream releases the read it holds.
                            snapshot.getInputStream(0).close();
                        }
                    } catch (IOException e) {

                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Aggressively clear the cache
     */
    public void clear() {
        synchronized (lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                loading = true;

                try {
                    // delete removes the cache's files and closes it, so a fresh empty cache is
                    // opened right after.
                    diskCache.delete();
                } catch (IOException e) {

                }
                diskCache = null;
                open();
            }
        }
    }

    public void close2() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        // With the field null, put, get and flush become no-ops, and clear, which
                        // needs an open cache, no longer reopens it.
                        diskCache = null;
                    }
                } catch (IOException e) {

                }
            }
        }
    }

    public void flush() {
        synchronized (lock)
        {
            if (diskCache != null ) {
                try {
                    // Writes pending journal records to disk.
                    diskCache.flush();
                } catch (IOException e) {

                }
            }
        }
    }

    public byte[] get(String key) {
        byte[] data = null;
        // Same hashing as put, so a key stored there is found here.
        key = hashKey(key);
        synchronized (lock) {
            // Looping guards against waking before open has finished.
            while (loading) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            if (diskCache != null) {
                InputStream inputStream = null;
                ByteArrayOutputStream dataOutputStream = null;

                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        // The finally block still runs on this early return, with no stream open
                        // yet.
                        return null;
                    }

                    inputStream = snapshot.getInputStream(0);
                    if (inputStream != null) {
                        // Copies the entry in 8 KB chunks until read reports the end of the stream
                        // with -1.
                        final byte[] buffer = new byte[8192];
                        dataOutputStream = new ByteArrayOutputStream(8192);

                        int len;
                        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                            dataOutputStream.write(buffer, 0, len);
                        }
                        dataOutputStream.flush();

                        data = dataOutputStream.toByteArray();
                    }
                } catch (IOException e) {

                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {

                        }
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }
        }

        // Null for a missing key, an unopened or closed cache, or a read error.
        return data;
    }

}
