/*
 * Builds a titled edit dialog whose only content is a single-line EditText limited to 50
 * characters. The field's view id is set to the caller's which value so it can be found again;
 * both buttons have null listeners, so callers must attach their own handling.
 */
package com.dorvarex.defaults;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import lorriza.apps.attendance.R;

public class EditDialogs {

	public static Dialog createEditDialog(Context ctx, int which, String title, int inputType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getResources().getString(R.string.title_edit) + " " + title);
		EditText edit = createEditText(ctx, inputType);
		edit.setId(which);
		builder.setView(edit);
		builder.setPositiveButton(ctx.getResources().getString(android.R.string.ok), null);
		builder.setNegativeButton(ctx.getResources().getString(android.R.string.cancel), null);
		return builder.create();
	}

	public static EditText createEditText(Context ctx, int type) {
		EditText edit = new EditText(ctx);
		edit.setSingleLine();
		edit.setEms(10);
		edit.setInputType(type);
		edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
		return edit;
	}
}
