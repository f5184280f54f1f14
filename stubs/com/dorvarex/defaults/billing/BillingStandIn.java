package com.dorvarex.defaults.billing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app store's billing service (in-app purchases can't be had here). It lists one
 * item per sku asked for and answers every purchase as unpaid. Only a test's own call to
 * setPaidForTest makes a purchase of that sku answer paid.
 */
public class BillingStandIn {

	private static final Set<String> paidForTest = new HashSet<>();

	public static List<SkuItem> querySkuItems(List<String> skus) {
		List<SkuItem> items = new ArrayList<>();
		for (String sku : skus) {
			String name = sku.replace('_', ' ');
			items.add(new SkuItem(sku, name.substring(0, 1).toUpperCase() + name.substring(1) + " (attendance)",
					"Unlocks " + name, "1.99"));
		}
		return items;
	}

	/**
	 * Returns whether the sku was paid for.
	 */
	public static boolean purchase(String sku) {
		return paidForTest.contains(sku);
	}

	public static void setPaidForTest(String sku) {
		paidForTest.add(sku);
	}

	public static void resetForTest() {
		paidForTest.clear();
	}
}
