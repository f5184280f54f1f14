/*
 * Lets the user choose a start and an end date and reports them to a target fragment. newInstance
 * stores the start as a key string in the arguments and records the target and request code.
 * onCreate parses that start and sets the end. onCreateView wires two DatePickers, showing one at
 * a time, whose listeners write the shared startDate and endDate fields and call updateText. OK
 * writes both dates back as key strings and calls the target's onActivityResult directly with
 * RESULT_OK before dismissing.
 */
package lorriza.apps.attendance.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.joda.time.LocalDate;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.util.LocalDateStrings;

public class PeriodPickerDialog extends DialogFragment {

    private final static String TAG = PeriodPickerDialog.class.getName();
    /**
     * Set in onCreateView, so updateText must not run before the view exists.
     */
    private TextView periodText;
    private Button okButton;


    /**
     * Shared state: the picker listeners write these fields, and updateText and the OK handler
     * read them.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    /**
     * The target must be non-null, or onCreate throws. requestCode comes back unchanged as the
     * first argument of the target's onActivityResult.
     */
    public static PeriodPickerDialog newInstance(LocalDate start_date, Fragment target, int requestCode) {
        final Bundle args = new Bundle();
        args.putString("START", LocalDateStrings.toKey(start_date));
        final PeriodPickerDialog dialog = new PeriodPickerDialog();
        dialog.setTargetFragment(target, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    private void updateText() {
        periodText.setText("Period: " + LocalDateStrings.format(startDate) + " - " + LocalDateStrings.format(endDate));
        // OK is enabled only while endDate.isAfter(startDate) holds. Every date change calls this
        // method, so the check follows both pickers.
        okButton.setEnabled(endDate.isAfter(startDate));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Drops the title bar. requestFeature has to run before the window receives content, which
        // is why it sits here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Have to have a Target Fragment to return the results to
        if (getTargetFragment() == null) {
            throw new RuntimeException("This Dialog has not been created to run without having a target fragment (to return it's results to");
        }

        // Without START there is no start date to parse, so creation fails here instead of in
        // parse.
        if (!getArguments().containsKey("START")) {
            throw new IllegalArgumentException("Missing arguments for generic about dialog");
        }

        // The retained instance keeps startDate and endDate across configuration changes. onCreate
        // is not rerun for it, so the six-month default is not applied again.
        this.setRetainInstance(true);

        startDate = LocalDateStrings.parse(getArguments().getString("START"));
        // The end starts out as startDate.plusMonths(6), and the first text and OK state come from that
        // pair.
        endDate = startDate.plusMonths(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_period_picker_dialog, container, false);

        final DatePicker startPicker = (DatePicker) view.findViewById(R.id.datePickerStart);
        final DatePicker endPicker = (DatePicker) view.findViewById(R.id.datePickerEnd);
        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        okButton = (Button) view.findViewById(R.id.buttonOk);
        periodText = (TextView) view.findViewById(R.id.textViewSelectedPeriod);

        Button startDatePicker = (Button) view.findViewById(R.id.buttonStartDate);
        Button endDatePicker = (Button) view.findViewById(R.id.buttonEndDate);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = "Selected period is: " + startDate + " until " + endDate;

                // The result Bundle is the arguments Bundle itself, so the START key travels in
                // the Intent next to the two RESULT keys.
                Bundle result = getArguments();
                result.putString("RESULT_START_DATE", LocalDateStrings.toKey(startDate));
                result.putString("RESULT_END_DATE", LocalDateStrings.toKey(endDate));
                Intent resultIntent = new Intent();
                resultIntent.putExtras(result);

                // A plain method call, not a framework result: the target starts its screen before
                // this dialog is dismissed.
                PeriodPickerDialog.this.getTargetFragment().onActivityResult(PeriodPickerDialog.this.getTargetRequestCode(), Activity.RESULT_OK, resultIntent);

                PeriodPickerDialog.this.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeriodPickerDialog.this.dismiss();
            }
        });

        // Only the start picker is shown at first. The two date buttons then swap which picker is
        // visible.
        endPicker.setVisibility(View.GONE);

        // Runs after okButton and periodText are assigned. With the default end six months after
        // the start, OK starts enabled.
        updateText();

        startDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are zero-based (March is 2). That is why getMonthOfYear() - 1
                // is passed here and monthOfYear + 1 is used when building the LocalDate.
                startPicker.init(startDate.getYear(), startDate.getMonthOfYear() - 1, startDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        startDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                        updateText();
                    }
                });
                endPicker.setVisibility(View.GONE);
                startPicker.setVisibility(View.VISIBLE);
            }
        });

        endDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-initialised on every click, so the picker opens at the current endDate and
                // the listener is replaced, not added.
                endPicker.init(endDate.getYear(), endDate.getMonthOfYear() - 1, endDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        endDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                        // Recomputed on each end change so the start picker's limit tracks the
                        // end. The end's midnight minus 86400000 ms (one day) gives the day
                        // before. The end picker has no minimum, so only updateText's isAfter
                        // check blocks an end on or before the start.
                        startPicker.setMaxDate(endDate.toDate().getTime() - 86400000L);
                        String message = "On date changed to: " + endDate;
                        updateText();
                    }
                });
                startPicker.setVisibility(View.GONE);
                endPicker.setVisibility(View.VISIBLE);
            }
        });

        // The start may be at most one day before the end
        if (this.endDate != null)
            startPicker.setMaxDate(endDate.toDate().getTime() - 86400000L);

        // Set up defaults
        startPicker.init(startDate.getYear(), startDate.getMonthOfYear() - 1, startDate.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                startDate = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                updateText();
            }
        });
        // The start picker is shown first, matching the end picker being hidden above.
        startPicker.setVisibility(View.VISIBLE);

        return view;
    }

}
