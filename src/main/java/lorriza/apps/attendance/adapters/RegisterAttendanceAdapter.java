/*
 * Supplies the rows for registering attendance at one event: a participant's name, optionally the
 * company and picture, a late checkbox, four status radio buttons and a note button.
 * reloadAttendances reads the event's attendances sorted by name, drops those failing the text
 * filter and notifies observers; setFilter triggers it. getView binds one Attendance per row, and
 * each user change first updates that object and then saves it to AttendanceDatabase on a new
 * thread. Shared preferences, read on each call, pick the row layout and which parts are shown.
 */
package lorriza.apps.attendance.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorvarex.defaults.logging.Logger;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Participation;

public class RegisterAttendanceAdapter implements ListAdapter 
{
	private Activity activity;
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver> ();
	private int eventId;
	private List<Attendance> attendances = new ArrayList<Attendance> ();
	private String filter = "";
	/**
	 * Fetched on first use by the preference helpers below and reused after that.
	 */
	private SharedPreferences preferences;

	public RegisterAttendanceAdapter (Activity activity, int eventId)
	{
		this.activity = activity;
		this.eventId = eventId;

		reloadAttendances();
	}

	/**
	 * Keeps late set only for present attendances. It clears the flag and saves it only if the
	 * flag was set, then unchecks and disables the checkbox when the row has one.
	 */
	private void clearLate (final CheckBox cb, final Attendance ati)
	{
		if (ati.getIsLate())
		{
			ati.setIsLate(false);
			Thread t = new Thread (new Runnable() {
				
				@Override
				public void run() {
					AttendanceDatabase.updateAttendance(ati);
					
				}
			});
			t.start();			
		}

		if (cb != null)
		{
			cb.setChecked(false);
			cb.setEnabled(false);
		}
		
	}

	/**
	 * An empty filter keeps everything; otherwise the test is a case-sensitive substring check, so
	 * filter Ann keeps Anna but drops anna.
	 */
	private boolean isFilteredOut (String str)
	{
		if (filter.length() > 0)
		{
			return !str.contains(filter);
		}
		return false;
	}
	
	private boolean sortByLastName()
	{
		if (preferences == null)
			preferences =  PreferenceManager.getDefaultSharedPreferences (activity);
		return preferences.getBoolean ("preference_key_event_setup_sort_on_last_name", false);
	}	
	
	private boolean hideContactPicture()
	{
		if (preferences == null)
			preferences =  PreferenceManager.getDefaultSharedPreferences (activity);
		return preferences.getBoolean ("hide_contact_pic_in_register_attendance", false);
	}	
	
	private boolean hideIsLateCheckbox()
	{
		if (preferences == null)
			preferences =  PreferenceManager.getDefaultSharedPreferences (activity);
		return preferences.getBoolean ("hide_is_late_checkbox", false);
	}	
	
	private boolean isMinimalistic()
	{
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getBoolean ("minimalistic_view", false);
				
	}
	
	private boolean isShowCompany() {
		if (preferences == null)
			preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getBoolean("preference_key_show_company", true);
	}
	
	/**
	 * Filtering rereads the event's attendances from the database instead of narrowing the current
	 * list, so clearing the filter brings back every row.
	 */
	public void setFilter (String filter)
	{
		this.filter = filter;
		reloadAttendances();		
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
		return attendances.size();
	}

