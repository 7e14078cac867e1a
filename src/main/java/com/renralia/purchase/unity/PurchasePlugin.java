/*
 * Bridges a Unity game to the purchase manager returned by Purchase.sharedManager(). Unity-side
 * calls pass product ids as a JSON array string together with a GameObject name. The work is
 * posted to the Android UI thread, and results come back later as JSON strings through
 * UnitySendMessage. The constructor assigns one listener to that manager, so the plugin
 * constructed last receives every result. All callbacks share the callbackObject field, which each
 * getProducts, checkPurchased or startPurchase call overwrites, so results go to the object named
 * in the latest of those calls.
 */
package com.renralia.purchase.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.renralia.purchase.Purchase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin Class for Purchase
 */
public class PurchasePlugin {
    /**
     * Unity method names the receiving GameObject must define; each listener below picks one, and
     * failures go to CALLBACK_METHOD_FAILED.
     */
    private final String CALLBACK_METHOD_GETPRODUCTS = "CallBackGetProducts";
    private final String CALLBACK_METHOD_CHECKPURCHASED = "CallBackCheckPurchased";
    private final String CALLBACK_METHOD_PURCHASED = "CallBackPurchased";
    private final String CALLBACK_METHOD_FAILED = "CallBackFailed";

    /**
     * Name of the Unity GameObject that receives results; it stays empty until a request method
     * sets it, so a callback fired before then is sent to an empty object name.
     */
    private String callbackObject = "";

    /**
     * Constructor
     */
    public PurchasePlugin() {
        // Set Listener
        Purchase.sharedManager().listener = new Purchase.PurchaseListener() {

            @Override
            public void getProductsListener(String products) {
                // The products string is parsed as a JSON object and nested under "products"; if
                // parsing fails the exception is swallowed and "{}" is sent, so the Unity side
                // receives an object without the key.
                JSONObject responseObject = new JSONObject();
                try {
                    JSONObject productsJson = new JSONObject(products);
                    responseObject.put("products", productsJson);
                } catch (JSONException e) {
                }
                UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_GETPRODUCTS, responseObject.toString());
            }

            @Override
            public void checkPurchasedListener(String results) {
                // Same wrapping as getProductsListener, under the key "results", with "{}" sent
                // when results is not a JSON object.
                JSONObject responseObject = new JSONObject();
                try {
                    JSONObject resultsJson = new JSONObject(results);
                    responseObject.put("results", resultsJson);

                } catch (JSONException e) {
                }
                UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_CHECKPURCHASED, responseObject.toString());
            }

            @Override
            public void purchasedListener(String productId, String purchaseData, String dataSignature, boolean restore) {
                // Sends the purchase fields as one flat object, e.g.
                // {"productId":"p1","purchaseData":"...","dataSignature":"...","restore":false};
                // with org.json a null argument leaves its key out.
                JSONObject responseObject = new JSONObject();
                try {
                    responseObject.put("productId", productId);
                    responseObject.put("purchaseData", purchaseData);
                    responseObject.put("dataSignature", dataSignature);
                    responseObject.put("restore", restore);

                } catch (JSONException e) {
                }
                UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_PURCHASED, responseObject.toString());
            }

            @Override
            public void failedListener(int errorCode) {
                // Failure codes from the manager take the same path as local parse errors and are
                // sent as {"errorCode":n}.
                returnFailed(errorCode);
            }
        };
    }

    /**
     * Initialize Purchase
     */
    public void initPurchase(boolean showAlert) {
        // Unlike the other entry points this runs on the caller's thread and reads
        // UnityPlayer.currentActivity at call time.
        Activity activity = UnityPlayer.currentActivity;
        Purchase.sharedManager().initPurchase(activity, showAlert);
    }

    /**
     * GetProducts
     * 
     * @param productIds JSON array of productIds
     * @param callbackObject ResultListener
     */
    public void getProducts(final String productIds, String callbackObject) {
        final Activity activity = UnityPlayer.currentActivity;
        // Stored before posting, so the listener already sees the new target when the manager
        // answers.
        this.callbackObject = callbackObject;

        // runOnUiThread returns at once to the calling thread; the result arrives later through
        // getProductsListener or returnFailed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> productIdsArr = new ArrayList<String>();
                try {
                    // Example: "[\"coin_100\",\"coin_500\"]" becomes the list [coin_100,
                    // coin_500]; an empty array "[]" still reaches the manager, as an empty list.
                    JSONArray productsJson = new JSONArray(productIds);
                    for (int i = 0; i < productsJson.length(); i++) {
                        productIdsArr.add(productsJson.getString(i));
                    }
                } catch (JSONException e) {
                    // Input that is not a JSON array reports error 101 and stops, so the manager
                    // is not called for this request.
                    returnFailed(101);
                    return;
                }

                Purchase.sharedManager().getProducts(productIdsArr, activity);
            }
        });
    }

    /**
     * CheckPurchased
     * 
     * @param productIds JSON array of productIds
     * @param callbackObject ResultListener
     */
    public void checkPurchased(final String productIds, String callbackObject) {
        final Activity activity = UnityPlayer.currentActivity;
        this.callbackObject = callbackObject;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> productIdsArr = new ArrayList<String>();
                try {
                    // Parsed the same way as in getProducts, with the same 101 failure.
                    JSONArray productsJson = new JSONArray(productIds);
                    for (int i = 0; i < productsJson.length(); i++) {
                        productIdsArr.add(productsJson.getString(i));
                    }
                } catch (JSONException e) {
                    returnFailed(101);
                    return;
                }

                // Results arrive through checkPurchasedListener.
                Purchase.sharedManager().checkPurchased(productIdsArr, activity);
            }
        });
    }

    /**
     * StartPurchase
     * 
     * @param productId
     * @param uniqueId Unique Id (for callback Id)
     * @param callbackObject ResultListener
     */
    public void startPurchase(final String productId, final String uniqueId, String callbackObject) {
        final Activity activity = UnityPlayer.currentActivity;
        // uniqueId is passed to the manager unchanged; the outcome arrives through
        // purchasedListener or failedListener.
        this.callbackObject = callbackObject;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Purchase.sharedManager().startPurchase(productId, uniqueId, activity);
            }
        });
    }

    /**
     * FinishPurchase
     * 
     * @param productId
     * @param consumable true:消費型 false:非消費型
     */
    public void finishPurchase(final String productId, final boolean consumable) {
        // Does not set callbackObject, so any callback this triggers goes to the object set by the
        // last request.
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Purchase.sharedManager().finishPurchase(productId, consumable, activity);
            }
        });
    }

    /**
     * Return Failed Callback
     * 
     * @param errorCode Error Code
     */
    private void returnFailed(int errorCode) {
        // Example: returnFailed(101) sends {"errorCode":101} to CALLBACK_METHOD_FAILED on the
        // current callbackObject.
        JSONObject responseObject = new JSONObject();

        try {
            responseObject.put("errorCode", errorCode);
        } catch (JSONException e) {
        }
        UnityPlayer.UnitySendMessage(callbackObject, CALLBACK_METHOD_FAILED, responseObject.toString());
    }
}
