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

import com.google.gdata.data.spreadsheet.WorksheetEntry;

import lorriza.apps.attendance.R;

/**
 * Shows worksheets filtered by their titles. filteredGroups holds the visible subset of
 * groups.
 */
public class GroupListAdapter implements ListAdapter {
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private List<WorksheetEntry> groups = null;
    private List<WorksheetEntry> filteredGroups = new ArrayList<WorksheetEntry>();
    private String filter = "";
    private int layoutResId;
    private Context context;

    public GroupListAdapter(Context context, List<WorksheetEntry> groups) {
        this.layoutResId = R.layout.group_item;
        this.context = context;
        this.groups = groups;
        // Starts unfiltered. The given list is kept by reference, so later changes to it only show
        // after setFilter.
        filteredGroups.addAll(groups);
    }
    
    /**
     * An empty filter matches everything; otherwise the match is a case-sensitive substring test.
     */
    private boolean matchesFilter (String name) {
    	if (filter.length() > 0 ) {
    		return name.contains(filter);
    	}
    	return true;
    }
    
    /**
     * Rebuilds the visible subset from the full list on every change, then tells observers to
     * redraw.
     */
    private void applyFilter () {
    	filteredGroups.clear();
    	for (WorksheetEntry group:groups) {
    		if (matchesFilter(group.getTitle().getPlainText())) filteredGroups.add(group);
    	}
    	for (DataSetObserver o:observers) o.onChanged();
    }
    
    public void setFilter (String filter) {
    	this.filter = filter;
    	applyFilter ();
    }
    
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public int getCount() {
        return filteredGroups.size();
    }

    @Override
    public Object getItem(int index) {
        return filteredGroups.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, final ViewGroup parent) {
        GroupViewHolder holder; // to reference the child views for later actions

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it twice.
            convertView = inflater.inflate(layoutResId, parent, false);
            // cache view fields into the holder
            holder = new GroupViewHolder();
            // group_item must contain textViewAdapterItem, or binding a row throws.
            holder.label = (TextView) convertView.findViewById(R.id.textViewAdapterItem);
            // associate the holder with the view for later lookup
            convertView.setTag(holder);
        } else {
            // view already exists, get the holder instance from the view
            holder = (GroupViewHolder) convertView.getTag();
        }

        // Lookup view for data population
        final WorksheetEntry item = filteredGroups.get(index);
        // Populate the data into the template view using the data object
        holder.label.setText(item.getTitle().getPlainText());
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return filteredGroups.size() == 0;
    }
    
    // View lookup cache
    static class GroupViewHolder {
        /**
         * Filled once per inflated row, so rebinding a recycled view needs no lookup.
         */
        TextView label;
    }

}
