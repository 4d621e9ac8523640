/*
 * Each setter stores one named query value and returns the builder, so calls can be chained. build
 * then appends every non-null value to the base URL.
 */
package de.peltezo.owa.lib.utils;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the survey URL: the base URL with each value set as an encoded query parameter.
 */
public class URLBuilder {

    private String baseUrl;
    /**
     * A LinkedHashMap keeps parameters in the order their keys were first set. Setting a key again
     * replaces its value but keeps its place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public URLBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public URLBuilder setLibVersion(String libVersion) {
        parameters.put("lib", libVersion);
        return this;
    }

    public URLBuilder setAppName(String appName) {
        parameters.put("app", appName);
        return this;
    }

    public URLBuilder setDeviceId(String deviceId) {
        parameters.put("did", deviceId);
        return this;
    }

    public URLBuilder setSite(String site) {
        parameters.put("site", site);
        return this;
    }

    public URLBuilder setSampleID(String sampleId) {
        parameters.put("sample_id", sampleId);
        return this;
    }

    public URLBuilder setTimeStamp(String timeStamp) {
        parameters.put("ts", timeStamp);
        return this;
    }

    public URLBuilder setAn(String an) {
        parameters.put("an", an);
        return this;
    }

    public URLBuilder setBackLink(String backLink) {
        parameters.put("back", backLink);
        return this;
    }

    public String build() {
        // setBaseUrl must come first. A query already in the base URL is kept and the new
        // parameters follow it, so base B?x=1 with setAppName("a b") gives B?x=1&app=a%20b.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // A setter called with null leaves its parameter out instead of adding an empty one.
            if (parameter.getValue() != null) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return builder.build().toString();
    }
}
