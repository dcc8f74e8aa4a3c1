/*
 * Holds one gift's fields; the constructor's id is stored as giftId and its label as giftName.
 */
package ru.beltabex.data.gift;

public class Gift {
	public String giftId;
	public String packageId;
	public String src;
	public String giftName;

	public Gift(String id, String packageId, String src, String label) {
		this.giftId = id;
		this.packageId = packageId;
		this.src = src;
		this.giftName = label;
	}
}
