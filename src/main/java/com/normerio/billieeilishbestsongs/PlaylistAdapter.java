/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read the playlist field,
 * which setPlaylist can swap at any time. Each TrackViewHolder hands taps and long presses back to
 * the two listeners given at construction, passing the row's adapter position. The caller chooses
 * the row layout through rowLayoutResId, and that layout must contain row_title and
 * row_description views. A null playlist shows as an empty list.
 */
package com.normerio.billieeilishbestsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist, one row each with title and description. The current track's
 * row is drawn activated. A tap plays the track through TrackClickListener, and a long press opens
 * a context menu that TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int pos);
    }

    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int pos);
    }

    /**
     * The listeners get the row's adapter position, RecyclerView.NO_POSITION while it is unknown.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // Both views are looked up once per holder, so binding does not search the view tree
            // again on every scroll.
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition already counts inserts and removals that were notified, so the
            // listener gets the position in the current playlist even for a row bound before the
            // change.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * The list then draws this instance, which the service may be updating.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged makes the list rebind every visible row, so the activated mark
        // follows the new playlist's current track too.
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or when pos is out of range.
     */
    public AudioItem getItem(int pos) {
        return (playlist != null) ? playlist.getItem(pos) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the parent supplies only the layout params and RecyclerView
        // attaches the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int pos) {
        // RecyclerView asks only for positions below getItemCount, which is 0 while playlist is
        // null, so playlist is set whenever this runs.
        AudioItem item = playlist.getItem(pos);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind because a recycled row keeps the activated state of the track it
        // showed before.
        holder.itemView.setActivated(playlist.isCurrent(pos));
    }
}
