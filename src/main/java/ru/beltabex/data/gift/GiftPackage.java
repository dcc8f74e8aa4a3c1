/*
 * Holds one gift offer as plain public fields: an id, a title and an integer price.
 */
package ru.beltabex.data.gift;

public class GiftPackage {
	public String id;
	public String title;
	public int price;

	public GiftPackage(String id, String title, int price) {
		this.id = id;
		this.title = title;
		this.price = price;
	}
}
