// Stands in for the expandable RecyclerView library the app names: one RecyclerView that shows
// each group row and, under each expanded group, that group's child rows.
package com.levelupstudio.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public class ExpandableRecyclerView extends RecyclerView {
    private final Set<Integer> expanded = new HashSet<>();
    private ExpandableAdapter expandableAdapter;

    /**
     * Group rows and the child rows of expanded groups, flattened into list positions.
     */
    private final RecyclerView.Adapter<c_2> rows = new RecyclerView.Adapter<c_2>() {
        @Override
        public int getItemCount() {
            int count = expandableAdapter.a();
            for (int group : expanded) {
                if (group >= 0 && group < expandableAdapter.a())
                    count += expandableAdapter.a(group);
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int[] row = locate(position);
            return row[1] < 0 ? expandableAdapter.b(row[0]) : expandableAdapter.a(row[0], row[1]);
        }

        @Override
        public c_2 onCreateViewHolder(ViewGroup parent, int viewType) {
            return expandableAdapter.a(parent, viewType);
        }

        @Override
        public void onBindViewHolder(c_2 holder, int position) {
            int[] row = locate(position);
            if (row[1] < 0)
                expandableAdapter.a(holder, row[0]);
            else
                expandableAdapter.a(holder, row[0], row[1]);
        }
    };

    public ExpandableRecyclerView(Context context) {
        super(context);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpandableAdapter(ExpandableAdapter adapter) {
        expandableAdapter = adapter;
        adapter.rows = rows;
        expanded.clear();
        setAdapter(rows);
    }

    // Expands the group: its children are shown under it.
    public void a(int groupPosition) {
        if (expanded.add(groupPosition))
            rows.notifyDataSetChanged();
    }

    // Collapses the group: its children are hidden.
    public void b(int groupPosition) {
        if (expanded.remove(groupPosition))
            rows.notifyDataSetChanged();
    }

    // A tap may be taken while the list is enabled and no row is moving.
    public boolean a() {
        return isEnabled() && !isAnimating();
    }

    /**
     * Returns {group, child} for a list position; child is -1 for the group row itself.
     */
    private int[] locate(int position) {
        int groups = expandableAdapter.a();
        for (int group = 0; group < groups; group++) {
            if (position == 0)
                return new int[]{group, -1};
            position--;
            if (expanded.contains(group)) {
                int children = expandableAdapter.a(group);
                if (position < children)
                    return new int[]{group, position};
                position -= children;
            }
        }
        throw new IndexOutOfBoundsException("No row at this position");
    }

    /**
     * Groups and their children, as the list shows them.
     */
    public static abstract class ExpandableAdapter {
        private RecyclerView.Adapter<c_2> rows;

        // Number of groups.
        public abstract int a();

        // Number of children of the group.
        public abstract int a(int groupPosition);

        protected abstract c_2 a(ViewGroup parent, int viewType);

        // View type of a child row.
        protected abstract int a(int groupPosition, int childPosition);

        protected abstract void a(c_2 holder, int groupPosition);

        protected abstract void a(c_2 holder, int groupPosition, int childPosition);

        // View type of a group row.
        protected abstract int b(int groupPosition);

        // Id of a group (the list keeps no stable ids, so it is not asked for).
        public abstract long c(int groupPosition);

        // The groups or their children changed: the list shows them again.
        public void notifyDataSetChanged() {
            if (rows != null)
                rows.notifyDataSetChanged();
        }
    }

    /**
     * Holder of a group or child row.
     */
    public static class c_2 extends RecyclerView.ViewHolder {
        public c_2(View itemView) {
            super(itemView);
        }
    }
}
