/*
 * Static helpers used across the app. They log at debug level under one tag, turn a hex string
 * into bytes and format it for the log, join byte arrays, read the default shared preferences, and
 * filter a text field down to hex digits.
 */
package ru.mivero.bluetooth_terminal;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

public class Utils {
    private static final String TAG = "bluetooth_terminal";
    private static final String HEX_DIGITS = "0123456789ABCDEFabcdef";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * The bytes that an even-length hex string spells, for example "0ABC" gives 0x0A 0xBC.
     */
    public static byte[] toHex(String hex) {
        // Integer division drops an odd last digit, so "ABC" gives the single byte 0xAB. The cast
        // wraps pairs above 7F to negative bytes, so "FF" becomes -1, and a non-hex pair makes
        // parseInt throw NumberFormatException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * A hex command as the log shows it: upper case, a space between bytes ("0abc" gives "0A BC").
     */
    public static String printHex(String hex) {
        // The lookahead adds a space after a pair only when another character follows, so there is
        // no trailing space, and an odd last digit stays alone: "abc" gives "AB C".
        return hex.toUpperCase().replaceAll("(..)(?=.)", "$1 ");
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // 설정값 (기본값은 R.xml.settings_activity 에서 온다)
    public static String getPrefence(Context context, String key) {
        // A key that was never stored gives "" here, and false in getBooleanPrefence. Both read
        // the same default SharedPreferences file that SettingsActivity writes to.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean getBooleanPrefence(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Lets only hex digits through.
     */
    public static class InputFilterHex implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (HEX_DIGITS.indexOf(source.charAt(i)) >= 0) kept.append(source.charAt(i));
            }
            // Returning null tells Android to keep the typed text as it is. Otherwise only the
            // kept digits are inserted, so setting "G4x1!" leaves "41".
            return kept.length() == end - start ? null : kept;
        }
    }
}
