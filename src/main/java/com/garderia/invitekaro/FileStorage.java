/*
 * Prepares an app-private temp folder and public video and gif card folders on external storage,
 * and extracts zip archives into folders and deletes folder trees. The constructor checks write
 * permission on Marshmallow and later, then the mount state, and creates directories only on a
 * writable mount; the file getters check only the permission flag. unzipFile opens the source file
 * and passes its stream to extractZipStream, which writes each entry under the target folder.
 */
package com.garderia.invitekaro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileStorage
{
    private File videoCardsDir;
    private File gifCardsDir;
    private File tempDir;
    /**
     * Stays true below Marshmallow, where this permission is not checked at runtime.
     */
    private boolean available = true;
    /**
     * True only for a writable mount; a read-only mount counts as not mounted.
     */
    private boolean mounted = false;
    private Context context;

    public FileStorage(Context context)
    {
        // Holding the application context keeps this object from pinning an activity.
        this.context = context.getApplicationContext();

        if (AppUtils.isAtLeastMarshmallow())
        {
            available = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        if (available)
        {
            checkMountState();

            createDirectories();
        }
    }

    private void checkMountState()
    {
        String state = Environment.getExternalStorageState();

        switch (state)
        {
            case Environment.MEDIA_MOUNTED:
            {
                mounted = true;
                break;
            }
            case Environment.MEDIA_MOUNTED_READ_ONLY:
            {
                mounted = false;
                break;
            }
            default:
            {
                mounted = false;
            }
        }
    }

    /**
     * Temp files go to the app's own external files area; video and gif cards go to public
     * external folders, outside the app's own directories.
     */
    private void createDirectories()
    {
        if (mounted)
        {
            context.getCacheDir();

            tempDir = context.getExternalFilesDir("InviteKaro/Temp");

            if (!tempDir.exists()) tempDir.mkdirs();

            videoCardsDir = Environment.getExternalStoragePublicDirectory("InviteKaro/Video Cards");

            if (!videoCardsDir.exists()) videoCardsDir.mkdirs();

            gifCardsDir = Environment.getExternalStoragePublicDirectory("InviteKaro/Gif Cards");

            if (!gifCardsDir.exists()) gifCardsDir.mkdirs();
        }
    }

    /**
     * Stops and returns false at the first entry that resolves outside extractPath, leaving the
     * entries already written on disk; IO errors propagate to the caller.
     */
    private boolean extractZipStream(InputStream fileInputStream, File extractPath) throws IOException
    {
        BufferedOutputStream dest = null;

        try  (ZipInputStream zis = new ZipInputStream(fileInputStream);)
        {
            byte[] buffer = new byte[8192];

            ZipEntry ze;

            if (!extractPath.exists())
            {
                extractPath.mkdirs();
            }

            while ((ze = zis.getNextEntry()) != null)
            {
                String name = ze.getName();

                File extractedFile = new File(extractPath, name);

                String canonicalPath = extractedFile.getCanonicalPath();

                Log.e("UnzipLog", "ZipEntry : " + name);

                Log.e("UnzipLog", "canPath : " + canonicalPath);

                // Both sides are canonical paths, so entries with ".." or symlinks are judged by
                // where they really land; requiring base plus separator keeps a sibling such as
                // "cards2" from matching a base of "cards".
                String basePath = extractPath.getCanonicalPath();

                //Reject entries that would be written outside the target directory
                if (canonicalPath.equals(basePath) || canonicalPath.startsWith(basePath + File.separator))
                {
                    if (ze.isDirectory())
                    {
                        Log.e("UnzipLog", "ze.isDirectory() : true");

                        if (!extractedFile.exists())
                        {
                            extractedFile.mkdirs();
                        }
                    }
                    else
                    {
                        // Parent folders are created here because an archive may list a file
                        // without a directory entry before it.
                        File dir = extractedFile.getParentFile();

                        if ((dir != null) && (!dir.exists()))
                        {
                            dir.mkdirs();
                        }

                        Log.e("UnzipLog", "ze.isDirectory() : false");

                        int count;

                        dest = new BufferedOutputStream(new FileOutputStream(extractedFile));

                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not of the whole archive.
                        while ((count = zis.read(buffer)) != -1)
                        {
                            dest.write(buffer, 0, count);
                        }

                        zis.closeEntry();

                        dest.flush();

                        dest.close();

                        // Cleared after closing, so the finally block only closes a stream left
                        // open by an exception.
                        dest = null;
                    }
                }
                else
                {
                    return false;
                }
            }
        }
        finally
        {
            if (dest != null)
            {
                try
                {
                    dest.close();
                }
                catch (IOException ex)
                {}
            }
        }

        return true;
    }

    /**
     * Removes a file, or a directory's children depth-first and then the directory; a directory
     * that still lists children after the pass is left in place.
     */
    public void deleteRecursive(File fileOrDirectory) throws IOException
    {
        if (fileOrDirectory.isDirectory())
        {
            if (fileOrDirectory.list().length == 0)
            {
                fileOrDirectory.delete();

                Log.e("dirUtil", "Directory is deleted : " + fileOrDirectory.getAbsolutePath());
            }
            else
            {
                for (String temp : fileOrDirectory.list())
                {
                    File fileDelete = new File(fileOrDirectory, temp);

                    deleteRecursive(fileDelete);
                }

                if (fileOrDirectory.list().length == 0)
                {
                    fileOrDirectory.delete();

                    Log.e("dirUtil", "Directory is deleted : " + fileOrDirectory.getAbsolutePath());
                }
            }
        }
        else
        {
            fileOrDirectory.delete();

            Log.e("dirUtil", "File is deleted : " + fileOrDirectory.getAbsolutePath());
        }
    }

    public File getExternalCacheDir()
    {
        return context.getExternalCacheDir();
    }

    public File getGifCardFile(String name)
    {
        if (!available) return null;

        return new File(gifCardsDir, name);
    }

    public File getVideoCardFile(String name)
    {
        if (!available) return null;

        return new File(videoCardsDir, name);
    }

    public File getTempDir()
    {
        return tempDir;
    }

    public File getTempFile(String name)
    {
        if (!available) return null;

        return new File(tempDir, name);
    }

    /**
     * Unlike the getters, which check only the permission, this also needs a writable mount.
     */
    public boolean isAvailable()
    {
        return available && mounted;
    }

    /**
     * Returns true only if every entry was extracted inside dest; a missing source or any IO error
     * is logged and returns false.
     */
    public boolean unzipFile(File src, File dest)
    {
        InputStream in = null;

        boolean unzipped = false;

        try
        {
            in = new BufferedInputStream(new FileInputStream(src));

            unzipped = extractZipStream(in, dest);
        }
        catch (FileNotFoundException ex)
        {
            Log.e("UnzipLog", "FileNotFoundException caught : " + ex.getMessage());
        }
        catch (IOException ex)
        {
            Log.e("UnzipLog", "IOException caught : " + ex.getMessage());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {}
            }
        }

        return unzipped;
    }
}
