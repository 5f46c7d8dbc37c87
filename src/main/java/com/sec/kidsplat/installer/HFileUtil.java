/*
 * Wraps one .apk file in the app's internal files directory; the constructor fixes its name by
 * appending ".apk". Until prepare succeeds, getFile and getAbsolutePath return null, and delete,
 * exists and length return false or 0. release nulls the context and file and clears the prepared
 * flag, so prepare must not be called after release, because it reads the context.
 */
package com.sec.kidsplat.installer;

import android.content.Context;

import java.io.File;

public class HFileUtil {
    private boolean _bPrepared = false;
    private Context _Context;
    private File _File;
    private String _AbsolutePath;
    private String _FileName;

    public HFileUtil(Context context, String filename) {
        _Context = context;
        _FileName  = filename + ".apk";
    }

    public File getFile() {
        return _File;
    }

    public void release() {
        _Context = null;
        _File = null;
        _bPrepared = false;
    }

    public boolean delete () {
        return _bPrepared ?  _File.delete() : false;
    }

    private boolean createDir(String dir) {
        File root = new File(dir);
        if (!root.exists()) {
            if (!root.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * getFileStreamPath resolves the name inside the app's files directory, e.g. "x.apk" under
     * getFilesDir(); this only builds the File object and does not create the file on disk.
     */
    private File createInternalStorageFile(String filename) {
        String absolutePath = _Context.getFileStreamPath(filename)
        .getAbsolutePath();
        File ret = new File(absolutePath);
        return ret;
    }

    public boolean prepare() {
        if ( !_bPrepared ) {
            createDir(_Context.getFilesDir().getAbsolutePath());
            _File = createInternalStorageFile(_FileName);
            if ( _File == null) {
                return false;
           } else {
               _AbsolutePath = _File.getAbsolutePath();
               _bPrepared = true;
           }
        }
        return true;
    }

    public String getAbsolutePath() {
        return _AbsolutePath;
    }

    public boolean exists() {
        return _bPrepared ? _File.exists() : false;
    }

    public long length() {
        return  _bPrepared ? _File.length() : 0;
    }

    public String getFileName() {
        return  _FileName;
    }
}
