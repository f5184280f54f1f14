/*
 * Builds one Excel workbook of attendance data in the background with Apache POI, saves it as an
 * .xls file and then offers it for sharing. setMode chooses the layout before the task runs.
 * doInBackground loads a template workbook from the app assets, fills its sheets through the
 * write*Sheet helpers, which read from AttendanceDatabase, and hands the result to saveWorkbook.
 * Progress strings go through publishProgress and are also kept in lastMessage, so attach can bind
 * a new activity and status view while the task runs. getActivity blocks briefly whenever no
 * activity is attached, and onPostExecute turns the ExportResult into a toast, a share and the end
 * of the activity.
 */
package lorriza.apps.attendance.export;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvarex.defaults.FileNameUtils;
import com.dorvarex.defaults.date.DateFormatter;

import org.joda.time.LocalDate;

import excel.sheet.util.SheetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.database.AttendanceDatabase;
import lorriza.apps.attendance.util.ShareIntents;
import lorriza.apps.attendance.models.Attendance;
import lorriza.apps.attendance.models.Event;
import lorriza.apps.attendance.models.Instance;
import lorriza.apps.attendance.models.Participation;

/********************************************************************************************
 * AsyncTask that creates 1 output excel workbook (file)
 * The mode decides the content:
 * mode 0: summary sheet and one sheet per event instance
 * mode 1: summary sheet and one sheet per participant
 * mode 2: a single instance sheet
 * mode 3: event overview, status of each participant per instance
 *********************************************************************************************/
public class ExcelExportTask extends AsyncTask<ExcelExportTask.ExportParams, String, ExcelExportTask.ExportResult> {
	private static final String LOG_TAG = ExcelExportTask.class.getName();
	/**
	 * Most recent progress text, kept so that attach can republish it to a newly bound status
	 * view.
	 */
	private String lastMessage;
	/**
	 * Outcome of doInBackground: either a saved file (success) or an error or cancel message,
	 * never both. doInBackground can also return a null ExportResult when saveWorkbook gets no
	 * output file.
	 */
	public class ExportResult {
		/**
		 * Set to 1 only by the file constructor; the message constructor leaves it at 0, so
		 * isSuccess returns false.
		 */
		private int success =0;
		private String message ="";
		private File file;

		public ExportResult(File resultFile) {
			super();
			this.success = 1;
			this.file = resultFile;
		}
		public ExportResult(String resultMessage) {
			super();
			this.message = resultMessage;
		}
		public String getMessage() {
			return message;
		}
		public File getFile() {
			return file;
		}
		public boolean isSuccess() {
			return success==1;
		}
	}

	/**
	 * Read once by doInBackground. Values 0 to 3 are handled and any other value throws. It must
	 * be set through setMode before the task executes.
	 */
	private int mode =0;
	/**
	 * May be null when the task is built or attached without one; getActivity then waits for
	 * attach to supply one.
	 */
	private Activity activity;
	private TextView statusView;
	/**
	 * Created lazily by showInstanceTimes or sortOnLastName and then reused by both.
	 */
	private SharedPreferences preferences;

	public ExcelExportTask(Activity activity, TextView statusView) {
		super();
		this.activity = activity;
		this.statusView = statusView;
	}

	/**
	 * Asks FileNameUtils for an output file with the xls extension and writes the whole workbook
	 * to it, closing the stream even when the write throws. When no file is provided it writes
	 * nothing and returns null, which doInBackground turns into a null result.
	 */
	private File saveWorkbook(String filename, Workbook wb) throws IOException {
		File resultFile = FileNameUtils.getOutputFile(getActivity(), filename, "xls");
		if (resultFile!=null) {
			FileOutputStream outputStream = new FileOutputStream(resultFile);
			try {
				wb.write(outputStream);
			} finally {
				outputStream.close();
			}
		}
		return resultFile;
	}
	
	/**
	 * Adds a sheet under a name POI accepts. When that name is already taken it tries name(1),
	 * then name(2) and so on until one is free. createSafeSheetName replaces characters that sheet
	 * names cannot hold and limits the name to 31 characters.
	 */
	private Sheet createSheet(Workbook wb, String sheetname) {
		String xlsSafeSheetName = WorkbookUtil.createSafeSheetName(sheetname);
		boolean nameExists = wb.getSheet(xlsSafeSheetName) != null;
		int counter = 1;
		while (nameExists) {
			xlsSafeSheetName = WorkbookUtil.createSafeSheetName(sheetname + "(" +counter++ +")");
			nameExists = wb.getSheet(xlsSafeSheetName) != null;
		}
		
		Sheet resultSheet = wb.createSheet(xlsSafeSheetName);

		return resultSheet;
	}

	/**
	 * Returns the attached activity. If none is attached, it polls up to 10 times at 250 ms
	 * intervals (about 2.5 seconds), stopping early on cancellation, and throws a RuntimeException
	 * if there is still none. Interrupts are only printed, so the wait goes on.
	 */
	private Activity getActivity() {
		// No activity attached, wait a while for one to be attached again
		if (activity == null) { 
			int tempCounter = 0;
			while (activity == null && tempCounter++ < 10 && !isCancelled()) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (activity == null) {
				throw new RuntimeException( "Activity is lost...");
			}
		}			
		return activity;
	}

