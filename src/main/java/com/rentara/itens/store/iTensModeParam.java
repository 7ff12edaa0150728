/*
 * Holds a device mode with its modulation and timer settings, and converts them to and from a
 * Base64 string of JSON. The conversion uses reflection over the public int fields of
 * iTensModeParam itself. The public static VERSION is one of those fields, so it is written
 * alongside the settings and, on reading, decides which parse path runs.
 */
package com.rentara.itens.store;

import android.util.Base64;

import com.rentara.itens.device.ItensDevice;
import com.etsmart.util.StringUtils;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class iTensModeParam implements StoreSerialize {

    public static final int VERSION = 1;
    protected String MEMBER_VERSION = "VERSION";

    @Override
    public boolean parseBase64Json(String jsonString) {
        if (!StringUtils.isEmpty(jsonString)) {
            try {
                byte[] data = Base64.decode(jsonString, Base64.NO_WRAP);
                JSONObject jsonObject = new JSONObject(new String(data));
                // A payload with no VERSION key, bad Base64 or bad JSON ends in false.
                if (jsonObject.has(MEMBER_VERSION)) {
                    int version = jsonObject.getInt(MEMBER_VERSION);
                    if (version == VERSION)
                        return parseJson(jsonObject);
                    else
                        return parseJsonOtherVersion(version, jsonObject);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    protected boolean parseJson(JSONObject jsonObject) {
        // Fields are filled one at a time, so a missing key returns false after earlier fields
        // have already been overwritten.
        for (Field field : iTensModeParam.class.getFields()) {
            if (!jsonObject.has(field.getName()))
                return false;
            try {
                // Only int fields are set. Using iTensModeParam.class rather than getClass() means
                // the fields of any subclass are never included.
                if (field.getType() == int.class)
                    field.setInt(this, jsonObject.getInt(field.getName()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    protected boolean parseJsonOtherVersion(int version, JSONObject jsonObject) {
        return true;
    }

    @Override
    public String toBase64Json() {
        JSONObject jsonObject = new JSONObject();
        try {
            for (Field field : iTensModeParam.class.getFields()) {
                if (field.getType() == int.class)
                    jsonObject.put(field.getName(), field.getInt(this));
            }
            String jsonString = jsonObject.toString();
            return Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    public int mode = 0;

    //Modulation parameters:
    public int outputType = 1;
    public int waveform = 0;
    /**
     * These defaults read mode and outputType declared above. Java runs field initializers in
     * textual order, so moving these lines above those two would pass 0 for both.
     */
    public int pulseRate1 = ItensDevice.getDefaultPulseRate(mode, outputType);
    public int pulseWidth1 = ItensDevice.getDefaultPulseWidth(mode, outputType);
    public int pulseRate2 = ItensDevice.getDefaultPulseRate(mode, outputType);
    public int pulseWidth2 = ItensDevice.getDefaultPulseWidth(mode, outputType);
    public int phase = 0;

    //General parameters:
    public int timer = 255;

    public static class Version0 {
        public static int VERSION;
    }
}
