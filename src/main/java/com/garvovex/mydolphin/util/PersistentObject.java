/*
 * Serializable base class that stores the whole object with Java serialization in a file under the
 * app's private files directory. It restores state by reading that file back and passing the
 * result to the subclass's copy method. The file name is the name given to the constructor, or
 * else the runtime class's simple name. save and load are synchronized on the instance, so they do
 * not interleave on the same object.
 */
package com.garvovex.mydolphin.util;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class PersistentObject<T> implements Serializable {
    /**
     * A null value names the file after the subclass; the field is not transient, so it is
     * serialized along with the object.
     */
    private String mName = null;

    public PersistentObject() {
        super();
    }

    public PersistentObject(String name) {
        super();
        this.mName = name;
    }

    /**
     * Deletes any existing file first, then writes this object's graph. Returns true only when
     * write, flush and close all finish; any caught exception leaves it false.
     */
    public synchronized boolean save(Context c) {
        ObjectOutputStream out = null;

        boolean res = false;

        try {
            File mFile = new File(c.getFilesDir() + File.separator + getFileName());

            if (mFile.exists())
                mFile.delete();

            FileOutputStream fos = new FileOutputStream(mFile);
            out = new ObjectOutputStream(fos);
            out.writeObject(this);
            out.flush();
            out.close();

            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("Failed saving instance", e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A close failure here is ignored and does not change the result.
            try {
                if (out!=null)
                    out.close();
            } catch (IOException e) {
            }
        }

        return res;
    }

    @SuppressWarnings("unchecked")
    public synchronized void load(Context c) {
        ObjectInputStream input = null;
        FileInputStream fis = null;
        T obj = null;

        try {
            File mFile = new File(c.getFilesDir() + File.separator + getFileName());

            if (!mFile.exists())
                return;

            fis = new FileInputStream(mFile);
            input = new ObjectInputStream(fis);

            obj = (T) input.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the object stream also closes the file stream under it, so the file
                // stream is closed directly only when the object stream was never built.
                if (input!=null)
                    input.close();
                else if (fis!=null)
                    fis.close();
            } catch (IOException e) {
            }
        }

        copy(obj);
    }

    public String getFileName() {
        return mName==null ? getClass().getSimpleName() : mName;
    }

    /**
     * Returns whether the file still exists afterwards, so true means deletion failed; with no
     * file it returns false.
     */
    public boolean deleteFile(Context mContext){
        File mFile = new File(mContext.getFilesDir() + File.separator + getFileName());

        try {
            if (mFile.exists())
                mFile.delete();
        }catch (Exception mE){
            mE.printStackTrace();
        }

        return mFile.exists();
    }

    /**
     * Receives the object read by load, or null, and must move its state into this instance.
     */
    public abstract void copy(T other);
}