	/**
	 * Opens the event overview template from the assets and writes the app name and the
	 * for-Android text into the first sheet. The template must already contain rows 3 and 4 with a
	 * cell 1, since POI getRow and getCell return null for absent ones.
	 */
	private Workbook loadEventTemplate() throws IOException {
		Workbook temp = null;
		InputStream myInput;
		
		//for loading excel file from assets folder
		myInput = getActivity().getResources().getAssets().open("template_event_overview.xls");

		//Create a workbook from the template
		temp = new HSSFWorkbook(myInput);
		myInput.close();
		
		String appName = getActivity().getString(R.string.at_app_name);
		String text = "";
		temp.getSheetAt(0).getRow(3).getCell(1).setCellValue(appName);
		text = getActivity().getString(R.string.text_for_android);
		temp.getSheetAt(0).getRow(4).getCell(1).setCellValue(text);
		
		return temp;
	}

	/**
	 * Opens the instances template, which needs at least two sheets: sheet 0 becomes the summary
	 * and sheet 1 is the pattern copied for each instance or participant sheet. Both sheets get
	 * the app name and the Android text in row 0, cell 10, and sheet 0 is renamed to the localized
	 * summary title.
	 */
	private Workbook loadInstancesTemplate() throws IOException {
		Workbook temp = null;
		InputStream myInput;
		//for loading excel file from assets folder
		myInput = getActivity().getResources().getAssets().open("template_instances_overview.xls");

		//Create a workbook from the template
		temp = new HSSFWorkbook(myInput);
		myInput.close();
		
		String appName = getActivity().getString(R.string.at_app_name);
		String androidInfo = getActivity().getString(R.string.text_for_android);
		String content = appName + "\n" + androidInfo ;
		temp.getSheetAt(0).getRow(0).getCell(10).setCellValue(content);
		temp.getSheetAt(1).getRow(0).getCell(10).setCellValue(content);
		temp.setSheetName(0, getActivity().getString(R.string.text_summary));
		
		return temp;
	}

	/**
	 * File name for mode 3: export prefix, event name, an underscore and the singular event word.
	 * The extension is passed separately in saveWorkbook.
	 */
	private String eventFileName(Event event){
		return  (
				getActivity().getString(R.string.text_file_prefix_export) +
				event.getName() +
				"_" +
				getActivity().getResources().getQuantityString(R.plurals.event, 1)
				);
	}

	/**
	 * Mode 0 file name in the same pattern, ending in the instance word; quantity 2 selects a
	 * plural form.
	 */
	private String instancesFileName(Event event){
		return (
				getActivity().getString(R.string.text_file_prefix_export) +
				event.getName() +
				"_" +
				getActivity().getResources().getQuantityString(R.plurals.instance, 2)
				);
	}

	/**
	 * Mode 1 file name in the same pattern, ending in the plural participant word.
	 */
	private String participantsFileName(Event event){
		return (
				getActivity().getString(R.string.text_file_prefix_export) +
				event.getName() +
				"_" +
				getActivity().getResources().getQuantityString(R.plurals.participant, 2)
				);
	}
	
	/**
	 * Mode 2 file name without the export prefix: event name, instance sheet name and the instance
	 * date from DateFormatter, joined by underscores.
	 */
	private String instanceFileName(Event event, Instance instance){
		String eventName = event.getName();
		String instanceName = instanceSheetName(instance);
		return (
				eventName + "_" + instanceName + 
				"_" +
				DateFormatter.formatDate(instance.getLocalDate())
				);
	}
	
	/**
	 * Gives the instance's localized date, or its date and time when the show_instance_times
	 * preference is on. Colons are removed first, so a time such as 10:30 becomes 1030 and
	 * createSafeSheetName does not have to replace the colon.
	 */
	private String instanceSheetName(Instance instance) {
		if (showInstanceTimes()) {
			return WorkbookUtil.createSafeSheetName(
					instance.getLocalFormattedDateAndTimeString(getActivity()).replaceAll(":", "")
					);
		} else {
			return WorkbookUtil.createSafeSheetName(
				instance.getLocalFormattedDateString(getActivity())
				);
		}
	}

