/*
 * Feeds a ListView with two kinds of Item rows, each inflated from its own layout.
 * getViewTypeCount and getItemViewType keep recycled views apart by kind. Because of that, getView
 * can reuse convertView without checking which layout it holds. Disabled section rows leave only
 * entry rows clickable.
 */
package ch.talnofen.tm.androidtimerecorder.util.sectionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.R;

import java.util.ArrayList;

/**
 * Shows section rows and entry rows in one list. Section rows are disabled, so a dialog using this
 * adapter only reports clicks on entry rows.
 */
public class EntryAdapter extends ArrayAdapter<Item> {

    private static final int VIEW_TYPE_SECTION = 0;
    private static final int VIEW_TYPE_ENTRY = 1;

    private final LayoutInflater layoutInflater;

    /**
     * The layout resource is 0 because getView inflates each row itself and never uses
     * ArrayAdapter's default view.
     */
    public EntryAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two constants above; ListView recycles views per type, so the convertView
        // passed to getView always has the layout of the row's kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isSection() ? VIEW_TYPE_SECTION : VIEW_TYPE_ENTRY;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        View view = convertView;
        TextView title;
        TextView subtitle;
        if (item.isSection()) {
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_section, parent, false);
            }
            title = view.findViewById(R.id.list_item_section_title);
            subtitle = view.findViewById(R.id.list_item_section_subtitle);
        } else {
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item_entry, parent, false);
            }
            title = view.findViewById(R.id.list_item_entry_title);
            subtitle = view.findViewById(R.id.list_item_entry_subtitle);
        }

        title.setText(item.getTitle());
        subtitle.setText(item.getSubtitle());
        // A null or empty subtitle is hidden, so the row shows no empty second line.
        subtitle.setVisibility(item.getSubtitle() == null || item.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);
        // A drawable id of 0 means no icon on the left of the title.
        title.setCompoundDrawablesWithIntrinsicBounds(item.getDrawableId(), 0, 0, 0);
        // A minimum height of 0 lets the row take the height of its content.
        view.setMinimumHeight(item.getMinimumHeight());

        return view;
    }
}
