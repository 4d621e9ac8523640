/*
 * Callback pair reporting either a list of news locations or a failure.
 */
package com.syvalia.glossyshell.common;

import java.util.List;

public interface DataRetrieveListener {

    void onDataRetreiveSuccess(List<NewsLocationModel> locations);

    void onDataRetreiveError();

}
