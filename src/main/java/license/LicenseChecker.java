/*
 * Decides whether this device is licensed, either by a license file bound to the device's Android
 * ID and a Google account, or by Play purchases matched against a second license file.
 * isLicenseValid rebuilds a serial from the padded Android ID, a seven-character account hash from
 * hashAccountName and the serialParts strings, compares its MD5 with the first 32 characters of
 * the license, and then decrypts the last 24 characters with AES to get an expiry date.
 * checkGooglePurchases tries isLicenseValid first, then starts a purchase query and polls the
 * static purchases and purchasesLoaded fields before matching purchase data against the
 * "license_google" file.
 */
package license;

import alfanum.co.rs.alfanumtts.mne.R;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import context.ServerApi;

import billing.AppConfig;

import d1.k_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class LicenseChecker {
    /**
     * Mixed with the account hash to form the AES key in isLicenseValid; with a seven-character
     * hash the key is 7 mixed characters plus the last 9 characters of this array, 16 in all.
     */
    private static final char SECRET_KEY[] = {
            'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '!'
    };
    /**
     * Inserted into the device serial at fixed offsets before hashing, so changing any of them
     * changes every expected license hash.
     */
    public static final String serialParts[] = { "P1", "P2", "P3", "P4", "P5" };
    /**
     * Read by the polling loop in checkGooglePurchases; this class only resets it and
     * purchasesLoaded before each query.
     */
    public static List<Purchase> purchases = null;
    public static boolean purchasesLoaded = false;

    public static boolean checkGooglePurchases(final Context context, AppConfig billingClient) {

        if (isLicenseValid(context)) return true;

        // Both fields are cleared first so results left from an earlier query cannot end the wait
        // or be matched.
        purchases = null;
        purchasesLoaded = false;

        k_2.a_2 builder = new k_2.a_2();
        builder.a = "inapp";
        billingClient.i(new k_2(builder), new ServerApi());

        int i = 0;

        // Wait up to about 100 ms for the purchase listener to deliver results
        while (!purchasesLoaded) {

            i++;
            long millis = 10;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                // An interruption is rethrown unchecked, so it reaches the caller instead of
                // producing false.
                throw new RuntimeException(ex);
            }
            // The tenth pass breaks out even when the flag is still false, and the code then uses
            // whatever purchases holds at that moment.
            if (i == 10) break;
        }

        if (purchases == null || purchases.size() == 0) return false;

        // Each line of this file is split on ":" into a first part and a second part.
        String licPath = context.getFilesDir().getAbsolutePath() + "/license_google";

        File license_file = new File(licPath);
        if (!license_file.exists()) {
            Log.e("AuthUtils", "No license file");
            return false;
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(license_file));
        } catch (FileNotFoundException fnfe) {

        }

        try {
            String line = null;

            while ((line = reader.readLine()) != null) {

                String [] parts = line.split(":");

                // A line matches when its first part equals any entry in a purchase's list and its
                // second part equals that same purchase's token; the first match returns true.
                for (int j = 0; j < purchases.size(); j++) {

                    Purchase p = purchases.get(j);
                    String token = p.getPurchaseToken();
                    List<String> marketItems = p.b();
                    boolean result = false;

                    for (String item : marketItems) {

                        if (parts[0].equals(item) && parts[1].equals(token)) {
                            result = true;
                            break;
                        }

                    }

                    if (result) {
                        return true;
                    }

                }

            }

        } catch (IOException ioe) {
            Log.e("AuthUtils", ioe.getMessage());
        }

        // Reached when no line matched any purchase or reading failed.
        return false;
    }

    /**
     * Returns true only when the license's first 32 hex characters equal the MD5 of a serial
     * rebuilt for one of the device's Google accounts and the decrypted expiry date still lies in
     * the future.
     */
    public static boolean isLicenseValid(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.shared_pref), 0);
        // When an activated account is stored, only that account is tried; an empty value lets
        // every Google account be tried in turn.
        String gmail = prefs.getString("gmail_activated", "");

        File license_file = new File(AssetUtils.getLicensePath(context));
        if (!license_file.exists()) {
            Log.e("AuthUtils", "No license file");
            return false;
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(license_file));
        } catch (FileNotFoundException fnfe) {

        }

        String licenseNumber;

        try {
            licenseNumber = reader.readLine();
            reader.close();
        } catch (IOException ioe) {
            Log.e("AuthUtils", ioe.getMessage());
            return false;
        }

        if (licenseNumber == null) {
            Log.e("AuthUtils", "License file is empty");
            return false;
        }

        // Trimming removes surrounding whitespace so that the 56-character check below counts only
        // the serial.
        licenseNumber = licenseNumber.trim();

        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder androidIDStringBuilder = new StringBuilder(deviceID);

        // The Android ID is left-padded with zeros to exactly 16 characters, e.g. a 15-character
        // ID gets one leading '0'; longer IDs are rejected.
        if (androidIDStringBuilder.length() > 16) {
            Log.e("AuthUtils", "Wrong Android ID length");
            return false;
        }

        while (androidIDStringBuilder.length() != 16) androidIDStringBuilder.insert(0, '0');

        AccountManager accountManager = AccountManager.get(context);
        Account [] accounts = accountManager.getAccountsByType("com.google");
        ArrayList<String> accountNames = new ArrayList<String>();

        if (accounts != null) {
            for (Account account : accounts) {
                accountNames.add(account.name);
            }
        }

        for (String account : accountNames) {

            // Accounts other than the stored activated one are skipped.
            if (!gmail.equals("") && !gmail.equals(account)) continue;
            String accountMD5 = hashAccountName(account);

            // hashAccountName returns "" when it fails, so a hashing failure also ends the check
            // with false here.
            if (accountMD5.length() != 7) {
                Log.e("AuthUtils", "Wrong account hash");
                return false;
            }

            // For a 16-character ID and a 7-character hash the serial has 23 characters; the five
            // two-character parts are inserted at offsets counted in the growing string, giving
            // 33.
            androidIDStringBuilder.append(accountMD5);

            androidIDStringBuilder.insert(4, serialParts[0]);
            androidIDStringBuilder.insert(12, serialParts[1]);
            androidIDStringBuilder.insert(15, serialParts[2]);
            androidIDStringBuilder.insert(21, serialParts[3]);
            androidIDStringBuilder.insert(23, serialParts[4]);

            // The serial is made even in length, e.g. 33 characters become 34 with a leading '0'.
            if (androidIDStringBuilder.length() % 2 == 1) androidIDStringBuilder.insert(0, '0');

            byte bMD5[];

            try {
                // The serial is upper-cased before hashing, so the letter case of the Android ID
                // does not matter.
                bMD5 = androidIDStringBuilder.toString().toUpperCase().getBytes("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                Log.e("AuthUtils", "Cannot convert Device ID string to byte array.");
                return false;
            }

            MessageDigest messageDigest = null;

            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException nsae) {
                Log.e("AuthUtils", "No MD5 algorithm");
                return false;
            }

            byte [] digest = messageDigest.digest(bMD5);
            androidIDStringBuilder.delete(0, androidIDStringBuilder.length());

            for (int i = 0; i < digest.length; i++) {
                androidIDStringBuilder.append(String.format("%02X", digest[i]));
            }

            // The builder now holds the 32-character uppercase hex MD5 of the serial.
            String licenseMD5 = androidIDStringBuilder.toString();

            // 56 is 32 hex characters of hash plus 24 Base64 characters, which is exactly one
            // 16-byte AES block.
            if (licenseNumber.length() != 56) {
                Log.e("AuthUtils", "Wrong serial number length in license file.");
                return false;
            }

            // The comparison ignores case, so a license written in lowercase hex also matches.
            if (licenseMD5.compareToIgnoreCase(licenseNumber.substring(0, 32)) == 0) {

                // Takes the last 24 characters, from 32 up to 56.
                String dateString = licenseNumber.substring(32, 24 + 32);
                String aesKey = "";

                for (int i = 0; i < accountMD5.length(); i++) {
                    // Each hash character is XORed with the key character at the same index;
                    // results 0 to 31 are shifted up by 0x20 and 0x7F becomes 0x61, so every key
                    // character lies between 0x20 and 0x7E, e.g. two equal characters XOR to 0 and
                    // become a space.
                    byte c = (byte) accountMD5.charAt(i);
                    byte s = (byte) SECRET_KEY[i];

                    byte x = (byte) (c ^ s);
                    if (x >= 0 && x < 32) x += 0x20;
                    if (x == 0x7F) x = 0x61;
                    aesKey += (char) x;
                }

                if (accountMD5.length() < SECRET_KEY.length) {
                    // The rest of the key is taken unchanged from SECRET_KEY, starting right after
                    // the mixed characters.
                    aesKey += String.valueOf(SECRET_KEY).substring(accountMD5.length());
                }

                byte[] cipherData = null;

                try {
                    // Every key character is ASCII, so the key is 16 bytes and AES-128 is used.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey.getBytes(), "AES");
                    Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    aesCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                    cipherData = aesCipher.doFinal(Base64.decode(dateString, Base64.DEFAULT));
                } catch (Exception e) {
                    // Any decoding or decryption failure leaves cipherData null, which the length
                    // check below turns into false.
                    Log.e("AuthUtils", e.toString());
                }

                byte[] dateBytes = cipherData;
                String dataString = null;

                if (dateBytes != null) {
                    dataString = new String(dateBytes);
                }

                // The plaintext must be exactly six characters, read as two digits each for year,
                // day and month, in that order.
                if (dataString == null || dataString.length() != 6) {
                    Log.e("AuthUtils", "Wrong expiration date length.");
                    return false;
                }

                int year = 0;
                int d = 0;
                int m = 0;

                try {
                    year = Integer.parseInt(dataString.substring(0, 2));
                    d = Integer.parseInt(dataString.substring(2, 4));
                    m = Integer.parseInt(dataString.substring(4, 6));
                } catch (NumberFormatException nfe) {
                    Log.e("AuthUtils", "Wrong expire date number format - " + nfe.getMessage());
                    return false;
                }

                // A year field of 00 is read as 2100, not 2000.
                if (year == 0) year = 100;

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2000 + year);
                // Calendar months start at zero, so a month field of 03 becomes index 2, which is
                // March.
                calendar.set(Calendar.MONTH, m - 1);
                calendar.set(Calendar.DAY_OF_MONTH, d);
                // The time is set to the start of the expiry day in the default time zone, so the
                // license holds only through the day before.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                Date expirationDate = calendar.getTime();
                Date today = new Date();

                // The first account whose hash matches decides the result; accounts whose hash
                // does not match move on to the next one.
                if (today.before(expirationDate)) return true;

                else return false;
            }
        }

        // No account matched, or the device has no Google accounts.
        return false;
    }

    /**
     * Returns seven uppercase hex characters taken from the MD5 of the account name plus a fixed
     * salt, at hex positions 2, 6, 15, 11, 7, 17 and 23 in that order, or "" if encoding or MD5 is
     * unavailable.
     */
    public static String hashAccountName(String accountName) {
        String accountHashSalt = "SALT_PLACEHOLDER";
        String account = accountName + accountHashSalt;
        byte bMD5[];

        try {
            bMD5 = account.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e("AuthUtils", "Cannot convert account name to byte array.");
            return "";
        }

        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            Log.e("AuthUtils", "No MD5 algorithm");
            return "";
        }

        byte [] digest = messageDigest.digest(bMD5);
        StringBuilder hashStringBuilder = new StringBuilder();

        for (int i = 0; i < digest.length; i++) {
            // %02X turns each signed byte into exactly two uppercase digits, treating negative
            // bytes as unsigned, so the hex string always has 32 characters.
            hashStringBuilder.append(String.format("%02X", digest[i]));
        }

        String hashedString = hashStringBuilder.toString();
        hashStringBuilder.delete(0, hashStringBuilder.length());

        hashStringBuilder.append(hashedString.charAt(2));
        hashStringBuilder.append(hashedString.charAt(6));
        hashStringBuilder.append(hashedString.charAt(15));
        hashStringBuilder.append(hashedString.charAt(11));
        hashStringBuilder.append(hashedString.charAt(7));
        hashStringBuilder.append(hashedString.charAt(17));
        hashStringBuilder.append(hashedString.charAt(23));

        return hashStringBuilder.toString();
    }

    /**
     * Left-pads with zeros to at least 16 characters, the same padding isLicenseValid uses, but
     * IDs longer than 16 are returned unchanged rather than rejected.
     */
    public static String getPaddedAndroidId(Context context) {

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        StringBuilder stringBuilder = new StringBuilder(androidId);

        while (stringBuilder.length() < 16) {
            stringBuilder.insert(0, '0');
        }

        return stringBuilder.toString();
    }

}
