/*
 * Shows a list of HistoryModel entries in a RecyclerView, inflating history_item for each row and
 * copying the entry's coins, info and date at that position into three text views.
 */
package com.drateto.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drateto.app.Model.HistoryModel;
import com.drateto.app.R;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    /**
     * The list is kept by reference, not copied; callers that change it must notify the adapter so
     * getItemCount and binding stay in step.
     */
    private List<HistoryModel> items;

    public HistoryAdapter(List<HistoryModel> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // Coins go into the view with id statusTv rather than a view named for coins.
        holder.statusView.setText(items.get(position).getCoins());
        holder.infoView.setText(items.get(position).getInfo());
        holder.dateView.setText(items.get(position).getDate());
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item, viewGroup, false);
        return new HistoryViewHolder(view);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView dateView,infoView,statusView;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            dateView=itemView.findViewById(R.id.dateTv);
            infoView=itemView.findViewById(R.id.infoTv);
            statusView=itemView.findViewById(R.id.statusTv);
        }
    }
}
