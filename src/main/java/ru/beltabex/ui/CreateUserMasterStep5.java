/*
 * Asks for the user's height on a number picker and forwards it to CreateUserMasterStep6, along
 * with the "sex", "car" and "place" extras it received. The "sex" extra is read in onCreate before
 * the picker is built, so it can choose the starting value. Request code 1 is used for the launch,
 * and this screen finishes when that step returns anything but canceled.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class CreateUserMasterStep5 extends BaseActivity implements View.OnClickListener{
	private NumberPicker heightPicker;
	/**
	 * Read in onCreate to pick the default height and read again in onClick; it stays "M" when the
	 * intent has no "sex" extra.
	 */
	private String sex = "M";
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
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
		Intent nextActivity = new Intent(this,CreateUserMasterStep6.class);
		nextActivity.putExtra("sex", sex);
		nextActivity.putExtra("car", car);
		nextActivity.putExtra("place", place);
		switch (id) {
		case R.id.set_height:
			// The picker's range limits this value to 139 through 219.
			nextActivity.putExtra("height", heightPicker.getValue());
			startActivityForResult(nextActivity, 1);
		break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras(); 
		if(getIntent().hasExtra("sex")){
			sex = extras.getString("sex");
		}
		setContentView(R.layout.activity_create_user_master_5);
		findViewById(R.id.set_height).setOnClickListener(this);
		heightPicker = (NumberPicker) findViewById(R.id.set_user_height);
		heightPicker.setMinValue(139);
		heightPicker.setMaxValue(219);
		// The picker starts at 180 for "M" and at 168 for any other value, including null.
		heightPicker.setValue("M".equals(sex) ? 180 : 168);
		ChocoApplication.getInstance().setNumberPickerTextColor(heightPicker, Color.WHITE, Color.WHITE);
		// Blocking descendant focus stops the picker's inner text field from taking focus, so the
		// value can't be typed in.
		heightPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// With wrapping off, scrolling stops at 139 and 219 instead of jumping from one end to the
		// other.
		heightPicker.setWrapSelectorWheel(false);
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
