/*
 * One sign-up step that records whether the user has a place. It reads "sex" and "car" from the
 * incoming intent, defaulting to "M" and false, and passes them on to CreateUserMasterStep5 with a
 * true or false "place" extra, depending on which button was tapped. Request code 1 is used for
 * that launch, and this screen closes when that step returns any result other than canceled.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class CreateUserMasterStep4 extends BaseActivity implements View.OnClickListener{
	@Override
	public void onClick(View v) {
		int id = v.getId();
		String sex = "M";
		boolean car = false;
		// The extras are read only when the button is tapped, so the defaults apply only to keys
		// that are missing from the intent.
		Bundle extras = getIntent().getExtras(); 
		if(getIntent().hasExtra("sex")){
			sex = extras.getString("sex");
		}
		if(getIntent().hasExtra("car")){
			car = extras.getBoolean("car");
		}
		// Each earlier answer is copied into the next intent, so the next step receives everything
		// gathered so far.
		Intent nextActivity = new Intent(this,CreateUserMasterStep5.class);
		nextActivity.putExtra("sex", sex);
		nextActivity.putExtra("car", car);
		switch (id) {
		case R.id.have_place_no:
			nextActivity.putExtra("place", false);
			startActivityForResult(nextActivity, 1);
		break;
		case R.id.have_place_yes:
			nextActivity.putExtra("place", true);
			startActivityForResult(nextActivity, 1);
		break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		// The result stays canceled unless something changes it, so leaving with back reports
		// canceled to the caller.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_create_user_master_4);
		findViewById(R.id.have_place_no).setOnClickListener(this);
		findViewById(R.id.have_place_yes).setOnClickListener(this);
		// This fallback is shown when the dictionary is null or lacks the key; optInt also returns
		// it if the value can't be read as an int.
		int peopleCount = 2384;
		if(ChocoApplication.constantDictionary != null && ChocoApplication.constantDictionary.has("count_of_mobile_people")){
			peopleCount = ChocoApplication.constantDictionary.optInt("count_of_mobile_people", peopleCount);
		}
		((TextView) findViewById(R.id.create_user_4_have_places)).setText(String.format(ChocoApplication.getInstance().getString(R.string.str_start_dating_users_have_place), peopleCount));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only request code 1 with a non-canceled result closes this screen; a back press from
	    // step 5 leaves it open.
	    if(requestCode == 1 && resultCode != RESULT_CANCELED){
	    	finish();
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The reverse of the opening animation pair, so the screen slides back the way it came.
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
	}
}
