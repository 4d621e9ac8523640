/*
 * Contract for the survey service: clearing stored data, starting the invitation check and sending
 * measure points. MeasurePointType also formats each event as a text record.
 */
package de.peltezo.owa.lib.service;

public interface OWAService {

    void clear();

    void checkUserInvitation();

    void sendMeasurePoint(OWAService.MeasurePointType type, String ts, String role, String id, String an);

    enum MeasurePointType {

        INVITATION,
        SHOW,
        DOES_NOT_PARTICIPATE,
        PARTICIPATE;

        /**
         * Builds a brace-wrapped key/value text. INVITATION matches no case and keeps the defaults
         * "Deliver" and "1". Example: SHOW with ts "10" and id "d1" gives "{Show : 3, ts : 10, id
         * : d1, ...}". Null arguments appear as "null".
         */
        public String toString(String ts, String id, String lib, String site, String role, String sampleid, String an) {

            String trackingKey = "Deliver";
            String trackingNumber = "1";
            switch (this) {
                case SHOW:
                    trackingKey = "Show";
                    trackingNumber = "3";
                    break;
                case DOES_NOT_PARTICIPATE:
                    trackingKey = "Close";
                    trackingNumber = "4";
                    break;
                case PARTICIPATE:
                    trackingKey = "Participate";
                    trackingNumber = "5";
                    break;
            }
            return "{" + trackingKey + " : " + trackingNumber + ", ts : " + ts + ", id : " + id + ", lib : " + lib + ", site : " + site + ", role : " + role +", sample_id : " + sampleid + ", an : " + an +  "}";
        }
    }

}
