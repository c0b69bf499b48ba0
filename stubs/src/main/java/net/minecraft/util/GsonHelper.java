// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

/** JSON getters; a missing key or a wrong type throws JsonSyntaxException naming the key. */
public class GsonHelper {
    private GsonHelper() {
    }

    /** getAsString(obj, key, default) */
    public static String m_13851_(JsonObject object, String key, String fallback) {
        return object.has(key) ? convertToString(object.get(key), key) : fallback;
    }

    /** getAsBoolean(obj, key, default) */
    public static boolean m_13855_(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? convertToBoolean(object.get(key), key) : fallback;
    }

    /** getAsString(obj, key) */
    public static String m_13906_(JsonObject object, String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        return convertToString(object.get(key), key);
    }

    /** getAsBoolean(obj, key) */
    public static boolean m_13912_(JsonObject object, String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a Boolean");
        return convertToBoolean(object.get(key), key);
    }

    /** getAsJsonObject(obj, key) */
    public static JsonObject m_13930_(JsonObject object, String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonObject");
        JsonElement element = object.get(key);
        if (!element.isJsonObject()) throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + describe(element));
        return element.getAsJsonObject();
    }

    /** getAsJsonArray(obj, key) */
    public static JsonArray m_13933_(JsonObject object, String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonArray");
        JsonElement element = object.get(key);
        if (!element.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + describe(element));
        return element.getAsJsonArray();
    }

    /** getAsDouble(obj, key, default) */
    public static double m_144742_(JsonObject object, String key, double fallback) {
        return object.has(key) ? convertToDouble(object.get(key), key) : fallback;
    }

    /** getAsDouble(obj, key) */
    public static double m_144784_(JsonObject object, String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a Double");
        return convertToDouble(object.get(key), key);
    }

    private static String convertToString(JsonElement element, String key) {
        if (element.isJsonPrimitive()) return element.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + describe(element));
    }

    private static boolean convertToBoolean(JsonElement element, String key) {
        if (element.isJsonPrimitive()) return element.getAsBoolean();
        throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + describe(element));
    }

    private static double convertToDouble(JsonElement element, String key) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsDouble();
        throw new JsonSyntaxException("Expected " + key + " to be a Double, was " + describe(element));
    }

    private static String describe(JsonElement element) {
        String text = String.valueOf(element);
        // Minecraft shortens the value in the middle to ten characters in all, while this stub
        // keeps its first ten and appends three dots, so the text of type errors can differ.
        if (text.length() > 10) text = text.substring(0, 10) + "...";
        if (element == null || element.isJsonNull()) return "null";
        if (element.isJsonArray()) return "an array (" + text + ")";
        if (element.isJsonObject()) return "an object (" + text + ")";
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) return "a number (" + text + ")";
        if (primitive.isBoolean()) return "a boolean (" + text + ")";
        return "a string (" + text + ")";
    }
}
