/*
 * Turns the JSON text of a sample payload into a SampleConfiguration; malformed text or a missing
 * required key ends in a JSONException for the caller.
 */
package de.peltezo.owa.lib.utils;

import android.content.Context;

import de.peltezo.owa.lib.model.SampleConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Reads a QSI sample payload; "sample_id" and "survey_url" are required.
     */
    public static SampleConfiguration parseSamplePayload(Context context, String payload) throws JSONException {
        JSONObject json = new JSONObject(payload);
        SampleConfiguration sample = new SampleConfiguration();
        sample.setSampleId(json.getString("sample_id"));
        sample.setSurveyUrl(json.getString("survey_url"));
        // The null fallback means a missing "ts", "role" or "nc" leaves its field null rather than
        // empty.
        sample.setTimestamp(json.optString("ts", null));
        sample.setRole(json.optString("role", null));
        sample.setNc(json.optString("nc", null));
        return sample;
    }
}
