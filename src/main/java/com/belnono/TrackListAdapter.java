/*
 * Binds a Playlist's items to recycled rows inflated from the layout the caller passes in. Each
 * row gets the item's title, and only the row at the playlist's current index gets a highlight
 * colour and a play, pause or stop icon chosen from playlist.playerState. Taps and context-menu
 * requests on a row go to the two listeners with the row's adapter position, so the owning screen
 * decides what they do. setPlaylist swaps the list and rebinds every row, and with no playlist the
 * adapter reports zero rows.
 */
package com.belnono;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// the rows of a station screen's playlist: title, the current row highlighted with its play state
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

    /**
     * The position comes from getAdapterPosition at tap time, which RecyclerView can report as
     * NO_POSITION for a row that is being removed.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; it may be null, which getItem and getItemCount
     * check.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full data-set change, because the new list can differ in size and current index at
        // every row.
        notifyDataSetChanged();
    }

    // null for a position outside the list or without a list
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item != null ? item.title : null);
        // No null check is needed here: with no playlist getItemCount is 0, so no row gets bound.
        boolean current = playlist.getCurrentIndex() == position;
        // Both branches set the background because rows are recycled, and a reused row that was
        // once current would otherwise keep the highlight.
        row.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
        if (current) {
            switch (playlist.playerState) {
                // Preparing shares the play icon with Playing. Every other state falls to the stop
                // icon.
                case Preparing:
                case Playing:
                    row.state.setImageResource(R.drawable.ic_play_shape);
                    break;
                case Paused:
                    row.state.setImageResource(R.drawable.ic_pause_shape);
                    break;
                default:
                    row.state.setImageResource(R.drawable.ic_stop_shape);
                    break;
            }
            row.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the icon keeps its space in the row.
            row.state.setVisibility(View.INVISIBLE);
        }
    }

    public class Row extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        Row(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            state = itemView.findViewById(R.id.play_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not saved at bind time, so it stays right
            // after rows move.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
