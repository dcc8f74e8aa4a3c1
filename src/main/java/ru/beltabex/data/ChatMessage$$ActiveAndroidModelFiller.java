/*
 * Maps ChatMessage fields to and from the chat_message table for the ActiveAndroid ORM.
 * loadFromCursor reads a query row into the model, fillContentValues builds ContentValues for an
 * insert or update, and bindStatement binds the same fields to a prepared statement by parameter
 * index. Each method first delegates to the superclass filler when one is set, so inherited
 * columns are handled before ChatMessage's own. Booleans travel as the integers 0 and 1. otherUser
 * is stored either in serialized form or as the referenced user's id, depending on
 * ModelHelper.isSerializable.
 */
package ru.beltabex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.beltabex.data.user.OtherUser;

public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromCursor(Model genericModel, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(genericModel, cursor);
        }

        // Column positions are looked up by name, so the order of columns in the query does not
        // matter.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

        ChatMessage model = (ChatMessage) genericModel;
        model.lastSendingTryTime = cursor.getLong(columnsOrdered.indexOf("lastSendingTryTime"));
        // Any non-zero stored value reads as true.
        model.showRestrictions = (cursor.getInt(columnsOrdered.indexOf("showRestrictions")) != 0);
        model.photoIdToUpload = cursor.getInt(columnsOrdered.indexOf("photoIdToUpload"));
        model.sent = (cursor.getInt(columnsOrdered.indexOf("sent")) != 0);
        model.type = cursor.getInt(columnsOrdered.indexOf("type"));
        model.time = cursor.getString(columnsOrdered.indexOf("time"));
        model.isRead = cursor.getInt(columnsOrdered.indexOf("isRead"));
        model.date = cursor.getString(columnsOrdered.indexOf("date"));
        model.muid = cursor.getLong(columnsOrdered.indexOf("muid"));
        model.timestamp = cursor.getLong(columnsOrdered.indexOf("timestamp"));
        model.mid = cursor.getLong(columnsOrdered.indexOf("mid"));
        // When OtherUser is not serializable, the column holds a row id and ModelHelper.getModel
        // resolves it to the OtherUser model.
        if (ModelHelper.isSerializable(OtherUser.class)) {
            model.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        } else {
            model.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        }
        model.message = cursor.getString(columnsOrdered.indexOf("message"));
        model.attachData = cursor.getString(columnsOrdered.indexOf("attachData"));
        model.sendInProgress = (cursor.getInt(columnsOrdered.indexOf("sendInProgress")) != 0);
    }

    @Override
    public void fillContentValues(Model genericModel, ContentValues contentValues) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(genericModel, contentValues);
        }

        ChatMessage model = (ChatMessage) genericModel;
        contentValues.put("lastSendingTryTime", model.lastSendingTryTime);
        contentValues.put("showRestrictions", model.showRestrictions);
        contentValues.put("photoIdToUpload", model.photoIdToUpload);
        contentValues.put("sent", model.sent);
        contentValues.put("type", model.type);
        // Null strings are written as SQL NULL rather than skipped, so an update clears the stored
        // value.
        if (model.time != null) {
            contentValues.put("time", model.time.toString());
        } else {
            contentValues.putNull("time");
        }
        contentValues.put("isRead", model.isRead);
        if (model.date != null) {
            contentValues.put("date", model.date.toString());
        } else {
            contentValues.putNull("date");
        }
        contentValues.put("muid", model.muid);
        contentValues.put("timestamp", model.timestamp);
        contentValues.put("mid", model.mid);
        // A missing user is stored as NULL. Otherwise the user's id is stored as the foreign key,
        // unless the type is serializable.
        if (model.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(contentValues, OtherUser.class, model.otherUser, "otherUser");
            } else {
                contentValues.put("otherUser", model.otherUser.getId());
            }
        } else {
            contentValues.putNull("otherUser");
        }
        if (model.message != null) {
            contentValues.put("message", model.message.toString());
        } else {
            contentValues.putNull("message");
        }
        if (model.attachData != null) {
            contentValues.put("attachData", model.attachData.toString());
        } else {
            contentValues.putNull("attachData");
        }
        contentValues.put("sendInProgress", model.sendInProgress);
    }

    @Override
    public void bindStatement(Model genericModel, SQLiteStatement statement, Map<String, Integer> columns) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(genericModel, statement, columns);
        }

        ChatMessage model = (ChatMessage) genericModel;
        // columns maps each column name to its statement parameter index. A name missing from the
        // map makes get return null, and unboxing that null to int throws NullPointerException.
        statement.bindLong(columns.get("lastSendingTryTime"), model.lastSendingTryTime);
        // Booleans are bound as 1 or 0, matching how loadFromCursor reads them back.
        statement.bindLong(columns.get("showRestrictions"), model.showRestrictions ? 1 : 0);
        statement.bindLong(columns.get("photoIdToUpload"), model.photoIdToUpload);
        statement.bindLong(columns.get("sent"), model.sent ? 1 : 0);
        statement.bindLong(columns.get("type"), model.type);
        // Null strings and a null otherUser are not bound here, whereas fillContentValues writes
        // NULL for them explicitly.
        if (model.time != null) {
            statement.bindString(columns.get("time"), model.time.toString());
        }
        statement.bindLong(columns.get("isRead"), model.isRead);
        if (model.date != null) {
            statement.bindString(columns.get("date"), model.date.toString());
        }
        statement.bindLong(columns.get("muid"), model.muid);
        statement.bindLong(columns.get("timestamp"), model.timestamp);
        statement.bindLong(columns.get("mid"), model.mid);
        if (model.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(statement, columns, OtherUser.class, model.otherUser, "otherUser");
            } else {
                statement.bindLong(columns.get("otherUser"), model.otherUser.getId());
            }
        }
        if (model.message != null) {
            statement.bindString(columns.get("message"), model.message.toString());
        }
        if (model.attachData != null) {
            statement.bindString(columns.get("attachData"), model.attachData.toString());
        }
        statement.bindLong(columns.get("sendInProgress"), model.sendInProgress ? 1 : 0);
    }
}
