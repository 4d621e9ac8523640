/*
 * Lists the visible push channels from the active configuration, each as a name with a switch
 * showing whether the user is subscribed. Turning a switch subscribes to or unsubscribes from that
 * channel through the subscription manager right away. The switch state is read from the manager
 * each time a row is bound, so the manager, not the adapter, holds the subscription state.
 */
package com.syvalia.glossyshell.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvalia.glossyshell.R;
import com.syvalia.glossyshell.gsmanager.GSChannelConfig;
import com.syvalia.glossyshell.gsmanager.GSConfig;
import com.syvalia.glossyshell.gsmanager.GSManager;
import com.syvalia.glossyshell.gspush.GSPushChannelsSubcriptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is untyped, so onBindViewHolder receives the base holder type and must check and
 * cast it before use.
 */
public class PushChannelSelectAdapter extends RecyclerView.Adapter {

    private List<GSChannelConfig> mPushChannelConfigs = new ArrayList<>();

    public PushChannelSelectAdapter() {
        // The list is filled once here; channels activated later do not appear until a new adapter
        // is built. A missing config or a null list leaves the adapter empty.
        GSConfig config = GSManager.getInstance().getConfig();
        List<GSChannelConfig> channels = config != null ? config.getActiveChannelConfigs() : null;
        if (channels != null) {
            for (GSChannelConfig channel : channels) {
                // Channels flagged as hidden from the user are still active but get no row, so the
                // user cannot change their subscription here.
                if (!channel.isHiddenFromUser()) {
                    mPushChannelConfigs.add(channel);
                }
            }
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.push_channel_select_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {

        // The position is an index into the filtered list, not into the full set of active
        // channels.
        GSChannelConfig channel = mPushChannelConfigs.get(position);
        if (channel == null || !(h instanceof ViewHolder)) {
            return;
        }

        ViewHolder holder = (ViewHolder) h;

        holder.tvName.setText(channel.getName());
        // The listener from the previous binding of this recycled view is removed first, so setting
        // the state does not subscribe or unsubscribe that other channel.
        holder.swChannel.setOnCheckedChangeListener(null);
        holder.swChannel.setChecked(GSPushChannelsSubcriptionManager.getInstance().isSubscribedToPushChannelWithId(channel.getId()));
        // The listener captures this row's channel, so each rebinding installs a new listener tied
        // to the channel now shown.
        holder.swChannel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle takes effect at once; there is no confirm or undo step in this
                // list.
                if (isChecked) {
                    GSPushChannelsSubcriptionManager.getInstance().subscribeToPushChannelWithId(channel.getId());
                }
                else {
                    GSPushChannelsSubcriptionManager.getInstance().unsubscribeFromPushChannelWithId(channel.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is the number of visible channels captured in the constructor, for example
        // three active channels with one hidden gives two rows.
        if (mPushChannelConfigs != null) {
            return mPushChannelConfigs.size();
        }

        return 0;
    }

    /**
     * Looks up the name label and switch once per inflated row, so binding only sets values on
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        Switch swChannel;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            swChannel = itemView.findViewById(R.id.sw_channel);
        }
    }
}
