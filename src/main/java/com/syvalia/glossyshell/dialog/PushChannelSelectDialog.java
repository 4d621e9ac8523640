/*
 * Shows the push channel list in a bottom sheet with a close button. The sheet inflates its
 * layout, then sets up a vertical list whose adapter reads the channels and their subscription
 * states. Each switch change acts right away, so closing the sheet needs no save step.
 */
package com.syvalia.glossyshell.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class PushChannelSelectDialog extends BottomSheetDialogFragment {

    public static final String TAG = "PushChannelSelectDialog";

    private RecyclerView recyclerView;

    /**
     * The arguments bundle is empty; the sheet takes all its data from the shared configuration.
     */
    public static PushChannelSelectDialog newInstance() {
        PushChannelSelectDialog f = new PushChannelSelectDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.dialog_push_channel_select, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Gray is the fallback tint for the close button, used only when no configuration is
        // loaded.
        int tintColor = getResources().getColor(R.color.gs_color_gray);
        if (GSManager.getInstance().getConfig() != null) {
            tintColor = GSManager.getInstance().getConfig().getTintColor();
        }
        final TextView close = view.findViewById(R.id.close_btn);
        close.setTextColor(tintColor);
        close.setOnClickListener(v -> dismiss());

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutMgr = new LinearLayoutManager(getContext());
        layoutMgr.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutMgr);
        // Fixed size is allowed because the adapter's row count does not change after it is built.
        recyclerView.setHasFixedSize(true);

        // A new adapter is built each time the view is created, so the channel list reflects the
        // configuration at that moment.
        PushChannelSelectAdapter adapter = new PushChannelSelectAdapter();
        recyclerView.setAdapter(adapter);

    }
}
