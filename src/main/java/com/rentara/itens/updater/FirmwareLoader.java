/*
 * Reads a firmware image from the app's assets, validates its header, and splits it into
 * fixed-size records held in memory behind a lazily created singleton. The 14-byte little-endian
 * header gives format version, record length, record count, a size field and a checksum over the
 * first 12 header bytes. Each record slot holds a 2-byte payload length followed by the payload;
 * the payload's second byte is its code. A code-1 record supplies the version and revision that
 * matchesVersion compares, and records and codes are kept in matching order so index i refers to
 * the same record in both lists.
 */
package com.rentara.itens.updater;

import com.rentara.itens.App;
import com.etsmart.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class FirmwareLoader {
    private static FirmwareLoader instance;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized FirmwareLoader getInstance() {
        if (instance == null) {
            instance = new FirmwareLoader();
        }
        return instance;
    }

    private boolean loaded = false;
    private int fileVersion = 0;
    private int fileRevision = 0;

    private final ArrayList<Integer> codes = new ArrayList<>();
    private final ArrayList<byte[]> records = new ArrayList<>();

    /**
     * True only for the same version and a strictly newer file revision: with file version 3 and
     * revision 5, (3, 4) gives true and (3, 5) gives false.
     */
    public boolean matchesVersion(int version, int revision) {
        return fileVersion == version && fileRevision > revision;
    }

    public byte[] getRecord(int index) {
        return records.get(index);
    }

    public int getCode(int index) {
        Integer c = codes.get(index);
        return c == null ? -1 : c;
    }

    public int decodeFirstCode(byte[] data) {
        try {
            // Any exception, such as null or empty data, yields -1 instead.
            return ByteUtils.unsignedByte(data[0]);
        } catch (Exception e) {
            // ignored
        }
        return -1;
    }

    public int decodeSecondCode(byte[] data) {
        try {
            // Any exception, such as null data or data shorter than two bytes, yields -1 instead.
            return ByteUtils.unsignedByte(data[1]);
        } catch (Exception e) {
            // ignored
        }
        return -1;
    }

    public int getRecordCount() {
        return records.size();
    }

    public void load() {
        // The asset stream is closed on every return.
        try (InputStream in = App.getInstance().getResources().getAssets().open("iTENS.bin")) {
            // The buffer is sized from available(), and a read that returns fewer bytes aborts the
            // load with nothing stored.
            final byte[] allBytes = new byte[in.available()];
            if (allBytes.length != in.read(allBytes)) {
                return;
            }

            // Header layout: version (2 bytes), record length (2), record count (4), size (4),
            // checksum (2), 14 bytes in total.
            ByteBuffer headers = ByteBuffer.wrap(allBytes, 0, 14);
            headers.order(ByteOrder.LITTLE_ENDIAN);
            int version = ByteUtils.unsignedShort(headers.getShort());
            if (version != 1) {
                return;
            }

            int recordLength = ByteUtils.unsignedShort(headers.getShort());
            long recordCount = ByteUtils.unsignedInt(headers.getInt());
            // The product is computed as a long because recordCount is a long; for example, record
            // length 20 and count 3 require a 74-byte file.
            if (allBytes.length != recordLength * recordCount + 14) {
                return;
            }

            // skip the size field
            ByteUtils.unsignedInt(headers.getInt());

            // Only the low 16 bits of the sum of the first 12 header bytes are compared.
            int expectedChecksum = ByteUtils.unsignedShort(headers.getShort());
            int checksum = (int) (ByteUtils.sumUnsignedBytes(allBytes, 0, 12)
                    & 0xFFFF);
            if (expectedChecksum != checksum) {
                return;
            }

            int index = 0;
            // Records begin right after the 14-byte header, one slot of recordLength bytes each.
            int offset = 14;

            while (index < recordCount) {
                ByteBuffer buf = ByteBuffer.wrap(allBytes, offset, recordLength);
                offset += recordLength;
                buf.order(ByteOrder.LITTLE_ENDIAN);
                final int totalLength = ByteUtils.unsignedShort(buf.getShort());
                // The payload must hold at least two bytes and fit in the slot after its 2-byte
                // length; a bad record stops loading, leaving earlier records stored and loaded
                // false.
                if (totalLength <= 1 || totalLength > recordLength - 2) {
                    return;
                }
                final ArrayList<Byte> recordBytes = new ArrayList<>();

                for (int i = 0; i < totalLength; i++) {
                    Byte b = buf.get();
                    recordBytes.add(b);
                }

                // The code is the second payload byte, which is why totalLength must be at least
                // 2.
                final int code = ByteUtils.unsignedByte(recordBytes.get(1));
                if (code == 1) {
                    // Version and revision are little-endian shorts at payload bytes 2-3 and 4-5,
                    // so a code-1 record needs at least six payload bytes.
                    fileVersion = ByteUtils.toShortLEAsInt(recordBytes.get(2), recordBytes.get(3));
                    fileRevision = ByteUtils.toShortLEAsInt(recordBytes.get(4), recordBytes.get(5));
                } else if (code == 0) {
                    // For code 0 the code byte itself is dropped, so the stored array is one byte
                    // shorter than the payload.
                    recordBytes.remove(1);
                }

                byte[] recordArray = new byte[recordBytes.size()];
                for (int i = 0; i < recordArray.length; i++) {
                    recordArray[i] = recordBytes.get(i);
                }

                records.add(recordArray);
                codes.add(code);
                index++;
            }
            loaded = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
