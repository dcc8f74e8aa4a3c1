/*
 * Login screen: a submit trims and checks both fields and shows an inline error for each empty
 * one. Otherwise it runs the login in a background task that clears local data, logs out,
 * authenticates and, on success, initializes the user and the application, then opens the splash
 * intent and finishes with RESULT_OK. Cookies are cleared when the screen opens, before each
 * attempt and on back. The login field is prefilled from Settings and saved on every attempt,
 * while the saved password is blanked. A click or focus change in either field hides both error
 * rows, and a keyboard observer records the keyboard height in the application.
 */
package ru.beltabex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.CookieManager;
import ru.beltabex.util.Settings;
import ru.beltabex.util.SoftKeyboardUtil;

public class LoginUserActivity extends BaseActivity implements View.OnClickListener, SoftKeyboardUtil.OnSoftKeyBoardHideListener {

	private static final String TAG = "LoginUserActivity";

	/**
	 * Kept so the anonymous task and the keyboard callback can reach this activity.
	 */
	private Activity mActivity;
	
	private EditText userLoginView = null;
    private EditText userPasswordView = null;
	

	private View errorLoginContainer = null;
	private TextView errorLoginTextView = null;

	private View errorPassContainer = null;
	private TextView errorPassTextView = null;
	
	private Button loginButton = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mActivity = this;
		
		ChocoApplication.sendGoogleAnalyticsScreenView("login");

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		
		setContentView(R.layout.activity_login_user);

		// The result stays cancelled unless a login succeeds, so leaving by back or any other path
		// reports RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);

		CookieManager.getInstance().clearCookiesFromClientsAndPref();

		SoftKeyboardUtil.observeSoftKeyBoard(this, this);
		
		userLoginView = (EditText) findViewById(R.id.user_login);
		String lastUserLogin = Settings.getLastUserLogin(); 
		userLoginView.setText(lastUserLogin);
		// Puts the cursor after the prefilled login. getLastUserLogin must return non-null, since
		// length is called on it.
		userLoginView.setSelection(lastUserLogin.length());
		
		userPasswordView = (EditText) findViewById(R.id.user_password);
		String lastUserPwd = Settings.getLastUserPassword();
		userPasswordView.setText(lastUserPwd);
		// Done on the password keyboard submits directly, without the isOnline check the login
		// button makes. Returning false still lets the editor's default handling run.
		userPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					LoginUserActivity.this.send();
				}
				return false;
			}
		});


		errorLoginContainer = findViewById(R.id.error_login_container);
		errorLoginTextView = (TextView) findViewById(R.id.error_login_string);		

		errorPassContainer = findViewById(R.id.error_pass_container);
		errorPassTextView = (TextView) findViewById(R.id.error_pass_string);	
		
		
		loginButton = (Button) findViewById(R.id.login_auth_btn_ok);
		loginButton.setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.mainLayout).setOnClickListener(this);
		
		ChocoApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
		
		userLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginUserActivity.this.errorLoginContainer.setVisibility(View.GONE);
				LoginUserActivity.this.errorPassContainer.setVisibility(View.GONE);
			}
		});

		userLoginView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LoginUserActivity.this.errorLoginContainer.setVisibility(View.GONE);
				LoginUserActivity.this.errorPassContainer.setVisibility(View.GONE);
			}
		});
		
		userPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginUserActivity.this.errorLoginContainer.setVisibility(View.GONE);
				LoginUserActivity.this.errorPassContainer.setVisibility(View.GONE);				
			}
		});

		userPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LoginUserActivity.this.errorLoginContainer.setVisibility(View.GONE);
				LoginUserActivity.this.errorPassContainer.setVisibility(View.GONE);				
			}
		});
		
		
		// Both error rows start hidden; the listeners above hide them again whenever either field
		// is clicked or changes focus.
		errorLoginContainer.setVisibility(View.GONE);
		errorPassContainer.setVisibility(View.GONE);
	}

	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainLayout:
			ChocoApplication.hideSoftKeyboard(this, 0);
			break;
