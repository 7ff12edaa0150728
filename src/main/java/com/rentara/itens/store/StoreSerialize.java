/*
 * Contract for objects that StoreManager stores as Base64 JSON strings.
 */
package com.rentara.itens.store;

public interface StoreSerialize {
    boolean parseBase64Json(String str);

    String toBase64Json();
}
