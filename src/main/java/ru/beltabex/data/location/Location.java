package ru.beltabex.data.location;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A country, region and city triple as the geo lists return it; any level may be null.
 */
public class Location implements Serializable {
	private Country country;
	private Country region;
	private Country city;

	public Location() {
	}

	/**
	 * An item of find-geo: every level that the item names.
	 */
	public Location(JSONObject js) {
		// optInt gives 0 for a missing key, and level() turns id 0 into an unset level.
		country = level(js.optInt("country_id"), js.optString("country_name"));
		region = level(js.optInt("region_id"), js.optString("region_name"));
		city = level(js.optInt("city_id"), js.optString("city_name"));
	}

	/**
	 * An item of get-geo-countries, -regions or -cities: its id and name are those of the level
	 * given by filterType, the other levels come from the item's own keys.
	 */
	public Location(String filterType, JSONObject js) {
		this(js);
		// Unlike level(), this sets the level even when the item has no id.
		Country own = new Country(js.optInt("id"), js.optString("name"));
		if ("country".equals(filterType)) {
			country = own;
		} else if ("region".equals(filterType)) {
			region = own;
		} else {
			// Any other filterType, null included, sets the city.
			city = own;
		}
	}

	public Location(int countryId, int regionId, int cityId, String countryName, String regionName, String cityName) {
		country = level(countryId, countryName);
		region = level(regionId, regionName);
		city = level(cityId, cityName);
	}

	private static Country level(int id, String name) {
		// Id 0 means the level is unset, whatever the name says.
		return id == 0 ? null : new Country(id, name);
	}

	public Country getCountry() {
		return country;
	}

	public Country getRegion() {
		return region;
	}

	public Country getCity() {
		return city;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public void setRegion(Country region) {
		this.region = region;
	}

	public void setCity(Country city) {
		this.city = city;
	}

	public boolean isFiltered(String lowerCaseQuery) {
		// The query must already be lower case. Only the most specific level's name is searched,
		// and an unset location matches only an empty query.
		return toString().toLowerCase().contains(lowerCaseQuery);
	}

	/**
	 * The most specific level that is set.
	 */
	@Override
	public String toString() {
		Country c = city != null ? city : region != null ? region : country;
		return c == null ? "" : c.getName();
	}
}
