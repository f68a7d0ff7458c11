/*
 * Converts org.json arrays into Java values: either a list of IJsonParse objects, each created
 * reflectively and filled from one array element, or a plain int array.
 */
package com.baidu.ai.http.util;

import com.baidu.ai.http.base.exception.ApiResponseException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.fentalio.ai.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtil {
    private static Logger logger = Logger.getLogger("sdk.JsonUtil");

    public static <T extends IJsonParse> List<T> parseJsonArray(JSONArray jsonArray,
        Class<T> t) throws JSONException, ApiResponseException {
        T element;
        int length = jsonArray.length();
        List<T> list = new ArrayList<T>(length);
        for (int i = 0; i < length; i++) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; any failure is
                // logged and rethrown unchecked, which ends the whole parse.
                element = t.newInstance();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "clazz.newInstance() error", e);
                throw new RuntimeException(e);
            }
            // getJSONObject throws JSONException when an element is not an object, and the partly
            // built list is then discarded.
            element.fromJsonObject(jsonArray.getJSONObject(i));
            list.add(element);
        }
        return list;
    }

    public static int[] parseJsonIntArray(JSONArray jsonArray) throws JSONException {
        int length = jsonArray.length();
        int[] intArray = new int[length];
        for (int i = 0; i < length; i++) {
            // getInt throws JSONException for any element that cannot be read as an int, so one
            // bad element fails the whole array.
            intArray[i] = jsonArray.getInt(i);
        }
        return intArray;
    }

}
