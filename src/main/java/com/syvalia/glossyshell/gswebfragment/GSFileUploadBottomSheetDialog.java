/*
 * The host sets the two click listeners and the dismiss listener, then shows the sheet.
 * onViewCreated attaches the click listeners to the layout's two buttons, and onDismiss reports
 * every closing back to the host. The listeners live only in fields, not in the arguments, so a
 * copy the system re-creates starts without them.
 */
package com.syvalia.glossyshell.gswebfragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.syvalia.glossyshell.R;

/**
 * Bottom sheet that lets the user choose a file or take a picture for a page's file input.
 */
public class GSFileUploadBottomSheetDialog extends BottomSheetDialogFragment {

    public interface OnDismissListener {
        void onDismiss();
    }

    private View.OnClickListener mChooseFromFileClickListener;
    private View.OnClickListener mTakePictureClickListener;
    private OnDismissListener mOnDismissListener;

    public static GSFileUploadBottomSheetDialog newInstance() {
        GSFileUploadBottomSheetDialog f = new GSFileUploadBottomSheetDialog();
        // The arguments are an empty Bundle, so the fragment carries no state of its own.
        f.setArguments(new Bundle());
        return f;
    }

    public void setChooseFromFileClickListener(View.OnClickListener listener) {
        mChooseFromFileClickListener = listener;
    }

    public void setTakePictureClickListener(View.OnClickListener listener) {
        mTakePictureClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.dialog_file_upload, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // The listeners are read only here, so they must be set before the view is created;
        // setting one later does not reach the buttons already shown. A null listener leaves its
        // button doing nothing.
        view.findViewById(R.id.choose_file_btn).setOnClickListener(mChooseFromFileClickListener);
        view.findViewById(R.id.take_picture_btn).setOnClickListener(mTakePictureClickListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on any dismissal, whether from a button, back or a tap outside, so the host learns
        // of every closing, not only of a choice.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }
}
