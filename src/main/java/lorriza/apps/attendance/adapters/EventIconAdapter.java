/*
 * Supplies the fixed Event.ICONS drawables to a grid, with one ImageView per position. Nothing is
 * loaded, so the count never changes and no refresh is needed.
 */
package lorriza.apps.attendance.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lorriza.apps.attendance.R;
import lorriza.apps.attendance.models.Event;

/**
 * The event icons for the icon picker's grid; the item id is the icon id.
 */
public class EventIconAdapter extends BaseAdapter {

    private final Activity activity;

    public EventIconAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return Event.ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        return Event.ICONS[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because an event's icon_id indexes Event.ICONS, so a
        // picked item id can be stored as icon_id directly.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight back, which relies on event_icon_item having an
        // ImageView as its root.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.event_icon_item, parent, false);
        }
        imageView.setImageResource(Event.ICONS[position]);
        return imageView;
    }
}
