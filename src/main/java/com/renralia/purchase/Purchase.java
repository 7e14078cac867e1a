/*
 * Reports every store result through listener instead of return values, using one BillingService
 * held by a lazily made, process-wide instance. initPurchase must run first, because each public
 * call starts with isReady, which reports RESULT_BILLING_UNAVAILABLE and returns while service is
 * null. listener must be set before any call, since results and failures both go to it without a
 * check. Every failure passes through failed(), which also raises a dialog when showAlert is set.
 */
package com.renralia.purchase;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.vending.billing.BillingService;
import com.renralia.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase Manager: talks to the store and reports through listener
 */
public class Purchase {

    /**
     * Results of the manager's calls
     */
    public interface PurchaseListener {
        void getProductsListener(String products);

        void checkPurchasedListener(String results);

        void purchasedListener(String productId, String purchaseData, String dataSignature, boolean restore);

        void failedListener(int errorCode);
    }

    private static Purchase manager = null;

    public PurchaseListener listener = null;

    private BillingService service = null;
    private boolean showAlert = false;

    private Purchase() {}

    /**
     * Shared Manager
     */
    public static synchronized Purchase sharedManager() {
        if (manager == null) {
            manager = new Purchase();
        }
        return manager;
    }

    /**
     * Initialize Purchase
     * 
     * @param showAlert true: failures are also shown in an AlertDialog
     */
    public void initPurchase(Activity activity, boolean showAlert) {
        this.showAlert = showAlert;
        this.service = new BillingService();
    }

    /**
     * GetProducts: the store's details of each sold id
     */
    public void getProducts(ArrayList<String> productIds, Activity activity) {
        if (!isReady(activity)) {
            return;
        }
        // Ids with no store details are left out, so the JSON may have fewer keys than productIds;
        // an empty list sends {}.
        JSONObject products = new JSONObject();
        try {
            for (String productId : productIds) {
                JSONObject details = service.getSkuDetails(productId);
                if (details != null) {
                    products.put(productId, details);
                }
            }
        } catch (JSONException e) {
        }
        // Sent even when no id is sold, as long as isReady passed.
        listener.getProductsListener(products.toString());
    }

    /**
     * CheckPurchased: true for each owned id, else false
     */
    public void checkPurchased(ArrayList<String> productIds, Activity activity) {
        if (!isReady(activity)) {
            return;
        }
        // One snapshot of the owned purchases answers every id, and a repeated id becomes a single
        // key.
        Map<String, BillingService.Receipt> owned = service.getPurchases();
        JSONObject results = new JSONObject();
        try {
            for (String productId : productIds) {
                results.put(productId, owned.containsKey(productId));
            }
        } catch (JSONException e) {
        }
        listener.checkPurchasedListener(results.toString());
    }

    /**
     * StartPurchase
     * 
     * @param uniqueId developer payload, returned inside purchaseData
     */
    public void startPurchase(String productId, String uniqueId, Activity activity) {
        if (!isReady(activity)) {
            return;
        }
        int code = service.buy(productId, uniqueId);
        // An owned item is restored: the existing purchase is returned again.
        if (code != BillingService.RESULT_OK && code != BillingService.RESULT_ITEM_ALREADY_OWNED) {
            // Cancelled, unavailable and any other code end here and reach the listener with that
            // code.
            failed(code, activity);
            return;
        }
        // The receipt is read from the owned purchases after buy, so a restore returns the
        // purchaseData and signature of the earlier purchase, with restore true.
        BillingService.Receipt receipt = service.getPurchases().get(productId);
        listener.purchasedListener(productId, receipt.purchaseData, receipt.signature,
                code == BillingService.RESULT_ITEM_ALREADY_OWNED);
    }

    /**
     * FinishPurchase
     * 
     * @param consumable true: the purchase is consumed, false: it stays owned
     */
    public void finishPurchase(String productId, boolean consumable, Activity activity) {
        if (!isReady(activity)) {
            return;
        }
        if (!consumable) {
            // A non-consumable needs no store call and nothing is reported; a successful consume
            // below is silent too, so the listener only ever hears of failures here.
            return;
        }
        BillingService.Receipt receipt = service.getPurchases().get(productId);
        if (receipt == null) {
            // Nothing owned under the id, e.g. a second finish of a consumed item, reports
            // RESULT_ITEM_NOT_OWNED without a store call.
            failed(BillingService.RESULT_ITEM_NOT_OWNED, activity);
            return;
        }
        // Consumption goes by the receipt's purchase token, not the product id.
        int code = service.consume(receipt.purchaseToken);
        if (code != BillingService.RESULT_OK) {
            failed(code, activity);
        }
    }

    /**
     * Whether initPurchase has set the store up; if not, the failure is reported
     */
    private boolean isReady(Activity activity) {
        if (service == null) {
            failed(BillingService.RESULT_BILLING_UNAVAILABLE, activity);
        }
        return service != null;
    }

    /**
     * Report a failure, and show it when showAlert is set
     */
    private void failed(int errorCode, Activity activity) {
        // The listener hears first; the dialog is then built on the given activity, titled with
        // the app name and showing the code.
        listener.failedListener(errorCode);
        if (showAlert) {
            new AlertDialog.Builder(activity)
                    .setTitle(ResourceUtil.getAppNameString(activity))
                    .setMessage("Purchase failed (error code " + errorCode + ")")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
