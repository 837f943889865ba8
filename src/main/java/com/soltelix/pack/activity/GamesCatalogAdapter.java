/*
 * Fills one two-line list row per game for the catalogue, with the game's display name on the
 * first line and its price in dollars on the second, reusing the recycled row when the list passes
 * one in.
 */
package com.soltelix.pack.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltelix.pack.data.GamehubData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * The catalogue step's rows: each game's name and price in US dollars.
 */
class GamesCatalogAdapter extends ArrayAdapter<GamehubData.Game> {

    /**
     * One formatter per adapter, fixed to Locale.US so that a price of 2.99 reads "$2.99" whatever
     * the device locale is.
     */
    private final NumberFormat currencyInstance = DecimalFormat.getCurrencyInstance(Locale.US);

    public GamesCatalogAdapter(Context context, List<GamehubData.Game> games) {
        // The resource id is 0 because getView inflates its own row layout instead of letting
        // ArrayAdapter do it.
        super(context, 0, games);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Passing a null parent skips the list's layout params, and the built-in two-line
            // layout still gives the text1 and text2 views read below.
            view = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
        }
        GamehubData.Game game = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(game.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(currencyInstance.format(game.getPrice()));
        return view;
    }
}
