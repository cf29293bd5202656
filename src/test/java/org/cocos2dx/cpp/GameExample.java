/*
 * Runs one session as the game would: registers and logs in a user, saves and reloads its data and
 * loads its presents, then asks billing about two products and buys one, printing each answer.
 * PlayBillingService gets its two products and goes to StandIns.billing before AppActivity is
 * built, the point at which onCreate makes the InAppBilling. Results reach the example as they
 * reach the game, through AppActivity's static fields and its log tag.
 */
package org.cocos2dx.cpp;

import com.android.vending.billing.PlayBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: AppActivity with both stand-ins, and the calls that the C++ game makes,
 * printing each answer that reaches AppActivity. An example, not a test: run it with
 * mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        StandIns.server();
        PlayBillingService play = StandIns.billing(new PlayBillingService(RuntimeEnvironment.getApplication()));
        play.addProduct("gem_100", "100 gems", "$0.99");
        play.addProduct("gem_500", "500 gems", "$3.99");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        GMOConnect gmo = AppActivity.gmoConnect;
        InAppBilling billing = AppActivity.inAppBilling;
        // A purchase needs setup to be done, so the example waits on IsSetupFinish first.
        StandIns.await(() -> billing.IsSetupFinish());
        System.out.println("billing setup finished: " + billing.IsSetupFinish());

        JSONObject user = new JSONObject(answer("userRegistration", () -> gmo.userRegistration()));
        String id = user.getString("id");
        String password = user.getString("password");
        answer("login", () -> gmo.login(id, password));
        String saved = answer("save_userData", () -> gmo.save_userData("", "[]", "[1,2]", "{}", "[]", "[]", "[]", "[1]", "{\"lv\":1}", "[]", "0", ""));
        // The new row's id from udsk_doid is used both to load the data back and as the user id
        // for presents.
        String objectId = new JSONObject(saved).getString("udsk_doid");
        answer("load_userData", () -> gmo.load_userData(objectId));
        answer("load_presentDatas", () -> gmo.load_presentDatas(objectId));

        billing.querySkuDetails(new ArrayList<>(Arrays.asList("gem_100", "gem_500")));
        // Prints what was logged under "AppActivity", the tag AppActivity.Log writes with.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) {
            System.out.println("log: " + item.msg);
        }

        billing.requestPurchase(activity, "gem_100");
        StandIns.buyScreen(activity);
        // Whatever the purchase left in purchaseReceipt after buyScreen is what gets printed.
        System.out.println("purchase receipt: " + AppActivity.purchaseReceipt);
    }

    /**
     * Prints the error when errorCode is set, else successData, and returns successData either
     * way, so a failed call hands its caller whatever successData then holds.
     */
    static String answer(String job, Runnable call) throws InterruptedException {
        StandIns.call(call);
        System.out.println(job + ": " + (AppActivity.errorCode == null ? AppActivity.successData
                : "error " + AppActivity.errorCode + " " + AppActivity.errorMessage));
        return AppActivity.successData;
    }
}
