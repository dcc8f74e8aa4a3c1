package ru.beltabex.data.user;

import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.Meeting;

/**
 * Another user, with the fields that describe the relation to the current user.
 */
@Table(name = "other_user", id = "_id")
public class OtherUser extends AbstractUser implements Comparable<OtherUser> {

	public boolean hasContactEstabilished;
	public int inMessageCount, outMessageCount;
	public boolean isBlocked, isFavourite;
	public String lastMessage = "";
	public long lastMessageTimestamp;
	public int newmessage;
	public String voted = "false";
	public boolean deleted;

	public OtherUser() {
		super();
	}

	@Override
	protected void parse(JSONObject u) throws Exception {
		super.parse(u);
		// Kept as a string; isLike matches only "like".
		voted = u.optString("voted", "false");
		isFavourite = u.optBoolean("is_favorite");
		isBlocked = u.optBoolean("is_blocked");
		hasContactEstabilished = u.optBoolean("has_contact");
		newmessage = u.optInt("new_messages");
		// unwrapped as a chat message is, so a photo's "__object:" shows as its text
		ChatMessage last = new ChatMessage();
		last.initMessage(new JSONObject().put("message", u.optString("last_message")));
		lastMessage = last.message;
		lastMessageTimestamp = u.optLong("last_message_ts");
		inMessageCount = u.optInt("in_message_count");
		outMessageCount = u.optInt("out_message_count");
		deleted = u.optBoolean("deleted");
	}

	public String getCustomSizeImage(String size) {
		// size takes the place of the "@" in the URL, as getAvatar does with the 300 square size.
		return avatarURL == null || avatarURL.isEmpty() ? "" : avatarURL.replace("@", size);
	}

	/**
	 * Metres between this user and the given one; negative when either location is unknown.
	 */
	public float getDistanceBetweenUser(User user) {
		return distance(locationLatitude, locationLongitude, user);
	}

	/**
	 * Metres between this user's first meeting and the given user; negative when unknown.
	 */
	public float getDistanceBetweenMeeting(User user) {
		if (meetings.isEmpty()) {
			// Only the first meeting counts; MeetingsManager puts the listed meeting there.
			return -1;
		}
		Meeting meeting = meetings.get(0);
		return distance(meeting.latitude, meeting.longitude, user);
	}

	private static float distance(double lat, double lng, User user) {
		// A null user, or 0,0 on either side, counts as unknown.
		if (user == null || (lat == 0 && lng == 0) || (user.locationLatitude == 0 && user.locationLongitude == 0)) {
			return -1;
		}
		float[] result = new float[1];
		// distanceBetween writes the metres into result[0].
		android.location.Location.distanceBetween(lat, lng, user.locationLatitude, user.locationLongitude, result);
		return result[0];
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isLike() {
		return "like".equals(voted);
	}

	/**
	 * Ordered by the time of the last message, so a reverse sort puts the newest first.
	 */
	@Override
	public int compareTo(OtherUser another) {
		// Long.compare avoids the overflow that subtracting and casting to int could give.
		return Long.compare(lastMessageTimestamp, another.lastMessageTimestamp);
	}
}
