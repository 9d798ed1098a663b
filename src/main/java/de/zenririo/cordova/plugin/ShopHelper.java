/*
 * Helpers for the Cordova plugin that load bitmaps from assets and turn the ticket JSON passed to
 * showShop into a RenteroMobileShopProductData.
 */
package de.zenririo.cordova.plugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ShopHelper {

    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;

        try {
            // A failure to open or read the asset returns null, and BitmapFactory also returns
            // null for data it cannot decode.
            InputStream istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }

    /**
     * Parse errors are logged and whatever was read before them is kept, so a missing ticketId
     * leaves the product identifier null, and unset origin values stay empty or 0.
     */
    public static RenteroMobileShopProductData getProductData(String input) {
        String ticketId = null;
        String ticketZonesString = null;
        String ticketZonesArray = null;

        String originName = "";
        String originId = "";
        long earlyDate = 0;

        try {
            JSONObject ticket = new JSONObject(input);

            // READ FOR IDS
            if(ticket.getString("ticketId") != null) {
                ticketId = ticket.getString("ticketId");
            }
            // Zone codes are concatenated, e.g. [H, U] becomes HU, which
            // ShopData.getCorrectZoneString then reduces to one code.
            if (ticket.optJSONArray("ticketZones") != null) {
                ticketZonesArray = "";
                for (int j = 0; j < ticket.getJSONArray("ticketZones").length(); j++) {
                    ticketZonesString = ticket.getJSONArray("ticketZones").getString(j);
                    ticketZonesArray += ticketZonesString;
                }
            }

            if(ticket.has("originName")) {
                originName = ticket.getString("originName");
            }
            if(ticket.has("originId")) {
                originId = ticket.getString("originId");
            }
            if(ticket.has("originDepartureTime")) {
                // The departure time must be a numeric string, read as epoch milliseconds; it
                // becomes the validity begin.
                earlyDate = Long.valueOf(ticket.getString("originDepartureTime"));
            }

            // FILTER for other ticketIDs
            if(ticketId.indexOf("Kinder") > -1 || ticketId.indexOf("Kurz") > -1) {
                ticketZonesArray = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String zone = ShopData.getCorrectZoneString(ticketZonesArray);

        // The station name is reordered by ShopData before it becomes the start location.
        originName = ShopData.getCorrectStationString(originName);
        RenteroMobileShopLocation startAdresse = new RenteroMobileShopLocation(originId, originName);

        RenteroMobileShopProductData productData = new RenteroMobileShopProductData(ticketId, zone, startAdresse, earlyDate);
        return productData;
    }
}
