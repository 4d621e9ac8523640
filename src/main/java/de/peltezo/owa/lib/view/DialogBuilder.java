/*
 * createAlertDialog turns one SampleConfiguration into a dialog whose texts come from string
 * resources looked up by name. Each of its two buttons reports one answer through the adapter, and
 * the positive button then hands the sample's survey URL to whichever app can view it.
 */
package de.peltezo.owa.lib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.peltezo.owa.lib.model.SampleConfiguration;
import de.peltezo.owa.lib.service.OWAService;
import de.peltezo.owa.lib.service.adapter.OWAServiceVendorAdapter;

/**
 * The survey invitation: taking part opens the survey in the browser, declining closes it; each
 * answer is reported as its measure point.
 */
public class DialogBuilder {

    private final Context context;
    /**
     * Measure points are sent only when this is an OWAService.
     */
    private final OWAServiceVendorAdapter adapter;

    private DialogBuilder(Context context, OWAServiceVendorAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public static DialogBuilder createInstance(Context context, OWAServiceVendorAdapter adapter) {
        return new DialogBuilder(context, adapter);
    }

    public Dialog createAlertDialog(final SampleConfiguration sample) {
        // Not cancelable, so back or a tap outside cannot close the dialog; it closes only through
        // a button, and each button reports its answer.
        return new AlertDialog.Builder(context)
                .setTitle(getText("owa_survey__dialog_title"))
                .setMessage(getText("owa_survey__dialog_message"))
                .setCancelable(false)
                .setPositiveButton(getText("owa_survey__dialog_button_participate"), (dialog, which) -> {
                    // Reported before the browser starts, so the answer is recorded even if
                    // startActivity throws because no app handles the URL.
                    sendMeasurePoint(OWAService.MeasurePointType.PARTICIPATE, sample);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sample.getSurveyUrl()));
                    // Needed when context is not an Activity; starting an activity from such a
                    // context without this flag fails.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                })
                .setNegativeButton(getText("owa_survey__dialog_button_decline"), (dialog, which) ->
                        sendMeasurePoint(OWAService.MeasurePointType.DOES_NOT_PARTICIPATE, sample))
                .create();
    }

    private void sendMeasurePoint(OWAService.MeasurePointType type, SampleConfiguration sample) {
        // With any other adapter the answer is not reported, but the dialog still works.
        if (adapter instanceof OWAService) {
            ((OWAService) adapter).sendMeasurePoint(type, sample.getTimestamp(), sample.getRole(), sample.getSampleId(), sample.getAn());
        }
    }

    /**
     * Texts are the app's string resources, looked up by name.
     */
    private String getText(String name) {
        // A missing name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
