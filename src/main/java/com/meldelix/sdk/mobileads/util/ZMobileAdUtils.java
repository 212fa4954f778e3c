/*
 * Stateless static helpers shared by the SDK: path and URL trimming, dp and pixel conversion,
 * screen orientation and size, reflective class-member lookup, asset and raw-resource text
 * reading, two-decimal rounding, and JSON conversion through Jackson. The two public text readers
 * open a BufferedReader, hand it to the shared readRawTextFile(BufferedReader) and then close it
 * through close(), which logs and swallows I/O errors. The rounding helpers build on
 * isDoubleValid, so a null, NaN or infinite input gives null or zero instead of an exception. Both
 * JSON methods create a new ObjectMapper per call and let Jackson exceptions propagate to the
 * caller.
 */
package com.meldelix.sdk.mobileads.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides all internal and external SDK utility methods.
 */
public class ZMobileAdUtils {

    private static final String LOG_TAG = ZMobileAdUtils.class.getSimpleName();
    /**
     * Group 1 captures the whole dotted version after "Chrome/", and group 2 captures only its
     * last repeated "digits." segment.
     */
    private static final String CHROMIUM_VERSION_REGEX = "Chrome\\/((\\d+\\.)+\\d+)";
    /**
     * Returned for invalid or zero inputs by roundToTwoDecimalPlacesDefaultZero.
     */
    private static final double ZERO = 0.0;

    /**
     * Returns filename section of a path.
     * 
     * @param path
     * @return the filename portion of a path
     */
    public static String basename(String path) {
        if (path == null) {
            return null;
        }

        // "a/b.txt" gives "b.txt"; a path with no separator, or one ending in a separator such as
        // "a/b/", is returned unchanged.
        final int lastSeparator = path.lastIndexOf(File.separator);
        if (lastSeparator == -1 || lastSeparator == (path.length() - 1)) {
            return path;
        }

        return path.substring(lastSeparator + 1);
    }

