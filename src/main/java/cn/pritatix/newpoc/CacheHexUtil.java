/*
 * Static helpers that return the cache directory's absolute path and decode a hex string into
 * UTF-8 text.
 */
package cn.pritatix.newpoc;

import android.content.Context;

import java.io.File;

public class CacheHexUtil {
  public static String getCacheDirPath(Context context) {
    File cacheDir = context.getCacheDir();
    return cacheDir.getAbsolutePath();
  }

  public static String hexToString(String string) {
    // Each two hex digits become one byte, so "6869" gives bytes 0x68 0x69 and the text "hi". An
    // odd final digit is ignored, and empty input returns an empty string.
    if (string.length() > 0) {
      byte[] bytes = new byte[string.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) Integer.parseInt(string.substring(i * 2, i * 2 + 2), 16);
      }
      try {
        string = new String(bytes, "utf8");
      } catch (Exception e1) {
        string = "";
      }
      return string;
    }
    return "";
  }
}
