/*
 * Builds an alert dialog of news entries. newInstance puts the list and the last date already
 * shown into the fragment's arguments, and onCreateDialog reads them back. It skips entries dated
 * at or before that date and renders the rest as HTML, with each title in bold and each item on
 * its own bulleted line. Because the data lives in the arguments, the dialog can rebuild itself
 * after the fragment is recreated.
 */
package com.soltelix.pack.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

import com.soltelix.pack.R;
import com.soltelix.pack.data.GamehubNews;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the news newer than the last date shown, or all of it when none was shown yet.
 */
public class NewsDialogFragment extends DialogFragment {

    private static final String ARG__NEWS = "news";
    private static final String ARG__LAST_NEWS_DATE = "lastNewsDate";

    public static NewsDialogFragment newInstance(List<GamehubNews.News> news, String lastNewsDate) {
        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle needs a Serializable value and the List
        // passed in need not be one.
        args.putSerializable(ARG__NEWS, new ArrayList<>(news));
        args.putString(ARG__LAST_NEWS_DATE, lastNewsDate);
        NewsDialogFragment fragment = new NewsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<GamehubNews.News> news = (List<GamehubNews.News>) getArguments().getSerializable(ARG__NEWS);
        String lastNewsDate = getArguments().getString(ARG__LAST_NEWS_DATE);

        StringBuilder text = new StringBuilder();
        for (GamehubNews.News newsItem : news) {
            // Dates are compared as strings, so the filter follows date order only when the
            // strings sort that way. A null lastNewsDate shows every entry, and an entry dated
            // exactly lastNewsDate is skipped.
            if (lastNewsDate != null && newsItem.getDate().compareTo(lastNewsDate) <= 0) continue;

            // The title and items are escaped, so a "<" or "&" in the news shows as typed instead
            // of being read as markup by Html.fromHtml.
            text.append("<b>").append(TextUtils.htmlEncode(newsItem.getTitle())).append("</b><br/>");
            for (String item : newsItem.getItems()) {
                // &#8226; is the bullet character, and each item ends with its own line break.
                text.append("&#8226; ").append(TextUtils.htmlEncode(item)).append("<br/>");
            }
            text.append("<br/>");
        }

        // If every entry was skipped, the text is empty and the dialog shows only its title and OK
        // button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.news_title)
                .setMessage(Html.fromHtml(text.toString()))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
