/*
 * Dialog fragment that shows either a non-cancellable progress dialog or an alert with an optional
 * title, message and up to three buttons. The static factories write the content into the
 * fragment's argument Bundle, and onCreateDialog reads it back to build the dialog, so the content
 * survives fragment recreation. Button clicks go through fixed listeners to delegates set with the
 * setters. These delegates live only in fields, so a recreated fragment has none until they are
 * set again, and clicks then do nothing.
 */
package com.syvalia.glossyshell.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class GSDialogFragment extends DialogFragment {

    /**
     * Receives negative and positive clicks from dialogs made by the four-argument factory.
     */
    public interface ButtonClickDelegate {
        void onNegativeButtonClick();
        void onPositiveButtonClick();
    }

    /**
     * Receives the single neutral click from dialogs made by the three-argument factory.
     */
    public interface NeutralButtonDelegate {
        void onClick();
    }

    /**
     * Selects the branch in onCreateDialog: true builds the progress dialog, while false or an
     * absent key builds the alert.
     */
    private static final String ARG_KEY__PROGRESS__BOOLEAN = "ARG_KEY__PROGRESS__BOOLEAN";
    private static final String ARG_KEY__DIALOG_TITLE__STRING = "ARG_KEY__DIALOG_TITLE__STRING";
    private static final String ARG_KEY__DIALOG_MESSAGE__STRING = "ARG_KEY__DIALOG_MESSAGE__STRING";
    private static final String ARG_KEY__DIALOG_NEGATIVE_BUTTON__STRING = "ARG_KEY__DIALOG_NEGATIVE_BUTTON__STRING";
    private static final String ARG_KEY__DIALOG_POSITIVE_BUTTON__STRING = "ARG_KEY__DIALOG_POSITIVE_BUTTON__STRING";
    private static final String ARG_KEY__DIALOG_NEUTRAL_BUTTON__STRING = "ARG_KEY__DIALOG_NEUTRAL_BUTTON__STRING";

    public static final String sGSDialogFragmentTag = "sGSDialogFragmentTag";
    public static final String sGSProgressDialogFragmentTag = "sGSProgressDialogFragmentTag";

    private ButtonClickDelegate mButtonClickDelegate;
    private NeutralButtonDelegate mNeutralButtonDelegate;

    /**
     * The three listeners are created once per fragment and look up their delegate at click time,
     * so a delegate set after the dialog is built still receives clicks.
     */
    private DialogInterface.OnClickListener mOnNeutralButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mNeutralButtonDelegate != null) {
                mNeutralButtonDelegate.onClick();
            }
        }
    };

    private DialogInterface.OnClickListener mOnNegativeButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mButtonClickDelegate != null) {
                mButtonClickDelegate.onNegativeButtonClick();
            }
        }
    };

    private DialogInterface.OnClickListener mOnPositiveButtonClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mButtonClickDelegate != null) {
                mButtonClickDelegate.onPositiveButtonClick();
            }
        }
    };

    /**
     * No neutral title is stored, so the alert gets only those of the negative and positive
     * buttons whose titles are non-null; passing null for one title drops that button.
     */
    public static GSDialogFragment createInstance(String title, String message, String negativeButtonTitle, String positiveButtonTitle) {
        GSDialogFragment dialogFragment = new GSDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_KEY__PROGRESS__BOOLEAN, false);
        bundle.putString(ARG_KEY__DIALOG_TITLE__STRING, title);
        bundle.putString(ARG_KEY__DIALOG_MESSAGE__STRING, message);
        bundle.putString(ARG_KEY__DIALOG_NEGATIVE_BUTTON__STRING, negativeButtonTitle);
        bundle.putString(ARG_KEY__DIALOG_POSITIVE_BUTTON__STRING, positiveButtonTitle);

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * Only the message is stored; the title and button keys stay absent because the progress
     * branch reads nothing else.
     */
    public static GSDialogFragment createProgressDialogInstance(String message) {
        GSDialogFragment dialogFragment = new GSDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_KEY__PROGRESS__BOOLEAN, true);
        bundle.putString(ARG_KEY__DIALOG_MESSAGE__STRING, message);

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * For example, createInstance("Error", "No network", "OK") yields an alert with a title, a
     * message and a single neutral button wired to NeutralButtonDelegate.
     */
    public static GSDialogFragment createInstance(String title, String message, String neutralButtonTitle) {
        GSDialogFragment dialogFragment = new GSDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_KEY__PROGRESS__BOOLEAN, false);
        bundle.putString(ARG_KEY__DIALOG_TITLE__STRING, title);
        bundle.putString(ARG_KEY__DIALOG_MESSAGE__STRING, message);
        bundle.putString(ARG_KEY__DIALOG_NEUTRAL_BUTTON__STRING, neutralButtonTitle);

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * Only the negative and positive buttons report here; the neutral button uses the other
     * delegate.
     */
    public void setButtonClickDelegate(ButtonClickDelegate buttonClickDelegate) {
        this.mButtonClickDelegate = buttonClickDelegate;
    }

    public void setNeutralButtonDelegate(NeutralButtonDelegate neutralButtonDelegate) {
        this.mNeutralButtonDelegate = neutralButtonDelegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments().getBoolean(ARG_KEY__PROGRESS__BOOLEAN)) {
            // The hosting activity is used as the context, so the dialog can only be built while
            // the fragment is attached.
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            String message = getArguments().getString(ARG_KEY__DIALOG_MESSAGE__STRING);
            // Cancelling is blocked both at the fragment level, which covers the back key, and for
            // touches outside the dialog.
            setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            return progressDialog;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        if (getArguments() != null) {
            String title = getArguments().getString(ARG_KEY__DIALOG_TITLE__STRING);
            String message = getArguments().getString(ARG_KEY__DIALOG_MESSAGE__STRING);
            String neutralButtonTitle = getArguments().getString(ARG_KEY__DIALOG_NEUTRAL_BUTTON__STRING);
            String negativeButtonTitle = getArguments().getString(ARG_KEY__DIALOG_NEGATIVE_BUTTON__STRING);
            String positiveButtonTitle = getArguments().getString(ARG_KEY__DIALOG_POSITIVE_BUTTON__STRING);

            // Each part is added only when its value was stored and is non-null, so a missing
            // title gives an untitled dialog.
            if (title != null) {
                alertDialogBuilder.setTitle(title);
            }

            if (message != null) {
                alertDialogBuilder.setMessage(message);
            }

            if (neutralButtonTitle != null) {
                alertDialogBuilder.setNeutralButton(neutralButtonTitle, mOnNeutralButtonClick);
            }

            if (negativeButtonTitle != null) {
                alertDialogBuilder.setNegativeButton(negativeButtonTitle, mOnNegativeButtonClick);
            }

            if (positiveButtonTitle != null) {
                alertDialogBuilder.setPositiveButton(positiveButtonTitle, mOnPositiveButtonClick);
            }
        }

        return alertDialogBuilder.create();
    }

}
