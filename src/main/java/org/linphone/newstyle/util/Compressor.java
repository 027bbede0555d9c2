/*
 * Writes a set of files into one zip archive. The three public zip overloads each load the shared
 * fields: a path array or a File array, the target name, and mFromHandle, which says which array
 * is live. Each overload then calls the private zip(), which streams every file into its own
 * entry. The fields persist on the instance, so two calls running at once on one instance would
 * overwrite each other's input. Each call returns true only when no exception occurred.
 */
package org.linphone.newstyle.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {
    private String TAG = Compressor.class.getSimpleName();
    private static final int BUFFER = 2048;
    private File[] mFileHandles;
    private String[] mFiles;
    private String mZipFileName;
    private boolean mFromHandle = false;

    public boolean zip(String[] srcFiles, String zipFileName) {
        this.mFiles = srcFiles;
        this.mZipFileName = zipFileName;
        this.mFromHandle = false;
        return zip();
    }

    public boolean zip(File[] srcFiles, String zipFileName) {
        this.mFileHandles = srcFiles;
        this.mZipFileName = zipFileName;
        this.mFromHandle = true;
        return zip();
    }

    /**
     * Only the top level of the folder is listed. Subdirectories are included in the list, and
     * opening one as a file throws, which makes the whole call return false. A non-directory path
     * or an empty folder returns false before any archive is created.
     */
    public boolean zip(String folderPath, String zipFileName) {
        File f = new File(folderPath);
        if (!f.isDirectory())
            return false;

        File[] srcFiles = f.listFiles();
        int zipCount = srcFiles.length;
        if (zipCount < 1)
            return false;

        this.mFromHandle = false;
        mFiles = new String[zipCount];

        int index = 0;
        for (File file : srcFiles) {
            mFiles[index] = file.getAbsolutePath();
            Log.d(TAG, " add file:" + mFiles[index]);
            index++;
        }

        this.mZipFileName = zipFileName;
        return zip();
    }

    private boolean zip() {
        boolean result = true;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(mZipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            // mFromHandle picks the array set by whichever overload was called.
            int fileCount = mFromHandle ? mFileHandles.length : mFiles.length;
            for (int i = 0; i < fileCount; i++) {
                String name;
                if (mFromHandle) {
                    FileInputStream fi = new FileInputStream(mFileHandles[i]);
                    name = mFileHandles[i].getAbsolutePath();

                    Log.v(TAG, "Adding: " + name);
                    origin = new BufferedInputStream(fi, BUFFER);
                } else {
                    FileInputStream fi = new FileInputStream(mFiles[i]);
                    name = mFiles[i];
                    Log.v(TAG, "Adding: " + name);

                    origin = new BufferedInputStream(fi, BUFFER);
                }

                // Each entry keeps only the part after the last "/", so "/sdcard/a/log.txt"
                // becomes "log.txt". Two inputs with the same file name make putNextEntry throw
                // ZipException, and the call returns false.
                ZipEntry entry = new ZipEntry(name.substring(name.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                // Copies each file in chunks of up to BUFFER (2048) bytes.
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

                if (origin != null) {
                    origin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