//			CLICK on back arrow on screen
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.login_auth_btn_ok:
			// The button sends only when isOnline(true) passes; otherwise the click does nothing
			// here.
			if (ChocoApplication.getInstance().getAccountService().isOnline(true))
			    send();
			break;
		}
	}

	/**
	 * Validation runs on the UI thread before any task starts. Both fields are checked so that
	 * both error rows can show at once.
	 */
	private void send() {
		
		CookieManager.getInstance().clearCookiesFromClientsAndPref();

		// Trimmed values are validated and sent, so a field holding only spaces counts as empty.
		final String userLogin = userLoginView.getText().toString().trim();
		final String userPassword = userPasswordView.getText().toString().trim();

		// The field is rewritten with the trimmed login, so it shows exactly what is sent and
		// saved.
		userLoginView.setText(userLogin);
		Settings.setLastUserLogin(userLogin);
		// The saved password is blanked on every attempt, successful or not, while the login is
		// kept.
		Settings.setLastUserPassword("");

		// Focus is cleared before validation because the focus listeners hide both error rows.
		// Clearing it after the checks would hide the errors just shown.
		userLoginView.clearFocus();
		userPasswordView.clearFocus();


		boolean isErrorView = false;
		if (userLogin == null || userLogin.isEmpty()) {
			errorLoginContainer.setVisibility(View.VISIBLE);
			errorLoginTextView.setText(R.string.err_username_null);
			isErrorView = true;
		}

		if (userPassword == null || userPassword.isEmpty()) {
			errorPassContainer.setVisibility(View.VISIBLE);
			errorPassTextView.setText(R.string.err_password_null);
			isErrorView = true;
		}
		
		if (!isErrorView) {
			ChocoApplication.hideSoftKeyboard(this, 0);

			// The login button is disabled and dimmed while the task runs. It is re-enabled only
			// on failure, because success finishes the activity.
			new LPAsyncTask<String, Void, ChocoResponse>(mActivity) {

				@Override
				protected void onPreExecute() {
					// Set before calling the parent's onPreExecute, so the parent already sees it
					// as false.
					showDialog = false;
					super.onPreExecute();
					loginButton.setEnabled(false);
					loginButton.setAlpha(0.5f);
				}

				@Override
				protected ChocoResponse doInBackground(String... params) {
					ChocoResponse result;
					
					ChocoApplication.clearDBandMaps();
					
					if (params[0] != null && params[1] != null) {
						try {
							
							ChocoApplication.clearDBandMaps();
							ChocoApplication.getInstance().getAccountService().logoutUser();
							
							// The task returns the authUser result. initUser and init run only
							// when authentication succeeded, and a failed initUser still leaves
							// result.ok true.
							result = ChocoApplication.getInstance().getAccountService().authUser(params[0], params[1]);
							// the splash intent goes straight home: load the user and start the app as the splash does
							if (result.ok && ChocoApplication.getInstance().getAccountService().initUser(true).ok) {
								ChocoApplication.isInitialized = false;
								ChocoApplication.getInstance().init();
							}
						} catch (Exception e) {
							Log.e(TAG, "", e);
							// Any exception from logout, authentication or initialization is
							// reported as UNKNOWN_ERROR with the connection-failure text.
							result =  new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, LoginUserActivity.this.getString(R.string.err_internet_failed), null);
						}
					}
					else {
						result =  new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, LoginUserActivity.this.getString(R.string.err_username_password_null), null);
					}
					
					return result;
				}

				@Override
				protected void onPostExecute(ChocoResponse result) {
					super.onPostExecute(result);
					// On success the splash intent starts and the activity finishes with
					// RESULT_OK. setFirstLaunch still runs afterwards, because finish only
					// schedules the close.
					if (result.ok) {
						Intent intent = ChocoApplication.getInstance().getSplashIntent();
						mActivity.startActivity(intent);
						LoginUserActivity.this.setResult(RESULT_OK);
						finish();
						
						Settings.setFirstLaunch(false);
						
						return;
					}
					else {
						// Access denied is shown inline under the password; any other error
						// appears as a long toast of strErr.
						if (result.errno == ChocoResponse.ERR_CODE_ACCESS_DENIED) {
							errorPassContainer.setVisibility(View.VISIBLE);
							errorPassTextView.setText(R.string.err_bad_login);
						}
						else {
							ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
						}
						
						loginButton.setEnabled(true);
						loginButton.setAlpha(1.0f);
					}
				}

				
			}.executeInThreadPool(userLogin, userPassword);		
		}
	}
	
	
	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean isShow, int heightToShow) {
		
		// Only a height that differs from the stored one is considered, and only one above h/5 is
		// stored. On a 1920-pixel-tall screen the limit is 384, so a reported 300 is ignored and
		// 800 is saved. A small height reported on hide never replaces the stored value, and
		// isShow is not consulted.
		if (ChocoApplication.getInstance().getCurrentKeyboardHeight() != heightToShow) {
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			int h = dm.heightPixels;
			
			// heights up to a fifth of the screen are not taken as a keyboard
			int maxKeyBoardHeight = h/5;
			
			if (heightToShow > maxKeyBoardHeight) {
				ChocoApplication.getInstance().setCurrentKeyboardHeight(heightToShow);
			}
			
		}
	}	
	
	
	
	
	/**
	 * Plays the reverse slide and clears cookies once more on leaving, as on entry and before each
	 * attempt.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
		CookieManager.getInstance().clearCookiesFromClientsAndPref();
	}
	
	
	
	

}
