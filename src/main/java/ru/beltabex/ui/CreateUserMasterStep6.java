/*
 * Collects the user's name and birthday, then passes them with the earlier answers to
 * CreateUserMasterStep7. The birthday starts at the same day 18 years ago and is picked in a
 * spinner dialog that opens when the birthday field is touched. A date-change listener stores each
 * accepted date in mYear, mMonth and mDay and shows it in the field. A picked date later than 18
 * years ago is reverted to the last accepted date. On OK, the name and the birthday text are
 * checked first, and the next step is launched only if both pass.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.view.FixedHoloDatePickerDialog;

public class CreateUserMasterStep6 extends BaseActivity implements View.OnClickListener{
	
	/**
	 * The last accepted birthday, with a zero-based month; the listener updates it and onClick
	 * sends it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private TextView birthDayView;
	private EditText name;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		String sex = "M";
		boolean car = false;
		boolean place = false;
		Bundle extras = getIntent().getExtras(); 
		if(getIntent().hasExtra("sex")){
			sex = extras.getString("sex");
		}
		if(getIntent().hasExtra("car")){
			car = extras.getBoolean("car");
		}
		if(getIntent().hasExtra("place")){
			place = extras.getBoolean("place");
		}
		Intent nextActivity = new Intent(this,CreateUserMasterStep7.class);
		nextActivity.putExtra("sex", sex);
		nextActivity.putExtra("car", car);
		nextActivity.putExtra("place", place);
		// If the height extra is missing, 170 is sent.
		nextActivity.putExtra("height", getIntent().getIntExtra("height", 170));
		switch (id) {
		case R.id.about_self_ok:
			String nameStr = name.getText().toString();
			// A name shorter than two characters is rejected here, before the pattern check.
			if(nameStr.length() < 2){
				ChocoApplication.getInstance().showToast(R.string.str_start_dating_name_error_empty, Toast.LENGTH_LONG);
				return;
			}
			String birthDate = birthDayView.getText().toString();
			// The field stays empty until it is touched, at which point the touch listener fills
			// it in, or until the picker changes.
			if(birthDate.isEmpty()){
				ChocoApplication.getInstance().showToast(R.string.str_start_dating_birthday_empty, Toast.LENGTH_LONG);
				return;
			}
			
			// The first character must be a letter, followed by one or more letters, digits,
			// spaces or underscores; "Anna_2" passes, while "2Anna" and "A" fail.
			Pattern p = Pattern.compile("^\\p{L}[\\p{L}\\p{N} _]+$");
			Matcher m = p.matcher(nameStr);
		    // if String doesn't match pattern then
		    if(!m.matches()){
		    	ChocoApplication.getInstance().showToast(R.string.str_start_dating_name_error_wrong, Toast.LENGTH_LONG);
				return;
		    }
			
			nextActivity.putExtra("name", name.getText().toString());
			// mMonth is the zero-based Calendar month; the month is sent one-based, as shown in the
			// text field.
			nextActivity.putExtra("birthday", mDay+"/"+(mMonth + 1)+"/"+mYear);
			startActivityForResult(nextActivity, 1);
		break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.activity_create_user_master_6);
		
		findViewById(R.id.about_self_ok).setOnClickListener(this);

		name = (EditText) findViewById(R.id.userName);
		
		// Default birthday: the same date 18 years ago
		final Calendar c = Calendar.getInstance();
		// Calendar.add keeps the day valid, so a Feb 29 start becomes Feb 28 in a non-leap year.
		c.add(Calendar.YEAR, -18);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
        birthDayView = (TextView) findViewById(R.id.userBirthDay);
        
        // No set callback is passed; the date is tracked only through the change listener attached
        // in init below.
        final FixedHoloDatePickerDialog datePickerDialog = new FixedHoloDatePickerDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog),null, mYear, mMonth, mDay);
     
        datePickerDialog.setCustomTitle(getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null));
        DatePicker datepicker = datePickerDialog.getDatePicker();
        datepicker.setSpinnersShown(true);
        datepicker.setCalendarViewShown(false);
        datepicker.setMinDate(-2145916800000L);
        
        datepicker.setCalendarViewShown(false);
        datepicker.setVisibility(View.VISIBLE); 
        datepicker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if(birthDayView != null){
					Log.v("TEST", "1 mYear:" + mYear + " mMonth:" + mMonth + " mDay:" + mDay + " c:" + c);
					
					// A callback with the date already stored changes nothing.
					if(!(mYear == year && mMonth == monthOfYear && mDay == dayOfMonth)){
						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.add(Calendar.YEAR, -18);
						// The picked day takes the current hour and minute and is then compared
						// with the cutoff of exactly 18 years ago.
						GregorianCalendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth, currentCalendar.get(Calendar.HOUR), currentCalendar.get(Calendar.MINUTE));
						// Picked date makes the user younger than 18: roll it back after a delay
						if(c.getTimeInMillis() >  currentCalendar.getTimeInMillis()){
							// Each changed field is swapped back to its stored value, so the whole
							// date reverts to the last accepted one.
							if(mYear != year) year = mYear;
							if(mMonth != monthOfYear) monthOfYear = mMonth;
							if(mDay != dayOfMonth) dayOfMonth = mDay;
							final int setYear = year;
							final int setMonth = monthOfYear;
							final int setDay = dayOfMonth;
							// The reverted date is applied to the spinner 1.5 s later, after it
							// settles; the code below stores and shows the last accepted date.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if(birthDayView != null){
										// This updateDate triggers the listener again with the
										// stored values, and the equality check above turns that
										// call into a no-op.
										view.updateDate(setYear, setMonth, setDay);
										birthDayView.setText(new StringBuilder().append(setDay).append("/").append(setMonth + 1).append("/").append(setYear));
									}
								}
							}, 1500);
						} 
    					// In the too-young case, year, month and day already equal the stored
    					// values, so this rewrites the same accepted date.
    					if(birthDayView != null){
    						mYear = year;
	    					mMonth = monthOfYear;
	    					mDay = dayOfMonth;			
	    					birthDayView.setText(new StringBuilder().append(dayOfMonth).append("/").append(monthOfYear + 1).append("/").append(year));
    					}
					}
				}
			}
		});
		
		// Move events go straight to the picker and are consumed, and hover and outside events are
		// swallowed; every other event returns false and gets the default handling.
		datepicker.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {  
			        v.onTouchEvent(event);  
			        return true;
	            } else {
	            	if (event.getAction() == android.view.MotionEvent.ACTION_HOVER_EXIT || event.getAction() == android.view.MotionEvent.ACTION_OUTSIDE || event.getAction() == android.view.MotionEvent.ACTION_HOVER_ENTER || event.getAction() == android.view.MotionEvent.ACTION_HOVER_MOVE) {
	            		return true;
	            	}
	            }
				return false;
			}
		});
        
        birthDayView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The keyboard opened for the name field is hidden before the dialog appears.
				ChocoApplication.hideSoftKeyboard(CreateUserMasterStep6.this, 0);
                // One gesture delivers several touch events, and this check keeps the dialog from
                // being shown again while it is already open.
                if(!datePickerDialog.isShowing()){
                	// On the first touch, the field is filled with the stored default, so the
                	// empty-birthday check passes even if the picker is never changed.
                	if(birthDayView.getText().length() == 0){
                		birthDayView.setText(new StringBuilder().append(mDay).append("/").append(mMonth + 1).append("/").append(mYear));
                	}
                	datePickerDialog.show();
                }
				// Returning false lets the field handle the touch normally as well.
				return false;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == 1 && resultCode != RESULT_CANCELED){
	    	finish();
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
	}
}
