/*
 * Lists, for a ListView, the files in one directory whose names end in atb or atz. Count, items
 * and rows each re-read the directory, so the list follows the files on disk. deleteBackup and
 * refresh notify the registered observers so the list redraws.
 */
package lorriza.apps.attendance.adapters;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.R;

public class BackupListAdapter implements ListAdapter
{

	private final List<DataSetObserver> listeners = new ArrayList<>();
	private final Activity activity;
	private final File backupDir;

	public BackupListAdapter (Activity activity, File backupDir) {
		this.backupDir = backupDir;
		this.activity = activity;
	}

	public boolean deleteBackup (int index)
	{
		File f = (File)getItem(index);
		// Observers are notified even when delete returns false, and that result is passed back to
		// the caller.
		boolean res = f.delete();
		for (DataSetObserver o:listeners) o.onChanged();
		return res;
	}

	public void refresh() {
		for (DataSetObserver o:listeners) o.onChanged();
	}

	private final FilenameFilter backupFilter = new FilenameFilter() {

		public boolean accept(File dir, String name) {
			// Only the end of the name is tested, so a name ending in atb with no dot before it
			// also counts.
			return name.endsWith("atb") || name.endsWith("atz");
		}
	};

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {

		listeners.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		listeners.remove(observer);
	}

	public int getCount() {
		
		// listFiles gives null when the directory cannot be read, for example when it does not
		// exist; that counts as zero backups.
		if (backupDir.listFiles(backupFilter) != null) 
			return backupDir.listFiles(backupFilter).length;
		else
			return 0;
	}

	public Object getItem(int position) {
		// Indexes a fresh listing, so a position stays valid only while the directory contents and
		// listing order are unchanged between calls.
		return backupDir.listFiles(backupFilter)[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (convertView == null) {
			v = activity.getLayoutInflater().inflate(R.layout.backup_item, null);
		} else {
			v = convertView;
		}

		TextView file_name = (TextView) v.findViewById(R.id.backupName);
		file_name.setText(backupDir.listFiles(backupFilter)[position].getName());

		return v;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isEmpty() {
		File[] files = backupDir.listFiles(backupFilter);
		return files == null || files.length == 0;
	}

}
