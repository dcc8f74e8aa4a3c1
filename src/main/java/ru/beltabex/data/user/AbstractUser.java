/*
 * Turns a server user object into plain fields. updateUserData picks the object out of a reply,
 * rejects it without a uid, then runs parse and keeps the object's text. initORMData runs parse
 * again on that text. The subclasses shown override parse and call this one first. As a result,
 * every parse rebuilds the shared fields, photos and meetings before the subclass adds its own
 * fields.
 */
package ru.beltabex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;

/**
 * A user as the server describes it. Only uid and the last parsed server object are stored;
 * initORMData restores every other field from that object after a load.
 */
public abstract class AbstractUser extends Model implements Serializable {

	/**
	 * Indexed, so rows can be looked up by the server's user id.
	 */
	@Column(name = "uid", index = true)
	public long uid;

	@Column(name = "json")
	public String jsonData;

	public String name = "";
	public String gender = "U";
	public int age;
	public int height, weight, constitution, hair, eyes;
	public int hasCar, hasPlaceForMeet;
	public boolean online;
	public String avatarURL = "";
	public String countryName = "", regionName = "", cityName = "";
	public int countryId, regionId, cityId;
	public double locationLatitude, locationLongitude;
	public float smileRatingIn;
	public List<Photo> photos = new ArrayList<Photo>();
	public List<Meeting> meetings = new ArrayList<Meeting>();

	/**
	 * Takes the user object itself or a reply that carries it under "user". A reply without a
	 * uid is an error and leaves the fields unchanged.
	 */
	public ChocoResponse updateUserData(JSONObject js) {
		try {
			// A nested "user" object wins when present. For {"user":{"uid":7}} the inner object is
			// checked, parsed and stored. The whole js is still what each ChocoResponse carries.
			JSONObject u = js.optJSONObject("user") != null ? js.optJSONObject("user") : js;
			// optLong falls back to 0, so a uid that is missing, 0 or not a number is refused
			// alike.
			if (u.optLong("uid", 0) == 0) {
				return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_unknown), js.toString());
			}
			parse(u);
			// Set only after parse returns, so the stored text is always one that parsed fully. A
			// throw midway can still leave some fields already changed.
			jsonData = u.toString();
			return new ChocoResponse(ChocoResponse.ERR_CODE_NONE, null, js.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_unknown), js.toString());
		}
	}

	protected void parse(JSONObject u) throws Exception {
		// Every field is reassigned. A key absent from u resets its field to the opt default (0,
		// "", false, or "U" for gender) rather than keeping the old value.
		uid = u.optLong("uid");
		name = u.optString("name");
		gender = u.optString("gender", "U");
		age = u.optInt("age");
		height = u.optInt("hheight");
		weight = u.optInt("hweight");
		constitution = u.optInt("constitution");
		hair = u.optInt("hair");
		eyes = u.optInt("eyes");
		hasCar = u.optInt("car");
		hasPlaceForMeet = u.optInt("place_for_meet");
		online = u.optBoolean("online");
		avatarURL = u.optString("avatar");
		countryId = u.optInt("country_id");
		regionId = u.optInt("region_id");
		cityId = u.optInt("city_id");
		countryName = u.optString("country_name");
		regionName = u.optString("region_name");
		cityName = u.optString("city_name");
		// 0 is the "unknown" value: OtherUser.distance returns -1 when both coordinates are 0.
		locationLatitude = u.optDouble("lat", 0);
		locationLongitude = u.optDouble("lng", 0);
		smileRatingIn = (float) u.optDouble("smile_rating", 0);

		// A new list rather than clear, so a list handed out earlier keeps its old contents.
		photos = new ArrayList<Photo>();
		JSONArray jsPhotos = u.optJSONArray("photos");
		// The null test in the condition makes a missing "photos" array give an empty list.
		for (int i = 0; jsPhotos != null && i < jsPhotos.length(); i++) {
			JSONObject jsPhoto = jsPhotos.getJSONObject(i);
			Photo photo = new Photo();
			photo.id = jsPhoto.optInt("id");
			photo.setUrl(jsPhoto.optString("url"));
			photo.isProfilePhoto = jsPhoto.optBoolean("is_main");
			photo.isHidden = jsPhoto.optBoolean("is_hidden");
			photos.add(photo);
		}

		meetings = new ArrayList<Meeting>();
		JSONArray jsMeetings = u.optJSONArray("spotlight");
		for (int i = 0; jsMeetings != null && i < jsMeetings.length(); i++) {
			Meeting meeting = new Meeting();
			meeting.initMeeting(jsMeetings.getJSONObject(i));
			// Back link from each meeting to the user it belongs to.
			meeting.parentUser = this;
			meetings.add(meeting);
		}
	}

	/**
	 * Restores the fields from the stored server object after a database load.
	 */
	public void initORMData() {
		try {
			if (jsonData != null) {
				// A null jsonData leaves the defaults. A parse failure is only logged, leaving
				// whatever fields parse had set.
				parse(new JSONObject(jsonData));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveUser() {
		save();
	}

	public String getAvatar() {
		// "@" in the avatar URL is replaced by the size token. A null or empty URL gives "".
		return avatarURL == null || avatarURL.isEmpty() ? "" : avatarURL.replace("@", Photo.PHOTO_SIZE_300SQ);
	}

	public Object getStatus() {
		// Returns the localized online or offline label as a String.
		return ChocoApplication.getInstance().getString(online ? R.string.str_online : R.string.str_offline);
	}
}
