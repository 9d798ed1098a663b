/*
 * Application class that tracks the shop library's activities through lifecycle callbacks and
 * coordinates them with the Cordova plugin. Each RenteroActivity is recorded when created and
 * dropped when destroyed, locked to portrait and shown without transition animations, and
 * closeShop finishes all recorded ones. If one starts before MobileShop has been initialized, the
 * process is restarted into MainActivity. If one stops while closedByTab is false, a shopClosed
 * broadcast is sent synchronously; MobileShop sets the flag to true before closing the shop from a
 * tab.
 */
package de.zenririo.cordova.plugin;

import air.de.projektionisten.efa.app.gvh.MainActivity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.RenteroActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class MobileShopApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private ArrayList<RenteroActivity> renteroActivitys = null;
    private ArrayList<Activity> activities = new ArrayList<Activity>();
    /**
     * Written by MobileShop: false each time a tab is built, true just before a tab click closes
     * the shop.
     */
    public boolean closedByTab = true;

    /**
     * Creates the list on first use, so callers never get null.
     */
    private ArrayList<RenteroActivity> getRenteroActivitys(){
        if(this.renteroActivitys == null) {
            this.renteroActivitys = new ArrayList<RenteroActivity>();
        }
        return this.renteroActivitys;
    }

    private Iterator<RenteroActivity> getRenteroActivityIterator(){
        return getRenteroActivitys().iterator();
    }

    public void closeShop() {
        Iterator<RenteroActivity> i = this.getRenteroActivityIterator();
        while (i.hasNext()) {
            RenteroActivity renteroActivity = i.next();
            if(renteroActivity != null) {
                renteroActivity.finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Activity a : getRenteroActivitys()) {
            // Recreates each tracked activity that is neither finishing nor already being rebuilt
            // for the configuration change.
            if (!a.isFinishing() && !a.isChangingConfigurations()) {
                a.recreate();
            }
        }
    }

    //It is called before any other application object (for example any content provider, activity, or
    //broadcast receiver objects) has been created.
    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof RenteroActivity) {
            // Entries are added here and removed in onActivityDestroyed.
            getRenteroActivitys().add((RenteroActivity) activity);
            activity.overridePendingTransition(0, 0);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof RenteroActivity) {
            getRenteroActivitys().remove(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof RenteroActivity) {
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * A RenteroActivity starting while the static flag is false means no MobileShop plugin has
     * been initialized in this process, so the app is restarted.
     */
    private void checkCordovaState(){
        if(!MobileShop.initialized) {
            restartApp();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof RenteroActivity) {
            checkCordovaState();
        }
    }


    private void restartApp() {
        Intent mStartActivity = new Intent(this.getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so only one
        // restart stays scheduled.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), mPendingIntentId, mStartActivity,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires about 100 ms after the process ends through System.exit and starts
        // MainActivity again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof RenteroActivity) {
            activity.overridePendingTransition(0, 0);
            System.out.println("MOBILESHOP-STOPPED");
            // Skipped when a tab click closed the shop, so only other ways of leaving the shop
            // send shopClosed, with an empty bundle.
            if(!closedByTab)
            {
                Intent intent = new Intent("shopClosed" );
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(activity).sendBroadcastSync(intent);
            }
        }
    }
}
