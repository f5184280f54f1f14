/*
 * Makes a view open the given URL in a viewing activity when clicked, started from that view's
 * context.
 */
package com.dorvarex.defaults;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class LinkUtils {

	public static void setUrlOnClick(View v, final String url) {
		final View view = v;
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
			}
		});
	}
}
