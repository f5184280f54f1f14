/*
 * Shows one list row per group name string, inflating a single row layout and reusing recycled
 * rows through a holder kept in each view's tag. Observers are only stored in a list, and every
 * row reports itself disabled.
 */
package lorriza.apps.attendance.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.R;

public class GroupAdapter implements ListAdapter {

	private Context context;
    private final List<DataSetObserver> observers = new ArrayList<>();
	private List<String> items = new ArrayList<>();
	private int layoutResId = R.layout.group_item;

    public GroupAdapter(Context context, List<String> items)
    {
        this.context = context;
        // The caller's list is kept as given, not copied, so later changes to it appear when rows
        // are next drawn.
        this.items = items;
    }

	public List<String> getItems() {
        return this.items;
    }

	public int getCount() {
		return items.size();
	}

	public Object getItem(int i) {
		return items.get(i);
	}
	
	public long getItemId(int i) {
		return 0;
	}
	
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * A null view is inflated without attaching it to the parent, and its label is cached in a
	 * holder; a recycled view only gets new text.
	 */
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder viewHolder;
		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, viewgroup, false);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) view.findViewById(R.id.textViewAdapterItem);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		String group = items.get(position);
		viewHolder.label.setText(group);
		return view;
	}
	
	public int getViewTypeCount() {
		return 1;
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	public boolean isEmpty() {
		return items.size() == 0;
	}
	
	public void registerDataSetObserver(DataSetObserver datasetobserver) {
        observers.add(datasetobserver);
	}
	
	public void unregisterDataSetObserver(DataSetObserver datasetobserver) {
		observers.remove(datasetobserver);
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * False for every position, so rows can't be selected or clicked.
	 */
	public boolean isEnabled(int i) {
		return false; 
	}

    static class ViewHolder {
        TextView label;
    }
}
