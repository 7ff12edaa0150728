/*
 * Static helpers that read and write typed values in named SharedPreferences files, each opened in
 * private mode. init must run with a Context before any other call, because every read and write
 * goes through that stored Context. A null or empty store name falls back to the file "Common", so
 * all the overloads without a store name share that file. Writes use commit, so each one blocks
 * until the file is written and returns its success flag. Objects are stored as strings through
 * StoreSerialize.
 */
package com.rentara.itens.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class StoreManager {

    private static final String TAG = "StoreManager";

    /**
     * Set only by init; volatile, so a Context stored on one thread is visible to the others.
     */
    protected static volatile Context sContext;

    public static boolean clear() {
        return clear(null);
    }

    public static boolean clear(String storeName) {
        // Removes every key in the named file only; other store files are untouched.
        return getSharedPreferences(storeName).edit().clear().commit();
    }

    protected static SharedPreferences getSharedPreferences() {
        return getSharedPreferences(null);
    }

    protected static SharedPreferences getSharedPreferences(String storeName) {
        if (storeName == null || storeName.length() < 1)
            storeName = "Common";
        // Read once from the volatile field. If init was never called, this is null and the next
        // line throws NullPointerException.
        Context context = sContext;
        return context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        sContext = context;
    }

    public static Map<String, ?> readAll(String storeName) {
        return getSharedPreferences(storeName).getAll();
    }

    public static boolean readBoolean(String key, boolean defValue) {
        return readBoolean(null, key, defValue);
    }

    public static boolean readBoolean(String storeName, String key, boolean defValue) {
        // As with every typed read here, a key that holds a value of another type makes
        // SharedPreferences throw ClassCastException instead of returning the default.
        return getSharedPreferences(storeName).getBoolean(key, defValue);
    }

    public static double readDouble(String key, double defValue) {
        return readDouble(null, key, defValue);
    }

    public static double readDouble(String storeName, String key, double defValue) {
        SharedPreferences sp = getSharedPreferences(storeName);
        // Values are kept as floats, so doubles lose precision: writing 1.23456789 reads back as
        // about 1.2345678806.
        return sp.getFloat(key, (float) defValue);
    }

    public static float readFloat(String key, float defValue) {
        return readFloat(null, key, defValue);
    }

    public static float readFloat(String storeName, String key, float defValue) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.getFloat(key, defValue);
    }

    public static int readInt(String key, int defValue) {
        return readInt(null, key, defValue);
    }

    public static int readInt(String storeName, String key, int defValue) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.getInt(key, defValue);
    }

    public static long readLong(String key, long defValue) {
        return readLong(null, key, defValue);
    }

    public static long readLong(String storeName, String key, long defValue) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.getLong(key, defValue);
    }

    public static boolean readStoreObject(String key, StoreSerialize po) {
        return readStoreObject(null, key, po);
    }

    public static boolean readStoreObject(String storeName, String key, StoreSerialize po) {
        SharedPreferences sp = getSharedPreferences(storeName);
        String value = sp.getString(key, null);
        // A missing key passes null to parseBase64Json, so how absent data is handled is left to
        // the object; the method returns what that call reports.
        return po.parseBase64Json(value);
    }

    public static String readString(String key, String defValue) {
        return readString(null, key, defValue);
    }

    public static String readString(String storeName, String key, String defValue) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.getString(key, defValue);
    }

    public static Set<String> readStringSet(String key, Set<String> defValues) {
        return readStringSet(null, key, defValues);
    }

    public static Set<String> readStringSet(String storeName, String key, Set<String> defValues) {
        SharedPreferences sp = getSharedPreferences(storeName);
        // When the key is absent, the given default set is returned itself.
        return sp.getStringSet(key, defValues);
    }

    public static boolean remove(String key) {
        return remove(null, key);
    }

    public static boolean remove(String storeName, String key) {
        return getSharedPreferences(storeName).edit().remove(key).commit();
    }

    public static boolean writeBoolean(String key, boolean value) {
        return writeBoolean(null, key, value);
    }

    public static boolean writeBoolean(String storeName, String key, boolean value) {
        return getSharedPreferences(storeName).edit().putBoolean(key, value).commit();
    }

    public static boolean writeDouble(String key, double value) {
        return writeDouble(null, key, value);
    }

    public static boolean writeDouble(String storeName, String key, double value) {
        SharedPreferences sp = getSharedPreferences(storeName);
        // The double is narrowed to float before storage, and readDouble widens it back.
        return sp.edit().putFloat(key, (float) value).commit();
    }

    public static boolean writeFloat(String key, float value) {
        return writeFloat(null, key, value);
    }

    public static boolean writeFloat(String storeName, String key, float value) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.edit().putFloat(key, value).commit();
    }

    public static boolean writeInt(String key, int value) {
        return writeInt(null, key, value);
    }

    public static boolean writeInt(String storeName, String key, int value) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.edit().putInt(key, value).commit();
    }

    public static boolean writeLong(String key, long value) {
        return writeLong(null, key, value);
    }

    public static boolean writeLong(String storeName, String key, long value) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.edit().putLong(key, value).commit();
    }

    public static boolean writeStoreObject(String key, StoreSerialize po) {
        return writeStoreObject(null, key, po);
    }

    public static boolean writeStoreObject(String storeName, String key, StoreSerialize po) {
        // Null or empty keys and null objects are rejected before any serialization.
        if (key == null || key.length() < 1 || po == null)
            return false;
        String str = po.toBase64Json();
        if (str == null)
            return false;
        SharedPreferences sp = getSharedPreferences(storeName);
        // The commit result is not passed on; once serialization succeeds, the method returns
        // true.
        sp.edit().putString(key, str).commit();
        return true;
    }

    public static boolean writeString(String key, String value) {
        return writeString(null, key, value);
    }

    public static boolean writeString(String storeName, String key, String value) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.edit().putString(key, value).commit();
    }

    public static boolean writeStringSet(String key, Set<String> values) {
        return writeStringSet(null, key, values);
    }

    public static boolean writeStringSet(String storeName, String key, Set<String> values) {
        SharedPreferences sp = getSharedPreferences(storeName);
        return sp.edit().putStringSet(key, values).commit();
    }
}
