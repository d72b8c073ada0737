/*
 * Holds one recorded price with the time it changed, and converts it to and from a small JSON
 * object whose date is text in the yyyy-MM-dd HH:mm pattern. Companion.fromJson parses with the
 * same pattern through getDateFormatPattern, so a round trip keeps the price but drops the seconds
 * of changeDate.
 */
package com.tortevan.store;

import android.content.Context;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class PricePoint implements Serializable {

    public static final Companion Companion = new Companion();
    private static String dateFormatPattern = "yyyy-MM-dd HH:mm";

    private float price;
    /**
     * Has no default; it must be set before formatDate, formatLocalized or toJson, which all
     * format it.
     */
    private Date changeDate;

    public final void setPrice(float price) {
        this.price = price;
    }

    public final void setChangeDate(Date date) {
        this.changeDate = date;
    }

    public final float getPrice(){ return this.price; }

    public final String formatDate() {
        SimpleDateFormat d = new SimpleDateFormat(dateFormatPattern);
        return d.format(changeDate);
    }

    public final CharSequence formatLocalized(Context context) {
        // Uses the default locale's short date and time style, so the result depends only on
        // changeDate and that locale.
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        return f.format(changeDate);
    }

    public final String toJson() {

        StringBuilder json = new StringBuilder();

        //PricePoint
        json.append("{");
        // The price is appended as Java float text, so 4.5f is written as 4.5.
        json.append("\"price\" : " + price + " , \n");
        json.append("\"changeDate\" : \"" + formatDate() + "\" \n");

        json.append("}");

        return json.toString();
    }

    public static final class Companion {
        private Companion(){}

        public final PricePoint fromJson(JSONObject c) {

            PricePoint pc = null;
            try {

                pc = new PricePoint();

                pc.setPrice((float) c.getDouble("price"));

                SimpleDateFormat d = new SimpleDateFormat(getDateFormatPattern());
                String dateString = c.getString("changeDate");
                pc.setChangeDate(d.parse(dateString));

            } catch(Exception e) {
                // Any read or parse failure yields null, which PriceAlert.fromJson skips.
                pc = null;
                e.printStackTrace();
            }
            return pc;
        }

        public final String getDateFormatPattern() { return PricePoint.dateFormatPattern; }
    }
}
