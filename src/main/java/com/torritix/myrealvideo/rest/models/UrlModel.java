/*
 * Gson fills this from the upload-url reply: the top level gives the POST target, and the nested
 * Fields carries the form values to send ahead of the file.
 */
package com.torritix.myrealvideo.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of getUploadVideoPartUrl: an S3-style form POST, its URL and the fields to send before
 * the file.
 */
public class UrlModel {

    private String url;
    private Fields fields;

    public String getUrl() {
        return url;
    }

    public Fields getFields() {
        return fields;
    }

    public static class Fields {

        private String key;
        /**
         * SerializedName maps the reply's JSON keys to these Java names; without it Gson would
         * look for keys named accessKeyId and securityToken and leave both null.
         */
        @SerializedName("AWSAccessKeyId")
        private String accessKeyId;
        @SerializedName("x-amz-security-token")
        private String securityToken;
        private String policy;
        private String signature;

        public String getKey() {
            return key;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getPolicy() {
            return policy;
        }

        public String getSignature() {
            return signature;
        }
    }
}
