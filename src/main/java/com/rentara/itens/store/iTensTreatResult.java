/*
 * Stores a mode, a start and finish date and an array of pain records, and converts them to and
 * from Base64-encoded JSON text. toBase64Json writes a VERSION key with the members and leaves out
 * null dates and a null record array. parseBase64Json decodes the text, reads VERSION, and
 * dispatches to parseJson for the current version or to parseJsonV0 for version 0. Decoding or
 * parsing errors are caught and reported as a false or null result rather than thrown.
 */
package com.rentara.itens.store;

import android.util.Base64;

import com.rentara.itens.device.ItensDevice;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class iTensTreatResult implements StoreSerialize {
	public static final int VERSION = 1;
	
	public static class Version0 {
		public static int VERSION;
	}
	
	// <Member variables>
	public int mode;
	public Date startTime;
	public Date finishTime;
	public ItensDevice.PainRecord[] painRecords;
	// </Member variables>
	
	
	// <constants for json serialize>
	protected String MEMBER_VERSION = "VERSION";
	protected String MEMBER_MODE = "mode";
	protected String MEMBER_START_TIME = "startTime";
	protected String MEMBER_FINISH_TIME = "finishTime";
	protected String MEMBER_PAIN_RECORDS = "painRecords";
	protected String MEMBER_PAIN_RECORDS_LEVEL = "level";
	protected String MEMBER_PAIN_RECORDS_TIME = "time";
	
	// </constants for json serialize>
	
	// <StoreSerialize Implementation>
	@Override
	public boolean parseBase64Json(String jsonText) {
		try {
			// NO_WRAP matches the flag used in toBase64Json, and the byte-to-String step uses the
			// platform default charset, as getBytes does on the write side.
			byte[] decodedBytes = Base64.decode(jsonText, Base64.NO_WRAP);
			final JSONObject json = new JSONObject(new String(decodedBytes));
			
			// A missing VERSION key, or a version other than 0 or VERSION, falls through to return
			// false, as does any exception from bad Base64 or bad JSON.
			if (json.has(MEMBER_VERSION)) {
				switch (json.getInt(MEMBER_VERSION)) {
				case 0:
					if (parseJsonV0(json)) {
						return true;
					}
					break;
				case VERSION:
					if (parseJson(json)){
						return true;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Dates and records are cleared first so values from an earlier parse do not survive; if
	 * reading fails partway, members read before the failure keep their new values and false is
	 * returned.
	 */
	protected boolean parseJson(JSONObject json) {
		startTime = null;
		finishTime = null;
		painRecords = null;
		try {
			// A missing or non-integer mode throws here, before any other member is read.
			mode = json.getInt(MEMBER_MODE);
			// Members that toBase64Json left out, because they were null, are read back as null.
			startTime = json.has(MEMBER_START_TIME) ? new Date(json.getLong(MEMBER_START_TIME)) : null;
			finishTime = json.has(MEMBER_FINISH_TIME) ? new Date(json.getLong(MEMBER_FINISH_TIME)) : null;
			
			JSONArray painRecordsJson = json.optJSONArray(MEMBER_PAIN_RECORDS);
			// A missing or empty array leaves painRecords null rather than a zero-length array.
			if (painRecordsJson != null && painRecordsJson.length() > 0) {
				painRecords = new ItensDevice.PainRecord[painRecordsJson.length()];
				for (int i = 0; i < painRecordsJson.length(); i++) {
					JSONObject itemJson = painRecordsJson.getJSONObject(i);
					painRecords[i] = new ItensDevice.PainRecord();
					painRecords[i].level = itemJson.getInt(MEMBER_PAIN_RECORDS_LEVEL);
					// Times are stored as epoch milliseconds, the form getTime produces in
					// toBase64Json.
					painRecords[i].time = new Date(itemJson.getLong(MEMBER_PAIN_RECORDS_TIME));
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	protected boolean parseJsonV0(JSONObject json) {
		return true;
	}
	
	@Override
	public String toBase64Json() {
		JSONObject json = new JSONObject();
		try {
			// Writing VERSION is what makes parseBase64Json pick parseJson when this text is read
			// back.
			json.put(MEMBER_VERSION, VERSION);
			json.put(MEMBER_MODE, mode);
			if (startTime != null) {
				json.put(MEMBER_START_TIME, startTime.getTime());
			}
			if (finishTime != null) {
				json.put(MEMBER_FINISH_TIME, finishTime.getTime());
			}
			
			if (painRecords != null) {
				JSONArray painRecordsJson = new JSONArray();
				for (ItensDevice.PainRecord item : painRecords) {
					JSONObject itemJson = new JSONObject();
					itemJson.put(MEMBER_PAIN_RECORDS_LEVEL, item.level);
					// A null record or a record with a null time throws a NullPointerException
					// here, which is caught below and makes the method return null.
					itemJson.put(MEMBER_PAIN_RECORDS_TIME, item.time.getTime());
					painRecordsJson.put(itemJson);
				}
				json.put(MEMBER_PAIN_RECORDS, painRecordsJson);
			}
			
			// For example, mode 2 with no dates and no records serializes to
			// {"VERSION":1,"mode":2} before Base64 encoding.
			byte[] encodedData = json.toString().getBytes();
			return Base64.encodeToString(encodedData, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null means serialization failed; callers must check for it before storing the text.
		return null;
	}
	// </StoreSerialize Implementation>
}
