/*
 * Loads drawables and localized strings for the SDK's own screens. Drawables are decoded from PNGs
 * on the classpath under /res/drawable-<density>/ and wrapped as nine-patch or plain bitmap
 * drawables. Strings are looked up first in an in-memory cache, then in JSON saved in the
 * updated-resources preferences for the current locale, and then in strings.xml asset files.
 * getString works out the locale on every call; when the locale changes it clears the string cache
 * and rebuilds the list of asset files that exist. All of this is static state shared by every
 * caller.
 */
package mpayments.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides general methods for retrieving Android drawables and strings based
 * on their corresponding values in the resource file.
 */
@SuppressWarnings("rawtypes")
public class ResourceLoader {

  private static final String LOG_TAG = "ResourceLoader";
  /**
   * Keyed by resource name with weak keys, so the garbage collector can drop an entry once its key
   * string is no longer referenced elsewhere.
   */
  private static WeakHashMap drawableCache = new WeakHashMap();
  private static WeakHashMap stringCache = new WeakHashMap();
  /**
   * Locale that stringCache and availableStringFiles were built for; compared on each getString
   * call.
   */
  private static String lastLocale;
  /**
   * Asset paths of the strings.xml files that exist for lastLocale, in lookup order:
   * locale-specific first, then default.
   */
  private static List availableStringFiles = new ArrayList();
  public static String currentLocale;
  /**
   * When set, takes precedence over the MCC-derived locale and is lowercased before use.
   */
  public static String localeOverride;

  private static final String ATTR_NAME = "name";
  private static final String STRING_TYPE = "string";
  public static final String UPDATED_RESOURCES_PREFS = "c.mpayments.android.updated_resources";
  public static boolean useUpdatedResources;
  /**
   * A preference key is this prefix plus the locale, and its value is a JSON object mapping string
   * names to text.
   */
  public static final String RESOURCE_KEY_PREFIX = "resources-";
  public static final String RESOURCE_TIMESTAMP_KEY_PREFIX = "resources-timestamp-";
  public static final int RESOURCES_VERSION = 1;

  public static Drawable getDrawable(Context context, String name) {
    return getDrawable(context, name, true);
  }

  public static Drawable getDrawable(Context context, String name, boolean useCache) {
    Drawable drawable = null;
    // With useCache false, the cache is skipped on read, but the fresh drawable still replaces the
    // cached entry below.
    if (useCache) {
      drawable = ((Drawable) drawableCache.get(name));
    }
    if (drawable == null) {

      DisplayMetrics metrics = new DisplayMetrics();
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      display.getMetrics(metrics);

      // loadBitmap returns null when the name is empty or no image file is found. Such a name
      // gets a BitmapDrawable without a bitmap, which draws nothing.
      Bitmap bitmap = loadBitmap(context, name);
      // Only a bitmap carrying a nine-patch chunk becomes a NinePatchDrawable; the chunk is parsed
      // so the drawable reports its padding.
      byte[] chunk = bitmap == null ? null : bitmap.getNinePatchChunk();
      if (NinePatch.isNinePatchChunk(chunk)) {
        NinePatchChunk ninePatchChunk = NinePatchChunk.parse(chunk);
        drawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, ninePatchChunk.padding, null);
        ((NinePatchDrawable) drawable).setTargetDensity(metrics);
      } else {
        // The target density is set so the bitmap is scaled for the current screen.
        drawable = new BitmapDrawable(bitmap);
        ((BitmapDrawable) drawable).setTargetDensity(metrics);
      }

      drawableCache.put(name, drawable);
    }

