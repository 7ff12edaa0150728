/*
 * Plain holder for what one advertisement yields: name, flags, manufacturer data by company ID,
 * service UUIDs and raw bytes.
 */
package com.rentara.itens.device;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.UUID;

public class AdvertisementData {
    public String name = "";
    public byte flags;
    public SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();
    public ArrayList<UUID> serviceUuids = new ArrayList<UUID>();
    public byte[] rawData;
}
