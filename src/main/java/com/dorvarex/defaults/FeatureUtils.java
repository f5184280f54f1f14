/*
 * Helpers for the unlock-features screen: they inflate the features dialog, flatten purchasable
 * items into parallel string lists, trim labels at a parenthesis and fade three views.
 */
package com.dorvarex.defaults;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvarex.defaults.billing.SkuItem;

import java.util.ArrayList;
import java.util.List;

import lorriza.apps.attendance.R;

public class FeatureUtils {

	public static AlertDialog createFeaturesDialog(Activity context) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.title_unlock_features));
		LayoutInflater inflater = context.getLayoutInflater();					
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.features_dialog, null);
		
		dialogBuilder.setNegativeButton(context.getResources().getString(android.R.string.cancel), null);
		dialogBuilder.setView(view);
		return dialogBuilder.create();
	}	

	/**
	 * Map all items from the itemList into a package for each component.
	 */
	public static Bundle buildSkuBundle(List<SkuItem> itemList) {
		// Each list keeps itemList order, so index i in skus, titles, descriptions and prices all
		// describe the same item; an empty list gives four empty lists.
		Bundle result = new Bundle();
		ArrayList<String> skuList = new ArrayList<String>(itemList.size());
		ArrayList<String> titleList = new ArrayList<String>(itemList.size());
		ArrayList<String> descriptionList = new ArrayList<String>(itemList.size());
		ArrayList<String> priceList = new ArrayList<String>(itemList.size());
		for (SkuItem p : itemList) {
			skuList.add(p.getSku());
			titleList.add(p.getTitle());
			descriptionList.add(p.getDescription());
			priceList.add(p.getPrice());
		}
		result.putStringArrayList("skus", skuList);
		result.putStringArrayList("titles", titleList);
		result.putStringArrayList("descriptions", descriptionList);
		result.putStringArrayList("prices", priceList);
		return result;
	}

	public static String stripParentheses(String sText) {
		// Keeps only the text before the first "(", so "Pro (monthly)" becomes "Pro " with its
		// trailing space kept.
		if (sText.contains("(")) {
			return sText.substring(0, sText.indexOf("("));
		} else {
			return sText;
		}
	}

	@SuppressLint("NewApi")
	public static void dimViews(boolean testdriveOnly, View filter, View export, View feedback) {
		// Views are faded to 30% opacity only when testdriveOnly is false; before Honeycomb
		// nothing changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !testdriveOnly) {
			filter.setAlpha(0.3f);
			export.setAlpha(0.3f);
			feedback.setAlpha(0.3f);
		}
	}
}