    return drawable;
  }

  /**
   * Returns the first text after a <string> element whose only attribute is "name"
   * (case-insensitive) equal to name. For example, <string name="pay">Pay</string> yields "Pay",
   * but an element with a second attribute is skipped. Parse and I/O errors are printed and yield
   * null.
   */
  private static String findStringInXml(InputStream inputStream, String name) {
    String stringValue = null;
    try {
      XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
      pullParser.setInput(inputStream, "UTF-8");
      int eventType = pullParser.getEventType();
      boolean foundName = false;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String elementName = pullParser.getName();
          if (elementName.equals(STRING_TYPE)) {
            if (pullParser.getAttributeCount() == 1 && pullParser.getAttributeName(0).equalsIgnoreCase(ATTR_NAME)
                && pullParser.getAttributeValue(0).equals(name)) {
              foundName = true;
            }
          }
        }
        if (foundName && eventType == XmlPullParser.TEXT) {
          stringValue = pullParser.getText();
          break;
        }
        eventType = pullParser.next();
      }
      inputStream.close();
    } catch (XmlPullParserException e1) {
      e1.printStackTrace();
    } catch (IOException e2) {
      e2.printStackTrace();
    }
    return stringValue;
  }

  /**
   * Returns null when nothing is stored for the locale, the JSON cannot be parsed, or the name is
   * absent.
   */
  private static String getStringFromPrefs(String name, String currentLocale, Context context) {
    SharedPreferences updatedResources = context.getSharedPreferences(UPDATED_RESOURCES_PREFS,
        Context.MODE_PRIVATE);
    String localeStrings = updatedResources.getString(RESOURCE_KEY_PREFIX + currentLocale, null);
    if (!TextUtils.isEmpty(localeStrings)) {
      try {
        JSONObject stringsForLocale = new JSONObject(localeStrings);
        if (stringsForLocale.has(name)) {
          return stringsForLocale.getString(name);
        }
      } catch (JSONException e) {
        Logger.error(e);
      }
    }
    return null;
  }

  public static String getString(Context context, String name) {

    // The locale comes from the override, else from the MCC through CountryCodes, else from the
    // device configuration's country. For example, an override of "RS" gives "rs".
    if (localeOverride != null) {
      currentLocale = localeOverride.toLowerCase();
    } else {
      currentLocale = CountryCodes.getLocale(Integer.parseInt(CarrierInfo.getMcc()));
      if (currentLocale == null) {
        currentLocale = context.getResources().getConfiguration().locale.getCountry();
      }
    }

    AssetManager assets = context.getAssets();

    InputStream is;
    // For locale "rs", this probes "values-rs/strings.xml" and then "values/strings.xml" by
    // opening each one, keeping only those that exist.
    if (!currentLocale.equals(lastLocale)) {
      stringCache.clear();
      lastLocale = currentLocale;
      // Try to find available string xml first for language, then else.
      availableStringFiles.clear();
      List possibleStringFiles = new ArrayList();
      possibleStringFiles.add("values-" + currentLocale + "/strings.xml");

      possibleStringFiles.add("values/strings.xml");
      Iterator it = possibleStringFiles.iterator();
      while (it.hasNext()) {
        String fileName = (String) it.next();
        try {
          is = assets.open(fileName);
          if (is != null) {
            availableStringFiles.add(fileName);
            is.close();
          }
        } catch (IOException e) {
          // Could not find the resource
        }
      }
    }

    String stringValue = null;
    // First try in cache
    stringValue = (String) stringCache.get(name);

    // An empty cached value counts as a miss. Preference strings are checked before the asset
    // files, so a downloaded value overrides the bundled one.
    if (TextUtils.isEmpty(stringValue)) {
      stringValue = getStringFromPrefs(name, currentLocale, context);
      if (!TextUtils.isEmpty(stringValue)) {
        stringCache.put(name, stringValue);
        return stringValue;
      }
    }

    if (stringValue == null) {
      String fileName;
      Iterator it = availableStringFiles.iterator();
      while (it.hasNext()) {
        fileName = (String) it.next();
        try {
          is = assets.open(fileName);
          // Files are tried in list order, so the locale-specific file wins over the default.
          stringValue = findStringInXml(is, name);
          if (stringValue != null) {
            stringCache.put(name, stringValue);
            // We found the value we searched for
            return stringValue;
          } else {
            Logger.debug("String resource not found!", LOG_TAG);
          }

        } catch (IOException e) {
          Logger.error(e);
        }
      }
    }
    // Null when neither the cache, the preferences nor any asset file has the name.
    return stringValue;

  }

  /**
   * Builds "drawable[-folder]-<density>/"; for example, a null folder at 320 dpi gives
   * "drawable-xhdpi/". Densities not listed, such as 400, fall back to "-mdpi/".
   */
  private static String getDensityFolder(Context context, String folder) {
    String folderName;
    if (!TextUtils.isEmpty(folder)) {
      folderName = "drawable" + "-" + folder;
    } else {
      folderName = "drawable";
    }

    DisplayMetrics metrics = new DisplayMetrics();
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getMetrics(metrics);

    try {
      int density = metrics.densityDpi;
      // Both xxxhdpi and xxhdpi screens use the "-xxhdpi/" folder.
      if (density == DisplayMetrics.DENSITY_XXXHIGH) {
        folderName += "-xxhdpi/";
      } else if (density == DisplayMetrics.DENSITY_XXHIGH) {
        folderName += "-xxhdpi/";
      } else if (density == DisplayMetrics.DENSITY_XHIGH) {
        folderName += "-xhdpi/";
      } else if (density == DisplayMetrics.DENSITY_HIGH) {
        folderName += "-hdpi/";
      } else if (density == DisplayMetrics.DENSITY_LOW) {
        folderName += "-ldpi/";
      } else {
        folderName += "-mdpi/";
      }
    } catch (Exception e) {
      e.printStackTrace();
      folderName += "-mdpi/";
    }
    return folderName;
  }

  /**
   * Tries name.png and then name.9.png in the density folder; returns null when the name is empty,
   * neither file exists, or decoding fails.
   */
  private static Bitmap loadBitmap(Context context, String name) {
    Bitmap bitmap = null;
    InputStream is = null;
    if (!TextUtils.isEmpty(name)) {
      is = ResourceLoader.class.getResourceAsStream("/res/" + getDensityFolder(context, null) + name + ".png");
      if (is == null) {
        is = ResourceLoader.class.getResourceAsStream("/res/" + getDensityFolder(context, null) + name + ".9.png");
      }
      if (is != null) {
        bitmap = BitmapFactory.decodeStream(is);
        try {
          is.close();
        } catch (IOException e) {
          Log.d(LOG_TAG, e.getMessage());
        }
      } else {
        Log.e(LOG_TAG, "Image resource not found!");
      }

    } else {
      Log.e(LOG_TAG, "Non empty name must be passed to the getBitmap function");
    }
    return bitmap;
  }
}
