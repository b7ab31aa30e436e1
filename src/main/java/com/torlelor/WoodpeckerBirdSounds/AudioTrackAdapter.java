/*
 * A RecyclerView adapter that shows each track of a Playlist as a row of title and description,
 * and draws the playlist's current index bold and activated. It reads the playlist directly on
 * every bind, so a replacement playlist has to come through setPlaylist, which redraws every row.
 * Tap and long-press handlers are attached once per holder in onCreateViewHolder and pass the
 * holder's position to the two callbacks given at construction.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description; the current item is marked.
 * A tap reports the row to the click listener, and a long press opens the row's context menu,
 * whose items reach the activity's onContextItemSelected.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.ViewHolder> {

    /**
     * Receives the row's adapter position as read at the moment of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the given menu for the row at position when that row is long-pressed.
     */
    public interface ContextMenuProvider {
        void buildContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds both text views once per inflated row, so a bind only has to set their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.audio_track_title);
            descriptionView = (TextView) itemView.findViewById(R.id.audio_track_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuProvider contextMenuProvider;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioTrackAdapter(Context context, OnItemClickListener clickListener,
        ContextMenuProvider contextMenuProvider, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuProvider = contextMenuProvider;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, because the old and new lists are not compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null.
     */
    public Object getItem(int position) {
        // Indices outside the list also give null, through Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the layout's parameters apply.
        final ViewHolder holder = new ViewHolder(
            inflater.inflate(R.layout.audio_track_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when tapped rather than fixed at bind time, so a row that
                // has moved since binding reports its present index.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu is shown through the view's own context menu, so its items go to the
        // activity's onContextItemSelected
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuProvider.buildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called only for positions below getItemCount, so the playlist is non-null here and the
        // item exists.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.titleView.setText(item.title);
        // A null family keeps the TextView's typeface and changes only its style; NORMAL must be
        // set explicitly because a recycled holder may still be bold from an earlier row.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
    }
}
