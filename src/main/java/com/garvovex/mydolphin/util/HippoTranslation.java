/*
 * Loads a JSON table of translated UI strings and answers lookups from it through translate. The
 * constructor first loads any file path saved in shared preferences for the device locale. It then
 * builds a Parse query on the Translations class, filtered by brand and language, and runs
 * checkUpdate. checkUpdate compares the newest server record's update time with the saved one and
 * either downloads that language's file into the app data directory on a background thread or
 * reloads the local copy. Most paths end by setting DolphinDataManager's translate-downloaded
 * flag, which marks the attempt finished rather than proven successful.
 */
package com.garvovex.mydolphin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.garvovex.mydolphin.data.DolphinDataManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HippoTranslation {

    /**
     * Growth step for the download buffer; downloadFile enlarges the buffer by this many bytes
     * each time it fills.
     */
    private int READ_SIZE = 16384; //16KB
    /**
     * Fixed once when the class loads, e.g. "en_US". It keys the saved path and timestamp and
     * names the fallback asset, so a locale change later in the process is not seen.
     */
    private static String LANGUAGE_CODE = Locale.getDefault().toString();
    /**
     * Written in the Parse callback and read by the download thread.
     */
    private String url = "";
    /**
     * An empty value makes loadFile fall back to the bundled asset.
     */
    private String dest_file_path = "";
    private ParseFile file = null;
    private StringBuilder text;
    private Context context;
    /**
     * translate reads this table; it stays null until some load succeeds, and a failed parse
     * leaves the previous table in place.
     */
    private JSONObject jsonObj;
    /**
     * Built in the constructor and run by checkUpdate, which depends on the constructor's filters.
     */
    private ParseQuery<ParseObject> query;

    /**
     * Saved update time read at construction; it is the epoch when none is saved, so the first
     * check always sees the server copy as different.
     */
    private Date createdAt;
    // Stored as the last update only once its file is saved
    private Date fileUpdatedAt;

    private File translationFile;
    public HippoTranslation(Context context) {
        this.context = context;

        // getPath returns "" when nothing is saved, and then no file is loaded here.
        dest_file_path = getPath(LANGUAGE_CODE);
        if (!dest_file_path.equals("")){
            loadFile(dest_file_path);
            DolphinDataManager.getInstance().setTranslateDownloaded(true);
        }
        createdAt = getLastUpdate();
        query = ParseQuery.getQuery("Translations");

        // With these local values the brand filter is applied and checkUpdate runs.
        String brand = "garvovex";
        boolean isTech = false;
        boolean isTranslate = true;
        if(!isTech || isTranslate) {
            query.whereStartsWith("brand", brand);
        }
        // Locales starting with "iw" or "he" select records whose Local starts with "_he-HE";
        // every other locale gets "_en-EN". substring(0, 2) needs LANGUAGE_CODE to have at least
        // two characters.
        if(LANGUAGE_CODE.substring(0, 2).equals("iw") || LANGUAGE_CODE.substring(0, 2).equals("he")){
            query.whereStartsWith("Local", "_he-HE");
        }
        else query.whereStartsWith("Local", "_en-EN");

        LogUtil.e("LANG " + LANGUAGE_CODE.substring(0, 2));
        // checkUpdate sets the isTesting constraint again, to false, just before the query runs.
        query.whereEqualTo("isTesting", true);

        // Start time for the elapsed-milliseconds log written after a downloaded file is parsed.
        testTime = Calendar.getInstance().getTimeInMillis();

        if(!isTech || isTranslate) {
            checkUpdate();
        }

    }

    private long testTime;

    private void downloadFileFromParse(ParseObject parseObject) {
        // A null record just reloads the current path.
        if (parseObject == null) {
            loadFile(dest_file_path);
            return;
        }
        // Kept here, but written to preferences only after the file is on disk.
        fileUpdatedAt = parseObject.getUpdatedAt();
        file = (ParseFile) parseObject.get("Android");

        file.getDataInBackground(new GetDataCallback() {
            public void done(byte[] data, ParseException e) {
                // Error code 100 goes on like success; any other error only logs, leaving the flag
                // and the loaded table unchanged.
                if (e != null && e.getCode() != 100) {
                    //something went wrong
                    LogUtil.e("error during download Translation from Parse");
                } else {
                    url = file.getUrl();
                    // Keeps the part from "files" onward and prefixes the server root, e.g.
                    // ".../files/app/x.txt" becomes PARSE_SERVER + "files/app/x.txt". The URL must
                    // contain "files", or indexOf gives -1 and substring throws.
                    url = Constants.PARSE_SERVER + url.substring(url.indexOf("files"));
                    PackageManager m = context.getPackageManager();
                    dest_file_path = context.getPackageName();
                    try {
                        PackageInfo p = m.getPackageInfo(dest_file_path, 0);
                        // Destination becomes the app data dir + "/" + file name; if the package
                        // lookup fails, the path stays the bare package name.
                        dest_file_path = p.applicationInfo.dataDir;
                        dest_file_path = dest_file_path + "/" + file.getName();
                    } catch (PackageManager.NameNotFoundException er) {
                        LogUtil.w("Error Package name not found " + er);
                    }
                    // downloadFile does blocking network and file I/O, so it runs on its own
                    // thread rather than inside the callback.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadFile(url, dest_file_path);
                        }
                    });
                    thread.start();

                }
            }
        });
    }
    /**
     * Reads the whole response into memory, writes it to dest_file_path, records path and
     * timestamp, then parses the saved file into jsonObj.
     */
    private void downloadFile(String url, String dest_file_path) {
        try {
            File dest_file = new File(dest_file_path);

            URL u = new URL(url);
            DataInputStream in = new DataInputStream(u.openStream());

            // Example for a 20000-byte file: reads fill 16384 bytes, the buffer grows to 32768
            // with 16384 free, the next read adds 3616 (offset 20000), and the following -1 trims
            // the buffer to exactly 20000 bytes.
            byte[] buffer = new byte[READ_SIZE];
            int offset = 0;
            int numRead;
            int bufferLeft = buffer.length;
            while (true) {
                if (bufferLeft > 0) {
                    numRead = in.read(buffer, offset, bufferLeft);
                    if (numRead < 0) {
                        // At end of stream, copies only the filled part so no trailing zero bytes
                        // get written.
                        byte[] textBuffer = new byte[offset];
                        System.arraycopy(buffer, 0, textBuffer, 0, offset);
                        buffer = textBuffer;
                        break;
                    }
                    offset += numRead;
                    bufferLeft -= numRead;
                } else {
                    // Growth happens only when the buffer is exactly full, so the new free space
                    // always equals READ_SIZE.
                    bufferLeft = READ_SIZE;
                    byte[] textBuffer = new byte[buffer.length + READ_SIZE];
                    System.arraycopy(buffer, 0, textBuffer, 0, buffer.length);
                    buffer = textBuffer;
                }
            }

            in.close();

            // Overwrites any existing file at the destination.
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(dest_file));
            dos.write(buffer);
            dos.flush();
            dos.close();

            // Saving the path here, after a successful write, means a failed download keeps the
            // old path and the next check downloads again.
            setPath(LANGUAGE_CODE, dest_file_path);
            setLastUpdate(fileUpdatedAt);
            // Re-reads the file just written, line by line, so jsonObj matches what is on disk.
            text = new StringBuilder();
            try {

                translationFile = new File(dest_file_path);
                BufferedReader br = new BufferedReader(new FileReader(translationFile));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                jsonObj = new JSONObject(text.toString());
                LogUtil.e("" + (Calendar.getInstance().getTimeInMillis() - testTime));
                if (jsonObj != null) {
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    Log.d("TRANSLATE", "JSON != null");
                } else {
                    Log.d("TRANSLATE", "JSON == null");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The flag is set even when the file is not valid JSON, and jsonObj keeps its
                // previous table.
                DolphinDataManager.getInstance().setTranslateDownloaded(true);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            // Network or write failures land here and still set the flag, with jsonObj unchanged.
            DolphinDataManager.getInstance().setTranslateDownloaded(true);
        }

    }

    /**
     * Runs the query asynchronously; all work happens in the callback.
     */
    public void checkUpdate() {
        query.whereEqualTo("isTesting", false);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        // Ascending by update time, so the newest record ends up last.
                        Collections.sort(objects, new Comparator<ParseObject>() {
                            @Override
                            public int compare(ParseObject lhs, ParseObject rhs) {
                                return lhs.getUpdatedAt().compareTo(rhs.getUpdatedAt());
                            }
                        });
                        final ParseObject newest = objects.get(objects.size() - 1);
                        // A saved time that differs from the newest record's time means a download
                        // is needed.
                        if (!createdAt.equals(newest.getUpdatedAt())) {
                            // Defaults to the newest record; a record whose Local equals
                            // LANGUAGE_CODE exactly replaces it, and if several match, the last
                            // one wins.
                            int i = objects.size() - 1;
                            for (int j = 0; j < objects.size(); j++) {
                                if(LANGUAGE_CODE.equals(objects.get(j).getString("Local")))
                                    i = j;
                            }
                            downloadFileFromParse(objects.get(i));
                        } else {
                            // Times match, so the newest record's file is assumed already saved;
                            // its path is rebuilt from the data dir and file name and loaded.
                            PackageManager m = context.getPackageManager();
                            dest_file_path = context.getPackageName();
                            try {
                                PackageInfo p = m.getPackageInfo(dest_file_path, 0);
                                dest_file_path = p.applicationInfo.dataDir;
                                file = (ParseFile) newest.get("Android");
                                dest_file_path = dest_file_path + "/" + file.getName();
                            } catch (PackageManager.NameNotFoundException er) {
                                LogUtil.w("Error Package name not found " + er);
                            }
                            loadFile(dest_file_path);
                            DolphinDataManager.getInstance().setTranslateDownloaded(true);
                        }
                    } else {
                        // No records match, so only the flag is set and whatever the constructor
                        // loaded stays in use.
                        DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    }
                } else {
                    // On a query error, reloads the current path, which falls back to the bundled
                    // asset when it is empty.
                    loadFile(dest_file_path);
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                }
            }
        });

    }

    /**
     * Replaces text and, on success, jsonObj from either a saved file or a bundled asset.
     */
    private void loadFile(String dest_file_path) {
        text = new StringBuilder();

        try {
            translationFile = new File(dest_file_path);
            BufferedReader br;
            // An empty path reads the asset named LANGUAGE_CODE + ".txt", e.g. "en_US.txt".
            if (dest_file_path.equals(""))
                br = new BufferedReader(new InputStreamReader(context.getAssets().open(LANGUAGE_CODE + ".txt")));
            else
                br = new BufferedReader(new FileReader(translationFile));

            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            jsonObj = new JSONObject(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
            DolphinDataManager.getInstance().setTranslateDownloaded(true);
        }
    }

    /**
     * Returns the input unchanged when no table is loaded or the key is missing, so callers always
     * get a displayable string.
     */
    public String translate(String value) {
        if (jsonObj != null) {
            // Built from two separate keys, each with its own fallback: a table mapping "Info" to
            // "A" and lacking "Links" gives "A & Links".
            if(value.equals("Info & Links"))
                value = jsonObj.optString("Info", "Info") + " & " + jsonObj.optString("Links", "Links");
            else value = jsonObj.optString(value, value);
        }
        return value;
    }


    /**
     * Stores under the LANGUAGE_CODE key, the same key the constructor passes to getPath.
     */
    private void setPath(String local, String path) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LANGUAGE_CODE, path).apply();
    }

    /**
     * Returns "" when nothing is stored; the constructor and loadFile treat that as having no
     * saved file.
     */
    private String getPath(String local) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(local, "");
    }

    /**
     * Stored as milliseconds under "LAST_UPDATE_" + LANGUAGE_CODE; checkUpdate compares it with
     * the newest record's update time.
     */
    private void setLastUpdate(Date lastUpdate) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("LAST_UPDATE_" + LANGUAGE_CODE, lastUpdate.getTime()).apply();
    }

    /**
     * Defaults to 0, giving the epoch date that no server record's time equals.
     */
    private Date getLastUpdate() {
        return new Date(PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("LAST_UPDATE_" + LANGUAGE_CODE, 0));
    }

}
