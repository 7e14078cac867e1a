/*
 * Drives PurchasePlugin as Unity would and reads its answers from standard output, where
 * UnityPlayer prints each UnitySendMessage as a line. last() parses the newest line as JSON after
 * checking that it goes to Shop and the expected method. BillingService answers cancelled until
 * buyPaid turns paying on, and tearDown turns it off again because that flag is static and would
 * carry into later tests. The error codes asserted are BillingService's: 1 cancelled, 4 not sold,
 * 8 not owned. 101 is the plugin's answer to an id list that isn't a JSON array.
 */
package com.renralia.purchase.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.android.vending.billing.BillingService;
import com.renralia.vcode.ActivityUtility;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {
    /**
     * Kept so tearDown can put the real stdout back.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private PurchasePlugin plugin;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears a saved activity an earlier test may have left, which would be used ahead of the
        // one set on UnityPlayer.
        ActivityUtility.setSaveActivity(null);
        // Autoflush, so each printed message is in sent as soon as it is written.
        System.setOut(new PrintStream(sent, true));
        plugin = new PurchasePlugin();
        plugin.initPurchase(false);
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        BillingService.setPaying(false);
    }

    /** The JSON of the last UnitySendMessage, which must go to Shop.method */
    private JSONObject last(String method) throws Exception {
        // If nothing was sent, this leaves one empty line, which then fails the prefix check with
        // the empty line as message.
        String[] lines = sent.toString("UTF-8").trim().split("\n");
        String prefix = "UnitySendMessage Shop." + method + " ";
        String line = lines[lines.length - 1];
        assertTrue(line, line.startsWith(prefix));
        return new JSONObject(line.substring(prefix.length()));
    }

    private void buyPaid(String productId, String uniqueId) {
        BillingService.setPaying(true);
        plugin.startPurchase(productId, uniqueId, "Shop");
    }

    @Test
    public void initPurchaseShowsFailuresOnlyWithShowAlert() throws Exception {
        // Cancelled since nothing is paid, and setUp's initPurchase(false) keeps the failure out
        // of a dialog.
        plugin.startPurchase("coin_100", "u1", "Shop");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With showAlert on, the same cancel shows a dialog titled with the app label, Renralia in
        // the test resources.
        plugin.initPurchase(true);
        plugin.startPurchase("coin_100", "u1", "Shop");
        assertEquals(1, last("CallBackFailed").getInt("errorCode"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Renralia", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1"));
    }

    @Test
    public void getProductsGivesTheSoldIdsDetails() throws Exception {
        // no_such_item has no catalog entry, so only two ids come back.
        plugin.getProducts("[\"coin_100\",\"remove_ads\",\"no_such_item\"]", "Shop");
        JSONObject products = last("CallBackGetProducts").getJSONObject("products");
        assertEquals(2, products.length());
        assertEquals("$0.99", products.getJSONObject("coin_100").getString("price"));
        assertEquals("Remove Ads", products.getJSONObject("remove_ads").getString("title"));
    }

    @Test
    public void unparsableIdListsFailWith101() throws Exception {
        // A bare id, not a JSON array.
        plugin.getProducts("coin_100", "Shop");
        assertEquals(101, last("CallBackFailed").getInt("errorCode"));
        plugin.checkPurchased("{", "Shop");
        assertEquals(101, last("CallBackFailed").getInt("errorCode"));
    }

    @Test
    public void checkPurchasedTellsOwnedIds() throws Exception {
        buyPaid("remove_ads", "u1");
        plugin.checkPurchased("[\"coin_100\",\"remove_ads\"]", "Shop");
        JSONObject results = last("CallBackCheckPurchased").getJSONObject("results");
        assertFalse(results.getBoolean("coin_100"));
        assertTrue(results.getBoolean("remove_ads"));
    }

    @Test
    public void startPurchaseUnpaidFailsAndPaidReturnsThePurchaseThenRestoresIt() throws Exception {
        plugin.startPurchase("coin_100", "u1", "Shop");
        assertEquals(1, last("CallBackFailed").getInt("errorCode"));
        plugin.startPurchase("no_such_item", "u1", "Shop");
        assertEquals(4, last("CallBackFailed").getInt("errorCode"));

        buyPaid("coin_100", "order-42");
        JSONObject bought = last("CallBackPurchased");
        assertEquals("coin_100", bought.getString("productId"));
        // uniqueId comes back as developerPayload inside the purchaseData JSON string.
        assertEquals("order-42", new JSONObject(bought.getString("purchaseData")).getString("developerPayload"));
        assertFalse(bought.getString("dataSignature").isEmpty());
        assertFalse(bought.getBoolean("restore"));

        // A second buy of an owned item is a restore: the new payload is ignored and the earlier
        // purchaseData is returned unchanged.
        plugin.startPurchase("coin_100", "order-43", "Shop");
        JSONObject restored = last("CallBackPurchased");
        assertTrue(restored.getBoolean("restore"));
        assertEquals(bought.getString("purchaseData"), restored.getString("purchaseData"));
    }

    @Test
    public void finishPurchaseConsumesOnlyConsumables() throws Exception {
        buyPaid("coin_100", "u1");
        buyPaid("remove_ads", "u2");
        // Only the consumable is given up; remove_ads stays owned.
        plugin.finishPurchase("coin_100", true);
        plugin.finishPurchase("remove_ads", false);
        plugin.checkPurchased("[\"coin_100\",\"remove_ads\"]", "Shop");
        JSONObject results = last("CallBackCheckPurchased").getJSONObject("results");
        assertFalse(results.getBoolean("coin_100"));
        assertTrue(results.getBoolean("remove_ads"));

        // coin_100 is no longer owned, so finishing it again fails with 8.
        plugin.finishPurchase("coin_100", true);
        assertEquals(8, last("CallBackFailed").getInt("errorCode"));
    }
}
