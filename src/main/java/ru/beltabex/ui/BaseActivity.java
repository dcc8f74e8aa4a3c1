package ru.beltabex.ui;

import androidx.appcompat.app.AppCompatActivity;

import ru.beltabex.app.ChocoApplication;

/**
 * Base of every activity: tells the application when it comes to the foreground or leaves it.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// One activity's pause comes before the next one's resume, so switching activities leaves
		// the flag true.
		ChocoApplication.getInstance().setResumed(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChocoApplication.getInstance().setResumed(false);
	}
}
