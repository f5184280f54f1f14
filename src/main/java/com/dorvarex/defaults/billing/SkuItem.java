/*
 * Immutable holder of a store item's sku, title, description and price, all kept as the given
 * text. The price is never parsed, so it keeps the store's formatting.
 */
package com.dorvarex.defaults.billing;

/**
 * One purchasable item as the store lists it.
 */
public class SkuItem {

	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	public SkuItem(String sku, String title, String description, String price) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
