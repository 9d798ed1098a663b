/*
 * Cordova plugin that lets the web layer open the ticket shop and gives the shop a custom tab bar.
 * execute handles getEcho and showShop; showShop may store a JSON tab configuration and register
 * this plugin as the library's tab bar handler. getTabBarLayout then builds one tab per configured
 * entry through addTab. Tab clicks either reopen the dashboard or close the shop through
 * MobileShopApplication and broadcast the chosen tab synchronously. initialize sets a static flag
 * that MobileShopApplication reads to decide whether the app must be restarted.
 */
package de.zenririo.cordova.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.mticket.RenteroLibraryTabBarHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileShop extends CordovaPlugin implements RenteroLibraryTabBarHandler {

    /**
     * Static so MobileShopApplication can read it; false until the first plugin instance is
     * initialized.
     */
    public static boolean initialized = false;
    /**
     * Set by showShop when a second argument is given; getTabBarLayout reads its tabs array.
     */
    private JSONObject tabsConfig = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        initialized= true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        JSONObject r = new JSONObject();
        // Turns off the activity transition animation before any action runs.
        this.cordova.getActivity().overridePendingTransition(0, 0);
        // Echo returns the first argument under message, or an empty object when no argument is
        // given.
        if (action.equalsIgnoreCase("getEcho")) {
            if (args.length() > 0) {
                r.put("message", args.getString(0));
            }

        } else if(action.equalsIgnoreCase("showShop")) {
            // The first argument picks the screen; a missing or unknown screen name still reports
            // success with message showShop but opens nothing.
            if (args.length() > 0){
                if (args.getString(0).equalsIgnoreCase("showTicketListScreen")) {
                    if (args.length() > 1) {
                        // This plugin becomes the tab bar handler only when a tab configuration is
                        // passed along.
                        RenteroLibrary.setTabBarHandler(this);
                        tabsConfig = new JSONObject(args.getString(1));
                    }
                    RenteroLibrary.showDashboard(this.cordova.getActivity());

                } else if (args.getString(0).equalsIgnoreCase("showProduct")) {
                    if (args.length() > 1) {
                        RenteroLibrary.setTabBarHandler(this);
                        tabsConfig = new JSONObject(args.getString(1));
                    }
                    // The third argument is ticket JSON parsed by ShopHelper; if it is absent, or
                    // the library reports the product as not purchasable, the ticket list opens
                    // instead.
                    if (args.length() > 2) {
                        RenteroMobileShopProductData renteroMobileShopProductData = ShopHelper.getProductData(args.getString(2));
                        if (RenteroLibrary.purchaseableProduct(this.cordova.getActivity(), renteroMobileShopProductData)) {
                            RenteroLibrary.showProduct(this.cordova.getActivity(), renteroMobileShopProductData);
                        } else {
                            RenteroLibrary.showTicketListScreen(this.cordova.getActivity());
                        }
                    } else {
                        RenteroLibrary.showTicketListScreen(this.cordova.getActivity());
                    }
                }
            }
            r.put("message", "showShop");
        } else {
            // Unknown actions report an error and return false, which Cordova treats as an action
            // the plugin does not handle.
            callbackContext.error("MobileShop: unknown call");
            return false;
        }

        callbackContext.success(r);
        return true;
    }

    private int getAppResource(String name, String type){
        // Looks up resources by name at runtime in the host app's package, so every named layout,
        // id, drawable and colour must exist there; a name that is not found yields 0.
        return this.cordova.getActivity().getResources().getIdentifier(name, type, this.cordova.getActivity().getPackageName());
    }

    @Override
    public View getTabBarLayout(Context context, View defaultTabBarLayout) {
        Log.i("MobileShop", "getTabBarLayout()");

        LayoutInflater inflater = LayoutInflater.from(context);
        View tabBar = inflater.inflate(this.getAppResource("tabbar", "layout"), (ViewGroup) defaultTabBarLayout, false);

        DisplayMetrics dm = new DisplayMetrics();
        this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels converted to dp, e.g. 1080 px at density 3.0 gives 360 dp; only the width is used
        // below.
        int widthDp = (int) (dm.widthPixels / context.getResources().getDisplayMetrics().density);
        int heightDp = (int) (dm.heightPixels / context.getResources().getDisplayMetrics().density);

        try {
            // Each tab gets an even share of the screen width, e.g. 360 dp over four tabs gives 90
            // dp each. A bad entry is logged and skipped, and a missing tabs array skips all of
            // them.
            for(int i = 0; i < tabsConfig.getJSONArray("tabs").length(); i++) {
                try {
                    addTab(inflater, tabBar, defaultTabBarLayout, context,
                            tabsConfig.getJSONArray("tabs").getJSONObject(i).getString("navId"),
                            tabsConfig.getJSONArray("tabs").getJSONObject(i).getString("tabText"),
                            tabsConfig.getJSONArray("tabs").getJSONObject(i).getString("tabIcon"),
                            widthDp / tabsConfig.getJSONArray("tabs").length());
                } catch (JSONException e) { e.printStackTrace(); }
            }
        } catch (JSONException e) { e.printStackTrace(); }

        return tabBar;
    }

    /**
     * Sets closedByTab to false each time a tab is built, so a later stop of a shop activity is
     * reported as shopClosed unless a tab click sets the flag back to true.
     */
    public void addTab(LayoutInflater inflater, View tabBar, View defaultTabBarLayout, final Context context, String navId, String tabText, String tabImageName, int widthDp) {
        ((MobileShopApplication)context.getApplicationContext()).closedByTab = false;

        ViewGroup tabs = (ViewGroup) tabBar.findViewById(this.getAppResource("tabsLayout", "id"));
        View tab = inflater.inflate(this.getAppResource("tab", "layout"), (ViewGroup) defaultTabBarLayout, false);

        ViewGroup.LayoutParams layoutParams;
        layoutParams = tab.getLayoutParams();
        // Converts the dp share back to pixels for this tab's width.
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, context.getResources().getDisplayMetrics());

        ImageView tabImage = (ImageView) tab.findViewById(this.getAppResource("tabImage", "id"));
        Drawable mDrawable;
        // The icon's drawable name is vector_drawable_ followed by the configured tabIcon, and the
        // image view is sized to the drawable's intrinsic width and height.
        mDrawable = context.getResources().getDrawable(this.getAppResource("vector_drawable_"+tabImageName, "drawable"));
        tabImage.setImageDrawable(mDrawable);
        layoutParams = tabImage.getLayoutParams();
        layoutParams.width = mDrawable.getIntrinsicWidth();
        layoutParams.height = mDrawable.getIntrinsicHeight();
        tabImage.setLayoutParams(layoutParams);

        TextView tabTextView = (TextView) tab.findViewById(this.getAppResource("tabText", "id"));
        Typeface tf = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/opensans.ttf");
        tabTextView.setTypeface(tf);
        tabTextView.setText(tabText);

        LinearLayout tabLayout = (LinearLayout) tab.findViewById(this.getAppResource("tabLayout", "id"));
        // The navId is stored as the view tag, which the click listener reads back to decide what
        // to do.
        tabLayout.setTag(navId);

        // The /shop tab, compared case-insensitively, gets the active background colour.
        if(navId.equalsIgnoreCase("/shop")) {
            tabLayout.setBackgroundColor(context.getResources().getColor(this.getAppResource("gvh_blue_active", "color")));
        }

        tabLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Any tab other than /shop sets closedByTab before finishing the shop's
                // activities, so MobileShopApplication skips its shopClosed broadcast, and then
                // the tab is broadcast; the /shop tab only reopens the dashboard.
                if(!((String)v.getTag()).equalsIgnoreCase("/shop")){
                    ((MobileShopApplication)context.getApplicationContext()).closedByTab = true;
                    ((MobileShopApplication)context.getApplicationContext()).closeShop();
                    TextView textView = (TextView) v.findViewById(getAppResource("tabText", "id"));
                    tabClicked(textView.getText().toString(), (String)v.getTag());
                } else {
                    showTicketShopDashboard();
                }
            }
        });

        tabs.addView(tab);
    }

    public void showTicketShopDashboard() {
        RenteroLibrary.showDashboard(this.cordova.getActivity());
    }

    public void tabClicked(String tabText, String navId) {
        System.out.println(tabText);
        // sendBroadcastSync runs the receivers before this method returns.
        Intent intent = new Intent("tabClicked" );
        Bundle bundle = new Bundle();
        // Not built with JSONObject: keys are unquoted and values go in single quotes, with
        // backslashes and apostrophes escaped.
        // Text "Info" with navId "/info" gives { tabName: 'Info', navId: '/info'}.
        bundle.putString("userdata", "{ tabName: '"+tabText.replace("\\", "\\\\").replace("'", "\\'")+"', navId: '"+navId.replace("\\", "\\\\").replace("'", "\\'")+"'}");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this.cordova.getActivity()).sendBroadcastSync(intent);
    }
}
