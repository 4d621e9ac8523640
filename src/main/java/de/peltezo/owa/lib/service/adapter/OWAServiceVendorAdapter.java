package de.peltezo.owa.lib.service.adapter;

import android.content.Context;

import de.ixravan.mobile.SpringMobile;
import de.ixravan.mobile.qsi.QSIClient;

/**
 * What the invitation dialog needs of its service.
 */
public interface OWAServiceVendorAdapter {

    /**
     * DialogBuilder reports answers only when the adapter is an OWAService.
     */
    Context getContext();

    QSIClient getQsiClient();

    SpringMobile getSpringMobile();
}
