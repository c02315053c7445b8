/*
 * Binds each Playlist item to a row of the given layout for a RecyclerView. Rows created in
 * onCreateViewHolder forward clicks and context-menu requests to the two listeners with the row's
 * position at the time of the event, while onBindViewHolder fills the texts, the bold current
 * title, the play or pause icon and a download label read from the audio cache. setPlaylist swaps
 * the data and redraws every row; with no playlist the list is empty.
 */
package com.pelvitix.mckekeloffline;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: its title and description, the current row marked with the player
 * state, and the download state of the item in the shared cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The position comes from getAdapterPosition and can be RecyclerView.NO_POSITION, which
     * Playlist.getItem maps to null.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    // Fills the context menu of a long-pressed row.
    public interface ItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the row's views up once so binding does not search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;
        final TextView cacheState;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.item_title);
            description = (TextView) row.findViewById(R.id.item_description);
            state = (ImageView) row.findViewById(R.id.item_state);
            cacheState = (TextView) row.findViewById(R.id.item_cache_state);
        }
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which getItemCount reports as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, ItemClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    // The item at a position, or null for a bad position.
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(activity).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        // The listeners ask the holder for its position when the event happens instead of
        // capturing one, so a recycled or moved row reports where it is now.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A position outside the playlist leaves the row as it was last bound.
        if(item == null) {
            return;
        }

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE removes the description's space, so rows without one are shorter.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);

        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Only the current row gets a state; Preparing shows the same play icon as Playing.
        AudioService.PlayerState state = current ? playlist.playerState : null;
        if(state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if(state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles line up whether or not a row is current.
            holder.state.setVisibility(View.INVISIBLE);
        }

        holder.cacheState.setText(getCacheStateText(item));
    }

    // The download state of the item in the cache file the screens share.
    private String getCacheStateText(AudioItem item) {
        // Always the cache stored under "audio_cache.dat"; without that cache or an entry for the
        // uri the label is empty.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if(cache == null || !cache.hasItem(item.uri)) {
            return "";
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        // A downloaded entry shows as downloaded whatever its status; QUEUED and DOWNLOADING both
        // read as downloading, and any other status shows nothing.
        if(cacheItem.downloaded) {
            return activity.getString(R.string.status_downloaded);
        }
        if(cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            return activity.getString(R.string.status_downloading);
        }
        return "";
    }
}
