package io.torberen.torberen_android_framework;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONUtils is a simple utility class to convert a JSON object to a string and
 * vice-versa.
 * This class catches the exceptions that the JSON library has and prevents them
 * from being
 * shown to the developer.
 */
public class JSONUtils {

    private static final ClassLogger logger = new ClassLogger("JSONUtils");

    /**
     * Private constructor to prevent instantiating the object.
     */
    private JSONUtils() {

    }

    /**
     * toJsonString
     *
     * @param aJson object to convert
     * @return the JSON text, or "{}" if the object is null or empty
     */
    static String toJsonString(JSONObject aJson) {

        // Null and empty objects both give "{}", so a caller cannot tell them apart.
        return (aJson != null && aJson.length() != 0 ? aJson.toString() : "{}");
    }

    /**
     * createJsonObject
     *
     * @param aJsonString json object received from server
     * @return A JSONObject if the string successfully converted to a JSON object
     *         null if an error occurred
     * */
    static JSONObject createJsonObject(String aJsonString) {

        try {
            // Any exception, including from null input, returns null.
            return new JSONObject(aJsonString);
        } catch (Exception jsonException) {
            SCLogger.d("MakeJSonObj", "cant create json", jsonException);
            return null;
        }
    }

    /**
     * getJsonObject provide a nice safe getter for object from existing JSON
     *
     * @param aJsonObject JSon object
     * @param aJsonKey    key of the object to get
     * @return the jsonObject corresponding to the key, null on failure
     */
    static JSONObject getJsonObject(JSONObject aJsonObject, String aJsonKey) {
        try {
            // A missing key, a value that is not an object, or a null source all return null.
            return aJsonObject.getJSONObject(aJsonKey);
        } catch (Exception jsonException) {
            logger.debug("getJSON", "error", jsonException);
        }
        return null;
    }

    /**
     * accumulateValue method used to accumulate values inside new or existing JSON
     * object
     *
     * @param aJSonObject object the value is added to
     * @param aTagName    key of the accumulation
     * @param aValue      value of the accumulation
     * @return the same jsonObject updated
     * */
    static JSONObject accumulateValue(JSONObject aJSonObject, String aTagName, Object aValue) {

        try {
            // An absent key stores the value. An existing key becomes an array holding the old and
            // the new value. Failures leave the object as it was.
            aJSonObject.accumulate(aTagName, aValue);
        } catch (Exception jsonException) {
            logger.debug("accumulate", "failed to accumulate" + aTagName, jsonException);
        }
        return aJSonObject;
    }

    /**
     * getJsonArray provide a nice safe getter for json array
     *
     * @param aJsonObject this object where node should be
     * @param aJsonKey    this is the node name
     * @return the JSON array corresponding to the key, null on failure
     */
    static JSONArray getJsonArray(JSONObject aJsonObject, String aJsonKey) {

        try {
            return aJsonObject.getJSONArray(aJsonKey);
        } catch (Exception jsonException) {
            logger.debug("getJSON_Array", "error", jsonException);
        }
        return null;
    }

    /**
     * parseJsonObject
     *
     * @param aString string we want to parse to json object
     * @return json object parsed, null on failure
     */
    static JSONObject parseJsonObject(String aString) {

        try {
            return new JSONObject(aString);
        } catch (Exception jsonException) {
            logger.debug("StringToJson", "error", jsonException);
            return null;
        }

    }

    /**
     * getJsonString get the string corresponding to json key
     *
     * @param aJsonObject object where to look at
     * @param aJsonKey    key we want to get string from
     * @return string found at this key
     */
    static String getJsonString(JSONObject aJsonObject, String aJsonKey) {

        try {
            // Non-string values such as numbers are coerced to text. A missing key or a null
            // source returns null.
            return aJsonObject.getString(aJsonKey);
        } catch (Exception jsonException) {
            logger.debug("getString", "error", jsonException);
            return null;
        }
    }

    static JSONArray parseJsonArray(String aString) {

        try {
            // Returns null on any failure, including null input.
            return new JSONArray(aString);
        } catch (Exception jsonException) {
            logger.debug("makeJSONArray", "error", jsonException);
            return null;
        }

    }

    /**
     * method to extract object from JSON array
     *
     * @param jsonArray  JSON array to read from
     * @param index      position in the array
     * @return jsonObject at this index in the array, null on failure
     */
    public static JSONObject getArray_Json(JSONArray jsonArray, int index) {

        try {
            // An index out of range, a non-object element or a null array returns null.
            return jsonArray.getJSONObject(index);
        } catch (Exception jsonException) {
            jsonException.printStackTrace();
            return null;
        }
    }
}
