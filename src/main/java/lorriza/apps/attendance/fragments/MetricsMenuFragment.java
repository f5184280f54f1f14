/*
 * Shows a menu of metrics screens for the event picked in a spinner. There are three target
 * screens (participant, graph and numbers), each reached over all time, over the last year or over
 * a chosen period. The first two ranges start the target activity at once with dates built at
 * click time. The chosen-period buttons open a PeriodPickerDialog that targets this fragment, and
 * onActivityResult later receives its dates. The request code then selects the screen to open.
 */
package lorriza.apps.attendance.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.joda.time.LocalDate;

import lorriza.apps.attendance.ActivityDisplayAttendanceGraphMetrics;
import lorriza.apps.attendance.ActivityDisplayAttendanceNumbersMetrics;
import lorriza.apps.attendance.ActivityDisplayParticipantMetrics;
import lorriza.apps.attendance.ActivityMetricsAndExport;
import lorriza.apps.attendance.R;
import lorriza.apps.attendance.adapters.EventSpinnerAdapter;
import lorriza.apps.attendance.util.LocalDateStrings;

public class MetricsMenuFragment extends Fragment {

    /**
     * Read at each click and in onActivityResult, so the item selected at that moment decides the
     * event, not the one selected when the dialog opened.
     */
    private Spinner eventSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_metrics, null);

        eventSpinner = (Spinner) view.findViewById(R.id.spinnerSelectSingleEvent);
        // The spinner's selected item id is what every button and every dialog result passes as
        // the event id.
        eventSpinner.setAdapter(new EventSpinnerAdapter(getActivity(), true));

        // The "All" buttons pass null for both dates, and this is their only difference from the
        // "LastYear" buttons.
        view.findViewById(R.id.buttonParticipantMetricsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toParticipantMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayParticipantMetrics.class);
                toParticipantMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        null, null));
                startActivity(toParticipantMetricsScreenIntent);
            }
        });

        // Same as the participant button above, but it opens the graph screen.
        view.findViewById(R.id.buttonMetricsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayAttendanceGraphMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        null, null));
                startActivity(toMetricsScreenIntent);
            }
        });

        // Same again, but it opens the numbers screen.
        view.findViewById(R.id.buttonNumberMetricsAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayAttendanceNumbersMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        null, null));
                startActivity(toMetricsScreenIntent);
            }
        });

        view.findViewById(R.id.buttonParticipantMetricsLastYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds are new LocalDate().minusYears(1) as start and new LocalDate() as end. Both are built at click
                // time, so they follow the current clock.
                Intent toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayParticipantMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        new LocalDate().minusYears(1),
                        new LocalDate()));
                startActivity(toMetricsScreenIntent);
            }
        });

        // Graph screen over the year ending today, with the same click-time bounds as the
        // participant button.
        view.findViewById(R.id.ButtonMetricsLastYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayAttendanceGraphMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        new LocalDate().minusYears(1),
                        new LocalDate()));
                startActivity(toMetricsScreenIntent);
            }
        });

        // Numbers screen over the year ending today, with the same click-time bounds.
        view.findViewById(R.id.buttonNumberMetricsLastYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayAttendanceNumbersMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        new LocalDate().minusYears(1),
                        new LocalDate()));
                startActivity(toMetricsScreenIntent);
            }
        });

        view.findViewById(R.id.buttonParticipantSelectedPeriod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request codes 9001, 9002 and 9003 pick the target screen in onActivityResult. A
                // new code here needs a matching case there. The dialog's start is seeded with six
                // months ago.
                PeriodPickerDialog.newInstance(new LocalDate().minusMonths(6), MetricsMenuFragment.this,
                        9001).show(getFragmentManager(), "dialog");
            }
        });

        // Request code 9002 maps to the graph screen in onActivityResult.
        view.findViewById(R.id.ButtonMetricsSelectedPeriod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeriodPickerDialog.newInstance(new LocalDate().minusMonths(6), MetricsMenuFragment.this,
                        9002).show(getFragmentManager(), "dialog");
            }
        });

        // Request code 9003 maps to the numbers screen in onActivityResult.
        view.findViewById(R.id.buttonNumberMetricsSelectedPeriod).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeriodPickerDialog.newInstance(new LocalDate().minusMonths(6), MetricsMenuFragment.this,
                        9003).show(getFragmentManager(), "dialog");
            }
        });

        return view;
    }

    /**
     * PeriodPickerDialog's OK button calls this method directly, with RESULT_OK and an Intent
     * holding RESULT_START_DATE and RESULT_END_DATE strings. Cancel only dismisses the dialog, so
     * no call arrives for it.
     */
    @Override
    public void onActivityResult(int original_request, int result_code, Intent result_data) {
        super.onActivityResult(original_request, result_code, result_data);

        // Non-OK results return before result_data is read, so only OK results need to carry the
        // date extras.
        if (result_code != Activity.RESULT_OK) return;

        Intent toMetricsScreenIntent;

        // Each case parses the key strings back with LocalDateStrings.parse, the counterpart of
        // the toKey calls the dialog used to write them. The cases differ only in the target
        // activity class.
        switch (original_request) {
            case 9001:
                toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayParticipantMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        LocalDateStrings.parse(result_data.getStringExtra("RESULT_START_DATE")),
                        LocalDateStrings.parse(result_data.getStringExtra("RESULT_END_DATE"))));
                startActivity(toMetricsScreenIntent);
                break;
            case 9002:
                toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayAttendanceGraphMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        LocalDateStrings.parse(result_data.getStringExtra("RESULT_START_DATE")),
                        LocalDateStrings.parse(result_data.getStringExtra("RESULT_END_DATE"))));
                startActivity(toMetricsScreenIntent);
                break;
            case 9003:
                toMetricsScreenIntent = new Intent(getActivity(), ActivityDisplayAttendanceNumbersMetrics.class);
                toMetricsScreenIntent.putExtras(ActivityMetricsAndExport.buildArguments(eventSpinner.getSelectedItemId(),
                        LocalDateStrings.parse(result_data.getStringExtra("RESULT_START_DATE")),
                        LocalDateStrings.parse(result_data.getStringExtra("RESULT_END_DATE"))));
                startActivity(toMetricsScreenIntent);
                break;
            // Any other request code is ignored, so this fragment opens no screen for it.
            default:
                break;
        }
    }
}
