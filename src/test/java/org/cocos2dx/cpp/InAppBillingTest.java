/*
 * Robolectric tests that register a PlayBillingService as Play's billing binder, start
 * AppActivity, and take the InAppBilling it publishes in a static field once its setup reports
 * finished. Each test then runs one billing job and checks the shared static
 * AppActivity.purchaseReceipt, the log or the helper flags. Before a job, purchaseReceipt is set
 * to "none yet", so a null afterwards shows the job itself cleared it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each InAppBilling job, through the InAppBilling that AppActivity made, against the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    /**
     * One gem_100 purchase, token-1, used both as a paid buy-screen result and as an owned item;
     * its signature string is one the tests expect not to verify.
     */
    static final String PURCHASE = "{\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"Payload\"}";

    /** Play set to paid, by the test alone: gem_100 is owned. */
    static class PaidBillingService extends PlayBillingService {
        PaidBillingService() throws Exception {
            super(RuntimeEnvironment.getApplication());
            // mOwned is keyed by purchase token, and getPurchases lists every entry, so gem_100
            // shows as owned.
            mOwned.put("token-1", new String[] {PURCHASE, "bm90IGEgc2lnbmF0dXJl"});
        }
    }

    ActivityController<AppActivity> controller;
    AppActivity activity;
    InAppBilling billing;

    @Before
    public void start() throws Exception {
        StandIns.server();
        PlayBillingService play = new PlayBillingService(RuntimeEnvironment.getApplication());
        play.addProduct("gem_100", "100 gems", "$0.99");
        play.addProduct("gem_500", "500 gems", "$3.99");
        launch(play);
    }

    /**
     * Registers play, builds the activity, then idles the main looper until setup finishes, for
     * about five seconds at most. Calling it again replaces controller, activity and billing.
     */
    void launch(PlayBillingService play) throws Exception {
        StandIns.billing(play);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        billing = AppActivity.inAppBilling;
        StandIns.await(() -> billing.IsSetupFinish());
    }

    @Test
    public void setupFinishesWithPlayPresent() {
        assertTrue(billing.IsHelper());
        assertTrue(billing.IsSetupFinish());
        assertFalse(billing.IsPurchasing());
    }

    @Test
    public void skuDetailsAreLogged() {
        billing.querySkuDetails(new ArrayList<>(Arrays.asList("gem_100", "gem_500")));
        ArrayList<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            logged.add(item.msg);
        }
        // Each line logs sku, title and price run together, e.g. "gem_100" + "100 gems" + "$0.99".
        // The message is the whole list, so a failure shows what was logged.
        assertTrue(logged.toString(), logged.contains("gem_100100 gems$0.99"));
        assertTrue(logged.toString(), logged.contains("gem_500500 gems$3.99"));
    }

    @Test
    public void inventoryWithNothingOwnedFinishes() throws Exception {
        StandIns.purchase(() -> billing.startQueryInventoryAsync());
        // With nothing owned, the query ends with the receipt "purchaseFinish", not null.
        assertEquals("purchaseFinish", AppActivity.purchaseReceipt);
    }

    @Test
    public void canceledBuyScreenEndsUnpaid() throws Exception {
        AppActivity.purchaseReceipt = "none yet";
        billing.requestPurchase(activity, "gem_100");
        assertTrue(billing.IsPurchasing());

        StandIns.buyScreen(activity);
        assertNull(AppActivity.purchaseReceipt);
        assertFalse(billing.IsPurchasing());
    }

    @Test
    public void consumingWhatIsNotOwnedFails() throws Exception {
        StandIns.purchase(() -> billing.requestConsume("gem_100"));
        assertNull(AppActivity.purchaseReceipt);
    }

    @Test
    public void purchasesThatFailTheSignatureCheckAreRefused() throws Exception {
        // A buy screen that returns purchase data whose signature does not verify against the key.
        AppActivity.purchaseReceipt = "none yet";
        billing.requestPurchase(activity, "gem_100");
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl");
        activity.onActivityResult(InAppBilling.RC_REQUEST, Activity.RESULT_OK, paid);
        assertNull(AppActivity.purchaseReceipt);

        // An owned item with such a signature: the inventory query fails and nothing is consumed.
        launch(new PaidBillingService());
        StandIns.purchase(() -> billing.startQueryInventoryAsync());
        assertNull(AppActivity.purchaseReceipt);
    }

    @Test
    public void destroyDisposesTheHelper() {
        // billing still points at the instance made before destroy, so its helper can be checked
        // afterwards.
        controller.destroy();
        assertFalse(billing.IsHelper());
    }
}
