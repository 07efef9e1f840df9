/*
 * Backs the history RecyclerView with the caller's list of AccessToken entries. Each row is
 * inflated from history_list_item, and its site and timestamp views are filled from the entry at
 * that position. removeItem drops an entry from that same list and tells the RecyclerView so that
 * it removes the row.
 */
package com.raltevio.infotheme.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltevio.infotheme.R;

import java.util.List;

/** The login history list: one row a stored entry, with its site and time. */
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.MyViewHolder> {
    private final Context context;
    private final List<AccessToken> list;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView site, timestamp;

        public MyViewHolder(View view) {
            super(view);
            site = view.findViewById(R.id.site);
            timestamp = view.findViewById(R.id.timestamp);
        }
    }

    public HistoryListAdapter(Context context, List<AccessToken> list) {
        this.context = context;
        // The list is held, not copied, so the caller and this adapter share it, and changes the
        // caller makes show only after a notify call.
        this.list = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        AccessToken item = list.get(position);
        holder.site.setText(item.getSite());
        holder.timestamp.setText(item.getTimestamp());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void removeItem(int position) {
        // The list shrinks before the notify call, so getItemCount already gives the new size when
        // RecyclerView asks. A position outside the list throws.
        list.remove(position);
        notifyItemRemoved(position);
    }
}
