/*
 * Keeps per-device settings, favorite mode presets and treatment records in SharedPreferences
 * files named after the device id, with one cached instance per id. A common file holds the last
 * mode, the total time, the tracking flag and the lists of favorite and record names. Each
 * favorite is stored under its name in a favorites file, and each record under its millisecond
 * timestamp in a monthly file. The constructor loads the name sets, and each change writes them
 * back, so edits must go through this class to keep memory and the stored lists in step.
 */
package com.rentara.itens.store;

import com.etsmart.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class iTensStoreManager extends StoreManager {
    //Specific to each device
    protected static final String KEY_COMMON_LAST_MODE_PARAM = "LastModeParam";
    protected static final String KEY_COMMON_FAVORITE_NAME_LIST = "FavoriteNameList";
    protected static final String KEY_COMMON_TOTAL_TIME = "TotalTime";
    protected static final String KEY_COMMON_ENABLE_TRACK_RESULTS = "EnableTrackResults";
    protected static final String KEY_COMMON_TREAT_RESULT_NAME_LIST = "TreatResultNameList";

    /**
     * Cache of instances by device id, filled lazily; getInstance and releaseInstance are both
     * synchronized on the class.
     */
    protected static volatile HashMap<String, iTensStoreManager> sManagers;

    public static synchronized iTensStoreManager getInstance(String deviceID) {
        if (deviceID == null || deviceID.length() < 1)
            return null;
        if (sManagers == null)
            sManagers = new HashMap<>();
        if (!sManagers.containsKey(deviceID))
            sManagers.put(deviceID, new iTensStoreManager(deviceID));
        // Returns null for a null or empty id; otherwise, repeated calls with the same id return
        // the same instance.
        return sManagers.get(deviceID);
    }

    public static synchronized void releaseInstance(String deviceID) {
        if (deviceID == null || deviceID.length() < 1)
            return;
        if (sManagers == null || sManagers.size() <= 0)
            return;
        // Only drops the cached instance; the stored files remain, and the next getInstance
        // rebuilds the name sets from them.
        if (sManagers.containsKey(deviceID))
            sManagers.remove(deviceID);
    }

    protected String mDeviceID;
    /**
     * Insertion-ordered, so getFavoriteNameList lists names in the order they were added.
     */
    protected LinkedHashSet<String> mFavoriteNameList;
    /**
     * Timestamp strings sort lexicographically. For timestamps with the same digit count, that
     * order is chronological, so first() is the oldest record.
     */
    protected TreeSet<String> mTreatResultNameList;

    protected iTensStoreManager(String deviceID) {
        mDeviceID = deviceID;
        mFavoriteNameList = new LinkedHashSet<>();
        Set<String> favoriteNameList = readStringSet(getCommonStoreName(), KEY_COMMON_FAVORITE_NAME_LIST, null);
        if (favoriteNameList != null)
            mFavoriteNameList.addAll(favoriteNameList);
        mTreatResultNameList = new TreeSet<>();
        Set<String> treatResultNameList = readStringSet(getCommonStoreName(), KEY_COMMON_TREAT_RESULT_NAME_LIST, null);
        if (treatResultNameList != null)
            mTreatResultNameList.addAll(treatResultNameList);
    }

    public iTensModeParam getLastModeParam() {
        iTensModeParam modeParam = new iTensModeParam();
        // The parse result is ignored. With no stored value or a failed parse, the caller gets a
        // fresh object with default fields.
        readStoreObject(getCommonStoreName(), KEY_COMMON_LAST_MODE_PARAM, modeParam);
        return modeParam;
    }

    public boolean setLastModeParam(iTensModeParam modeParam) {
        return writeStoreObject(getCommonStoreName(), KEY_COMMON_LAST_MODE_PARAM, modeParam);
    }

    public boolean addFavorite(String name, iTensModeParam modeParam) {
        if (StringUtils.isEmpty(name) || modeParam == null)
            return false;
        // Removing first deletes the old stored object and moves a re-added name to the end of the
        // insertion order.
        if (containsFavorite(name))
            removeFavorite(name);
        // The name joins the list only after the object is written successfully.
        if (writeStoreObject(getFavoriteStoreName(), name, modeParam)) {
            mFavoriteNameList.add(name);
            writeStringSet(getCommonStoreName(), KEY_COMMON_FAVORITE_NAME_LIST, mFavoriteNameList);
            return true;
        }
        return false;
    }

    public void removeFavorite(String name) {
        if (StringUtils.isEmpty(name))
            return;
        mFavoriteNameList.remove(name);
        writeStringSet(getCommonStoreName(), KEY_COMMON_FAVORITE_NAME_LIST, mFavoriteNameList);
        remove(getFavoriteStoreName(), name);
    }

    public boolean containsFavorite(String name) {
        if (StringUtils.isEmpty(name))
            return false;
        return mFavoriteNameList.contains(name);
    }

    public iTensModeParam getFavorite(String name) {
        iTensModeParam modeParam = new iTensModeParam();
        readStoreObject(getFavoriteStoreName(), name, modeParam);
        return modeParam;
    }

    public String[] getFavoriteNameList() {
        return mFavoriteNameList.toArray(new String[mFavoriteNameList.size()]);
    }

    public int getTotalTime() {
        return readInt(getCommonStoreName(), KEY_COMMON_TOTAL_TIME, 0);
    }

    public void setTotalTime(int value) {
        writeInt(getCommonStoreName(), KEY_COMMON_TOTAL_TIME, value);
    }

    public boolean isEnableTrackResults() {
        return readBoolean(getCommonStoreName(), KEY_COMMON_ENABLE_TRACK_RESULTS, false);
    }

    public void setEnableTrackResults(boolean enable) {
        writeBoolean(getCommonStoreName(), KEY_COMMON_ENABLE_TRACK_RESULTS, enable);
    }

    public boolean addTreatResult(iTensTreatResult treatResult) {
        if (treatResult == null)
            return false;
        long time = new Date().getTime();
        String timeString = "" + time;
        // Two results in the same millisecond share a key, so the later one overwrites the earlier
        // and the name set keeps a single entry.
        if (writeStoreObject(getTreatRecordStoreName(time), timeString, treatResult)) {
            // Trims before adding so the list never exceeds 100 names. With 100 names, i runs from
            // 0 to 0 and removes the oldest one, leaving 99. With 105 names, i runs from 5 down to
            // 0 and removes six, again leaving 99. Adding the new name then gives 100.
            if (mTreatResultNameList.size() >= 100) {
                for (int i = mTreatResultNameList.size() - 100; i >= 0; --i)
                    removeTreatResult(mTreatResultNameList.first());
            }
            mTreatResultNameList.add(timeString);
            writeStringSet(getCommonStoreName(), KEY_COMMON_TREAT_RESULT_NAME_LIST, mTreatResultNameList);
            return true;
        }
        return false;
    }

    public String[] getTreatResultNameList() {
        return mTreatResultNameList.toArray(new String[mTreatResultNameList.size()]);
    }

    public void removeTreatResult(String timeString) {
        if (StringUtils.isEmpty(timeString))
            return;
        mTreatResultNameList.remove(timeString);
        writeStringSet(getCommonStoreName(), KEY_COMMON_TREAT_RESULT_NAME_LIST, mTreatResultNameList);
        // The file name is derived from the timestamp string, so removal looks in the same monthly
        // file the record was written to.
        remove(getTreatRecordStoreName(timeString), timeString);
    }

    public iTensTreatResult getTreatResult(String timeString) {
        iTensTreatResult treatResult = new iTensTreatResult();
        // As with mode parameters, a missing or unparseable record yields a default object.
        readStoreObject(getTreatRecordStoreName(timeString), timeString, treatResult);
        return treatResult;
    }

    protected String getCommonStoreName() {
        return "Common_" + mDeviceID;
    }

    protected String getFavoriteStoreName() {
        return "Favorite_" + mDeviceID;
    }

    protected String getTreatRecordStoreName(String timeString) {
        long time = 0;
        if (!StringUtils.isEmpty(timeString)) {
            try {
                // An empty or non-numeric string leaves time at 0, which maps to the "000000"
                // file.
                time = Long.parseLong(timeString);
            } catch (Exception e) {
            }
        }
        return getTreatRecordStoreName(time);
    }

    protected String getTreatRecordStoreName(long time) {
        // A new formatter is built on each call; SimpleDateFormat instances are not thread-safe,
        // so sharing one would need locking.
        final SimpleDateFormat TIME_FORMAT_TREAT_RECORD_STORE_NAME = new SimpleDateFormat("yyyyMM");
        TIME_FORMAT_TREAT_RECORD_STORE_NAME.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Months are taken in GMT, so a record near a month boundary lands in its GMT month, not
        // its local one. A time of 0 uses "000000" instead of formatting the epoch.
        return String.format("TreatRecord_%s_%s", mDeviceID, time == 0 ? "000000" : TIME_FORMAT_TREAT_RECORD_STORE_NAME.format(new Date(time)));
    }

    protected String getTreatRecordStoreName(Date date) {
        // A null date maps to 0 and therefore to the "000000" store.
        return getTreatRecordStoreName(date == null ? 0 : date.getTime());
    }
}
