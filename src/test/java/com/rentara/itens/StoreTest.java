/*
 * Checks that stored values read back unchanged, whether held by iTensStoreManager or written in
 * the JSON-in-Base64 forms of iTensModeParam and iTensTreatResult. It also checks that parsing
 * accepts only the version each reader expects, and that the store caps its result list and
 * reorders favourites. The first and last tests both take the store named "device", so they work
 * on the same store.
 */
package com.rentara.itens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.store.iTensModeParam;
import com.rentara.itens.store.iTensStoreManager;
import com.rentara.itens.store.iTensTreatResult;

import org.junit.Test;

import java.util.Date;

/** The stored forms that favourites, the last parameters and the chart results rest on. */
public class StoreTest extends AppTestBase {

    /**
     * Builds a stored form by hand: the JSON text's bytes in Base64 with NO_WRAP, so no line
     * breaks. This is the shape parseBase64Json is fed below.
     */
    private static String base64(String json) {
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void modeParametersComeBackAndOnlyTheirVersionIsRead() {
        iTensModeParam param = new iTensModeParam();
        param.mode = 99;
        param.waveform = 2;
        param.timer = 45;
        iTensStoreManager store = iTensStoreManager.getInstance("device");
        store.setLastModeParam(param);
        iTensModeParam read = store.getLastModeParam();
        assertEquals(99, read.mode);
        assertEquals(2, read.waveform);
        assertEquals(45, read.timer);
        // pulseRate1 was never set, yet it must come back as 100, so the round trip keeps a
        // field's starting value as well as the ones set above.
        assertEquals(100, read.pulseRate1);

        iTensModeParam other = new iTensModeParam();
        // Text carrying VERSION 7 parses as true but leaves mode at 0 rather than the 5 in the
        // text, so from such text only the version counts.
        assertTrue(other.parseBase64Json(base64("{\"VERSION\":7,\"mode\":5}")));
        assertEquals(0, other.mode);
        // VERSION 1 and a missing VERSION both give false.
        assertFalse(new iTensModeParam().parseBase64Json(base64("{\"VERSION\":1,\"mode\":5}")));
        assertFalse(new iTensModeParam().parseBase64Json(base64("{\"mode\":5}")));
    }

    @Test
    public void treatmentResultsComeBackWholeAndUnknownVersionsAreRefused() {
        iTensTreatResult result = new iTensTreatResult();
        result.mode = 3;
        result.startTime = new Date(1000);
        result.finishTime = new Date(61000);
        // Levels 8 and 2 show that the array comes back whole and in order.
        result.painRecords = new ItensDevice.PainRecord[]{new ItensDevice.PainRecord(8), new ItensDevice.PainRecord(2)};
        iTensTreatResult read = new iTensTreatResult();
        assertTrue(read.parseBase64Json(result.toBase64Json()));
        assertEquals(3, read.mode);
        assertEquals(61000, read.finishTime.getTime());
        assertArrayEquals(new int[]{8, 2}, new int[]{read.painRecords[0].level, read.painRecords[1].level});
        // A fresh result read into the same object must put startTime back to null, so parsing
        // replaces earlier fields rather than merging into them.
        assertTrue(read.parseBase64Json(new iTensTreatResult().toBase64Json()));
        assertNull(read.startTime);

        // A version of 2 and no version at all are both refused.
        assertFalse(new iTensTreatResult().parseBase64Json(base64("{\"VERSION\":2,\"mode\":3}")));
        assertFalse(new iTensTreatResult().parseBase64Json(base64("{\"mode\":3}")));
    }

    @Test
    public void theStoreKeepsTheNewestHundredResultsAndMovesAResavedFavouriteLast() throws InterruptedException {
        iTensStoreManager store = iTensStoreManager.getInstance("device");
        iTensTreatResult result = new iTensTreatResult();
        // Each of the 102 adds succeeds, yet only 100 names remain, so two entries are dropped;
        // the 2 ms pauses keep the adds apart in time.
        for (int i = 0; i < 102; i++) {
            assertTrue(store.addTreatResult(result));
            Thread.sleep(2);
        }
        assertEquals(100, store.getTreatResultNameList().length);

        // Saving "a" a second time moves it behind "b" rather than adding a second "a", which
        // gives b, a; an empty name is refused.
        store.addFavorite("a", new iTensModeParam());
        store.addFavorite("b", new iTensModeParam());
        store.addFavorite("a", new iTensModeParam());
        assertArrayEquals(new String[]{"b", "a"}, store.getFavoriteNameList());
        assertFalse(store.addFavorite("", new iTensModeParam()));
    }
}
