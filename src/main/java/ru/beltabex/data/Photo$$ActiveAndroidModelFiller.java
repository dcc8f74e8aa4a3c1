/*
 * Maps Photo objects to and from the "photo" table for ActiveAndroid. It reads rows from a Cursor,
 * builds ContentValues for insert or update, and binds prepared SQLite statements. Each method
 * first delegates to superModelFiller when one is set. It then handles the four columns user,
 * otherUser, mUrl and id, so the column names here must match the @Column names in Photo.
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
import ru.beltabex.data.user.User;

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {

	/**
	 * Looks up each column's position by name in the cursor's column list, so the cursor's column
	 * order does not matter.
	 */
	public void loadFromCursor(Model entity, Cursor cursor) {

		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}

		List<String> list = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		//CHECKSTYLE:OFF
		Photo consreteModel =  ((Photo) entity);
		//CHECKSTYLE:ON

		if (ModelHelper.isSerializable(User.class)) {
			// ModelHelper decides whether User is stored as a serialized value or as a reference
			// to a User row. The same check is used on write, so a read and a write always agree
			// on the format.
			consreteModel.user = ModelHelper.getSerializable(cursor, User.class, list.indexOf("user"));
		} else {
			consreteModel.user = ModelHelper.getModel(cursor, User.class, list.indexOf("user"));
		}

		if (ModelHelper.isSerializable(OtherUser.class)) {
			consreteModel.otherUser = ModelHelper.getSerializable(cursor, OtherUser.class, list.indexOf("otherUser"));
		} else {
			consreteModel.otherUser = ModelHelper.getModel(cursor, OtherUser.class, list.indexOf("otherUser"));
		}

		// getting type java.lang.String
		consreteModel.mUrl = cursor.getString(list.indexOf("mUrl"));

		// getting type int
		consreteModel.id = cursor.getInt(list.indexOf("id"));
	}

	/**
	 * Writes every column on each call. A null user, otherUser or mUrl becomes an explicit SQL
	 * null, so an update clears the old value.
	 */
	public void fillContentValues(Model entity, ContentValues values) {

		if (superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}


		//CHECKSTYLE:OFF
		Photo consreteModel =  (Photo) entity;
		//CHECKSTYLE:ON
		// trying to put type User
		if(consreteModel.user != null){
			if (ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(values, User.class, consreteModel.user, "user");
			} else {
				// When the user is stored by reference, only the referenced model's id goes into
				// the column.
				values.put("user", consreteModel.user.getId());
			}
		}else{
			values.putNull("user");
		}
		// trying to put type OtherUser
		if(consreteModel.otherUser != null){
			if (ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(values, OtherUser.class, consreteModel.otherUser, "otherUser");
			} else {
				values.put("otherUser", consreteModel.otherUser.getId());
			}
		}else{
			values.putNull("otherUser");
		}
		// getting type String
		if(consreteModel.mUrl!=null){
			values.put("mUrl", consreteModel.mUrl.toString());
		}else{
			values.putNull("mUrl");
		}

		// getting type int
		values.put("id", consreteModel.id);
	}

	/**
	 * Columns are found by name through the columns map. Unlike fillContentValues, a null user,
	 * otherUser or mUrl is simply not bound here.
	 */
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, columns);
		}

		//CHECKSTYLE:OFF
		Photo consreteModel =  (Photo) entity;
		//CHECKSTYLE:ON
		// getting type User
		if(consreteModel.user!=null){
			if (ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(statement, columns, User.class, consreteModel.user, "user");
			} else {
				statement.bindLong(columns.get("user"), consreteModel.user.getId());
			}
		}
		if(consreteModel.otherUser!=null){
			if (ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(statement, columns, OtherUser.class, consreteModel.otherUser, "otherUser");
			} else {
				statement.bindLong(columns.get("otherUser"), consreteModel.otherUser.getId());
			}
		}
		// getting type java.lang.String
		if(consreteModel.mUrl!=null){
			// mUrl is bound as the stored template, still containing its '@' placeholder.
			statement.bindString(columns.get("mUrl"), consreteModel.mUrl.toString());
		}

		// getting type int
		statement.bindLong(columns.get("id"), consreteModel.id);
	}

}
