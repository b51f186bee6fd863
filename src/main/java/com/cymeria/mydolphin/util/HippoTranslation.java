/*
 * Loads a JSON map of UI strings for the device locale and answers lookups from it through
 * translate. The constructor reads a saved file path from shared preferences, keyed by the locale
 * string. With a path it parses that file at once; without one it builds a Parse query and hands
 * off to checkUpdate. checkUpdate's callback either reloads the file already downloaded, when the
 * newest entry's updatedAt equals the saved date, or passes an entry to downloadFileFromParse,
 * which starts a thread running downloadFile to save, record and parse the file. Most paths,
 * failures included, end by setting the translate-downloaded flag in DolphinDataManager.
 */
package com.cymeria.mydolphin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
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
     * Holds the lines of the last file read, each followed by '\n'; every load rebuilds it from
     * scratch.
     */
    private StringBuilder text;
    private File localFile;
    /**
     * Null until a parse succeeds; while it is null, translate returns its input unchanged.
     */
    private JSONObject jsonObj;
    /**
     * 16384 bytes: the first buffer size in downloadFile and the step it grows by when the server
     * sends no length.
     */
    private int READ_SIZE = 16 * 1024;
    private String url = "";
    /**
     * Shared by the constructor, both Parse callbacks and the download thread. An empty string
     * means no saved file, which makes loadFile read the bundled asset instead.
     */
    private String dest_file_path = "";
    private ParseFile file = null;
    private Context context;
    /**
     * Read once when the class loads, e.g. "en_US". It keys the saved path and date, and its first
     * two characters, "en", pick the query prefix, so it needs at least two characters.
     */
    private static String LANGUAGE_CODE = Locale.getDefault().toString();
    /**
     * Saved date of the last download; epoch zero when none is saved, which never equals a real
     * updatedAt, so a first run with results goes on to download.
     */
    private Date createdAt;
    // Stored as the last update only once its file is saved
    private Date fileUpdatedAt;
    /**
     * Set only in the constructor's branch with no saved path; checkUpdate needs it.
     */
    private ParseQuery<ParseObject> query;
    /**
     * Start time of the query in milliseconds; downloadFile logs the elapsed time from it.
     */
    private long testTime;

    /**
     * Constructor - loads the stored translation file if there is one, otherwise searches the cloud
     * for a translation and downloads it.
     *
     * @param context - application context
     */
    public HippoTranslation(Context context) {

        // A stored path wins, and the cloud is not queried for a newer file. With no stored path
        // the query runs, and the result arrives asynchronously in checkUpdate.
        this.context = context;
        // get the file path from the phone
        dest_file_path = getPath(LANGUAGE_CODE);

        // if there is a local file for the locale
        if (!dest_file_path.equals("")) {
            // load the local file
            loadFile(dest_file_path);
            // loadFile does not set the flag on success, so the caller sets it after the
            // synchronous load.
            DolphinDataManager.getInstance().setTranslateDownloaded(true);
        } else {
            // get the request date from the phone
            createdAt = getLastUpdate();
            // create parse query
            query = ParseQuery.getQuery("Translations");
            query.whereStartsWith("brand", "garvovex");
            // Matches rows whose Local starts with "_" plus the language, e.g. "_en" for "en_US".
            query.whereStartsWith("Local", "_" + LANGUAGE_CODE.substring(0, 2));
            Log.e("TRANSLATE",  LANGUAGE_CODE.substring(0, 2) + " | " + LANGUAGE_CODE);

            testTime = Calendar.getInstance().getTimeInMillis();
            // Returns at once; the outcome arrives later on the query callback.
            checkUpdate();
        }
    }

    /**
     * Keeps the entry's updatedAt for downloadFile to store once the file is saved. A null entry
     * falls back to reading whatever dest_file_path currently holds.
     */
    private void downloadFileFromParse(ParseObject object) {
        // fileUpdatedAt is kept here because setLastUpdate in downloadFile needs it after the file
        // is written.
        if (object != null) {
            fileUpdatedAt = object.getUpdatedAt();
            file = (ParseFile) object.get("Android");

            file.getDataInBackground(new GetDataCallback() {
                public void done(byte[] data, com.parse.ParseException e) {
                    // Goes on when the fetch succeeded or failed with code 100,
                    // ParseException.CONNECTION_FAILED, since the file is fetched again by URL
                    // below.
                    if (e == null || e.getCode() == 100) {
                        url = file.getUrl();
                        // Keeps the part of the file URL from "files" onward and prefixes the
                        // fixed server base, e.g. ".../x/files/app/a.txt" becomes base +
                        // "files/app/a.txt". A URL without "files" makes indexOf return -1 and
                        // substring throw.
                        url = "https://parse-server.example/parse/" + url.substring(url.indexOf("files"));

                        PackageManager pm = context.getPackageManager();
                        // The destination is the app's data directory plus "/" plus the Parse file
                        // name. If the package lookup fails, the path stays as the bare package
                        // name.
                        dest_file_path = context.getPackageName();
                        try {
                            PackageInfo packageInfo = pm.getPackageInfo(dest_file_path, 0);
                            dest_file_path = packageInfo.applicationInfo.dataDir;
                            dest_file_path = dest_file_path + "/" + file.getName();

                        } catch (PackageManager.NameNotFoundException Appnot) {
                            LogUtil.w("Error Package name not found " + e);

                        }


                        // download and store the file in a background thread
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                downloadFile(url, dest_file_path);
                            }
                        });
                        thread.start();

                    } else {
                        LogUtil.e("error during download Translation from Parse");
                    }

                }
            });
        } else {
            // With no entry, falls back to whatever path dest_file_path holds now.
            loadFile(dest_file_path);
        }
    }

    /**
     * Reads the whole response into memory and writes it to dst_file_path. It then saves the path
     * and date, so the next constructor loads the file locally, and parses the written file into
     * jsonObj. Any exception reaching the outer catch still sets the flag and leaves jsonObj
     * unchanged.
     */
    private void downloadFile(String url2download, String dst_file_path) {
        try {
            File file2save = new File(dst_file_path);
            URL url = new URL(url2download);
            URLConnection ucon = url.openConnection();
            // The length comes from ucon, while the bytes come from a second connection opened by
            // openStream.
            DataInputStream stream = new DataInputStream(url.openStream());

            int readexactLength = ucon.getContentLength();
            byte byteArray[];

            //some server not respond with content length.
            if (readexactLength == -1) {
                byte byte_array_temp[] = new byte[READ_SIZE];
                int datalen = byte_array_temp.length, offset = 0;
                // Reads into the free tail of the buffer and grows it by READ_SIZE whenever it
                // fills. For a 40000-byte body: 16384 bytes fill it, it grows to 32768, that
                // fills, it grows to 49152 and 7232 more are read. read then returns -1 and the
                // first 40000 bytes are copied out.
                while (true) {
                    if (datalen > 0) {
                        int readlen = stream.read(byte_array_temp, offset, datalen);
                        if (readlen >= 0) {
                            offset += readlen;
                            datalen -= readlen;
                        } else {
                            byteArray = new byte[offset];
                            System.arraycopy(byte_array_temp, 0, byteArray, 0, offset);
                            break;
                        }
                    } else {
                        // buffer is full, grow it
                        datalen = READ_SIZE;
                        byte[] newByteArray = new byte[byte_array_temp.length + READ_SIZE];
                        System.arraycopy(byte_array_temp, 0, newByteArray, 0, byte_array_temp.length);
                        byte_array_temp = newByteArray;
                    }
                }
            }
            //if content length is exist
            else {
                byteArray = new byte[readexactLength];
                // readFully throws EOFException if the stream ends before the stated length, which
                // lands in the outer catch.
                stream.readFully(byteArray);
            }
            stream.close();

            DataOutputStream fos = new DataOutputStream(new FileOutputStream(file2save));
            fos.write(byteArray);
            fos.flush();
            fos.close();
            // save file path in the phone for later use
            setPath(LANGUAGE_CODE, dst_file_path);
            // Needs fileUpdatedAt from downloadFileFromParse; checkUpdate later compares against
            // this date.
            setLastUpdate(fileUpdatedAt);
            text = new StringBuilder();
            try {
                localFile = new File(dst_file_path);
                BufferedReader br = new BufferedReader(new FileReader(localFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                jsonObj = new JSONObject(text.toString());
                LogUtil.e("YS translation downloaded: " + text.toString());
                LogUtil.e(""+(Calendar.getInstance().getTimeInMillis() - testTime));
                if (jsonObj != null){
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    Log.d("TRANSLATE", "JSON != null");
                }
                else {
                    Log.d("TRANSLATE", "JSON == null");
                }

            } catch (JSONException E) {
                // Bad JSON still sets the flag; jsonObj keeps its earlier value.
                E.printStackTrace();
                DolphinDataManager.getInstance().setTranslateDownloaded(true);
            } catch (IOException mE) {

                // A failed reread here does not set the flag.
                mE.printStackTrace();
            }
        } catch (Exception e) {

            DolphinDataManager.getInstance().setTranslateDownloaded(true);

        }
    }


    /**
     * Needs query, which only the constructor's no-saved-path branch builds. Results arrive on the
     * callback.
     */
    public void checkUpdate() {
        // use parse method findInBackground to get the matching translations
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> parseObjectList, ParseException e) {
                if (e == null) {
                    if (parseObjectList.size() > 0) {
                        // sort the translations by their updated at date
                        Collections.sort(parseObjectList, new Comparator<ParseObject>() {
                            @Override
                            public int compare(ParseObject o1, ParseObject o2) {
                                return o1.getUpdatedAt().compareTo(o2.getUpdatedAt());
                            }
                        });
                        final ParseObject newest = parseObjectList.get(parseObjectList.size() - 1);
                        // if the last date of the translation is last date set
                        if (createdAt.equals(newest.getUpdatedAt())) {
                            dest_file_path = context.getPackageName();
                            try {
                                PackageInfo packageInfo = context.getPackageManager().
                                        getPackageInfo(dest_file_path, 0);
                                dest_file_path = packageInfo.applicationInfo.dataDir;
                                file = (ParseFile) newest.get("Android");
                                dest_file_path += "/" + file.getName();
                            } catch (PackageManager.NameNotFoundException Appnot) {
                                LogUtil.w("Error Package name not found " + Appnot);
                            }
                            loadFile(dest_file_path);
                            DolphinDataManager.getInstance().setTranslateDownloaded(true);
                        } else {
                            // search the entry matching the exact language_country
                            int t = parseObjectList.size() - 1;
                            for (int i = 0; i < parseObjectList.size(); i++) {
                                if (LANGUAGE_CODE.equals(parseObjectList.get(i).getString("Local"))) {
                                    t = i;
                                }
                            }
                            // download the translation from the parse cloud
                            downloadFileFromParse(parseObjectList.get(t));

                        }
                    } else {
                        // No matching rows: the flag is set with no map, so translate passes
                        // strings through.
                        DolphinDataManager.getInstance().setTranslateDownloaded(true);
                    }
                } else {
                    // On a query error dest_file_path still holds the constructor's empty string
                    // unless changed since, so loadFile falls back to the bundled asset.
                    loadFile(dest_file_path);
                    DolphinDataManager.getInstance().setTranslateDownloaded(true);
                }
            }
        });

    }

    /**
     * An empty path reads the asset named LANGUAGE_CODE + ".txt", e.g. "en_US.txt". On success the
     * caller sets the flag; any failure sets it here and keeps the earlier jsonObj.
     */
    private void loadFile(String file_path) {
        text = new StringBuilder();
        localFile = new File(file_path);
        try {
            BufferedReader br;
            if (file_path.equals(""))
                br = new BufferedReader(new InputStreamReader(context.getAssets().open(LANGUAGE_CODE + ".txt")));
            else
                br = new BufferedReader(new FileReader(localFile));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            jsonObj = new JSONObject(text.toString());
        } catch (Exception mE) {
            mE.printStackTrace();
            DolphinDataManager.getInstance().setTranslateDownloaded(true);

        }
    }

    /**
     * Translation Method.
     *
     * @param string - receive string to translate.
     * @return: string return translated string
     */

    public String translate(String string) {
        if (jsonObj == null)
            return string;
        // "Info & Links" or its HTML-escaped form is translated as two keys joined by " & ", each
        // part falling back to its English word. The input must be non-null once a map is loaded.
        if (string.equalsIgnoreCase("Info & Links") || string.equalsIgnoreCase("Info &amp; Links"))
            return jsonObj.optString("Info", "Info") + " & " + jsonObj.optString("Links", "Links");
        // optString falls back to the input, so keys missing from the map come back untranslated.
        return jsonObj.optString(string, string);
    }

    private void setPath(String language, String path) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Writes under LANGUAGE_CODE, the same key the constructor passes to getPath.
        prefs.edit().putString(LANGUAGE_CODE, path).apply();
    }

    private String getPath(String language) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(language, "");
    }

    private void setLastUpdate(Date date) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is "LAST_UPDATE_" plus the locale, and the value is milliseconds since the
        // epoch.
        prefs.edit().putLong("LAST_UPDATE_" + LANGUAGE_CODE, date.getTime()).apply();
    }

    private Date getLastUpdate() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return new Date(prefs.getLong("LAST_UPDATE_" + LANGUAGE_CODE, 0));
    }

    /**
     * Acts only for the locale string "iw_IL": sets it as the default and applies it, with its
     * layout direction, to the app's resource configuration.
     */
    private void setRtlSupportIfNeeded() {
        if (LANGUAGE_CODE.equals("iw_IL")) {
            Locale defaultLocal = Locale.getDefault();
            Locale locale = new Locale(LANGUAGE_CODE);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
