/*
 * Export screen: a spinner picks the event, and each of nine buttons pairs an export type with a
 * date range. The types are 0 for event overview, 1 for instances overview and 2 for participant
 * details. The ranges are all dates, the last year, or a period picked in a dialog. Each path ends
 * in startExport, which puts the event id, the dates and the type into extras and starts
 * ActivityExportFile. For a picked period, the dialog answers through onActivityResult, whose
 * request codes 9001 to 9003 stand for types 0 to 2. The spinner's selection is read at that
 * moment, not when the dialog opened.
 */
package lorriza.apps.attendance.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.joda.time.LocalDate;

import lorriza.apps.attendance.ActivityExportFile;
import lorriza.apps.attendance.ActivityMetricsAndExport;
import lorriza.apps.attendance.R;
import lorriza.apps.attendance.adapters.EventSpinnerAdapter;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.util.LocalDateStrings;

public class ExportFragment extends Fragment
{
	/**
	 * Set in onCreateView. The click handlers and onActivityResult read its selected item id as
	 * the event id.
	 */
	private Spinner eventSpinner;

	/**
	 * Static, so other code can start an export with just an Activity. When both dates are given,
	 * the export starts only if the event has at least one instance in that range. Otherwise a
	 * toast is shown and no activity starts. A null date on either side skips the check and passes
	 * both dates on as they are.
	 */
	public static void startExport( Activity activity, long eventID, LocalDate dateStart,
			LocalDate dateEnd, int exportType )
	{
		Bundle params;
		// if dateStart or dateEnd is missing then consider it to be all dates
		if( dateEnd == null || dateStart == null )
		{

			params = ActivityMetricsAndExport.buildArguments( eventID,
					dateStart, dateEnd );
			
			// The export type travels as an extra alongside the values from buildArguments.
			params.putInt( "export_type", exportType );
			
			Intent i = new Intent( activity, ActivityExportFile.class );
			i.putExtras( params );
			activity.startActivity( i );
		}else
		{
			//do we have at least 1 instance set?
			if(AttendanceDatabase.getInstancesForEventBetween( eventID, dateStart, dateEnd ).size() > 0)
			{
				params = ActivityMetricsAndExport.buildArguments( eventID,
						dateStart, dateEnd );
				
				params.putInt( "export_type", exportType );
				
				Intent i = new Intent( activity, ActivityExportFile.class );
				i.putExtras( params );
				activity.startActivity( i );
			}else{
				// For example, a last-year export for an event with no instances in the past
				// twelve months ends here.
				Toast.makeText( activity, activity.getString( R.string.at_msg_no_instances_in_period  ), Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// A cancelled dialog returns nothing, so only RESULT_OK is handled. Both dates arrive as
		// strings and are turned back into LocalDate values.
		if( resultCode == Activity.RESULT_OK )
		{
			LocalDate dateStart = LocalDateStrings.parse( data.getExtras()
					.getString( "RESULT_START_DATE" ) );
			LocalDate dateEnd = LocalDateStrings.parse( data.getExtras()
					.getString( "RESULT_END_DATE" ) );
			
			// A request code other than these three is ignored.
			switch(requestCode)
			{
			case 9001: startExport(getActivity(), eventSpinner.getSelectedItemId(), dateStart, dateEnd, 0);break;
			case 9002: startExport(getActivity(), eventSpinner.getSelectedItemId(), dateStart, dateEnd, 1);break;
			case 9003: startExport(getActivity(), eventSpinner.getSelectedItemId(), dateStart, dateEnd, 2);break;
			}
			

		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View view = inflater.inflate( R.layout.fragment_export, null );

		// setup export
		eventSpinner = (Spinner)view.findViewById( R.id.spinnerSelectSingleEvent );
		// The spinner's item ids are what every button passes to startExport as the event id.
		eventSpinner.setAdapter( new EventSpinnerAdapter( getActivity(), true ) );
		
		view.findViewById( R.id.ButtonEventOverviewAll ).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick( View v ) {
				// Null dates mean all dates, so the instance check in startExport is skipped.
				startExport(getActivity(), eventSpinner.getSelectedItemId(), null, null, 0);
			}
		} );

		view.findViewById( R.id.ButtonEventOverviewLastYear )
				.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						// The range runs from one year before today up to today, so startExport
						// checks it for instances.
						startExport( getActivity(),
								eventSpinner.getSelectedItemId(),
								new LocalDate().minusYears( 1 ), new LocalDate(), 0 );
					}
				} );
		view.findViewById( R.id.ButtonEventOverviewSelectedPeriod )
				.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// The dialog starts six months back and reports to this fragment
								// with code 9001, which onActivityResult maps to type 0.
								PeriodPickerDialog.newInstance( new LocalDate().minusMonths( 6 ),
										ExportFragment.this,
										9001 )
										.show( getFragmentManager(), "dialog" );
							}
						} );		
		
		view.findViewById( R.id.ButtonInstancesOverviewAll ).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick( View v ) {
				startExport(getActivity(), eventSpinner.getSelectedItemId(), null, null, 1);
			}
		} );

		view.findViewById( R.id.ButtonInstancesOverviewLastYear )
				.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						startExport( getActivity(),
								eventSpinner.getSelectedItemId(),
								new LocalDate().minusYears( 1 ), new LocalDate(), 1 );
					}
				} );
		view.findViewById( R.id.ButtonInstancesOverviewSelectedPeriod )
				.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// Code 9002 is mapped to type 1 in onActivityResult.
								PeriodPickerDialog.newInstance( new LocalDate().minusMonths( 6 ),
										ExportFragment.this,
										9002 ).show( getFragmentManager(), "dialog" );
							}
						} );			
		
		view.findViewById( R.id.buttonParticipantDetailsAll ).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick( View v ) {
				startExport(getActivity(), eventSpinner.getSelectedItemId(), null, null, 2);
			}
		} );

		view.findViewById( R.id.buttonParticipantDetailsLastYear )
				.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						startExport( getActivity(),
								eventSpinner.getSelectedItemId(),
								new LocalDate().minusYears( 1 ), new LocalDate(), 2 );
					}
				} );
		view.findViewById( R.id.buttonParticipantDetailsSelectedPeriod )
				.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// Code 9003 is mapped to type 2 in onActivityResult.
								PeriodPickerDialog.newInstance( new LocalDate().minusMonths( 6 ),
										ExportFragment.this,
										9003 ).show( getFragmentManager(), "dialog" );
							}
						} );		
		
		return view;
	}
	
	
}
