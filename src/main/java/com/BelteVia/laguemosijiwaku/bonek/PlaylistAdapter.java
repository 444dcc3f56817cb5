/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title and description, and is
 * activated when its index is the playlist's current one. Rows are inflated once per holder in
 * onCreateViewHolder, where the tap and context-menu handlers are attached. Those handlers read
 * the holder's adapter position when the event happens, not when the row was bound, so a row that
 * has moved reports its present index. setPlaylist swaps the data and redraws every row, and a
 * null playlist yields zero rows.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, each row with its title and description; the current track's row is
 * activated. A tap plays a row, and a long press raises the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // The row layout must contain views with the platform ids text1 and text2. Otherwise
            // these fields are null and onBindViewHolder throws when it sets their text.
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and in current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null rather than throwing when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time. During a layout change it can be NO_POSITION
                // (-1), and that value is passed to the listener as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activation is set on every bind, so a recycled row that last showed the current track
        // loses its highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
