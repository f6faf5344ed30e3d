/*
 * Stores bitmaps and serializable objects as files in the app's private files directory, reads
 * them back and deletes them, and also opens network streams. Each save method pairs with one read
 * method: files written by saveBitmapToFile must be read with getBitmapFromFile, and files written
 * by saveObjectToFile with getObjectFromFile, because both pairs wrap the data in Java
 * object-stream framing. Each file method catches its own exceptions and reports failure as false
 * or null rather than throwing.
 */
package it.smart21.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    /**
     * Saves the given Bitmap to the given local file, in private mode. Note it
     * does not append to the local file.
     *
     * @param filename
     * @param image
     * @param context
     * @return true if the bitmap was saved
     */
    public static boolean saveBitmapToFile(String filename, Bitmap image, Context context) {
        boolean saveSuccess = false;

        try {
            // MODE_PRIVATE replaces any existing file of the same name rather than appending to
            // it.
            FileOutputStream fStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            String dirPath = context.getFilesDir().getAbsolutePath();
            try {
                // The JPEG bytes go through an ObjectOutputStream, which writes its stream header
                // first and frames the data in blocks, so the file is not a plain JPEG.
                // getBitmapFromFile undoes this with an ObjectInputStream.
                final ObjectOutputStream oStream = new ObjectOutputStream(fStream);
                Log.d(TAG, dirPath);

                // Quality is 90 on the 0 to 100 scale.
                image.compress(Bitmap.CompressFormat.JPEG, 90, oStream);
                oStream.close();
                fStream.flush();
            } finally {
                fStream.close();
            }
            // This File is built only to log the written size. dirPath is the same directory that
            // openFileOutput wrote into.
            File f = new File(dirPath + "/" + filename);
            Log.d(TAG, f.length() + "");
            Log.d(TAG, filename + "");

            Log.d(TAG, "Salvataggio file persistente (su disco) riuscito!");
            saveSuccess = true;
        } catch (Exception e) {
            Log.d(TAG, "Salvataggio file persistente (su disco) NON riuscito!");
            e.printStackTrace();
        }

        return saveSuccess;
    }

    /**
     * imageUUID is simply the file name that was used when saving. Returns null when the file is
     * missing, reading fails, or the bytes don't decode as an image.
     */
    public static Bitmap getBitmapFromFile(String imageUUID, Context context) {
        Bitmap image = null;

        try {
            String dirPath = context.getFilesDir().getAbsolutePath();
            File f = new File(dirPath + "/" + imageUUID);
            Log.d(TAG, f.length() + "");

            FileInputStream inputStream = context.openFileInput(imageUUID);
            try {
                ObjectInputStream ois = new ObjectInputStream(inputStream);

                // decodeStream reads the JPEG through the object-stream framing that
                // saveBitmapToFile added.
                image = BitmapFactory.decodeStream(ois);

                ois.close();
            } finally {
                inputStream.close();
            }
            Log.d(TAG, "HashMap recuperata dal disco!");
        } catch (Exception e) {
            Log.d(TAG, "Salvataggio persistente (su disco) NON riuscito!");
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Saves the given object to the given local file, in private mode. Note it
     * does not append to the local file.
     *
     * @param filename
     * @param object
     * @param context
     * @return true if the object was saved
     */
    public static boolean saveObjectToFile(String filename, Object object, Context context) {
        boolean saveSuccess = false;

        try {
            FileOutputStream fStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                final ObjectOutputStream oStream = new ObjectOutputStream(fStream);

                // The object and everything it references must be Serializable, otherwise
                // writeObject throws and the method returns false.
                oStream.writeObject(object);
                oStream.flush();
                oStream.close();
            } finally {
                fStream.close();
            }
            Log.d(TAG, "Salvataggio file persistente (su disco) riuscito!");
            saveSuccess = true;
        } catch (Exception e) {
            Log.d(TAG, "Salvataggio file persistente (su disco) NON riuscito!");
            e.printStackTrace();
        }

        return saveSuccess;
    }

    /**
     * Returns null when the file is missing, the stored object's class can't be loaded, or reading
     * fails. Callers must cast the result back to the type they saved.
     */
    public static Object getObjectFromFile(String filename, Context context) {
        Object data = null;

        try {
            FileInputStream inputStream = context.openFileInput(filename);
            try {
                ObjectInputStream ois = new ObjectInputStream(inputStream);

                data = ois.readObject();

                ois.close();
            } finally {
                inputStream.close();
            }
            Log.d(TAG, "HashMap recuperata dal disco!");
        } catch (Exception e) {
            Log.d(TAG, "Salvataggio persistente (su disco) NON riuscito!");
            e.printStackTrace();
        }

        return data;
    }

    public static boolean deleteObject(String filename, Context context) {
        Log.d(TAG, "Cancellazione del file dal disco!!");
        // Returns false when no file with that name exists in the private files directory.
        return context.deleteFile(filename);
    }

    /**
     * Restituisce un InputStream con il contenuto dell'indirizzo di rete
     * passato.
     *
     * @param url formattato in stringa
     * @return InputStream del contenuto dell'indirizzo di rete passato.
     */
    public static InputStream getInputStreamFromUrl(String url) {

        // Returns null on a malformed URL or an I/O failure. The caller owns the returned stream
        // and must close it.
        InputStream content = null;
        try {
            content = (InputStream) new URL(url).getContent();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }
}