	/**
	 * Reads show_instance_times with a default of false; the preferences object is fetched once
	 * from the activity and then cached.
	 */
	private boolean showInstanceTimes() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		return preferences.getBoolean(
				"show_instance_times", 
				false);
	}
	
	/**
	 * Reads the last-name sort preference with a default of false. The value is passed to every
	 * database query that sorts participants or attendances.
	 */
	private boolean sortOnLastName() {
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		return preferences.getBoolean(
				"preference_key_event_setup_sort_on_last_name", 
				false);

	}

	/**
	 * Input for doInBackground, which reads only the first vararg element. Modes 0, 1 and 3 use
	 * event, startDate and endDate; mode 2 uses only instance.
	 */
	static public class ExportParams {
		public ExportParams(){}
		public Instance instance;
		public Event event;
		public LocalDate startDate;
		public LocalDate endDate;
	}

	/**
	 * Ignores its argument and returns the instances template. If the asset cannot be read it logs
	 * the error and returns null, and each caller checks for that null.
	 */
	private Workbook createWorkbook(ExportParams exportParams) {
			try {
				// load template workbook from assets dir
				return loadInstancesTemplate();
				
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
				e.printStackTrace();
			}
			return null;
	}

	/**
	 * Fills the event overview sheet: instance dates as column titles from column 4 on, then one
	 * row per participant from row 6, with contact details in column 0 and a status text for each
	 * instance.
	 */
	private void writeEventSheet(Sheet xlsSheet, Event event, LocalDate eventStartDate, LocalDate eventFinishDate) {

		List<Instance> eventInstances = AttendanceDatabase.getInstancesForEventBetween(
				event.getId(), eventStartDate, eventFinishDate);
		List<Participation> eventParticipants = AttendanceDatabase.getParticipationsForEventSorted(
				event.getId(), 
				sortOnLastName());
			
		xlsSheet.getRow(1).getCell(1).setCellValue(event.getName());
		int startWorkbookColumn = 4;
		// prepare a column for every instance
		for (int i = startWorkbookColumn; i< eventInstances.size()+ startWorkbookColumn-1; i++) {
			// Calls moveRow once for each instance after the first, for i from 4 up to size + 2.
			// With 3 instances it runs for i = 4 and 5; with 0 or 1 instance it does not run.
			SheetUtils.moveRow(xlsSheet, i, i+1);
		}

		// instance dates as column titles
		for (int i = startWorkbookColumn; i < eventInstances.size()+ startWorkbookColumn; i++) {
			// Row 1, column 4 + k gets the LocalDate text of instance k, so 3 instances put their
			// titles in columns 4, 5 and 6.
			xlsSheet.getRow(1).getCell(i).setCellValue(""+eventInstances.get(i-startWorkbookColumn).getLocalDate());
		}

		// write participant details and the status per instance
		for (int i=0; i<eventParticipants.size(); i++) {
			Participation participant = eventParticipants.get(i);
			String participantData = participant.getName() + "\n";
			String remarkLineData = "";
			String companyTitle="";
			String mailAdres="";
			String companyName="";
			String phoneNr="";
			// App-local participants carry their own contact fields. For the others the same
			// fields come from the getDeviceContact methods, which need the activity.
			if (participant.isAppLocal()) {
				companyTitle = participant.getJobTitle();
				mailAdres = participant.getEmail();
				companyName = participant.getCompany();
				phoneNr = participant.getPhone();
			} else {
				companyTitle = participant.getDeviceContactCompanyTitle(getActivity());
				mailAdres = participant.getDeviceContactMail(getActivity());
				companyName = participant.getDeviceContactCompanyName(getActivity());
				phoneNr = participant.getDeviceContactPhoneNr(getActivity());
			}
			// Builds two remark lines and adds a comma only when both neighbours are non-empty.
			// For example, title T with an empty company gives T and a newline, and mail M with
			// phone P gives M, P.
			remarkLineData += companyTitle;
			if (companyTitle.length()>0 && companyName.length()>0) remarkLineData += ", ";
			remarkLineData += companyName + "\n";
			remarkLineData += mailAdres;
			if (mailAdres.length()>0 && phoneNr.length()>0) remarkLineData += ", ";
			remarkLineData += phoneNr;
			participantData += remarkLineData;
			// Participant i goes to row 6 + i. Row 6 comes from the template, and each later row
			// exists because the previous iteration copied its style into it.
			final int participantDataRow = 6 + i ;
			xlsSheet.getRow(participantDataRow).
				getCell(0).
				setCellValue(
			        participantData
				);
			for (int j=0; j<eventInstances.size(); j++) {
				// The participant id comes first, then the instance id. The result is dereferenced
				// directly, so a record must come back for every pair.
				Attendance localAttendance = AttendanceDatabase.getAttendanceForInstanceAndParticipant(participant.getId(), eventInstances.get(j).getId());
				String statusText = localAttendance.getStatusText(getActivity());
				
				// The status of instance j goes in column j + 4, under the date titles written
				// above.
				xlsSheet.getRow(participantDataRow).
					getCell(j+4).
					setCellValue(
						statusText
					);
			}
			// Copies this row onto the next one, creating that row first if it is absent, so the
			// next participant has a row with the same layout. This is skipped after the last
			// participant.
			if (i<eventParticipants.size()-1){
				// copy the style of this participant row to the next row
				HSSFRow rowToCopy = (HSSFRow) xlsSheet.getRow(participantDataRow);
				HSSFRow newRow = (HSSFRow) xlsSheet.getRow(participantDataRow+1);
				if (newRow ==null) {
					newRow = (HSSFRow) xlsSheet.createRow(participantDataRow+1);
				}
				SheetUtils.copyRow(rowToCopy, newRow);
			}
		}
		
		eventParticipants.clear();
		eventInstances.clear();

	}

	/**
	 * Fills one instance sheet: header labels, status totals and fractions in rows 2 to 5, column
	 * titles in row 7, and from row 8 one row per participant with an X in the matching status
	 * column.
	 */
	private void writeInstanceSheet(Sheet xlsSheet, Instance instance) {
		String sheetname = instanceSheetName(instance);
		List<Participation> eventParticipants = AttendanceDatabase.getParticipationsForEventSorted(instance.getEventId(), sortOnLastName());

		int firstParticipantDataRow = 8;
		int useParticipationRow = firstParticipantDataRow-1;
		
		/***************************************************************************************
		 * Write sheet meta data 
		 **************************************************************************************/
		xlsSheet.getRow(0).getCell(1).setCellValue(sheetname);
		xlsSheet.getRow(2).getCell(2).setCellValue(getActivity().getString(R.string.at_text_status_in));
		xlsSheet.getRow(2).getCell(3).setCellValue(getActivity().getString(R.string.at_text_status_out));
		xlsSheet.getRow(2).getCell(4).setCellValue(getActivity().getString(R.string.at_text_status_sick));
		xlsSheet.getRow(2).getCell(5).setCellValue(getActivity().getString(R.string.at_text_status_unknown));
		xlsSheet.getRow(3).getCell(0).setCellValue(getActivity().getString(R.string.title_totals));
		// write summary data
		int nrOfParticipants = eventParticipants.size();
		int outCount=0;
		int sickCount=0;
		int inCount=0;
		int unknownCount=0;
			// Counts come from the instance's attendance records. A record whose status matches
			// none of the four constants is counted nowhere.
			List<Attendance> attendanceInstance = AttendanceDatabase.getAttendanceForInstance(instance.getId());
			for (Attendance attendance : attendanceInstance) {
				// status 1 = in, 2 = out, 3 = unknown, 4 = sick
				switch (attendance.getStatus()) {
				case Attendance.STATUS_IN: inCount++; break;
				case Attendance.STATUS_OUT: outCount++; break;
				case Attendance.STATUS_UNKNOWN: unknownCount++; break;
				case Attendance.STATUS_SICK: sickCount++; break;
				}
			}

		xlsSheet.getRow(3).getCell(2).setCellValue(inCount);
		xlsSheet.getRow(3).getCell(3).setCellValue(outCount);
		xlsSheet.getRow(3).getCell(4).setCellValue(sickCount);
		xlsSheet.getRow(3).getCell(5).setCellValue(unknownCount);
		xlsSheet.getRow(4).getCell(0).setCellValue(getActivity().getString(R.string.at_title_percentage)+":");
		// Fractions divide by the event's participant count rather than by the number of records,
		// so 8 present out of 10 participants gives 0.8. With no participants, Java double
		// division gives NaN or Infinity instead of throwing.
		xlsSheet.getRow(4).getCell(2).setCellValue((double) inCount / nrOfParticipants);
		xlsSheet.getRow(4).getCell(3).setCellValue((double) outCount / nrOfParticipants);
		xlsSheet.getRow(4).getCell(4).setCellValue((double) sickCount / nrOfParticipants);
		xlsSheet.getRow(4).getCell(5).setCellValue((double) unknownCount / nrOfParticipants);
		xlsSheet.getRow(5).getCell(1).setCellValue(getActivity().getString(R.string.title_note)+":");
		xlsSheet.getRow(5).getCell(2).setCellValue(instance.getNotes());

		
		/***************************************************************************************
		 * Write data 
		 **************************************************************************************/
		// titles
		xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue(getActivity().getString(R.string.at_text_status_in));
		xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue(getActivity().getString(R.string.at_text_status_out));
		xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue(getActivity().getString(R.string.at_text_status_sick));
		xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue(getActivity().getString(R.string.at_text_status_unknown));
		xlsSheet.getRow(useParticipationRow).getCell(6).setCellValue(getActivity().getString(R.string.title_note));
		xlsSheet.getRow(useParticipationRow).getCell(7).setCellValue(getActivity().getString(R.string.at_title_late));

		// a row per participant
		List<Attendance> iAttendances = AttendanceDatabase.getAttendanceSortedByName(instance.getId(), sortOnLastName());
		// Finds each participant's attendance by a linear scan of the instance's list; if several
		// records match, the last one wins. A participant without a record gets blank status and
		// note cells, and the late column is not written.
		for (Participation participant : eventParticipants) {
			useParticipationRow++;
			// copy style from first row, except for first row
			if (useParticipationRow >firstParticipantDataRow) {
				HSSFRow rowToCopy = (HSSFRow) xlsSheet.getRow(firstParticipantDataRow);
				HSSFRow newRow = (HSSFRow) xlsSheet.getRow(useParticipationRow);
				if (newRow ==null) {
					newRow = (HSSFRow) xlsSheet.createRow(useParticipationRow);
				}
				SheetUtils.copyRow(rowToCopy, newRow);
			}

			xlsSheet.getRow(useParticipationRow).getCell(0).setCellValue(participant.getName());
			Attendance attendance = null;
			for (Attendance a: iAttendances) {
				if (a.getParticipantId() == participant.getId()) {
					attendance = a;
				}
			}
			// if not exists write empty to sheet for all data
			if (attendance ==null) {
				xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue("");
				xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue("");
				xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue("");
				xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue("");
				xlsSheet.getRow(useParticipationRow).getCell(6).setCellValue("");
			} else {
				if (attendance.getStatus() == Attendance.STATUS_IN) {
					xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue("X");
				} else {
					xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue("");
				}
				if (attendance.getStatus() == Attendance.STATUS_OUT) {
					xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue("X");
				} else {
					xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue("");
				}
				if (attendance.getStatus() == Attendance.STATUS_SICK) {
					xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue("X");
				} else {
					xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue("");
				}
				if (attendance.getStatus() == Attendance.STATUS_UNKNOWN) {
					xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue("X");
				} else {
					xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue("");
				}
				xlsSheet.getRow(useParticipationRow).getCell(6).setCellValue(attendance.getNote());
				xlsSheet.getRow(useParticipationRow).getCell(7).setCellValue(attendance.getIsLate()?"X":"");
			}
		}
		iAttendances.clear();
		eventParticipants.clear();
	}

	/**
	 * Fills one participant sheet: totals and fractions over the given instances in rows 3 and 4,
	 * the participant's notes in row 5, then from row 8 one row per instance with its name, status
	 * marks, note and late flag.
	 */
	private void writeParticipantSheet(Sheet xlsSheet, Participation participant, List<Instance> eventInstances) {

		String participantName = participant.getName();
		xlsSheet.getRow(0).getCell(1).setCellValue(participantName);		
		xlsSheet.getRow(2).getCell(0).setCellValue("");
		xlsSheet.getRow(2).getCell(2).setCellValue(getActivity().getString(R.string.at_text_status_in));
		xlsSheet.getRow(2).getCell(3).setCellValue(getActivity().getString(R.string.at_text_status_out));
		xlsSheet.getRow(2).getCell(4).setCellValue(getActivity().getString(R.string.at_text_status_sick));
		xlsSheet.getRow(2).getCell(5).setCellValue(getActivity().getString(R.string.at_text_status_unknown));
		xlsSheet.getRow(3).getCell(0).setCellValue(getActivity().getString(R.string.title_totals)+":");
		// write summary data
		int nrOfInstances = eventInstances.size();
		int outCount=0;
		int sickCount=0;
		int inCount=0;
		int unknownCount=0;
		List<Attendance> participantAttendances = new ArrayList<Attendance>();
		Attendance attendance;
		// Loads this participant's attendance for each instance. These records only feed the
		// counts; the detail loop below loads them again.
		for (Instance i : eventInstances) {
			attendance = AttendanceDatabase.getAttendanceForInstanceAndParticipant(participant.getId(), i.getId()); 
			participantAttendances.add(attendance);

		}
		for (Attendance a: participantAttendances) {
			// status 1 = in, 2 = out, 3 = unknown, 4 = sick
			switch (a.getStatus()) {
			case Attendance.STATUS_IN: inCount++; break;
			case Attendance.STATUS_OUT: outCount++; break;
			case Attendance.STATUS_UNKNOWN: unknownCount++; break;
			case Attendance.STATUS_SICK: sickCount++; break;
			}

		}

		xlsSheet.getRow(3).getCell(2).setCellValue(inCount);
		xlsSheet.getRow(3).getCell(3).setCellValue(outCount);
		xlsSheet.getRow(3).getCell(4).setCellValue(sickCount);
		xlsSheet.getRow(3).getCell(5).setCellValue(unknownCount);
		xlsSheet.getRow(4).getCell(0).setCellValue(getActivity().getString(R.string.at_title_percentage)+":");
		// Fractions are taken over the number of instances in the export range, so 3 present out
		// of 4 instances gives 0.75. With no instances, the double division yields NaN.
		xlsSheet.getRow(4).getCell(2).setCellValue((double) inCount / nrOfInstances);
		xlsSheet.getRow(4).getCell(3).setCellValue((double) outCount / nrOfInstances);
		xlsSheet.getRow(4).getCell(4).setCellValue((double) sickCount / nrOfInstances);
		xlsSheet.getRow(4).getCell(5).setCellValue((double) unknownCount / nrOfInstances);
		xlsSheet.getRow(5).getCell(0).setCellValue(getActivity().getString(R.string.title_note)+":");
		xlsSheet.getRow(5).getCell(2).setCellValue(participant.getNotes());
		

		
		// write detailed data per instance from attendance
		int firstParticipantDataRow = 8;
		int useParticipationRow = firstParticipantDataRow-1;
		// Cells 0 and 1 both get the instance word; quantity 5 selects a plural form.
		xlsSheet.getRow(useParticipationRow).getCell(0).setCellValue(getActivity().getResources().getQuantityString(R.plurals.instance,5));
		xlsSheet.getRow(useParticipationRow).getCell(1).setCellValue(getActivity().getResources().getQuantityString(R.plurals.instance,5));
		xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue(getActivity().getString(R.string.at_text_status_in));
		xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue(getActivity().getString(R.string.at_text_status_out));
		xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue(getActivity().getString(R.string.at_text_status_sick));
		xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue(getActivity().getString(R.string.at_text_status_unknown));
		xlsSheet.getRow(useParticipationRow).getCell(6).setCellValue(getActivity().getString(R.string.title_note));
		xlsSheet.getRow(useParticipationRow).getCell(7).setCellValue(getActivity().getString(R.string.at_title_late));

		// write for all instances all data...
		for (Instance instance: eventInstances) {
			useParticipationRow++;
			// copy style from first row, except for first row
			if (useParticipationRow >firstParticipantDataRow) {
				HSSFRow rowToCopy = (HSSFRow) xlsSheet.getRow(firstParticipantDataRow);
				HSSFRow newRow = (HSSFRow) xlsSheet.getRow(useParticipationRow);
				if (newRow ==null) {
					newRow = (HSSFRow) xlsSheet.createRow(useParticipationRow);
				}
				SheetUtils.copyRow(rowToCopy, newRow);
			}
			// Column 0 shows the same date or date-and-time text that is used for instance sheet
			// names.
			xlsSheet.getRow(useParticipationRow).getCell(0).setCellValue(instanceSheetName(instance));
			// Dereferenced directly, so a record must exist for this participant in every listed
			// instance.
			Attendance localAttendance = AttendanceDatabase.getAttendanceForInstanceAndParticipant(participant.getId(), instance.getId());
			if (localAttendance.getStatus() == Attendance.STATUS_IN) {
				xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue("X");
			} else {
				xlsSheet.getRow(useParticipationRow).getCell(2).setCellValue("");
			}
			if (localAttendance.getStatus() == Attendance.STATUS_OUT) {
				xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue("X");
			} else {
				xlsSheet.getRow(useParticipationRow).getCell(3).setCellValue("");
			}
			if (localAttendance.getStatus() == Attendance.STATUS_SICK) {
				xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue("X");
			} else {
				xlsSheet.getRow(useParticipationRow).getCell(4).setCellValue("");
			}
			if (localAttendance.getStatus() == Attendance.STATUS_UNKNOWN) {
				xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue("X");
			} else {
				xlsSheet.getRow(useParticipationRow).getCell(5).setCellValue("");
			}
			xlsSheet.getRow(useParticipationRow).getCell(6).setCellValue(localAttendance.getNote());
			xlsSheet.getRow(useParticipationRow).getCell(7).setCellValue(localAttendance.getIsLate()?"X":"");
		}
		participantAttendances.clear();
	}

	/**
	 * Fills sheet 0 of the instances template as the summary: event title, date range, instance
	 * and participant counts, then one row per participant from row 8 with count and fraction
	 * pairs for each status, notes and the number of late records.
	 */
	private void writeSummarySheet(Sheet xlsSheet, Event event, LocalDate eventStartDate,LocalDate eventFinishDate) {

		List<Instance> eventInstances = AttendanceDatabase.getInstancesForEventBetween(
				event.getId(), eventStartDate, eventFinishDate);
		List<Participation> eventParticipants = AttendanceDatabase.getParticipationsForEventSorted(
				event.getId(), 
				sortOnLastName());

		// sheet title
		xlsSheet.getRow(0).getCell(1).setCellValue(getActivity().getString(R.string.text_summary) + " " + event.getName());
		// write metadata top of sheet
		xlsSheet.getRow(2).getCell(1).setCellValue(getActivity().getString(R.string.text_from));
		xlsSheet.getRow(2).getCell(2).setCellValue(DateFormatter.formatDisplayDate(getActivity(), eventStartDate.toDate()));
		xlsSheet.getRow(3).getCell(1).setCellValue(getActivity().getString(R.string.text_until));
		xlsSheet.getRow(3).getCell(2).setCellValue(DateFormatter.formatDisplayDate(getActivity(), eventFinishDate.toDate()));
		xlsSheet.getRow(4).getCell(1).setCellValue(getActivity().getString(R.string.at_title_nr_of_instances));
		xlsSheet.getRow(4).getCell(2).setCellValue(eventInstances.size());
		// The label uses the participant plural chosen by the actual participant count.
		xlsSheet.getRow(5).getCell(1).setCellValue(
				getActivity().getResources().getQuantityString(R.plurals.participant,eventParticipants.size()));
		xlsSheet.getRow(5).getCell(2).setCellValue(eventParticipants.size());
		xlsSheet.getRow(7).getCell(0).setCellValue(getActivity().getString(R.string.title_totals));
		xlsSheet.getRow(7).getCell(2).setCellValue(getActivity().getString(R.string.at_text_status_in));
		xlsSheet.getRow(7).getCell(4).setCellValue(getActivity().getString(R.string.at_text_status_out));
		xlsSheet.getRow(7).getCell(6).setCellValue(getActivity().getString(R.string.at_text_status_sick));
		xlsSheet.getRow(7).getCell(8).setCellValue(getActivity().getString(R.string.at_text_status_unknown));
		xlsSheet.getRow(7).getCell(10).setCellValue(getActivity().getString(R.string.title_note));
		xlsSheet.getRow(7).getCell(11).setCellValue(getActivity().getString(R.string.at_title_late));

		// now for all participants write the status totals
		int firstParticipantDataRow = 8;
		int useRow = firstParticipantDataRow-1;
		for (Participation participant: eventParticipants) {
			useRow ++ ;
			if (useRow> firstParticipantDataRow) {
				// copy style of the first participant row
				HSSFRow rowToCopy = (HSSFRow) xlsSheet.getRow(firstParticipantDataRow);
				HSSFRow newRow = (HSSFRow) xlsSheet.getRow(useRow);
				if (newRow ==null) {
					newRow = (HSSFRow) xlsSheet.createRow(useRow);
				}
				SheetUtils.copyRow(rowToCopy, newRow);
			}

			xlsSheet.getRow(useRow).getCell(0).setCellValue(participant.getName());

			int inCount=0;
			int sickCount=0;
			int outCount=0;
			int unknownCount=0;
			int lateCount=0;

			// Counts every attendance of this participant between the two dates. Late records are
			// counted apart from status, so a late record also counts in its status column.
			List<Attendance> as = AttendanceDatabase.getAttendanceForParticipantBetween(participant.getId(), eventStartDate, eventFinishDate);
			for (Attendance a: as) {
				if (a.getIsLate()) {
					lateCount++;
				}
				// status 1 = in, 2 = out, 3 = unknown, 4 = sick
				switch (a.getStatus()) {
				case Attendance.STATUS_IN: inCount++; break;
				case Attendance.STATUS_OUT: outCount++; break;
				case Attendance.STATUS_UNKNOWN: unknownCount++; break;
				case Attendance.STATUS_SICK: sickCount++; break;
				}
			}
			// Columns pair up as count then fraction: in 2 and 3, out 4 and 5, sick 6 and 7,
			// unknown 8 and 9.
			xlsSheet.getRow(useRow).getCell(2).setCellValue(inCount);
			xlsSheet.getRow(useRow).getCell(4).setCellValue(outCount);
			xlsSheet.getRow(useRow).getCell(6).setCellValue(sickCount);
			xlsSheet.getRow(useRow).getCell(8).setCellValue(unknownCount);
			// Each fraction is taken over all instances in the range, so 6 present out of 8
			// instances puts 0.75 in column 3.
			xlsSheet.getRow(useRow).getCell(3).setCellValue((double) inCount / eventInstances.size());
			xlsSheet.getRow(useRow).getCell(5).setCellValue((double) outCount / eventInstances.size());
			xlsSheet.getRow(useRow).getCell(7).setCellValue((double) sickCount / eventInstances.size());
			xlsSheet.getRow(useRow).getCell(9).setCellValue((double) unknownCount / eventInstances.size());
			xlsSheet.getRow(useRow).getCell(10).setCellValue(participant.getNotes());
			xlsSheet.getRow(useRow).getCell(11).setCellValue(lateCount);
			
		}
		eventParticipants.clear();
		eventInstances.clear();

	}

	/**
	 * Must be called before execute, because doInBackground reads mode on the worker thread; the
	 * default is 0.
	 */
	public void setMode(int mode) {
		this.mode  = mode;
	}

	/**
	 * Runs on the worker thread and builds the workbook for the current mode. A failure to load or
	 * save, or cancellation at one of the checkpoints, returns a message result; a null result
	 * means saveWorkbook got no output file.
	 */
	@Override
	protected ExportResult doInBackground(ExportParams... exportParams) {

		String msg1;
		String msg2;
		Workbook temp = null;
		ExportResult result = null;
		File resultFile = null;
		// Mode 0 keeps sheet 0 as the summary and uses sheet 1 as the pattern for each instance
		// sheet.
		if (mode ==0) {
			Event event = exportParams[0].event;
			temp = createWorkbook(exportParams[0]);
			if (temp == null) {
				msg1 = "Error creating workbook";
				return new ExportResult(msg1);
			}

			List<Instance> eventInstances = AttendanceDatabase.getInstancesForEventBetween(
					event.getId(), exportParams[0].startDate, exportParams[0].endDate);
			
			List<Sheet> instanceSheets = new ArrayList<Sheet>(eventInstances.size());
			
			writeSummarySheet(temp.getSheetAt(0), event, exportParams[0].startDate, exportParams[0].endDate); // summary sheet

			// only create instance sheets, copy of template, then add data...
			int instanceCount = 0;
			// This first pass only creates and copies sheets, so the pattern sheet at index 1 is
			// still there for every copy.
			for (Instance instance: eventInstances) {
				msg2 = "creating sheet ( " + instanceCount++ + " of " + eventInstances.size();
				publishProgress(msg2);
				lastMessage = msg2;
				String sheetName = instanceSheetName(instance);
				Sheet instanceSheet = createSheet(temp, sheetName);
				if (instanceSheet !=null) {
					// copy template and add to list
					SheetUtils.copySheet((HSSFSheet)instanceSheet, (HSSFSheet)temp.getSheetAt(1));
					instanceSheets.add(instanceSheet);
				} else {
					Toast.makeText(getActivity(),
							"Could not create instance sheet for: '" + sheetName + "'", 
							Toast.LENGTH_LONG
							).show();
				}
			}
			// The pattern sheet is removed only after every copy has been made. New sheets are
			// appended after it, so the summary stays first and the instance sheets follow.
			temp.removeSheetAt(1);
			int counter=0;
			for (Sheet sheet: instanceSheets) {
				msg1 = getActivity().getString(R.string.at_title_creating_sheet);
				msg2 = msg1 + " ( " + counter + "/" + instanceSheets.size();
				publishProgress(msg2);
				lastMessage = msg2;
				// The sheet's position in instanceSheets serves as the index into eventInstances.
				Instance instance = eventInstances.get(instanceSheets.indexOf(sheet));
				writeInstanceSheet(sheet, instance);
				counter++;
			}
			// Cancellation is checked only after all sheets are filled, so a cancel request does
			// not stop the loops above.
			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}
			msg1 = getActivity().getString(R.string.at_text_message_publishing_file);
			publishProgress(msg1);
			lastMessage = msg1;
			if (isCancelled()) {
				return new ExportResult(getActivity().getString(R.string.msg_action_cancelled));
			}
			msg1 = getActivity().getString(R.string.msg_done);
			publishProgress(msg1);
			lastMessage = msg1;
			try {
				resultFile = saveWorkbook(instancesFileName(event), temp);
			} catch (IOException e) {
				e.printStackTrace();
			    return new ExportResult("Error creating instances overview: " + e.getMessage());
			}
			// Null when saveWorkbook got no output file; onPostExecute reports that case with its
			// own message.
			result = resultFile != null ? new ExportResult(resultFile) : null;
		} else if (mode == 1) {
			// Mode 1 follows the steps of mode 0 but creates one sheet per participant, and fills
			// each one over the same instance list.
			Event event = exportParams[0].event;
			temp = createWorkbook(exportParams[0]);
			if (temp == null) {
				msg1 = "Could not get empty workbook!";
				return new ExportResult(msg1);
			}
			
			List<Participation> eventParticipants = AttendanceDatabase.getParticipationsForEventSorted(
					event.getId(),
					sortOnLastName());
			List<Instance> eventInstances = AttendanceDatabase.getInstancesForEventBetween(
					event.getId(), exportParams[0].startDate, exportParams[0].endDate);
			
			List<Sheet> participantSheets;
			Sheet summarySheet;
			
			msg1 = "writing summary";
			summarySheet = temp.getSheetAt(0);
			publishProgress(msg1);
			lastMessage = msg1;
			writeSummarySheet(summarySheet, event, exportParams[0].startDate, exportParams[0].endDate);
			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}
			participantSheets = new ArrayList<>(eventParticipants.size());
			int counter=0;
			for (Participation participant: eventParticipants) {
				msg2 = "creating sheet ( " + counter++ + " of " + eventParticipants.size();
				publishProgress(msg2);
				lastMessage = msg2;
				String sheetName = participant.getName();
				// A participant without a name gets the sheet name no_name; createSheet turns
				// repeats into no_name(1), no_name(2) and so on.
				if (sheetName == null || sheetName.length() == 0) {
					sheetName = "no_name";
				}
				Sheet participantSheet = createSheet(temp, sheetName);
				if (participantSheet !=null) {
					// copy template and add to list
					SheetUtils.copySheet((HSSFSheet)participantSheet, (HSSFSheet)temp.getSheetAt(1));
					participantSheets.add(participantSheet);
				} else {
					Toast.makeText(getActivity(),
							"Could not participant sheet for: '" + sheetName + "'", 
							Toast.LENGTH_LONG
							).show();
				}
			}
			// Removes the pattern sheet, leaving the summary followed by the participant sheets.
			temp.removeSheetAt(1);
			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}

			counter=0;
			for (Sheet sheet: participantSheets) {
				msg2 = "writing sheet ( " + counter + " of " + participantSheets.size();
				publishProgress(msg2);
				lastMessage = msg2;
				Participation participant = eventParticipants.get(participantSheets.indexOf(sheet));
				writeParticipantSheet(sheet, participant, eventInstances);
				counter++;
			}
			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}
			msg1 = getActivity().getString(R.string.at_text_message_publishing_file);
			publishProgress(msg1);
			lastMessage = msg1;
			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}
			msg1 = getActivity().getString(R.string.msg_done);
			publishProgress(msg1);
			lastMessage = msg1;
			try {
				resultFile = saveWorkbook(participantsFileName(event), temp);
			} catch (IOException e) {
				e.printStackTrace();
			    return new ExportResult("Error creating single participants overview: " + e.getMessage());
			}
			result = resultFile != null ? new ExportResult(resultFile) : null;
		} else if (mode == 2) { 
			// Mode 2 exports a single instance; its event is loaded only to build the file name.
			Instance instance = exportParams[0].instance;
			temp = createWorkbook(exportParams[0]);
			if (temp == null) {
				msg1 = "Could not get empty workbook!";
				return new ExportResult(msg1);
			}
			Event event = AttendanceDatabase.getEvent(instance.getEventId());
			// only the instance sheet of the template is needed
			temp.removeSheetAt(0);
			// After the summary sheet is removed, the instance pattern sits at index 0, so it is
			// renamed and filled in place without copying.
			temp.setSheetName(0, instanceSheetName(instance));

			Sheet instanceSheet = temp.getSheetAt(0);
			writeInstanceSheet(instanceSheet, instance);
			
			try {
				resultFile = saveWorkbook(instanceFileName(event, instance), temp);
			} catch (IOException e) {
				e.printStackTrace();
			    return new ExportResult("Error creating single instance overview: " + e.getMessage());
			}
			result = resultFile != null ? new ExportResult(resultFile) : null;
		} else if (mode ==3) {
			// Mode 3 uses the separate event overview template and fills its first sheet.
			Event event = exportParams[0].event;
			try {
				temp = loadEventTemplate();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.toString());
				e.printStackTrace();
				return new ExportResult("Error retrieving template (event overview): " + e.getMessage());
			}
			if (temp == null) {
				msg1 = "Could not get empty workbook!";
				return new ExportResult(msg1);
			}
			
			// An empty event name gives a sheet name of a single space.
			temp.setSheetName(
					0, 
					event.getName().length() > 0 ? 
							WorkbookUtil.createSafeSheetName(event.getName()) : " ");
			writeEventSheet(temp.getSheetAt(0), event, exportParams[0].startDate, exportParams[0].endDate);

			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}
			msg1 = getActivity().getString(R.string.at_text_message_publishing_file);
			publishProgress(msg1);
			lastMessage = msg1;
			if (isCancelled()) {
				msg1 = getActivity().getString(R.string.msg_action_cancelled);
				return new ExportResult(msg1);
			}
			msg1 = getActivity().getString(R.string.msg_done);
			publishProgress(msg1);
			lastMessage = msg1;
			try {
				resultFile = saveWorkbook(eventFileName(event), temp);
			} catch (IOException e) {
				e.printStackTrace();
				return new ExportResult("Error creating event overview: " + e.getMessage());
			}			
			result = resultFile != null ? new ExportResult(resultFile) : null;
		} else {
			// Any mode other than 0 to 3 fails the task with a RuntimeException.
			throw new RuntimeException("UNKOWN MODE: " + mode + " (produce excel workbook task)");
		}
		return result;
	}

	/**
	 * Runs on the UI thread after doInBackground. A null result shows the could-not-create
	 * message, a failed result shows its own message, and a success shows the file path and shares
	 * the file. The activity is finished in every case.
	 */
	@Override
	protected void onPostExecute(ExportResult result) {
		String text = "";
		if (result == null) {
			text = getActivity().getString(R.string.msg_could_not_create_file);
			Toast.makeText(getActivity(), text , Toast.LENGTH_LONG).show();
		} else {
			if (!result.isSuccess()) {
				Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
			} else {
				text = getActivity().getString(R.string.text_file_saved) + " " + result.getFile().getAbsolutePath();
	            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				ShareIntents.shareFile(getActivity(), result.getFile());
			}
		}
	 	getActivity().finish();
	}
	
    /**
     * Shows the loading title before the work starts, if a status view is attached.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
		if (statusView !=null) {
			statusView.setText(getActivity().getString(R.string.title_loading));
		} 
    }
	


	/**
	 * Shows only the first published string; nothing is shown while no status view is attached.
	 */
	@Override
	protected void onProgressUpdate(String... strings) {
		super.onProgressUpdate(strings);
		if (statusView !=null) {
			statusView.setText(strings[0]);
		}
	}

	/**
	 * Binds a new activity and status view to the running task and republishes lastMessage, so the
	 * new view shows the latest progress. The activity field set here is the one the wait loop in
	 * getActivity checks.
	 */
	public void attach(Activity activity, TextView statusView) {
		this.activity = activity;
		this.statusView = statusView;
		publishProgress(lastMessage);
	}
}
