/*
 * Mutable body that Gson turns into the savePushToken JSON, one key per field name. Setters only
 * store values, and a field never set, such as vendor off Huawei, is omitted.
 */
package com.torritix.myrealvideo.rest.models;

/**
 * Body of savePushToken. vendor is set only for Huawei devices.
 */
public class SavePushTokenRequest {

    private String token;
    private String vendor;
    private String lang;
    private String bundleId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }
}
