/*
 * Receives the outcome of a VIP purchase requested through requestBuyVip.
 */
package ru.beltabex.adapter;

public interface IBuyPremiumCallback{
	public void onSuccess();
	public void onFailed();
}
