/*
 * Shows history entries in a RecyclerView, one inflated row per entry with its update time and
 * message. The constructor stores the given context and list, and rows are inflated with that
 * context. A listener set later receives clicks from a row or its out-info view, along with the
 * row's position.
 */
package com.sl.tj.gaohebeivoice.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sl.tj.gaohebeivoice.Data.HistoryInfoModel;
import com.sl.tj.gaohebeivoice.R;

import java.util.List;

import unnamed.OnItemClickListener;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {
    public List<HistoryInfoModel> historyList;
    public Context context;
    public OnItemClickListener listener;
    public HistoryListAdapter(Context context, List<HistoryInfoModel> data) {
        this.context = context;
        this.historyList = data;
    }
    /**
     * This may be called after construction. Until it is called, or if it is given null, clicks
     * are ignored because each click handler checks for null.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;
        public TextView outInfoView;
        public TextView infoView;
        public HistoryViewHolder(View itemView) {
            super(itemView);
            timeView = itemView.findViewById(R.id.tv_time_show);
            outInfoView = itemView.findViewById(R.id.tv_out_info);
            infoView = itemView.findViewById(R.id.tv_info_show);
        }
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return (historyList == null || historyList.isEmpty()) ? 0 : historyList.size();
    }
    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history_list_show, parent, false));
    }
    @Override
    public void onBindViewHolder(HistoryViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Every T in the stored time becomes a space, so a date and time joined by T display with
        // a space between them.
        holder.timeView.setText(historyList.get(position).getTime_updated().replace("T", " "));
        holder.infoView.setText(historyList.get(position).getMessage());
        // Both handlers capture this bind's position. The row click reports infoView, while the
        // out-info click reports outInfoView.
        holder.outInfoView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.outInfoView, position, holder.outInfoView);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.infoView, position, holder.infoView);
            }
        });
    }
}
