/*
 * Builds AppActivity with the server from StandIns.server() but no billing service, then checks
 * that onCreate made both objects, that billing setup never finished, and that a purchase asked
 * for anyway is answered without waiting.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: AppActivity launched on a device without Play's billing service. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startJoinsBackendAndBilling() throws Exception {
        StandIns.server();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals("jp.selvonia.yowapeda", activity.getPackageName());
        assertNotNull(AppActivity.gmoConnect);
        assertTrue(AppActivity.inAppBilling.IsHelper());
        assertFalse(AppActivity.inAppBilling.IsSetupFinish());
        assertFalse(AppActivity.inAppBilling.IsPurchasing());

        // Before setup a purchase ends unpaid at once.
        AppActivity.purchaseReceipt = "none yet";
        // Setting purchaseReceipt to a non-null value first means the null read afterwards can
        // only come from requestPurchase.
        AppActivity.inAppBilling.requestPurchase(activity, "gem_100");
        assertNull(AppActivity.purchaseReceipt);
    }
}
