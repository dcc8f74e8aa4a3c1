/*
 * Extends the shared user parse with the signed-in user's own data. After the common fields, it
 * splits the birth date, rebuilds the interests list and reads the VIP flags. It then reads the
 * optional "search" object. checkIsVip and isFromRussia are derived only from fields parse fills.
 */
package ru.beltabex.data.user;

import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user: the profile, its search settings and the notification flags.
 */
@Table(name = "user", id = "_id")
public class User extends AbstractUser {

	public String birth = "";
	public int birthYear, birthMonth, birthDay;
	public int marital, orientation, searchType, children, drink, circumstance, home;
	public List<Integer> interestsList = new ArrayList<Integer>();
	public boolean isStar;
	public long eliteExpireTime;

	public int pushNotifyFlags, pushSoundFlags, emailNotifyFlags, greetingSettingsFlags;
	public int pushReceiveStartTime, pushReceiveEndTime;
	public boolean isVideoCallEnabledFlag;

	public double meetingLocationLatitude, meetingLocationLongitude;
	public String meetingDescription = "";
	public int meetingPurpose;

	public String searchForGender = "F";
	/**
	 * The search defaults apply until a "search" object supplies other values.
	 */
	public int meetingsSearchForAgeFrom = 18, meetingsSearchForAgeTo = 85, meetingsSearchWants;
	public int searchForHeightFrom, searchForHeightTo, searchForHasCar, searchForHasPlace;

	public boolean mainBlockIsChanged, settingsBlockIsChanged;

	public User() {
		super();
	}

	@Override
	protected void parse(JSONObject u) throws Exception {
		super.parse(u);
		birth = u.optString("birth");
		// "1990-05-17" gives 1990, 5 and 17. Any other number of parts leaves the previous
		// numbers. A part that is not a number throws, and updateUserData reports it as an unknown
		// error.
		String[] parts = birth.split("-");
		if (parts.length == 3) {
			birthYear = Integer.parseInt(parts[0]);
			birthMonth = Integer.parseInt(parts[1]);
			birthDay = Integer.parseInt(parts[2]);
		}
		marital = u.optInt("marital");
		orientation = u.optInt("orientation");
		searchType = u.optInt("search_type");
		children = u.optInt("children");
		drink = u.optInt("drink");
		circumstance = u.optInt("circumstance");
		home = u.optInt("home");
		// Rebuilt on each parse, so interests that were dropped on the server disappear here too.
		interestsList = new ArrayList<Integer>();
		JSONArray interests = u.optJSONArray("new_interests");
		for (int i = 0; interests != null && i < interests.length(); i++) {
			interestsList.add(interests.getInt(i));
		}
		isStar = u.optBoolean("is_star");
		eliteExpireTime = u.optLong("elite_expire");

		JSONObject search = u.optJSONObject("search");
		// Without a "search" object, every search field keeps its previous value.
		if (search != null) {
			// Gender and the age range fall back to their current values when a key is missing.
			// The height, car and place keys fall back to 0 instead.
			searchForGender = search.optString("sex_type", searchForGender);
			meetingsSearchForAgeFrom = search.optInt("age_from", meetingsSearchForAgeFrom);
			meetingsSearchForAgeTo = search.optInt("age_to", meetingsSearchForAgeTo);
			searchForHeightFrom = search.optInt("hheight_from");
			searchForHeightTo = search.optInt("hheight_to");
			meetingsSearchWants = search.optInt("party_about_list");
			searchForHasCar = search.optInt("car");
			searchForHasPlace = search.optInt("place_for_meet");
		}
	}

	public boolean checkIsVip() {
		// elite_expire is compared with the current time in milliseconds. A value of 0 or any past
		// time means no elite status unless is_star is set.
		return isStar || eliteExpireTime > System.currentTimeMillis();
	}

	public boolean isFromRussia() {
		// Matches the country name case-insensitively in English or Russian.
		return "Russia".equalsIgnoreCase(countryName) || "Россия".equalsIgnoreCase(countryName);
	}
}
