/*
 * Static helpers used across the app: a numeric-text check, an active-network check, two-decimal
 * number formatting, a database reachability test through DataLayer and a camera permission
 * request. KIM_NERDE and KIM_ICERIK are static state that DataLayer.kaydet clears and refills for
 * each row it writes.
 */
package com.branoza.fiyatgor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Genel {
    public static boolean baglantiVarmi = false;

    public static Map<String, String> KIM_NERDE = new HashMap<String, String>();
    public static ArrayList<ResultSet> KIM_ICERIK = new ArrayList<ResultSet>();
    /**
     * Needs at least one digit after an optional sign and dot, so "12", "-3.5" and ".5" pass while
     * "5.", "1,000" and "" fail; a null argument throws.
     */
    public boolean IsNumeric(String strNum)
    {
        return strNum.matches("[-+]?\\d*\\.?\\d+");  // match a number with optional '-' and decimal.
    }

    public static boolean internetBaglantisiVarmi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected; any exception
            // gives false.
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static BigDecimal SIFIR = new BigDecimal("0");
    public static BigDecimal YUZ = new BigDecimal("100");

    public static String Formatla(BigDecimal sayi)
    {
        // The English locale groups thousands with commas and uses a dot for decimals, and HALF_UP
        // with exactly two digits turns 1234.5 into 1,234.50 and 2.345 into 2.35.
        NumberFormat df = DecimalFormat.getInstance(Locale.ENGLISH);
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        return df.format(sayi);
    }

    public static boolean dbBaglantiVarmi() {
        // Opens and closes a test connection on the calling thread, so it blocks until the
        // connection succeeds or fails.
        return new DataLayer().baglanti_varmi();
    }

    public static boolean applicationPermissionControl(final Activity activity) {
        boolean returnValue = true;
        // Below API 23 permissions are granted at install, so true is returned without a check.
        // Otherwise a denied camera permission is requested and false returned, and the answer
        // reaches the activity's onRequestPermissionsResult under request code 1559.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                permissionList.add(Manifest.permission.CAMERA);
                returnValue = false;
            }


            if (permissionList.size() > 0) {
                activity.requestPermissions(permissionList.toArray(new String[]{}), 1559);
            }
        }
        return returnValue;
    }

}
