/*
 * Third step of account creation: asks whether the user has a car and passes the answer, together
 * with the earlier sex choice, to step 4. The result starts as RESULT_CANCELED, and this screen
 * closes itself when step 4 returns any other result.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

public class CreateUserMasterStep3 extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_create_user_master_3);

		findViewById(R.id.have_car_no).setOnClickListener(this);
		findViewById(R.id.have_car_yes).setOnClickListener(this);
		
		// Default used when ChocoApplication.constantDictionary is null, lacks
		// count_of_mobile_people, or the value cannot be read as an int.
		int peopleCount = 2384;
		
		if (ChocoApplication.constantDictionary!=null) {
			if (ChocoApplication.constantDictionary.has("count_of_mobile_people")) {
				peopleCount = ChocoApplication.constantDictionary.optInt("count_of_mobile_people", peopleCount);
			}
		}
		
		((TextView)findViewById(R.id.create_user_3_have_cars)).setText(String.format(ChocoApplication.getInstance().getString(R.string.str_start_dating_users_have_cars), peopleCount));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		String sex = "M";
		Bundle bundle = getIntent().getExtras();
		// sex stays "M" when the launching intent carries no "sex" extra.
		if (getIntent().hasExtra("sex")) sex = bundle.getString("sex");
		Intent intent = new Intent(this, CreateUserMasterStep4.class);
		intent.putExtra("sex", sex);
		switch (id) {
		case R.id.have_car_no:
			intent.putExtra("car", false);
			startActivityForResult(intent, 1);
			break;
		case R.id.have_car_yes:
			intent.putExtra("car", true);
			startActivityForResult(intent, 1);
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any step-4 result other than a cancel ends this step too; backing out of step 4 returns
		// here.
		if (requestCode==1 && resultCode!=RESULT_CANCELED)
			finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
	}

}
