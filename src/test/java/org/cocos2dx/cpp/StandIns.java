package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import mbaas.MbaasServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-ins that the app talks to, as the backend and Play would be there. */
class StandIns {
    static MbaasServer server;

    /** One GMO mBaaS stand-in per JVM: the SDK keeps the first URL it used. */
    static MbaasServer server() throws IOException {
        if (server == null) {
            server = new MbaasServer();
            System.setProperty("gmo.server.url", server.getUrl());
        }
        return server;
    }

    /** Registers the billing stand-in as Play's billing service on this device. */
    static <T extends PlayBillingService> T billing(T service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service);
        return service;
    }

    /** Runs Play's buy screen that the activity started, and hands its result back to the activity. */
    static void buyScreen(AppActivity activity) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Activity screen = Robolectric.buildActivity(PlayBillingService.BuyScreen.class).setup().get();
        activity.onActivityResult(requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Runs the main looper until done, as the app's main thread would, for at most five seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs job and waits until the backend's answer reaches AppActivity. */
    static void call(Runnable job) throws InterruptedException {
        AppActivity.successData = null;
        AppActivity.errorCode = null;
        AppActivity.errorMessage = null;
        job.run();
        await(() -> AppActivity.successData != null || AppActivity.errorCode != null);
    }

    /** Runs a billing job and waits until it ends with a purchase receipt. */
    static void purchase(Runnable job) throws InterruptedException {
        AppActivity.purchaseReceipt = "none yet";
        job.run();
        await(() -> !AppActivity.inAppBilling.IsPurchasing());
    }
}
