/*
 * Wraps a base ListAdapter and inserts the header rows given by setSections. Each Section keeps
 * firstPosition, an index in the base adapter, and sectionedPosition, its row in the combined
 * list. Every other call translates a combined position by counting the headers before it, then
 * delegates to the base adapter. Headers get one extra view type after the base adapter's types,
 * and changes in the base adapter are forwarded to this adapter's observers.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows a base adapter's rows with a header row (the section layout, a TextView) before each
 * section's first row. Header rows cannot be clicked; positions are converted back to the base
 * adapter's with sectionedPositionToPosition, and forth with positionToSectionedPosition.
 */
public class BFFSimpleSectionedListAdapter extends BaseAdapter {

    public static class Section {
        /**
         * Index in the base adapter of the section's first row.
         */
        int firstPosition;
        /**
         * Row of the header in the combined list. It is computed by setSections, not by the
         * constructor.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater mInflater;
    private final int mSectionResourceId;
    private final ListAdapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    public BFFSimpleSectionedListAdapter(Context context, int sectionResourceId, ListAdapter baseAdapter) {
        mInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mBaseAdapter = baseAdapter;
        // Forwards the base adapter's change and invalidation events to this adapter's own
        // observers, so the ListView redraws when the base data changes. The sections themselves
        // are not recomputed.
        mBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setSections(Section[] sections) {
        // The array is cloned, but the Section objects inside it are shared with the caller and
        // get their sectionedPosition written.
        mSections = sections.clone();
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition - b.firstPosition;
            }
        });
        for (int i = 0; i < mSections.length; i++) {
            // Each header pushes later rows down by one, so header i sits at firstPosition + i.
            // Sections starting at base 0 and 3 land at rows 0 and 4, giving header, 0, 1, 2,
            // header, 3.
            mSections[i].sectionedPosition = mSections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return ListView.INVALID_POSITION;
        }
        // Subtracts one for every header at or before the row. With headers at rows 0 and 4, row 5
        // passes both and maps to base 3, while row 3 passes one and maps to base 2.
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    public int positionToSectionedPosition(int position) {
        // Adds one for every section starting at or before the base index. With sections at base 0
        // and 3, base 3 becomes row 5.
        int offset = 0;
        for (Section section : mSections) {
            if (section.firstPosition > position) {
                break;
            }
            offset++;
        }
        return position + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return true;
            }
        }
        return false;
    }

    private Section sectionAt(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // Base rows plus one header row per section.
        return mBaseAdapter.getCount() + mSections.length;
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeaderPosition(position) ? sectionAt(position) : mBaseAdapter.getItem(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // A header's id is Integer.MAX_VALUE minus its row; a header at row 4 gets 2147483643.
        return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - position : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // The header type is the last one, numbered after all of the base adapter's types.
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? getViewTypeCount() - 1 : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False so that the ListView asks isEnabled for each row, which keeps headers from being
        // clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeaderPosition(position) && mBaseAdapter.isEnabled(sectionedPositionToPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = sectionAt(position);
        if (section == null) {
            return mBaseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
        }
        // The ListView recycles views by view type, so a convertView passed in for a header row
        // came from a header and the TextView cast holds.
        TextView header = (TextView) (convertView != null ? convertView : mInflater.inflate(mSectionResourceId, parent, false));
        header.setText(section.title);
        return header;
    }
}
