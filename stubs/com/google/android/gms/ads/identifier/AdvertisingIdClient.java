// Stand-in for the advertising id client (play-services-ads-identifier, which asks Google Play
// services): this device's advertising id, made once per device (here: per process).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info DEVICE = new Info(UUID.randomUUID().toString());

    private AdvertisingIdClient() {}

    public static Info getAdvertisingIdInfo(Context context) {
        return DEVICE;
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
