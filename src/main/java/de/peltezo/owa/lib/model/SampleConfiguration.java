/*
 * Plain holder of one invitation's text fields. JSONParser.parseSamplePayload sets every field
 * except an, and DialogBuilder hands the timestamp, role, sample id and an on with each measure
 * point.
 */
package de.peltezo.owa.lib.model;

/**
 * One survey invitation as the QSI payload describes it.
 */
public class SampleConfiguration {

    /**
     * Required in the payload, so it is never null after parsing.
     */
    private String sampleId;
    private String timestamp;
    private String role;
    private String nc;
    private String surveyUrl;
    /**
     * parseSamplePayload never sets it, so it stays null unless setAn is called.
     */
    private String an;

    public String getSampleId() {
        return sampleId;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    /**
     * When the device may be asked again, as handed to QSIClient.setNextCheck.
     */
    public String getNc() {
        return nc;
    }

    public void setNc(String nc) {
        this.nc = nc;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public void setSurveyUrl(String surveyUrl) {
        this.surveyUrl = surveyUrl;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }
}
