/*
 * Helpers for the payment flow: a check that every flag in an array is set, a Bundle dump for
 * logging, a SHA-512 digest over '|'-joined payment values returned as hex, and a check for an
 * IPv4 HTTP proxy set in the JVM system properties. All methods are static, and they share no
 * state apart from their Logger calls.
 */
package com.ralnetor.pg.sdk.g;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkUtils {
  /**
   * Stops at the first false and returns false, while an empty array returns true. Each value
   * checked is logged at info level.
   */
  public static boolean allTrue(boolean[] array) {
    for (boolean b : array) {
      if (b) {
        Logger.info("sdk", "pay  " + b);
      } else {
        Logger.info("sdk", "pay " + b);
        return false;
      }
    }
    return true;
  }

  /**
   * Returns null for a null bundle. Otherwise it lists each key with its value's toString between
   * banner lines, logs the result at info level and returns it.
   */
  public static String bundleToString(Bundle bundle) {
    if (bundle == null) {
      return null;
    }

    String res = "=========================\n";

    res += "Bundle{" + "\n";
    for (String key : bundle.keySet()) {
      res += " " + key + " => " + bundle.get(key) + ";\n";
    }

    res += " \n}" + "Bundle" + "\n" + "==================================" + "\n";

    Logger.info("UPI", res);
    return res;
  }

  /**
   * Adding 0x100 to each unsigned byte forces a three-digit hex string, and dropping its leading 1
   * leaves two zero-padded digits. For example, 0x0a gives 266, then "10a", then "0a"; -1 gives
   * 511, then "1ff", then "ff".
   */
  private static String toHex(byte[] bytes) {
    StringBuffer hash = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      hash.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
    }
    Logger.debug("RalnetorUtils", "checksum : " + hash.toString());
    return hash.toString();
  }

  // Joins the values with '|' and returns the lowercase hex SHA-512 digest.
  public static String sha512Hash(
          String sdkRequiredPaymentParams,
          String merchantKey,
          String paymentId,
          String passCode) {

    // Only paymentId is left untrimmed, so spaces in it change the digest, and a null paymentId is
    // joined as the text null. A null value in any of the other three arguments throws
    // NullPointerException here.
    String finalString =
            sdkRequiredPaymentParams.trim()
                    + "|"
                    + merchantKey.trim()
                    + "|"
                    + paymentId
                    + "|"
                    + passCode.trim();
    MessageDigest md;
    byte[] output = null;
    try {
      md = MessageDigest.getInstance("SHA-512");
      output = md.digest(finalString.getBytes("UTF-8"));
      Logger.debug("RalnetorUtils", "String before hash: <redacted>");
      Logger.debug("RalnetorUtils", "hashed Bytes: " + output);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // A SHA-512 digest is 64 bytes, so the result is 128 lowercase hex characters.
    return toHex(output);
  }

  // Reports a proxy when the system proxy host is an IPv4 address; can be switched off via test prefs.
  public static boolean isProxyDetected(Context context) {
    // The check runs by default. Only when hackTestActive is set in the private "prefs" file does
    // switchProxy (default true) decide whether it runs.
    boolean flag = true;

    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    boolean hackTestActive = prefs.getBoolean("hackTestActive", false);
    if (hackTestActive) {

      flag = prefs.getBoolean("switchProxy", true);
    }
    if (flag) {
      try {
        String Proxypref = System.getProperty("http.proxyHost");
        String ProxyPort = System.getProperty("http.proxyPort");

        Logger.info("proxy", Proxypref);
        Logger.info("proxy", ProxyPort);

        if (Proxypref != null && ProxyPort != null) {
          if (isValidIpv4(Proxypref)) {
            Logger.error("proxy", "proxy settings found");
            return true;
          } else {
            Logger.info("proxy", "proxy settings not matched");
            return false;
          }
        } else {
          Logger.info("proxy", "proxy settings null");
          return false;
        }
      } catch (Exception e) {
        // Any failure while reading the properties counts as a proxy being present.
        Logger.error("Proxy", e.toString());
        return true;
      }
    } else {
      Logger.info("proxy", "Skipping proxy check ");
      return false;
    }
  }

  public static boolean isValidIpv4(String ipAddress) {
    Pattern ptn =
            Pattern.compile(
                    "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                            + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                            + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
                            + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    Matcher mtch = ptn.matcher(ipAddress);
    return mtch.matches();
  }
}
