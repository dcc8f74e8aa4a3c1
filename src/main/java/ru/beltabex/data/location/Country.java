package ru.beltabex.data.location;

import java.io.Serializable;

/**
 * One level of a location (country, region or city): a non-zero id and its name.
 */
public class Country implements Serializable {
	public int id;
	private String name;

	public Country(int id, String name) {
		this.id = id;
		// A null name becomes empty, so getName and toString never return null.
		this.name = name == null ? "" : name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
