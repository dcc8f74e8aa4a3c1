/*
 * loadMeetings has two modes, which share offset and hasMore. Type 1 hands out the signed-in
 * user's already-parsed meetings as one page. Any other type fetches 20 nearby meetings per call
 * from the offset. For those, it parses each meeting's embedded user into a new OtherUser and
 * links the two both ways.
 */
package ru.beltabex.manager.search;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.IManagerUsersCallback;

/**
 * Pages through meetings: type 0 the meetings of others near the user, type 1 the user's own
 * meetings as the last get-user gave them.
 */
public class MeetingsManager {
	public static final int TYPE_NEAR_ME = 0;
	public static final int TYPE_MY_MEETINGS = 1;
	private static final int LIMIT_MEETINGS_PER_PAGE = 20;

	public int type;
	public Integer offset = 0;
	private boolean hasMore = true;

	public MeetingsManager(int type) {
		this.type = type;
	}

	public boolean isNext() {
		return hasMore;
	}

	public void loadMeetings(IManagerUsersCallback callback) {
		ArrayList<Meeting> meetings = new ArrayList<Meeting>();
		if (type == TYPE_MY_MEETINGS) {
			User user = ChocoApplication.getInstance().getAccountService().getUser();
			// Only the call at offset 0 returns the user's meetings. With 3 meetings, the first
			// call returns 3 and sets the offset to 3, so any later call returns an empty list.
			if (offset == 0 && user != null) {
				meetings.addAll(user.meetings);
			}
			offset = meetings.size();
			// Own meetings always fit in one page.
			hasMore = false;
			callback.onFinish(meetings);
			return;
		}
		ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadMeetings(offset, LIMIT_MEETINGS_PER_PAGE, false);
		if (!response.ok) {
			hasMore = false;
			callback.onException(response);
			return;
		}
		try {
			JSONArray jsMeetings = response.jsResponse.optJSONArray("spotlight");
			for (int i = 0; jsMeetings != null && i < jsMeetings.length(); i++) {
				JSONObject jsMeeting = jsMeetings.getJSONObject(i);
				Meeting meeting = new Meeting();
				meeting.initMeeting(jsMeeting);
				OtherUser owner = new OtherUser();
				// getJSONObject throws when a meeting has no "user" object, so the whole page is
				// reported as failed. An owner without a uid drops only that meeting.
				if (owner.updateUserData(jsMeeting.getJSONObject("user")).ok) {
					// The owner's meeting in this list comes first, for its marker on the map.
					owner.meetings.add(0, meeting);
					// Lets the list reach the owner's profile from the meeting.
					meeting.parentUser = owner;
					meetings.add(meeting);
				}
			}
			// Advances by the page size, even when some meetings were dropped.
			offset += LIMIT_MEETINGS_PER_PAGE;
			hasMore = response.jsResponse.optBoolean("has_more", false);
			callback.onFinish(meetings);
		} catch (Exception e) {
			e.printStackTrace();
			hasMore = false;
			callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
		}
	}
}
