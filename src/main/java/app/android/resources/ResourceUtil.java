package app.android.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.bradatec.config.AppContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtil {

    private static final Logger logger = LoggerFactory.getLogger(ResourceUtil.class);

    public static final String[] DEFAULT_PROJECTION = new String[]{BaseColumns._ID};


    /**
     * Reads a whole raw resource as UTF-8 text in 1024-char chunks. On a read error it logs and
     * returns whatever was read up to that point.
     */
    public static String readRawResource(int resourceId) {

        String content;
        InputStream inputStream = null;
        InputStream bufferedInputStream;
        InputStreamReader inputStreamReader;

        inputStream = AppContext.getContext().getResources().openRawResource(resourceId);

        bufferedInputStream = new BufferedInputStream(inputStream);

        inputStreamReader = new InputStreamReader(bufferedInputStream, Charset.forName("UTF-8"));

        char[] data = new char[1024];
        int c;
        StringWriter sw = new StringWriter();
        try {
            while ((c = inputStreamReader.read(data)) != -1) {
                sw.write(data, 0, c);
            }
        } catch (IOException e) {
            logger.error("Couldn't read raw resource");
        } finally {
            // Only the underlying resource stream is closed; the buffered stream and reader wrap
            // it and hold nothing else.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        content = sw.toString();
        logger.debug("Read raw content: " + content);

        return content;
    }


    /**
     * Retrieves a string resource by given String name
     * <p>
     * If the resource could not be found the given defaultValue is used
     */
    public static CharSequence getStringResource(Context context, String s, String defaultVal) {
        // A null context and an unknown name both fall back to defaultVal.
        CharSequence name = defaultVal;

        if (context != null) {
            int id = context.getResources().getIdentifier(s, "string", context.getPackageName());
            // getIdentifier returns 0 when no resource of that name and type exists.
            if (id > 0) {
                name = context.getText(id);
            } else {
                logger.warn("No string resource found by name {} - returning default value", s);
            }
        } else {
            logger.warn("No context to retrieve a string by - returning default value");
        }

        return name;
    }

    /**
     * Retrieves a drawable by given drawable name
     * <p>
     * If the resource could not be found the given defaultValue is used
     */
    public static Drawable getDrawableResource(Context context, String s, Drawable defaultVal) {
        // Unlike getStringResource, this needs a non-null context.
        int id = context.getResources().getIdentifier(s, "drawable", context.getPackageName());
        if (id > 0) {
            defaultVal = context.getResources().getDrawable(id);
        } else {
            logger.warn("No drawable found for name {} returning default", s);
        }
        return defaultVal;
    }


    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The result is truncated, not rounded: 10dp at density 1.5 gives 15px, and 1dp at density
        // 0.75 gives 0px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }
}
