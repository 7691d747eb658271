/*
 * Binds a Playlist to RecyclerView rows. Each row shows the item's title, or a placeholder when it
 * has none, and an indicator that is visible only on the playlist's current index. Taps and
 * long-press menus are resolved to the row's adapter position and handed to the screen's
 * listeners. After the screen adds its own context entries, addTrackEntries appends the play and
 * download entries, each tagged with a group constant and with the position as item id.
 */
package com.cyvalor.goodapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The screens' track list: a row per playlist item showing its title, the current one marked, each with its context menu. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    // Context-menu groups; the screens' onContextItemSelected acts on each, with the row's position as the item id.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_START = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the count and lookups then treat the list as empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new list may differ anywhere.
        notifyDataSetChanged();
    }

    /** The item at that position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView attaches the row itself; rowLayout must
        // contain R.id.row_title and R.id.row_current.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // Null and empty titles both show the placeholder string.
        if (title == null || title.length() == 0) {
            holder.title.setText(R.string.track_has_no_title);
        } else {
            holder.title.setText(title);
        }
        // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same layout
        // whether or not they are current.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds the player and download entries of the row at that position: play on every row; pause,
     * stop and play from start on the current one; the download entries on items that can be
     * downloaded (not live streams).
     */
    void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // When no item is found for the position, the menu gets no track entries at all.
            return;
        }
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        // A long press on row 3 while row 3 is current offers Play, Pause, Stop and Play from
        // start; any other row offers only Play.
        if (playlist.isCurrentIndex(position)) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
        }
        // isCacheable holds only for FILE items with an http or https URI, so assets and live
        // streams get no download entries.
        if (item.isCacheable()) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View current;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            current = row.findViewById(R.id.row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current place, which can differ from the bound
            // position after inserts or removals. NO_POSITION, reported while a layout update is
            // pending, is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The screen's entries are added first, so they appear above the track entries.
                contextMenuListener.onItemContextMenu(menu, position);
                addTrackEntries(menu, position);
            }
        }
    }
}
