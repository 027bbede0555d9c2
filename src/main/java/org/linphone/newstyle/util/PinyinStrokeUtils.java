/*
 * Provides stroke counts and pinyin for text. The first getInstance call reads a
 * deflate-compressed, Base64-encoded JSON asset, inflates it with unzipString and parses it with
 * Jackson into a static map keyed by decimal code point strings. Later calls reuse that map.
 * getStrokeCount looks up a keyword's first code point in the map, while getPinyinOrEnglish hands
 * the keyword to the Pinyin library.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.promeg.pinyinhelper.Pinyin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PinyinStrokeUtils {
    private static final String TAG = "StrokeUtils";
    private static final String CHARSET_NAME = "UTF-8";
    private static final PinyinStrokeUtils instance = new PinyinStrokeUtils();
    /**
     * Null until loaded. A failed load leaves it null, so the next getInstance tries again, and
     * lookups made meanwhile return -1.
     */
    private static HashMap<String, Stroke> strokes;

    public static PinyinStrokeUtils getInstance(Context context) {
        if (strokes == null) {
            String json = getStringFromAsset(context, "deFlaterStrokeJson.json");
            strokes = toCollection(unzipString(json, CHARSET_NAME), HashMap.class, String.class, Stroke.class);
        }
        return instance;
    }

    public int getStrokeCount(String keyword) {
        // Keys are decimal code points held as text: "A" has code point 65 and key "65". An empty
        // keyword makes codePointAt throw.
        String codePoint = keyword.codePointAt(0) + "";
        Stroke stroke = getStroke(codePoint);
        // -1 marks a character with no entry. The stored stroke sum is text and is parsed to an
        // int here.
        return (stroke != null) ? Integer.parseInt(stroke.getStrokeSum()) : -1;
    }

    public String getPinyinOrEnglish(String keyword) {
        // The empty separator joins the syllables with nothing between them.
        return Pinyin.toPinyin(keyword, "");
    }

    private Stroke getStroke(String key) {
        if (key == null) {
            return null;
        }
        return (strokes != null) ? strokes.get(key) : null;
    }

    private static String getStringFromAsset(Context context, String file) {
        StringBuilder builder = new StringBuilder();
        InputStream input;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(file);
            reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                // A newline follows every line, including the last one.
                builder.append(nextLine);
                builder.append('\n');
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, so an asset that cannot be opened yields an empty
        // string.
        return "";
    }

    private static String unzipString(String zipString, String charset) {
        Inflater inflater = new Inflater();
        byte[] zipBytes = Base64.decode(zipString, Base64.NO_PADDING);
        inflater.setInput(zipBytes);
        // Output is collected in 256-byte chunks until the inflater reports the end of the stream.
        // Corrupt data returns null, which toCollection treats like empty input.
        byte[] result = new byte[256];

        ByteArrayOutputStream bos = new ByteArrayOutputStream(256);

        try {
            while (!inflater.finished()) {
                int resultLength = inflater.inflate(result);
                bos.write(result, 0, resultLength);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            // end() releases the inflater's native resources on every path.
            inflater.end();
        }
        return new String(bos.toByteArray(), Charset.forName(charset));
    }

    /**
     * Builds the parametric type from the container class and element classes, so HashMap with
     * String and Stroke gives HashMap<String, Stroke>. Returns null for empty input or when
     * parsing fails, and logs the whole input on failure.
     */
    public static <T> T toCollection(String jsonStr, Class<?> collectionClass, Class<?>... elementClasses) {
        ObjectMapper mapper = new ObjectMapper();
        T result = null;
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            JavaType javaType = mapper.getTypeFactory().constructParametricType(collectionClass, elementClasses);
            result = mapper.readValue(jsonStr.getBytes(StandardCharsets.UTF_8), javaType);
        } catch (Exception e) {
            Log.e(TAG, e.toString() + ", jsonStr:" + jsonStr);
        }
        return result;
    }
}
