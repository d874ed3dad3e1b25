/*
 * Turns a Playlist into RecyclerView rows and sends row gestures back as positions. The playlist
 * field is shared by getItemCount, getItem and onBindViewHolder, and a null field reads as an
 * empty list. Binding reads each track through getItem and asks the playlist which index is
 * current to style that row. Each ViewHolder listens to its own row view and passes its adapter
 * position to the click listener or the menu creator. The adapter does not watch the playlist, so
 * setPlaylist must be called after any change.
 */
package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the screen's own row layout (TextViews row_title and
 * row_description), with the current track marked. A tap goes to the ItemClickListener, a long
 * press opens a context menu that the ContextMenuCreator fills; its choices reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * Null shows an empty list; only setPlaylist replaces it, and setPlaylist also refreshes the
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuCreator menuCreator, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another list, or the same one after its contents or current track changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the same Playlist object may have changed its items or its
        // current index.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        // An index outside the playlist gives null, so binding shows a blank row instead of
        // throwing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // findViewById gives null when rowLayout lacks a view, so each TextView is optional.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
            holder.title.setTypeface(Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty or null description is hidden, so the row shrinks to its title.
            holder.description.setVisibility(description == null || description.length() == 0
                    ? View.GONE : View.VISIBLE);
        }
        // Being activated lets a state-list background mark the current row as well as the bold
        // title.
        holder.itemView.setActivated(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes while a row is being removed or before a data change is laid out;
            // such taps are dropped.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuCreator != null && position != RecyclerView.NO_POSITION) {
                menuCreator.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
