/*
 * Represents one watched product in a store: its ids, name, URL, original, current and target
 * prices, last-check time and a history of PricePoint entries. toJson writes these fields by hand
 * into a JSON object string, nesting each PricePoint's own toJson, and Companion.fromJson reads
 * that shape back from a JSONObject. Price formatting is handed to the site object that
 * Marketplace.Companion.findSiteFor returns for the storeId and productUrl, so both must be set
 * first.
 */
package com.tortevan.store;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PriceAlert implements Serializable {

    public static final CompanionObject Companion = new CompanionObject();

    private String productId;
    private String productName;
    private String storeId;
    private String productUrl;
    private float originalPrice;
    private float currentPrice;
    /**
     * targetPrice is an int while the other prices are floats, and fromJson reads it with getInt.
     */
    private int targetPrice;
    /**
     * Starts as the construction time, so a new alert counts as just checked when
     * ProfileStore.getNearestAlerts orders alerts by this date.
     */
    private Date lastChecked = new Date();

    /**
     * Entries stay in the order they were added; nothing here sorts or trims them.
     */
    private ArrayList<PricePoint> priceHistory = new ArrayList<>();

    public final void setProductName(String productName) { this.productName = productName; }
    public final String getProductName(){ return productName; }
    public final void setProductUrl(String productUrl){ this.productUrl = productUrl; }
    public final String getProductUrl(){ return this.productUrl; }
    public final void setProductId(String productId){ this.productId = productId; }
    public final void setLastChecked(Date d) { lastChecked = d; }
    public final Date getLastChecked(){ return lastChecked; }
    public final void setStoreId(String storeId) {this.storeId = storeId;}
    public final String getStoreId() { return this.storeId; }
    public final void setOriginalPrice(float price) {this.originalPrice = price;}
    public final float getOriginalPrice() {return  this.originalPrice;}
    public final void setCurrentPrice(float price) {this.currentPrice = price;}
    public final float getCurrentPrice() {return  this.currentPrice;}
    public final void setTargetPrice(int price) {this.targetPrice = price;}
    public final int getTargetPrice() {return  this.targetPrice;}
    public final void addPricePoint(PricePoint pc) {
        this.priceHistory.add(pc);
    }
    /**
     * Returns the live list, so a caller's changes alter this alert's history.
     */
    public final ArrayList<PricePoint> getPriceHistory(){return this.priceHistory;}

    final public String formatCurrentPrice() {
        return  formatPrice(currentPrice);
    }

    final public String formatPrice(float price) {
        // requireNonNull throws NullPointerException when storeId or productUrl is null, before
        // the site lookup runs.
        return Marketplace.Companion.findSiteFor(Objects.requireNonNull(storeId), Objects.requireNonNull(productUrl)).formatPrice(price);
    }

    public final String getImageFileName() {
        // For storeId "s1" and productId "42" the name is "s1_42.image".
        String storedName = storeId+'_'+productId;
        return storedName+".image";
    }

    public final String getProductId() { return this.productId; }

    /**
     * Fields are written in a fixed order with comma separators and newlines; strings pass through
     * JSONObject.quote so quotes and control characters are escaped, and prices are appended as
     * Java float text, e.g. 19.99.
     */
    public final String toJson() {

        StringBuilder json = new StringBuilder("{");

        json.append("\"productId\" : ");
        json.append(JSONObject.quote(this.productId));
        json.append(" , \n");

        json.append("\"productName\" : ");
        json.append(JSONObject.quote(this.productName));
        json.append(" , \n");

        json.append("\"productUrl\" : ");
        json.append(JSONObject.quote(this.productUrl));
        json.append(" , \n");

        json.append("\"storeId\" : ");
        json.append(JSONObject.quote(this.storeId));
        json.append(" , \n");
        json.append("\"originalPrice\" : ");
        json.append(this.originalPrice);
        json.append(" , \n");
        json.append("\"currentPrice\" : ");
        json.append(this.currentPrice);
        json.append(" , \n");
        json.append("\"targetPrice\" : ");
        json.append(this.targetPrice);
        json.append(", \n");

        //lastCheckedDate
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is written with seconds, in the same yyyy-MM-dd HH:mm:ss pattern fromJson
        // parses, using the default time zone.
        json.append("\"lastCheckedDate\" : ");
        json.append(JSONObject.quote(dateFormat.format(lastChecked)));
        json.append(", \n");

        json.append("\"priceHistory\" : [ \n");
        Iterator<PricePoint> it = this.priceHistory.iterator();
        while (it.hasNext()) {
            PricePoint pp = it.next();
            json.append(pp.toJson());
            // A separator is added only when another point follows, so the array has no trailing
            // comma, and an empty history gives an empty array.
            if(it.hasNext())
                json.append(" , \n");
        }
        json.append("] \n");

        json.append("}");

        return json.toString();
    }

    public static final class CompanionObject {
        private CompanionObject(){}

        /**
         * Reads the object toJson produces. productId, productName, storeId and the three prices
         * are required; productUrl, lastCheckedDate and priceHistory may be absent. On any
         * exception the error is printed and the alert is still returned holding only the fields
         * set before the failing read, so the result is never null.
         */
        public final PriceAlert fromJson(JSONObject c) {
            PriceAlert alert = null;
            try {
                alert = new PriceAlert();

                //product id
                alert.setProductId(c.getString("productId"));

                //product name
                alert.setProductName(c.getString("productName"));

                //product storeId
                alert.setStoreId(c.getString("storeId"));

                //product originalPrice
                alert.setOriginalPrice((float) c.getDouble("originalPrice"));

                //product currentPrice
                alert.setCurrentPrice((float) c.getDouble("currentPrice"));

                //product targetPrice
                alert.setTargetPrice(c.getInt("targetPrice"));

                //optional product url
                if (c.has("productUrl"))
                    alert.setProductUrl(c.getString("productUrl"));

                //lastCheckedDate
                Date lastCheckedDate = new Date();
                // Without this key lastChecked becomes the load time, so alerts stored without
                // dates look freshly checked.
                if(c.has("lastCheckedDate")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    lastCheckedDate = dateFormat.parse(c.getString("lastCheckedDate"));
                }
                alert.setLastChecked(lastCheckedDate);

                //price history
                if(c.has("priceHistory")) {
                    JSONArray priceHistory = c.getJSONArray("priceHistory");
                    for (int pcIndex = 0; pcIndex < priceHistory.length(); pcIndex++) {
                        JSONObject pcJson = priceHistory.getJSONObject(pcIndex);
                        PricePoint pc = PricePoint.Companion.fromJson(pcJson);
                        // PricePoint.fromJson returns null for an entry whose fields fail to
                        // parse; such entries are skipped and the loop continues.
                        if (pc != null) alert.addPricePoint(pc);
                    }
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
            return alert;
        }
    }

}
