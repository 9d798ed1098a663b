/*
 * Lists the suggestions of one SuggestionGroup as text rows for a ListView. setSuggestions swaps
 * the group and refreshes the list, and positions map directly to indices in the group's
 * suggestion list.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.customer.Suggestion;
import de.rendavia.mticket.model.customer.SuggestionGroup;
import de.rentero.mobile.android.R;

/**
 * Adapter for suggestion list.
 */
public final class SuggestionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private SuggestionGroup suggestions;

    public SuggestionAdapter(Context context, SuggestionGroup suggestions) {
        setSuggestions(suggestions);
        inflater = LayoutInflater.from(context);
    }

    public void setSuggestions(SuggestionGroup suggestions) {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Count and items are read from the current group on every call, so a replaced group shows
        // on the next refresh.
        return suggestions.getSuggestions().size();
    }

    @Override
    public Object getItem(int position) {
        return getSuggestion(position);
    }

    /**
     * Get suggestion at specified position.
     *
     * @param position index of suggestion starting from 0
     * @return the suggestion at the specified position
     */
    public Suggestion getSuggestion(int position) {
        return (Suggestion) suggestions.getSuggestions().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Suggestion suggestion = getSuggestion(position);
        TextView text;
        // A recycled row is reused as the TextView itself, so the root of the suggestion_item
        // layout must be a TextView.
        if (view != null) {
            text = (TextView) view;
        } else {
            text = (TextView) inflater.inflate(R.layout.suggestion_item, parent, false);
        }
        text.setText(suggestion.getText());
        return text;
    }

}
