/*
 * Models one chat message that is stored in the chat_message table and built from server JSON.
 * initMessage parses a message object, pulls an optional embedded attachment out of the text, and
 * sets the ids, timestamp, direction and display text. initAttach turns attachment JSON into an
 * entry of attachList. attachList is not a column, so initORM rebuilds it from the stored
 * attachData after loading. getRelativeTime formats the stored seconds value as today, yesterday,
 * same-year or full-date text.
 */
package ru.beltabex.data;

import android.content.Context;
import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.GiftAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.user.OtherUser;

@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model implements Serializable {

    public static final String MESSAGE_TYPE_IN_STR = "in";
    public static final String MESSAGE_TYPE_OUT_STR = "out";
    public static final int MESSAGE_TYPE_IN = 0;
    public static final int MESSAGE_TYPE_OUT = 1;

    public static final int MESSAGE_READ_STATUS_READED = 0;
    public static final int MESSAGE_READ_STATUS_NOT_READED = 1;

    /**
     * muid, mid, type and otherUser share one unique group, so saving a row with the same four
     * values replaces the existing row instead of adding a duplicate.
     */
    @Column(name = "muid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public long muid = -1;

    @Column(name = "mid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public long mid = -1;

    @Column(name = "timestamp")
    public long timestamp = -1;

    @Column(name = "sent")
    public boolean sent;

    @Column(name = "type", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public int type = -1;

    @Column(name = "isRead")
    public int isRead = MESSAGE_READ_STATUS_NOT_READED;

    @Column(name = "time")
    public String time = "";

    @Column(name = "date")
    public String date = "";


    @Column(name = "otherUser", index = true, onDelete = Column.ForeignKeyAction.CASCADE, uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
    public OtherUser otherUser;

    @Column(name = "message")
    public String message = "";

    @Column(name = "attachData")
    public String attachData;

    /**
     * Held only in memory and filled by initAttach from attachData.
     */
    public ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();

    @Column(name = "showRestrictions")
    public boolean showRestrictions = false;

    @Column(name = "photoIdToUpload")
    public int photoIdToUpload;

    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;

    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    /**
     * Reused by every getRelativeTime call, which overwrites its time twice per call.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * These labels are read from resources when the message object is created, in the locale
     * active at that moment.
     */
    private String today = ChocoApplication.getInstance().getString(R.string.str_today);
    private String yesterday = ChocoApplication.getInstance().getString(R.string.str_yesterday);


    public ChatMessage() {
    }

    public ChocoResponse initMessage(JSONObject jsMessageObject) throws JSONException {
        String msg = jsMessageObject.optString("message");
        try {
            // A text containing the marker carries a JSON object after it. The marker is removed,
            // and the object supplies the attachment and the real message text. If parsing fails,
            // the stack trace is printed and the raw text is kept.
            if (msg.contains("__object:")) {
                String objMsg = msg.replace("__object:", "");
                JSONObject obj = new JSONObject(objMsg);
                getAttach(obj);
                msg = obj.optString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both ids come from the same id field and default to -1 when it is absent.
        muid = jsMessageObject.optLong("id", -1);
        mid = jsMessageObject.optLong("id", -1);

        try {
            // A missing or unparsable created value falls back to the current time.
            Calendar createdDate = ChocoApplication.getCalendarFromISO(jsMessageObject.optString("created", ""));
            timestamp = createdDate.getTimeInMillis();
        } catch (Exception e) {
            timestamp = System.currentTimeMillis();
        }


        // A missing type counts as incoming; any value other than in makes the message outgoing.
        type = MESSAGE_TYPE_IN_STR.equals(jsMessageObject.optString("type", MESSAGE_TYPE_IN_STR)) ? MESSAGE_TYPE_IN : MESSAGE_TYPE_OUT;

        // Stored as whole seconds: a timestamp of 5999 ms becomes "5".
        time = String.valueOf(timestamp / 1000L);

        // Html.fromHtml drops markup and decodes entities, so the stored text is plain.
        message = Html.fromHtml(msg).toString();
        return new ChocoResponse();
    }

    public void initLongPolMessage(JSONObject jsMessageObject, boolean from_server) throws JSONException {
        initMessage(jsMessageObject);

    }

    private void getAttach(JSONObject attachData) {
        if (attachData != null) {
            this.attachData = attachData.toString();
            initAttach(attachData);
        }
    }

    /**
     * Call after loading from the database to restore attachList. If attachData is malformed, the
     * error is printed and the list is left unchanged.
     */
    public void initORM() {
        if (attachData != null && attachData.length() > 0) {
            try {
                JSONObject data = new JSONObject(attachData);
                initAttach(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initAttach(JSONObject attach) {
        // Cleared first so repeated calls never accumulate entries; at most one attachment is
        // added.
        attachList.clear();

        if (attach != null) {
            AbstractAttach attachObj = null;

            String attachType = attach.optString("obj_type");

            // 2 - image attach
            if (AbstractAttach.detectAttachType(attachType) == AbstractAttach.ATTACH_TYPE_IMAGE) {

                String imageUrl = attach.optString("template_url", "");

                if (imageUrl.length() > 0) {
                    // When photo_id is present it must be positive, or no attachment is made.
                    // Without it, the image is built from the URL alone.
                    if (attach.has("photo_id")) {
                        int photoId = attach.optInt("photo_id", 0);
                        if (photoId > 0) {
                            attachObj = new ImageAttach(imageUrl, photoId);
                        }
                    } else {
                        attachObj = new ImageAttach(imageUrl);
                    }
                    if (attachObj != null) {
                        ((ImageAttach) attachObj).isHidden = attach.optBoolean("is_hidden", false);
                    }
                }
            // 1 - gift attach
            } else if (AbstractAttach.detectAttachType(attachType) == AbstractAttach.ATTACH_TYPE_GIFT) {
                String imageUrl = attach.optString("src", "");
                if (imageUrl.length() > 0) {
                    if (attach.has("gift_id")) {
                        String giftId = attach.optString("gift_id", "");
                        if (!giftId.isEmpty()) {
                            attachObj = new GiftAttach(giftId, imageUrl);
                        }
                        // A non-empty comment replaces the two-argument attachment with one that
                        // carries the comment, even when gift_id was empty.
                        String giftComment = attach.optString("message", "");
                        if (!giftComment.isEmpty()) {
                            attachObj = new GiftAttach(giftId, imageUrl, giftComment);
                        }
                    } else {
                        attachObj = new GiftAttach("", imageUrl);
                    }
                }
            }

            if (attachObj != null) {
                attachList.add(attachObj);
            }
        }

    }


    public String getRelativeTime(Context c) {

        // time must hold a numeric seconds string, as initMessage writes it; otherwise parseLong
        // throws NumberFormatException.
        long msgTime = Long.parseLong(time) * 1000L;

        calendar.setTimeInMillis(msgTime);
        int dayM = calendar.get(Calendar.DAY_OF_YEAR);
        int yearM = calendar.get(Calendar.YEAR);
        int hourM = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteM = calendar.get(Calendar.MINUTE);
        // Calendar months count from zero, hence the +1.
        int monthM = calendar.get(Calendar.MONTH) + 1;
        int dayMonthM = calendar.get(Calendar.DAY_OF_MONTH);

        long currTime = System.currentTimeMillis();

        calendar.setTimeInMillis(currTime);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        // Stepping the current date back one day handles year boundaries: on the first day of a
        // year it yields the last day of the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1);

        if (((year == yearM) && (day == dayM)) ) {
            return String.format("%s, %02d:%02d", today, hourM, minuteM);
        } else if ((calendar.get(Calendar.YEAR) == yearM) && (calendar.get(Calendar.DAY_OF_YEAR) == dayM)) {
            return String.format("%s, %02d:%02d", yesterday, hourM, minuteM);
        } else if (year == yearM) {
            // Same year but neither today nor yesterday: day 3 of month 7 at 9:05 gives "03.07,
            // 09:05".
            return String.format("%02d.%02d, %02d:%02d", dayMonthM, monthM, hourM, minuteM);
        }

        // Messages from other years also show the four-digit year after the month.
        return String.format("%02d.%02d.%d, %02d:%02d", dayMonthM, monthM, yearM, hourM, minuteM);
    }

}
