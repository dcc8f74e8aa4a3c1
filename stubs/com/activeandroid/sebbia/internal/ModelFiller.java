// Stand-in for com.activeandroid.sebbia.internal.ModelFiller (ActiveAndroid, Sebbia fork), which can't be had here.
// Base of the generated <Model>$$ActiveAndroidModelFiller classes: copies a model's column fields from a cursor
// row and into ContentValues / a statement. superModelFiller handles the superclass's columns.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public abstract class ModelFiller {
    public static final String SUFFIX = "$$ActiveAndroidModelFiller";

    public ModelFiller superModelFiller;

    public abstract void loadFromCursor(Model model, Cursor cursor);

    public abstract void fillContentValues(Model model, ContentValues contentValues);

    public abstract void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns);
}