    /**
     * A null argument is a no-op; an IOException on close is swallowed and logged only when AdLog
     * is enabled.
     */
    protected static void close(Closeable reader) {
        if (reader == null) {
            return;
        }

        try {
            reader.close();
        } catch (IOException e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "reader I/O exception occurred when closing: " + e);
            }
        }
    }

    /**
     * Converts the specified value in density-independent pixels to real pixels.
     * Think of this as just converting from dips to pixels
     * 
     * @param context
     * @param points
     * @return points translation
     */
    public static int convertDpToPixels(Context context, int points) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension returns a float, and the cast truncates: 10 dp at density 2.75 gives
        // 27.5, which becomes 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, points, metrics);
    }

    /**
     * Return the deserialized object from json string.
     * 
     * @param jsonString
     * @return java object
     * @throws Exception
     */
    public static <T> T deserializeFromJson(String jsonString, Class<T> objectClass) throws Exception {
        final ObjectMapper mapper = new ObjectMapper();
        final T object = mapper.readValue(jsonString, objectClass);
        return object;
    }

    public static String formatDecimalString(BigDecimal decimalValue, int scale) {
        if (decimalValue == null) {
            return "";
        }

        // HALF_UP rounding at the given scale, and toPlainString avoids exponent notation in the
        // result.
        return decimalValue.setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Generates the base url of a url.
     * 
     * @param url
     * @return parent url
     */
    public static String getBaseUrl(String url) {
        // Keeps everything up to and including the last "/", so "a/b/c.js" gives "a/b/"; with no
        // "/" the index becomes 0 and the result is "".
        return url.substring(0, url.lastIndexOf("/") + 1);
    }

    public static String getChromiumVersion(String dfaUserAgentString) {
        if (dfaUserAgentString == null) {
            return null;
        }

        final Pattern pattern = Pattern.compile(CHROMIUM_VERSION_REGEX);
        final Matcher matcher = pattern.matcher(dfaUserAgentString);
        // The pattern always has two groups, so the result is decided by find(); "Chrome/1.2.3"
        // returns "1.2.3", and no match returns null.
        if (matcher.find() && matcher.groupCount() >= 2) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns anyone of Configuration.ORIENTATION_LANDSCAPE or
     * Configuration.ORIENTATION_PORTRAIT or
     * Configuration.ORIENTATION_SQUARE.
     * 
     * @param activity
     * @return int
     */
    public static int getDeviceOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static int getDeviceSize(Activity activity, boolean isWidth) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        final float density = metrics.density;
        final int heightOrWidth = (isWidth) ? metrics.widthPixels : metrics.heightPixels;
        // Converts pixels to dp and truncates, so 1080 px at density 3.0 gives 360.
        final int deviceSize = (int) (heightOrWidth / density);

        return deviceSize;

    }

    public static Field getField(String className, String fieldName) throws ClassNotFoundException, NoSuchFieldException {
        // getDeclaredField, like getDeclaredMethod below, finds members of any visibility declared
        // on that class itself, not inherited ones.
        final Class<?> clazz = Class.forName(className);
        final Field field = clazz.getDeclaredField(fieldName);

        return field;
    }

    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        final Class<?> clazz = Class.forName(className);
        final Method method = clazz.getDeclaredMethod(methodName, parameterTypes);

        return method;
    }

    public static boolean isDeviceInLandscape(Activity activity) {
        return getDeviceOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isDeviceInPortrait(Activity activity) {
        return getDeviceOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDoubleValid(Double doubleValue) {
        return doubleValue != null && !doubleValue.isNaN() && !doubleValue.isInfinite();
    }

    /**
     * Matches only these two exact, case-sensitive type names.
     */
    public static boolean isFirstPartyAd(String adType) {
        return "MeldelixInterstitial".equals(adType) || "MeldelixRewarded".equals(adType);
    }

    /**
     * Reads a text file from Java assets directory and returns the content.
     * 
     * @param context
     * @param fileName
     * @return file contents
     */
	public static String readAssetTextFile(Context context, String fileName) {
		// Stays null when opening the asset fails, and that case returns null after logging
		// instead of throwing.
		BufferedReader reader = null;
		if (fileName == null) {
			AdLog.e(LOG_TAG, "fileName specified is null!");
			return null;
		}

		try {
			AssetManager assetManager = context.getAssets();
			InputStream in = assetManager.open(fileName);
			reader = new BufferedReader(new InputStreamReader(in));
		} catch (IOException e) {
			AdLog.e(LOG_TAG, "InputStream is invalid!");
		}

		if (reader == null) {
			return null;
		}

		try {
			// The finally block closes the reader whether reading succeeds or returns null.
			return readRawTextFile(reader);
		} finally {
			close(reader);
		}
	}

    /**
     * Reads a raw text file from Android res/raw directory and returns the
     * content.
     * 
     * @param context
     * @param resourceId
     * @return content of raw file
     */
    public static String readRawTextFile(Context context, int resourceId) {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resourceId)));
    	try {
    		return readRawTextFile(reader);
    	} finally {
    		close(reader);
    	}
    }

    /**
     * Appends '\n' after every line, so the result ends with a newline even when the file does
     * not; an empty file gives "". A read error discards the partial text and returns null.
     */
    protected static String readRawTextFile(BufferedReader reader) {
    	try {
    		StringBuilder strBuilder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
				strBuilder.append('\n');
			}

			return strBuilder.toString();
		} catch (IOException e) {
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG, "could not read raw text file:" + e);
			}
		}

		return null;
    }

    public static Double roundToTwoDecimalPlacesDefaultNull(Double doubleValue) {
        if (!isDoubleValid(doubleValue)) {
            return null;
        }
        // BigDecimal.valueOf uses the double's shortest string form, so 2.345 rounds half-even to
        // 2.34 and 2.355 to 2.36.
        return BigDecimal.valueOf(doubleValue)
                .setScale(2, RoundingMode.HALF_EVEN)
                .doubleValue();
    }

    public static String roundToTwoDecimalPlacesDefaultNullString(Double doubleValue) {
        final Double roundedValue = roundToTwoDecimalPlacesDefaultNull(doubleValue);
        if (null == roundedValue) {
            return null;
        }
        // Locale.US keeps a dot as the decimal separator, so 3.5 becomes "3.50"; null, NaN and
        // infinite inputs return null.
        final String valueString = String.format(Locale.US, "%.02f", roundedValue);
        return valueString;
    }

    public static double roundToTwoDecimalPlacesDefaultZero(Double doubleValue) {
        // Zero, including -0.0, returns 0.0 directly, as do invalid inputs.
        if (!isDoubleValid(doubleValue) || doubleValue.doubleValue() == ZERO) {
            return ZERO;
        }
        return BigDecimal.valueOf(doubleValue)
                .setScale(2, RoundingMode.HALF_EVEN)
                .doubleValue();
    }

    public static String roundToTwoDecimalPlacesDefaultZeroString(Double doubleValue) {
        final double roundedValue = roundToTwoDecimalPlacesDefaultZero(doubleValue);
        // Never returns null: an invalid input formats as "0.00".
        final String valueString = String.format(Locale.US, "%.02f", roundedValue);
        return valueString;
    }

    /**
     * Return the serialized json string of java object.
     * 
     * @param object
     * @return jsonString
     * @throws Exception
     */
    public static String serializeToJson(Object object) throws Exception {
        // Exceptions from Jackson propagate to the caller, such as the delegate's dismissal and
        // high-value senders, which catch them.
        final ObjectMapper mapper = new ObjectMapper();
        final String jsonString = mapper.writeValueAsString(object);
        return jsonString;
    }

}
