package ru.beltabex.adapter;

import java.util.Collection;

/**
 * Adapter that takes a loaded page of items; returns how many were added.
 */
public interface IAddData<T> {
	/**
	 * Appends the loaded items to the adapter's data.
	 */
	int addData(Collection<? extends T> data);
}
