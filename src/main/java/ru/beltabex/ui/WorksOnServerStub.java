package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;

/**
 * Screen shown while the server reports maintenance.
 */
public class WorksOnServerStub extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_works_on_server);
		Log.v("TEST", "Start WorksOnServerStub");
	}
	
	public void recreateHome(View v) {
		// Status 0 is set before returning to the splash screen, so the app starts its normal
		// launch again (init() included) rather than reopening this screen.
		ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_UNKNOWN);
		ChocoApplication.isInitialized = false;
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
		finish();		
	}

}
