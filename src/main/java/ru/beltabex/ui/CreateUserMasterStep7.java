/*
 * Asks for the age range of a partner, using two linked pickers from 18 to 85 that always keep
 * "from" at or below "to". The tap forwards every earlier extra, using placeholders for any that
 * are missing, along with "search_age_from" and "search_age_to", to CreateUserMasterStep8 under
 * request code 1. This screen finishes when that step returns a result other than canceled.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class CreateUserMasterStep7 extends BaseActivity  implements View.OnClickListener{
	/**
	 * These fields hold the current range. They start at the full range of 18 to 85 and are what
	 * onClick sends, so the values reflect only the pickers' change listeners.
	 */
	private int meetingsSearchForAgeFrom = 18;
	private int meetingsSearchForAgeTo = 85;
	private NumberPicker fromPicker;
	private NumberPicker toPicker;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		String sex = "M";
		boolean car = false;
		boolean place = false;
		// These placeholders are sent only when the matching extra is missing.
		String name = "name";
		String birthDay = "01/01/2000";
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
		if(getIntent().hasExtra("name")){
			name = extras.getString("name");
		}
		if(getIntent().hasExtra("birthday")){
			birthDay = extras.getString("birthday");
		}
		Intent nextActivity = new Intent(this,CreateUserMasterStep8.class);
		nextActivity.putExtra("sex", sex);
		nextActivity.putExtra("car", car);
		nextActivity.putExtra("place", place);
		nextActivity.putExtra("height", getIntent().getIntExtra("height", 170));
		nextActivity.putExtra("name", name);
		nextActivity.putExtra("birthday", birthDay);
		switch (id) {
		case R.id.partner_age_ok:
			nextActivity.putExtra("search_age_from", meetingsSearchForAgeFrom);
			nextActivity.putExtra("search_age_to", meetingsSearchForAgeTo);
			startActivityForResult(nextActivity, 1);
		break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.activity_create_user_master_7);
		
		findViewById(R.id.partner_age_ok).setOnClickListener(this);
		
        fromPicker = (NumberPicker) findViewById(R.id.from_picker);
		toPicker = (NumberPicker) findViewById(R.id.to_picker);
        	
		// The starting value comes from the field, so the picker and the field agree before any
		// change.
		ChocoApplication.getInstance().initNumberPicker(18, 85, meetingsSearchForAgeFrom, fromPicker);
		fromPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
    		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    			if(oldVal != newVal){
    				meetingsSearchForAgeFrom = newVal;
    				// Raising "from" above "to" pulls "to" up with it. For example, with "to" at
    				// 30, moving "from" to 35 sets both the field and the "to" picker to 35.
    				if(meetingsSearchForAgeFrom > meetingsSearchForAgeTo){
    					meetingsSearchForAgeTo = meetingsSearchForAgeFrom;
    					// A programmatic setValue doesn't fire the other picker's change listener,
    					// so the two listeners don't call each other in a loop.
    					toPicker.setValue(meetingsSearchForAgeTo);
    				}
    			}
    		}
        });
        
        ChocoApplication.getInstance().initNumberPicker(18, 85, meetingsSearchForAgeTo, toPicker);
		toPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
    		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    			if(oldVal != newVal){
    				meetingsSearchForAgeTo = newVal;
    				// This mirrors the "from" rule. Lowering "to" below "from" pulls "from" down,
    				// so moving "to" to 25 while "from" is 30 makes both 25.
    				if(meetingsSearchForAgeTo < meetingsSearchForAgeFrom){
    					meetingsSearchForAgeFrom = meetingsSearchForAgeTo;
    					fromPicker.setValue(meetingsSearchForAgeFrom);
    				}
    			}
    		}
        });
        
        
        
        ChocoApplication.getInstance().setNumberPickerTextColor(fromPicker, Color.WHITE, Color.WHITE);
        fromPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Wrapping is off, so the picker stops at 18 and 85 and doesn't jump from one end to the
        // other.
        fromPicker.setWrapSelectorWheel(false);
        
        ChocoApplication.getInstance().setNumberPickerTextColor(toPicker, Color.WHITE, Color.WHITE);
        
        toPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Like the "from" picker, this one can't be typed into and doesn't wrap past 18 or 85.
        toPicker.setWrapSelectorWheel(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only request code 1 with a non-canceled result closes this screen.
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
