/*
 * Holds one meeting record read from a server JSON object. initMeeting copies the JSON fields into
 * the public fields, and the parent user is set separately by the caller.
 */
package ru.beltabex.data;

import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

import org.json.JSONObject;

import ru.beltabex.data.user.AbstractUser;

@Table(name = "meetings", id = "_id")
public class Meeting implements Serializable {
	public String id;
	public long userId;
	public long createdTimestamp;
	public long expirationTimestamp;
	public double latitude;
	public double longitude;
	public String sexType;
	public int ageFrom;
	public int ageTo;
	public int wants; //party_about_list
	public String description;
	public AbstractUser parentUser;

	/**
	 * Uses the org.json opt getters, so a missing key does not throw. It leaves 0 for the integer
	 * and long fields and "" for the strings. Latitude and longitude become NaN, because optDouble
	 * returns NaN when the key is absent.
	 */
	public void initMeeting(JSONObject jsMeetingObject) {
		id = jsMeetingObject.optString("id");
		userId = jsMeetingObject.optLong("user_id");
		createdTimestamp = jsMeetingObject.optLong("created_ts");
		expirationTimestamp = jsMeetingObject.optLong("expiration_ts");
		latitude = jsMeetingObject.optDouble("lat");
		longitude = jsMeetingObject.optDouble("lng");
		sexType = jsMeetingObject.optString("look_for");
		ageFrom = jsMeetingObject.optInt("age_from");
		ageTo = jsMeetingObject.optInt("age_to");
		wants = jsMeetingObject.optInt("party_about_list");
		description = jsMeetingObject.optString("party_about");
	}
}
