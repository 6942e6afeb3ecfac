/*
 * Binds each RecyclerView row to the track at the same position of a Playlist; with a null
 * playlist there are no rows. A row's status line joins a playback word, shown only for the
 * playlist's current index and chosen from its state, with a cache word looked up in the shared
 * download cache map. Taps go to the ItemClickListener. Long presses build the track's context
 * menu from the cache and playback state, with the row position as each entry's item id and one of
 * the groups 11 to 19 as its action, then hand the menu to the ContextMenuCreator.
 */
package com.lordezo.nabulsi;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist: its title and description, whether it is the current or playing
 * track and what the download cache holds of it. A tap selects the track; a long press opens its
 * context menu, with the cache and playback groups 11-19 before the screen's own.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuCreator {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A replaced playlist can differ in size and order, so every row is rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Hidden on null or empty, so a track without a description takes no space in the row.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        String status = "";
        // Only the current track gets a playback word; for it, any state other than Playing,
        // Paused and Preparing, such as Stopped, shows the plain current word.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.state) {
                case Playing:
                    status = context.getString(R.string.row_playing);
                    break;
                case Paused:
                    status = context.getString(R.string.row_paused);
                    break;
                case Preparing:
                    status = context.getString(R.string.row_preparing);
                    break;
                default:
                    status = context.getString(R.string.row_current);
            }
        }
        int cacheMark = cacheMark(item);
        // The middle dot is added only when both words exist. For example, a paused current track
        // that is downloaded shows the paused word, the dot, then the downloaded word.
        if (cacheMark != 0) status += (status.isEmpty() ? "" : " · ") + context.getString(cacheMark);
        holder.status.setText(status);
        holder.status.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Without a loaded cache map, CacheItem.getNullCopy() is used, so callers read its cached
        // and state fields as they would for any track.
        return cache != null ? cache.getCacheItem(item.uri) : CacheItem.getNullCopy();
    }

    /** The row's word for what the cache holds of the track, 0 for nothing. */
    private static int cacheMark(AudioItem item) {
        CacheItem cached = cacheItem(item);
        // A downloaded file takes precedence over any download state the entry still records.
        if (cached.cached) return R.string.row_downloaded;
        switch (cached.state) {
            case QUEUED:
                return R.string.row_queued;
            case DOWNLOADING:
                return R.string.row_downloading;
            case ERROR:
                return R.string.row_download_failed;
            default:
                return 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title, description, status;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, not captured at bind time, because the holder is
            // reused for other rows.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            if (item == null) return;
            // Cache entries: cancel while queued or downloading, delete once downloaded, otherwise
            // download-and-play plus download.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                CacheItem cached = cacheItem(item);
                if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Traced: another track while one plays gets 15 (play now); with nothing playing, any
            // track gets 14. The current playing track gets 16, 17 and 18. The current paused
            // track gets 14, 17 and 18.
            boolean current = playlist.isCurrentIndex(position);
            boolean playing = playlist.state == AudioService.PlaybackState.Playing;
            boolean active = current && (playing || playlist.state == AudioService.PlaybackState.Paused);
            if (!current && playing) menu.add(15, position, 0, R.string.audio_context_menu_play_now);
            else if (!(current && playing)) menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (current && playing) menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (active) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            // Runs last, so the screen's own entries follow these groups.
            menuCreator.onTrackContextMenu(menu, position);
        }
    }
}
