/*
 * Adapts a Playlist to a RecyclerView: each row is inflated from the layout id given at
 * construction and bound from the playlist's AudioItem at that position. Taps and long presses are
 * sent back to the two listeners through each row's holder. The current index and playbackState
 * are read only at bind time, so the marker moves only when rows are rebound, for example through
 * setPlaylist. getItemCount and getItem treat a null playlist as empty, which keeps
 * onBindViewHolder from being reached without one.
 */
package com.mivorio.dev288282.app335976;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the station's row layout. The current track's row is marked, with
 * a pause sign while paused and a play sign otherwise, unless playback has stopped. A tap on a
 * row goes to the OnTrackClickListener, a long press opens the context menu that the
 * OnItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must hold views with the ids audio_row_title,
     * audio_row_description and audio_row_state, which the holder looks up.
     */
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, order and current track;
        // passing null empties the list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set; otherwise the position is handed straight to
        // Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides its view with GONE, so the row shrinks to the title
        // alone.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        // Example: the current index with Paused gives an activated row with the pause icon; the
        // same index with Stopped or a null state counts as not current and is bound like any
        // other row.
        boolean current = playlist.isCurrentIndex(position) && playlist.playbackState != null
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        // Set on every bind, false included, because holders are recycled and would otherwise keep
        // the mark of an earlier row.
        holder.itemView.setActivated(current);
        if (current) {
            holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row is current.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the three row views once per inflated row and registers itself as the row's click
     * and context menu listener, so both events reach the adapter's listeners with the row's
     * position.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            state = (ImageView) row.findViewById(R.id.audio_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so it reflects moves and inserts made since
            // the row was bound.
            trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