	@Override
	public Object getItem(int index) {
		return attendances.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Ids are the attendance ids, which the adapter reports as stable.
		return attendances.get(index).getId();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int index, View convertView, final ViewGroup parent) {

		View v = null;
		if (convertView == null)
		{
			// The minimalistic layout wins over the no-picture layout when both preferences are
			// on.
			if (isMinimalistic())
			{
				v = activity.getLayoutInflater().inflate(R.layout.register_attendance_item_minimalistic, parent, false);				
			}
			else
			if (hideContactPicture())
			{
				v = activity.getLayoutInflater().inflate(R.layout.register_attendance_item_nopic, parent, false);
			}
			else
					v = activity.getLayoutInflater().inflate(R.layout.register_attendance_item, parent, false);
		} else
		{
			 v = convertView;	
		}
		//Reverify that view fits non-convertview 
		if (isMinimalistic())
		{
			if ( !(v.getId() == R.id.register_attendance_item_minimalistic))
				v = activity.getLayoutInflater().inflate(R.layout.register_attendance_item_minimalistic, parent, false);			
		}
		else if (hideContactPicture())
		{
			if ( !(v.getId() == R.id.register_attendance_item_nopic))
				v = activity.getLayoutInflater().inflate(R.layout.register_attendance_item_nopic, parent, false);
		}
		else if ( !(v.getId() == R.id.register_attendance_item))
		{
			v = activity.getLayoutInflater().inflate(R.layout.register_attendance_item, parent, false);			
		}
		// findViewById returns null when the chosen layout has no such view, which is why later
		// uses of cb check for null.
		final CheckBox cb = (CheckBox)v.findViewById(R.id.checkBoxIsLate);
		if (!isMinimalistic())
		{
			// Listeners are removed before the checked states are set below, so binding a row does
			// not fire handlers that would save a change.
			cb.setOnCheckedChangeListener(null);
			View l = v.findViewById(R.id.textViewIsLate);
			if (hideIsLateCheckbox())
			{
				cb.setVisibility(View.GONE);			
				if (l !=null)
					l.setVisibility(View.GONE);
			}
			else
			{
				cb.setVisibility(View.VISIBLE);							
				if (l !=null)
					l.setVisibility(View.VISIBLE);
			}
		}
		TextView tv = (TextView)v.findViewById(R.id.textViewParticipantNameField);

		final RadioGroup rg = (RadioGroup)v.findViewById(R.id.radioGroup1);
		rg.setOnCheckedChangeListener(null);

		final Attendance attendance = attendances.get(index);
		Participation p = AttendanceDatabase.getParticipation (attendance.getParticipantId());
		
		// A missing participation leaves a blank row with no status or late mark, but the
		// listeners below are still attached.
		if (p == null)
		{
			Logger.log ("Encountered an instance with a participation that does no longer exist. ");
			Toast.makeText(activity, "Problem with participant that does no longer exists", Toast.LENGTH_LONG).show();		
			tv.setText("");
			rg.clearCheck();
			if (cb != null) cb.setChecked(false);
		}
		else
		{
			if (!hideContactPicture())
		 		p.setContactThumbnailId (activity, (ImageView)v.findViewById(R.id.imageViewContactThumbnail));
		 	
			String displayedText = p.getName();
			if (isShowCompany())
			{
				String company;
				// App-local participations keep their own company; others read it from the device
				// contact. For name N and company C the text becomes N, a newline, then (C); an
				// empty company adds nothing.
				if (p.isAppLocal()) company = p.getCompany();
				else company = p.getDeviceContactCompanyName(activity);
	            if (company.length() != 0) displayedText +="\n" + "(" + company + ")";
			}
			tv.setText(displayedText);
			if (cb != null && !hideIsLateCheckbox())
			{
				cb.setChecked(attendance.getIsLate());
				// The listener is attached only after setChecked, so restoring the saved flag does
				// not trigger a save.
				cb.setOnCheckedChangeListener(new LateCheckListener(this, attendance));
			}
			// Status 0 clears the selection, 1 to 4 map to radio0 to radio3
			switch (attendance.getStatus()) {
			// Only the present status enables the late checkbox. The other three statuses call
			// clearLate, which may save a cleared late flag during binding.
			case Attendance.STATUS_IN:
				RadioButton rb = (RadioButton) rg.findViewById(R.id.radio0);
				rb.setChecked(true);	
				if (cb != null)
				{
					cb.setEnabled(true);
				}
				break;
			case Attendance.STATUS_OUT:
				rb = (RadioButton) rg.findViewById(R.id.radio1);
				rb.setChecked(true);		
				clearLate(cb, attendance);
				break;
			case Attendance.STATUS_UNKNOWN:
				rb = (RadioButton) rg.findViewById(R.id.radio2);
				rb.setChecked(true);		
				clearLate(cb, attendance);
				break;
			case Attendance.STATUS_SICK:
				rb = (RadioButton) rg.findViewById(R.id.radio3);
				rb.setChecked(true);			
				clearLate(cb, attendance);
				break;
			case Attendance.STATUS_NOT_SET:
				// Not set unchecks all four buttons one by one, then clears the group.
				rb = (RadioButton) rg.findViewById(R.id.radio0);			
				rb.setChecked(false);		
				rb = (RadioButton) rg.findViewById(R.id.radio1);
				rb.setChecked(false);		
				rb = (RadioButton) rg.findViewById(R.id.radio2);
				rb.setChecked(false);		
				rb = (RadioButton) rg.findViewById (R.id.radio3);
				rb.setChecked(false);				
				rg.clearCheck();
			default:
			}
		}

		RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the chosen button to a status. Any other id, such as -1 when the group is
				// cleared, leaves the status unchanged but still saves it.
				switch (checkedId) {
				case R.id.radio0:
					attendance.setStatus(Attendance.STATUS_IN);
					if (cb != null)
					{
						cb.setEnabled(true);
					}
					break;

				case R.id.radio1:
					attendance.setStatus(Attendance.STATUS_OUT);
					clearLate(cb, attendance);
					break;
				
				case R.id.radio2:
					attendance.setStatus(Attendance.STATUS_UNKNOWN);
					clearLate(cb, attendance);
					break;

				case R.id.radio3:
					attendance.setStatus(Attendance.STATUS_SICK);
					clearLate(cb, attendance);
					break;

				default:
					break;
				}
				// Each change starts its own thread for the save, keeping the database write off
				// the UI thread.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						AttendanceDatabase.updateAttendance(attendance);

					}
				});
				t.start();
			}
		};
		
		// One long-click handler per row clears the status. It receives the checked listener so it
		// can detach and reattach it around clearCheck.
		View.OnLongClickListener onLongClickListener = new ClearStatusListener(this, attendance, rg, onCheckedChangeListener);		
		
		v.findViewById(R.id.radio0).setOnLongClickListener(onLongClickListener);
		v.findViewById(R.id.radio1).setOnLongClickListener(onLongClickListener);
		v.findViewById(R.id.radio2).setOnLongClickListener(onLongClickListener);
		v.findViewById(R.id.radio3).setOnLongClickListener(onLongClickListener);
		
		rg.setOnCheckedChangeListener(onCheckedChangeListener);

		
		 ImageButton imb = (ImageButton)v.findViewById(R.id.imageButtonNote);
		 imb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// The note dialog gets the attendance id under attendance_id.
				b.putLong("attendance_id",attendance.getId());
				activity.showDialog(4,b);
				
			}
		});

		 // A non-empty note shows the details icon, otherwise the edit icon.
		 if (attendance.getNote().length() > 0)
			 imb.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_info_details));
		 else
			 imb.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_edit));		 
		 
		return v;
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
		return attendances.size () == 0;
	}
	
	public void reloadAttendances ()
	{
		//Load from database and notify observers
		attendances = AttendanceDatabase.getAttendanceSortedByName(eventId, sortByLastName());
		
		// With a filter, an attendance stays only if its participation exists and its name or
		// stored company contains the filter. With filter Lee, a name containing Lee is kept
		// whatever the company.
		if (filter.length() > 0)
		{
			Iterator<Attendance> iter = attendances.iterator();
			
			while (iter.hasNext())
			{
				Participation p = AttendanceDatabase.getParticipation(iter.next().getParticipantId());
				// Precedence groups this as: participation missing, or both name and company
				// filtered out.
				if (p == null || isFilteredOut(p.getName()) && 
					isFilteredOut(p.getCompany()))
									
				{					
					iter.remove();
				}
			}
		}
		
		// Observers are told only after the list is replaced, so getCount and getView read the new
		// list.
		for (DataSetObserver ds : observers) ds.onChanged();
	}

	
}
