/*
 * Logic for the league store read by Feed.checkStore: a short signature of the league data in the
 * store's reply, so a change in the data can be told from the same data fetched again.
 */
package com.ixtetor.app;

import java.security.MessageDigest;

import android.util.Base64;

import org.json.JSONObject;

/** توقيع بيانات الدوري. */
public class StoreLogic {

    /**
     * The same data gives the same signature and any change another. A JSON-bin reply wraps the
     * data in "record" beside "metadata"; then only the record is signed, so metadata alone
     * changing is no update.
     */
    static String leagueSig(String resp) throws Exception {
        String data = resp;
        try {
            JSONObject o = new JSONObject(resp);
            if (o.has("record") && o.has("metadata")) data = String.valueOf(o.get("record"));
        } catch (Exception ignored) {}
        byte[] d = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
        return Base64.encodeToString(d, 0, 12, Base64.NO_WRAP);
    }
}
