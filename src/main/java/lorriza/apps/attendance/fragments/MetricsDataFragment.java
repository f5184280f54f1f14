/*
 * Fills a list with metrics for one event. When the activity is created, it reads an event id, a
 * mode flag and optional start and end date strings from the fragment arguments. It then hands
 * them to a MetricsLoader adapter, adding the dates only when both are present and parse to
 * non-null values.
 */
package lorriza.apps.attendance.fragments;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import org.joda.time.LocalDate;

import lorriza.apps.attendance.adapters.MetricsLoader;
import lorriza.apps.attendance.util.LocalDateStrings;

public class MetricsDataFragment extends ListFragment {

    private final static String TAG = MetricsDataFragment.class.getName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long targetEventId = this.getArguments().getLong("sel_event_param");
        LocalDate start_date = null;
        LocalDate end_date = null;

        if (this.getArguments().containsKey("end_date_parameter") && this.getArguments().containsKey("start_date_parameter")) {
            start_date = LocalDateStrings.parse(this.getArguments().getString("start_date_parameter"));
            end_date = LocalDateStrings.parse(this.getArguments().getString("end_date_parameter"));
        }

        boolean with_exclusions = this.getArguments().getBoolean("PERCENTS_MODE");

        // If either date key is absent, or either string parses to null, the loader is built
        // without a date range.
        if (start_date == null || end_date == null) {
            this.setListAdapter(new MetricsLoader(this.getActivity(), targetEventId, with_exclusions));
        } else {
            this.setListAdapter(new MetricsLoader(this.getActivity(), targetEventId,
                    with_exclusions, start_date, end_date));
        }
    }

}
