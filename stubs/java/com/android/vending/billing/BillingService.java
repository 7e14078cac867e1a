/*
 * Holds the catalog read at construction and the owned purchases per instance, so a new
 * BillingService starts owning nothing, unlike Google Play, where purchases stay with the user's
 * account.
 */
package com.android.vending.billing;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had off a device with the
 * Play Store. Its catalog is read from catalog.json beside this file; each instance keeps its owned
 * purchases in memory. It answers unpaid: a buy comes back cancelled unless a test has called
 * setPaying(true).
 */
public class BillingService {
    /** Play's billing response codes */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** An owned purchase: its JSON data, the signature over it, and its token for consume */
    public static class Receipt {
        public final String purchaseData;
        public final String signature;
        public final String purchaseToken;

        Receipt(String purchaseData, String signature, String purchaseToken) {
            this.purchaseData = purchaseData;
            this.signature = signature;
            this.purchaseToken = purchaseToken;
        }
    }

    private static boolean paying = false;

    private final JSONObject catalog;
    private final Map<String, Receipt> owned = new HashMap<String, Receipt>();
    private int orders = 0;

    public BillingService() {
        try {
            catalog = new JSONObject(read(BillingService.class.getResourceAsStream("catalog.json")));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("catalog.json", e);
        }
    }

    /** Tests only: whether a buy is paid (true) or cancelled (false, the default) */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** The catalog's details of productId, or null when it isn't sold */
    public JSONObject getSkuDetails(String productId) {
        return catalog.optJSONObject(productId);
    }

    /** The owned purchases by product id */
    public Map<String, Receipt> getPurchases() {
        return new HashMap<String, Receipt>(owned);
    }

    public int buy(String productId, String developerPayload) {
        if (!catalog.has(productId)) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        if (owned.containsKey(productId)) {
            return RESULT_ITEM_ALREADY_OWNED;
        }
        if (!paying) {
            return RESULT_USER_CANCELED;
        }
        String purchaseToken = UUID.randomUUID().toString();
        String purchaseData;
        try {
            purchaseData = new JSONObject()
                    .put("orderId", "GPA.STUB-" + (++orders))
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", purchaseToken)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(productId, new Receipt(purchaseData, sign(purchaseData), purchaseToken));
        return RESULT_OK;
    }

    public int consume(String purchaseToken) {
        for (Map.Entry<String, Receipt> entry : owned.entrySet()) {
            if (entry.getValue().purchaseToken.equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The signature is only a Base64 SHA-256 digest of the data, unlike Google Play, whose
     * signature is an RSA signature that the app's public key verifies.
     */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
