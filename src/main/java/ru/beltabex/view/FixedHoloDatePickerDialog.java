package ru.beltabex.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog that always shows spinners: on API 24 the spinner mode of a
 * DatePickerDialog still showed a calendar, so a holo theme (spinner date picker) is forced.
 */
public class FixedHoloDatePickerDialog extends DatePickerDialog {

	public FixedHoloDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		// The theme argument decides the picker's look; month is zero-based, as DatePickerDialog
		// takes it.
		super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, dayOfMonth);
	}
}
