/*
 * Backs a list of games grouped under category headers, using two row types. Header rows show a
 * category name; game rows show an icon, a name, and play, install or uninstall buttons chosen
 * from the installed state. The items are built once from GamehubData when the adapter is created.
 * setPositionWithPackage scrolls to the game matching a package and blinks its row at once if it
 * is visible. Otherwise it stores the position, so getView blinks the row when it is next bound.
 */
package com.soltelix.pack.activity;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltelix.pack.R;
import com.soltelix.pack.data.GamehubData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GamesAdapter extends ArrayAdapter<Object> {

    private static final int VIEW_TYPE_GAME_CATEGORY = 0;
    private static final int VIEW_TYPE_GAME = 1;

    /**
     * -1 means no blink is pending; the value is cleared whenever a blink starts.
     */
    private int pendingViewPositionToAnimateBlink = -1;

    public static class GameCategory {
        private final int index;
        private final String name;

        public GameCategory(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }
    }

    public GamesAdapter(Context context) {
        super(context, 0, groupGamesByCategories());
    }

    private static List<Object> groupGamesByCategories() {
        List<GamehubData.Game> originalGames = GamehubData.getInstance().getGames();
        List<Object> games;
        if (originalGames.isEmpty()) {
            games = Collections.emptyList();
        } else {
            games = new ArrayList<>();
            int categoryIndex, lastCategoryIndex = -1;
            for (GamehubData.Game game : originalGames) {
                categoryIndex = game.getCategoryIndex();
                // A header is added whenever the category index differs from the previous game's,
                // so the list assumes games arrive grouped by category. Category indices 1,1,2,1
                // give header 1, two games, header 2, one game, then header 1 again.
                if (categoryIndex != lastCategoryIndex) {
                    lastCategoryIndex = categoryIndex;
                    String categoryName = game.getCategoryName();
                    games.add(new GameCategory(categoryIndex, categoryName));
                }
                games.add(game);
            }
        }
        return games;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep header rows and game rows in separate recycling pools, so a non-null
        // convertView always matches the row's type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof GameCategory ?
                VIEW_TYPE_GAME_CATEGORY :
                VIEW_TYPE_GAME;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int itemViewType = getItemViewType(position);
        if (itemViewType == VIEW_TYPE_GAME_CATEGORY) {
            if (view == null) {
                view = View.inflate(getContext(), R.layout.list_item_game_category, null);
                view.setTag(new GameCategoryViewHolder(view));
            }

            GameCategory gameCategory = (GameCategory) getItem(position);
            GameCategoryViewHolder viewHolder = (GameCategoryViewHolder) view.getTag();
            viewHolder.update(gameCategory);
        } else if (itemViewType == VIEW_TYPE_GAME) {
            if (view == null) {
                view = View.inflate(getContext(), R.layout.list_item_game, null);
                view.setTag(new GameViewHolder(view));
            }

            GamehubData.Game game = (GamehubData.Game) getItem(position);
            GamehubData.GameState gameState = GamehubData.getInstance().getGameState(game);

            GameViewHolder viewHolder = (GameViewHolder) view.getTag();
            viewHolder.update(game, gameState);
        }

        // A blink deferred by setPositionWithPackage runs here once its row is bound.
        if (position == pendingViewPositionToAnimateBlink) {
            animateViewBlink(view);
        }

        return view;
    }

    public void setPositionWithPackage(ListView listView, String packageName) {
        int position = -1;
        // A game matches on either its original or its Aio package, and the last match wins. With
        // no match, the position stays -1.
        for (int i = 0; i < getCount(); i++) {
            Object item = getItem(i);
            if (item instanceof GamehubData.Game) {
                GamehubData.Game game = (GamehubData.Game) item;
                if (game.getOriginalPackage().equals(packageName) ||
                        game.getAioPackage().equals(packageName)) {
                    position = i;
                }
            }
        }

        listView.setSelection(position);
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int visibleCount = listView.getChildCount();
        int lastVisiblePosition = firstVisiblePosition + visibleCount - 1;
        // Visible rows are children offset by the first visible position, so position 12 with the
        // first visible row at 10 is child 2.
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            int index = position - firstVisiblePosition;
            View view = listView.getChildAt(index);
            animateViewBlink(view);
        } else {
            pendingViewPositionToAnimateBlink = position;
        }
    }

    public void clearPositionWithPackage() {
        pendingViewPositionToAnimateBlink = -1;
    }

    private void animateViewBlink(View view) {
        // Clears the pending position first, so the row blinks once and not again when it is
        // rebound. Only game rows carry a GameViewHolder tag.
        clearPositionWithPackage();
        GameViewHolder viewHolder = (GameViewHolder) view.getTag();
        viewHolder.animateBlink();
    }

    static void displayIcon(ImageView iconView, GamehubData.Game game) {
        Context context = iconView.getContext();
        // Looks for a bundled drawable named after the icon; 0 means there is none, and the image
        // is then loaded remotely by that name with a .png suffix.
        int id = context.getResources().getIdentifier(game.getIcon(), "drawable", context.getPackageName());
        if (id != 0) {
            iconView.setImageResource(id);
        } else {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage("https://cdn.example/icons/" + game.getIcon() + ".png", iconView);
        }
    }

    private class GameCategoryViewHolder {
        private final TextView nameView;

        public GameCategoryViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.name);
        }

        public void update(GameCategory gameCategory) {
            nameView.setText(gameCategory.getName());
        }
    }

    private class GameViewHolder {
        private final ImageView iconView;
        private final TextView textView;
        private final View playView;
        private final View installView;
        private final View uninstallView;
        private final View backView;

        public GameViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.icon);
            textView = (TextView) view.findViewById(R.id.text);
            playView = view.findViewById(R.id.play);
            installView = view.findViewById(R.id.install);
            uninstallView = view.findViewById(R.id.uninstall);
            backView = view.findViewById(R.id.back);

            // The back view starts fully transparent and only shows during a blink.
            setAlpha(backView, 0f);
        }

        public void update(GamehubData.Game game, GamehubData.GameState gameState) {
            apply(game);
            apply(gameState);
        }

        public void animateBlink() {
            Animation blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
            blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Alpha returns to 0 when the animation ends, so the highlight is gone after
                    // one blink.
                    setAlpha(backView, 0f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The back view is transparent between blinks; the animation only shows while it is not.
            backView.setAlpha(1f);
            backView.startAnimation(blinkAnimation);
        }


        private void setAlpha(View view, float v) {
            // View.setAlpha exists only from Honeycomb on. Older versions get a zero-length
            // fill-after AlphaAnimation that holds the view fully transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setAlpha(v);
            } else {
                AlphaAnimation animation = new AlphaAnimation(0f, 0f);
                animation.setDuration(0);
                animation.setFillAfter(true);
                view.startAnimation(animation);
            }
        }

        private void apply(GamehubData.Game game) {
            displayIcon(iconView, game);

            textView.setText(game.getDisplayName());

            // Each action view carries its game as a tag, so a click handler can tell which game
            // the row shows.
            playView.setTag(game);
            installView.setTag(game);
            uninstallView.setTag(game);
        }

        private void apply(GamehubData.GameState gameState) {
            // Either installed variant counts as installed and shows play and uninstall; otherwise
            // only install is shown.
            if (gameState.isInstalledOriginal() || gameState.isInstalledAio()) {
                playView.setVisibility(View.VISIBLE);
                installView.setVisibility(View.GONE);
                uninstallView.setVisibility(View.VISIBLE);
            } else {
                playView.setVisibility(View.GONE);
                installView.setVisibility(View.VISIBLE);
                uninstallView.setVisibility(View.GONE);
            }
        }
    }
}
