/*
 * Static helpers shared across the app, with no mutable state of their own. They cover a Bluetooth
 * check on the stored device address, a robot-usage counter and a saved MU string in one private
 * preferences file, and a software-version gate. The rest are serial-number format checks, date
 * formatting, a network check, hex encoding, text spans, and intents for a contact mail and a web
 * page.
 */
package com.cymeria.mydolphin.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {
    /**
     * Indexes 0 to 15 map a nibble to its uppercase hex digit.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Returns true whenever getRemoteDevice accepts the saved address. A malformed address makes
     * it throw IllegalArgumentException, and a device without Bluetooth leaves mAdapter null; both
     * are caught and give false. A live link is not checked.
     */
    public static boolean checkIfDeviceConnected() {
        boolean bIsConnected=false;
        BluetoothAdapter mAdapter;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice mdevice=null;
        try {
            mdevice = mAdapter.getRemoteDevice(DolphinDataManager.getInstance().getConnectedDeviceAddress());
            bIsConnected=true;
        }catch (Exception e){

        }
        return bIsConnected;
    }

    /**
     * Resets the robot usage counter saved in the shared preferences to 1.
     */

    public static void setRobotUsageCounterTo1(Context context) {
        // All counters and the saved MU live in the private prefs file "com.cymeria.mydolphin".
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        prefs.edit().putInt("robot_usage_counter_name", 1).apply();
    }
    public static void removeRobotUsageCounter(Context context) {
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);
        prefs.edit().remove("robot_usage_counter_name").apply();
    }
    public static void updateRobotUsageCounter(Context context) {
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        // A missing counter reads as 0, so the first update stores 1; the new value is also pushed
        // to DolphinDataManager.
        int value = prefs.getInt("robot_usage_counter_name", 0)+ 1;
        DolphinDataManager.getInstance().setRobotUsageCounter(value);
        prefs.edit().putInt("robot_usage_counter_name", value).apply();
    }
    public static int getRobotUsageCounter(Context context) {
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);

        // Defaults to 1, unlike the 0 updateRobotUsageCounter starts from, so a removed counter
        // reads as 1 both before and after its first update.
        return prefs.getInt("robot_usage_counter_name", 1);
    }


    public static void saveMU(String MU, Context context){
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);
        prefs.edit().putString("saved_mu", MU).apply();
    }

    public static String getSavedMU(Context context){
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);
        // Null when no MU has been saved.
        return prefs.getString("saved_mu",null);
    }
    public static void removeSavedMU(Context context){
        SharedPreferences prefs =   context.getSharedPreferences("com.cymeria.mydolphin", Context.MODE_PRIVATE);
        prefs.edit().remove("saved_mu").apply();
    }
    /**
     * Check if software version is supported
     */
    public static boolean checkVerCondition( String versionCode_New ) {
        int versionCode  = 8, // min ver
                versionCode2 = 10,
                s_versionCode = 0,
                s_versionCode2 = 0;

        // The input needs at least two numeric dot-separated parts, or parseInt or the array index
        // throws. "7.49.2" becomes "7.49".
        if(versionCode_New.split("\\.").length == 3){
            //  convert software version a.b.c to a.b format (a.b.c -> a.b)
            String[] parts = versionCode_New.split("\\.");
            versionCode_New =  parts[0] + "." + parts[1];
        }

        // create array from string version (ex 7.49) the array contain [7,49]
        String[] oparator = versionCode_New.split("\\.");
        s_versionCode = Integer.parseInt(oparator[0]);
        s_versionCode2 = Integer.parseInt(oparator[1]);

        // create array from min and max software version to compare
        String[] fVC = (versionCode+ "." + 10).split("\\.");
        String[] sVC = (versionCode2+ "." + 0).split("\\.");
        versionCode = Integer.parseInt(fVC[0]);
        versionCode2 = Integer.parseInt(fVC[1]);
        int versionCode3 = Integer.parseInt(sVC[0]);
        int versionCode4 = Integer.parseInt(sVC[1]);

        boolean result;

        // Minor parts are compared as numbers, so "8.9" fails (9 < 10) while "8.10" and "8.49"
        // pass. Any 9.x passes, and "10.0" passes but "10.1" fails.
        if (s_versionCode > 11 && s_versionCode2 > 11){
            result = true;
        }

        else if (s_versionCode >= versionCode && s_versionCode <= versionCode3) {
            //if s_version is the max version, the minor part must not exceed the max minor
            if (s_versionCode == versionCode3 )
                result = s_versionCode2 <= versionCode4;
                //if s_version is the min version, the minor part must reach the min minor
            else if (s_versionCode == versionCode )
                 result = s_versionCode2 >= versionCode2;
            else
                result =true;
        }
        // if s_version is outside the min - max range
        else{
            // only versions higher than 11 are accepted
            result = false;
            // 11.x and anything below 8 fail, while "12.1" passes.
            if (s_versionCode > 11){
                result = true;
            }

        }
        return result;
    }

    /**
     * Needs at least six characters or charAt throws; later characters are not checked. "A12345"
     * and "A1234B" pass, and "AB2345" fails.
     */
    public static boolean isValidRobot(String serialNumber){
        if (TextUtils.isEmpty(serialNumber))
            return false;
        return isLetter(serialNumber, 0) && isNumber(serialNumber, 1) && isNumber(serialNumber, 2)
            && isNumber(serialNumber, 3) && isNumber(serialNumber, 4) && (isNumber(serialNumber, 5)
            || isLetter(serialNumber, 5));
    }

    public static boolean isNewRobot(String serialNumber){
        // Needs exactly eight characters with no spaces and letters at 0, 6 and 7. The middle is
        // unchecked, so "A12345BC" passes.
        return !TextUtils.isEmpty(serialNumber) && serialNumber.length() == 8 && !serialNumber.contains(" ")
            && isLetter(serialNumber, 0) && isLetter(serialNumber,6) && isLetter(serialNumber, 7);
    }

    public static boolean isNumber(String serialNumber, int index){
        // Character.isDigit also accepts non-ASCII Unicode digits; index must lie within the
        // string.
        char serialNumberCheck = serialNumber.charAt(index);
       // return true if the char in position {index} is number
        return Character.isDigit(serialNumberCheck);
    }

    public static boolean isLetter(String serialNumber, int index){
        char serialNumberCheck = serialNumber.charAt(index);
        // Accepts any Unicode letter, not only ASCII.
        return Character.isLetter(serialNumberCheck);
    }

    public static String setProperDate(long creatdate) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(creatdate);
        // Same day means same year and day of year in the device time zone; late yesterday still
        // gets the full form.
        boolean sameDay = (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) &&
                (now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
        if (sameDay)
            return "Today" + " at " + new SimpleDateFormat("HH:mm").format(creatdate);
        // The month name follows the default locale.
        return new SimpleDateFormat("dd MMM HH:mm").format(creatdate);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and yields "FF". {0x0A,
            // -1} gives "0AFF", and an empty array gives "".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static SpannableString boldText(String text, int start, int end) {
        SpannableString spannableString = new SpannableString(text);
        // The span covers start inclusive to end exclusive; both must lie within text.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        return spannableString;
    }

    public static SpannableString changeBulletColor(String text, Context context){
        SpannableString ss=new SpannableString(text);
        // Colors only the first character, so text must not be empty.
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.turqoise_medium)), 0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static void sendContactUsMail(Context context, NetworkManager mNetowrk, String robotSn, String muSn){
        final String mTo = context.getString(R.string.default_mail_to);
        try {

            // Only the subject goes through Uri.encode; each label is passed through
            // translateString.
            String uriText =
                    "mailto:" + mTo +
                            " ?cc=" + " " +
                            "&subject=" + Uri.encode(mNetowrk.translateString(context.getString(R.string.mail_subject)) +" – "+mNetowrk.translateString("Contact Us")) +
                            " &body=" + "\n" + mNetowrk.translateString("Please describe your issue here") + ":\n" +
                            "\n**********************************\n" + mNetowrk.translateString("Robot S/N") + ": " + robotSn + "\n" +
                            mNetowrk.translateString("Motor Unit S/N") + ": " + muSn + "\n" +
                            mNetowrk.translateString("Please update your robot Model") + ": \n_________________________\n" +
                            mNetowrk.translateString("Platform") + ": " + mNetowrk.translateString("Android") +"\n" +
                            mNetowrk.translateString("OS Version") + ": " + Build.VERSION.RELEASE+ ", " + AndroidNameVersion.getName(Build.VERSION.SDK_INT)+ "\n" +
                            mNetowrk.translateString("Model") + ": " + Build.MODEL + "\n" +
                            mNetowrk.translateString("Version Number") + ": " + "21" +"\n_________________________\n" +
                            mNetowrk.translateString("App Version") + ": " + "1.0.20" +"\n_________________________\n";

            Intent emailIntent ;
            // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; with none
            // installed the catch shows a toast.
            emailIntent= new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(uriText));
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            LogUtil.e("Activity not found error: " + ex.toString());
            Toast.makeText(context, "No email app installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void intentToWeb(Context context, String url) {
        Intent goWeb = new Intent(Intent.ACTION_VIEW);
        goWeb.setData(Uri.parse(url));
        // No ActivityNotFoundException handling here, so a URL that no app can open throws to the
        // caller.
        context.startActivity(goWeb);
    }
}
