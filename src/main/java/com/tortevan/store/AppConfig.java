/*
 * Loads key-value settings from the config.properties asset once and serves them through the
 * static Companion. init must run with a Context before getConfig, since instance is only created
 * there, and later init calls keep the first instance. If the asset fails to open or parse, the
 * error is printed and unloaded keys return null.
 */
package com.tortevan.store;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public final class AppConfig {

    private static AppConfig instance = null;
    public static final CompanionObject Companion = new CompanionObject();
    private static String configFileName = "config.properties";

    private final Properties properties = new Properties();

    private AppConfig(Context context) {
        try (InputStream stream = context.getAssets().open(configFileName)) {
            properties.load(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class CompanionObject {
        private CompanionObject(){}

        public final void init(Context context) {
            if(instance == null)
                instance = new AppConfig(context);
        }

        public final String getConfig(String key) {
            return instance.properties.getProperty(key);
        }
    }
}
