/*
 * Binds the installed games into a RecyclerView, one item per game showing its icon and display
 * name. The list comes from the GamehubData singleton, read once in the constructor and again
 * whenever onDataSetChanged is called. Each view holder remembers the game it last bound, so a tap
 * on an item sends that game to the Callbacks passed to the constructor.
 */
package com.soltelix.pack.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltelix.pack.R;
import com.soltelix.pack.data.GamehubData;

import java.util.List;

/**
 * The child mode's grid: the installed games only, icon and name. Tapping one hands it to the
 * callbacks.
 */
class GamesChildAdapter extends RecyclerView.Adapter<GamesChildAdapter.GameViewHolder> {

    /**
     * Receives the game whose item was tapped, on the main thread from the item's click listener.
     */
    public interface Callbacks {
        void onClick(GamehubData.Game game);
    }

    private final LayoutInflater inflater;
    private final Callbacks callbacks;
    /**
     * Not final because onDataSetChanged swaps in a fresh list, and the item count and positions
     * come from whichever list is current.
     */
    private List<GamehubData.Game> games;

    public GamesChildAdapter(Context context, Callbacks callbacks) {
        this.inflater = LayoutInflater.from(context);
        this.callbacks = callbacks;
        this.games = GamehubData.getInstance().getInstalledGames();
    }

    /**
     * Reads the installed games again, after the installed packages changed.
     */
    public void onDataSetChanged() {
        games = GamehubData.getInstance().getInstalledGames();
        // Every item is redrawn because the new list may differ at any position, not only in
        // length.
        notifyDataSetChanged();
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GameViewHolder(inflater.inflate(R.layout.list_item_game_child, parent, false));
    }

    @Override
    public void onBindViewHolder(GameViewHolder holder, int position) {
        GamehubData.Game game = games.get(position);
        // Stored on the holder because its click listener is set once, and it must report the game
        // now shown, not the one first bound to a recycled holder.
        holder.game = game;
        // Icon loading is shared with GamesAdapter, so both adapters show icons the same way.
        GamesAdapter.displayIcon(holder.iconView, game);
        holder.nameView.setText(game.getDisplayName());
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    class GameViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView iconView;
        private final TextView nameView;
        private GamehubData.Game game;

        GameViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            // The holder is its own listener, so each item view gets exactly one listener for its
            // lifetime.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            callbacks.onClick(game);
        }
    }
}
