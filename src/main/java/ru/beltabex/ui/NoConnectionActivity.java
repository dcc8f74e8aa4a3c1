/*
 * Shows the no-connection layout. recreateHome resets the flag and application status that decide
 * this screen, then restarts the app from the splash screen in a fresh task.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.AccountService;

/**
 * Screen shown when the server can't be reached.
 */
public class NoConnectionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connection);
	}

	public void recreateHome(View v) {
		// The next failure may show this screen again.
		AccountService.noInternetStubAlreadyShown = false;
		// With the status unknown, the splash works out again where to go.
		ChocoApplication.getInstance().setApplicationStatus(ChocoApplication.APP_STATUS_UNKNOWN);
		Intent intent = new Intent(this, SplashActivity.class);
		// Clearing the task leaves no older activity under the splash. finish then closes this
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
