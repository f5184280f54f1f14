package com.dorvarex.defaults.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner (the real ad service can't be had here): the page is put in
 * a vertical layout above a plain banner strip. It loads nothing and counts nothing.
 */
public class AdWrapper {

	/** The banner's tag, for finding it with findViewWithTag. */
	public static final String BANNER_TAG = "ad_banner";

	public static View wrapWithAds(Activity activity, View content, String adUnitId) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		TextView banner = new TextView(activity);
		banner.setTag(BANNER_TAG);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.LTGRAY);
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (50 * activity.getResources().getDisplayMetrics().density)));
		return layout;
	}
}
