/*
 * Shows the available event icons in a grid and returns the tapped one to the caller as the int
 * extra "IconUri" with RESULT_OK, then closes.
 */
package lorriza.apps.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import lorriza.apps.attendance.adapters.EventIconAdapter;

public class ActivityPickEventIcon extends AppCompatActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pick_event_icon);

        getSupportActionBar().hide();

        final GridView gridview = (GridView) findViewById(R.id.gridview);
        EventIconAdapter adapter = new EventIconAdapter(this);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The adapter's long item id is narrowed to int before it is put into the result.
                result.putExtra("IconUri", (int) gridview.getAdapter().getItemId(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

}
