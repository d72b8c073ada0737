/*
 * Keeps the user's PriceAlert list and an identifier string in one process-wide instance,
 * persisted as JSON in the app-private file profile.json. Companion.init must run first: it builds
 * the instance, which reads the file, creates and saves a random UUID if none was stored, then
 * passes the UUID to AlertRepository.INSTANCE.loadAlerts. The Companion methods that change alerts
 * edit the shared list in place and then rewrite the whole file through save, while
 * getNearestAlerts returns alerts ordered by earliest lastChecked.
 */
package com.tortevan.store;

import android.content.Context;

import com.tortevan.AlertRepository;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileStore {

    private static ProfileStore instance = null;
    public static final CompanionObject Companion = new CompanionObject();
    private static String fileName = "profile.json";

    /**
     * getAlerts hands out this list itself, so Companion.getAlerts callers share and can change
     * it.
     */
    private ArrayList<PriceAlert> alerts = new ArrayList<>();
    private String uuid;

    public final ArrayList<PriceAlert> getAlerts() { return this.alerts; }
    public final String getUuid() {return this.uuid; }

    private ProfileStore(Context context) {
        try {
            FileInputStream stream = context.openFileInput(fileName);
            // available() is taken as the whole file size and a single read fills the buffer; a
            // missing file makes openFileInput throw, which lands in the catch below.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();

            Charset charset = Charset.forName("UTF-8");
            loadFromJson(new String(buffer, charset));
        } catch (Exception e) {
            // no readable profile yet; a new one is created below
        }

        // uuid is still null when the file was absent, unreadable or held no usable uuid, so a new
        // one is generated and written at once together with any alerts loaded so far.
        if(uuid == null) {
            uuid = UUID.randomUUID().toString();
            save(context);
        }

        // Runs after the check above, so loadAlerts always receives a non-null uuid.
        AlertRepository.INSTANCE.loadAlerts(uuid);
    }

    public static final class CompanionObject {
        private CompanionObject() {}

        public final void init(Context context) {
            if (instance == null)
                instance = new ProfileStore(context);
        }

        public final ArrayList<PriceAlert> getAlerts() {
            return instance.getAlerts();
        }

        public final ArrayList<PriceAlert> getNearestAlerts(int number) {
            // When every alert fits, the live list is returned unsorted rather than a sorted copy.
            if(number >= instance.getAlerts().size())
                return instance.getAlerts();

            ArrayList<PriceAlert> sortedList = new ArrayList<>(instance.getAlerts());

            int n = sortedList.size();
            // Bubble sort on a copy by lastChecked, earliest first; after pass i the last i+1
            // positions hold the latest dates. Example: dates day 3, day 1, day 2 with number 2
            // sort to day 1, day 2, day 3, and the result is day 1, day 2.
            for (int i = 0; i <= n - 2; i++) {
                for (int j = 0; j <= n - i - 2; j++) {
                    PriceAlert first = sortedList.get(j);
                    PriceAlert second = sortedList.get(j + 1);

                    if(first.getLastChecked().after(second.getLastChecked())) {
                        // Removing the higher index first keeps index j valid, and the two adds
                        // put second at j and first at j+1. Equal dates are not swapped, so ties
                        // keep their order.
                        sortedList.remove(j + 1);
                        sortedList.remove(j);

                        sortedList.add(j, second);
                        sortedList.add(j + 1, first);
                    }
                }
            }
            ArrayList<PriceAlert> result = new ArrayList<>(number);
            // Copies only the first number entries of the sorted list.
            for (int i = 0; i <= sortedList.size() - 1; i++)
                if(i<number)
                    result.add(sortedList.get(i));
            return result;
        }

        public final void addAlert(Context context, PriceAlert product) {
            // Does nothing before init; duplicates are not checked, so the same product can be
            // added twice.
            if(instance != null) {
                instance.getAlerts().add(product);
                save(context);
            }
        }

        public final void removeAlert(String productId, String storeId, Context context) {
            if(instance != null) {
                for (int i = 0; i < instance.getAlerts().size(); i++) {
                    // Matches on both productId and storeId with null-safe equality and removes
                    // only the first match; the file is saved even when nothing matched.
                    if (Objects.equals(instance.getAlerts().get(i).getProductId(), productId)
                            && Objects.equals(instance.getAlerts().get(i).getStoreId(), storeId)) {
                        instance.getAlerts().remove(i);
                        break;
                    }
                }
                save(context);
            }
        }

        public final void updateAlert(Context context, PriceAlert alert) {
            if(instance != null) {
                for (int i = 0; i < instance.getAlerts().size(); i++) {
                    PriceAlert existing = instance.getAlerts().get(i);
                    // Replaces the first alert with the same productId and storeId at its
                    // position; when none matches, the alert is not added, the list is unchanged
                    // and the file is still rewritten.
                    if (Objects.equals(existing.getProductId(), alert.getProductId())
                            && Objects.equals(existing.getStoreId(), alert.getStoreId())) {
                        instance.getAlerts().remove(i);
                        instance.getAlerts().add(i, alert);
                        break;
                    }
                }
                save(context);
            }
        }

        public final String getUuid() {
            return instance != null ? instance.getUuid() : null;
        }

        /**
         * Needs init to have run, since instance is dereferenced without a check.
         */
        public final void save(Context context) {instance.save(context);}
    }

    private void loadFromJson(String json) throws JSONException {
        JSONObject c = new JSONObject(json);

        if(c.has("uuid")) {
            uuid = c.getString("uuid");
            // A stored literal "null" is treated as no uuid, so the constructor generates a fresh
            // one.
            if(uuid.equals("null"))
                uuid = null;
        } else uuid = null;

        if(c.has("alerts")) {
            JSONArray alertList = c.getJSONArray("alerts");

            for (int alertIndex = 0; alertIndex < alertList.length(); alertIndex++) {

                JSONObject productJson = alertList.getJSONObject(alertIndex);
                PriceAlert product = PriceAlert.Companion.fromJson(productJson);
                // fromJson never returns null, so an entry that fails partway is still added with
                // the fields read so far.
                alerts.add(product);
            }
        }
    }

    private String toJson() {

        StringBuilder json = new StringBuilder("{");

        // JSONObject.quote escapes the uuid so it is a valid JSON string.
        json.append("\"uuid\" : "+ JSONObject.quote(uuid)+" , \n");

        json.append("\"alerts\" : [");
        for (int i = 0; i < this.alerts.size(); i++) {
            json.append(this.alerts.get(i).toJson());
            if(i < this.alerts.size()-1)
                json.append(" , ");
        }
        json.append("]");

        json.append("}");

        return json.toString();
    }

    public final void save(Context context) {

        // MODE_PRIVATE replaces the file's contents each time; write errors are printed and
        // otherwise ignored, so callers cannot tell that a save failed.
        try (BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"))) {
            outputStream.write(toJson());
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
