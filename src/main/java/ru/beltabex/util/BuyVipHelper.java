/*
 * Runs a multi-page VIP purchase panel inside a given root view, offering either a Google Play SKU
 * or a request billed to a phone number. updateUI sets the Google Play price and reads the
 * "billing" section of the shared constant dictionary, or a bundled JSON string resource, to find
 * the default aggregator's options. It turns those options into one button-and-caption row each,
 * or into a single priced button. The listener from getFromPhoneListener opens the phone-number
 * page, saves the number per user in shared preferences and sends the request in a background
 * task. switchBuyPremiumPage decides which page is visible and records it in currentPageId.
 */
package ru.beltabex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.UserHomeActivity;

public class BuyVipHelper {
	private Activity mActivity;
	public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
	public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
	public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;

	public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
	public static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;
	/**
	 * Id of the page last shown through switchBuyPremiumPage; it starts on method selection.
	 */
	public int currentPageId = SELECT_BUY_PREMIUM_METHOD;
	public View root;
	private User user;
	private LPPopupWindow currentPopup;
	private IBuyPremiumCallback buyPremiumCallback;
	/**
	 * Google Play product id, used both to look up the displayed price in the inventory and to
	 * start the purchase flow.
	 */
	private String SKU;
	/**
	 * Kept so that the next phone-option click can remove the watcher added by the previous one.
	 */
	private TextWatcher phoneNumberWatcher;
	/**
	 * Leaves root null, so updateUI and switchBuyPremiumPage do nothing on an instance built this
	 * way.
	 */
	BuyVipHelper(){
		
	}
	
	/**
	 * The popup and callback are only handed on to runGooglePurchaseFlow when the Google Play
	 * button is pressed.
	 */
	public BuyVipHelper(Activity mActivity,View root, User user,LPPopupWindow currentPopup,String SKU,IBuyPremiumCallback buyPremiumCallback){
		this.mActivity = mActivity;
		this.root = root;
		this.user = user;
		this.currentPopup = currentPopup;
		this.buyPremiumCallback = buyPremiumCallback;
		this.SKU = SKU;
	}

	/**
	 * Hides the four known pages and then shows pageId, so pageId must be a view inside root. The
	 * Google Play method view is not among the hidden ones.
	 */
	public void switchBuyPremiumPage(int pageId) {
		if (root != null) {
			root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
			root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);
			root.findViewById(pageId).setVisibility(View.VISIBLE);
			currentPageId = pageId;
		}
	}

	/**
	 * Can be called repeatedly. Rows are reused by tag, and listeners are simply replaced on each
	 * call.
	 */
	public synchronized void updateUI(){
		if(root != null){
			// Only starts a background load; the dictionary is still null when the try below runs,
			// so that run shows the bundled default prices until updateUI is called again.
			if(ChocoApplication.constantDictionary == null){
				ChocoApplication.getInstance().getAccountService().getConstantDictionaryAsync();
			}
			// The Google Play price is written only when the inventory has details for SKU;
			// otherwise the label keeps its earlier text.
			if (ChocoApplication.getInstance().googleInventory != null
					&& ChocoApplication.getInstance().googleInventory.getSkuDetails(
							SKU) != null) {
				String price = ChocoApplication.getInstance().googleInventory.getSkuDetails(
						SKU).getPrice();
				((TextView) root.findViewById(R.id.method_google_play_price))
				.setText(String.format(
						ChocoApplication.getInstance().getString(
								R.string.str_buy_premium_party_screen_text_3),
								price));
			}
			try {
				// Uses the server's "billing" section when present, and otherwise parses the
				// bundled resource string, which has the same layout.
				JSONObject servicesList = ChocoApplication.constantDictionary == null ? null : ChocoApplication.constantDictionary.optJSONObject("billing");
				if(servicesList == null){
					servicesList = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_vip_from_phone));
				}
				// Expected shape is vip.default_aggregator plus vip.aggregators[], each with id
				// and options. A missing key throws into the catch below, leaving the phone
				// section unchanged.
				JSONObject premiumData = servicesList.getJSONObject("vip");
				String defaultAggregatorId =  premiumData.getString("default_aggregator");
				JSONArray aggregators = premiumData.getJSONArray("aggregators");
				JSONObject defaultAggregator = null;
				// Takes the first aggregator whose id matches the default. If none matches, the
				// phone section is left untouched.
				for (int i = 0; i < aggregators.length(); i++) {
					JSONObject aggregator = aggregators.getJSONObject(i);
					String id = aggregator.getString("id");
					if (defaultAggregatorId.equals(id)) {
						defaultAggregator = aggregator;
						break;
					}
				}
				if (defaultAggregator != null) {
					JSONArray options = defaultAggregator.getJSONArray("options");
					TextView phonePrice = (TextView) root.findViewById(R.id.method_pay_from_phone_price);
					// With several options, the single price label is hidden and the main phone
					// button only opens the options page. Each option gets its own row, and a row
					// that fails is skipped without stopping the others.
					if(options.length() > 1){
						phonePrice.setVisibility(View.GONE);
						for(int i = 0; i < options.length(); i++){
							JSONObject premiumItem = options.getJSONObject(i);
							setPriceRowFromPhoneText(i,premiumItem);						
						}
						root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchBuyPremiumPage(R.id.buy_premium_page_payment_method_pay_from_phone);
							}
						});
					}else{						
						// An empty options array throws here and skips the rest of this try. A price
						// such as "99.00" is shown without its fractional part, as in the rows.
						JSONObject item = options.getJSONObject(0);
						// For example, a price of "149.50" with currency "RUB" yields the text
						// argument "149 RUB"; the cast drops the fraction instead of rounding.
						int priceVal = (int) Double.parseDouble(item.getString("price"));
						phonePrice.setText(String.format(
								ChocoApplication.getInstance().getString(
										R.string.str_buy_premium_party_screen_text_3),
										""+priceVal+" "+item.getString("currency")));
						String itemId = item.getString("id");
						root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(getFromPhoneListener(itemId));
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Set after the try so the Google Play button works even when the billing data cannot
			// be parsed.
			root.findViewById(R.id.method_google_play_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChocoApplication.getInstance().getAccountService()
							.runGooglePurchaseFlow(SKU,buyPremiumCallback,currentPopup,"VIP");
							ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase GP", "buy VIP", SKU);
						}
					});			
			root.invalidate();
		}
	}
	/**
	 * Builds or reuses a button and a caption keyed by the option's price string, and returns true
	 * only when both texts were set. Two options with the same price string share one row, and the
	 * later one's text and listener replace the earlier's.
	 */
	private boolean setPriceRowFromPhoneText(int itemIndex,JSONObject premiumItem){		
		boolean success = false;
		if(root == null)
			return false;
		try{
			String priceTotal = premiumItem.getString("price");
			// Views are tagged by price so repeated updates reuse the existing row
			Button btn = (Button)root.findViewWithTag(priceTotal);
			if(btn == null)
				btn = new Button(mActivity);
			// This second lookup tells a new button from a reused one. Only a new button is styled
			// and appended to premium_items_phone, so rows keep the order in which their prices
			// first appeared.
			if(((Button)root.findViewWithTag(priceTotal)) == null){
				btn.setTag(priceTotal);
				btn.setLayoutParams(new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.FILL_PARENT,
		                mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
			
				((LinearLayout.LayoutParams) btn.getLayoutParams()).leftMargin = mActivity.getResources()
						.getDimensionPixelSize(R.dimen.default_margin);
				((LinearLayout.LayoutParams) btn.getLayoutParams()).rightMargin = mActivity.getResources()
						.getDimensionPixelSize(R.dimen.default_margin);
				((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = mActivity.getResources()
						.getDimensionPixelSize(R.dimen.default_margin);
				
				btn.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_blue_button));
				
				btn.setTextColor(mActivity.getResources().getColor(R.color.white));
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
						12);
				btn.setGravity(Gravity.CENTER);
				
				((LinearLayout)root.findViewById(R.id.premium_items_phone)).addView(btn);
			}
			String itemId = premiumItem.getString("id");
			JSONObject descVars = premiumItem.optJSONObject("desc_vars");
			// optJSONObject returns null when a key is absent, so a missing desc_vars, period or
			// price ends in a NullPointerException, which the catch below turns into a false
			// return for this row.
			JSONObject periodVars = descVars.optJSONObject("period");
			int count = periodVars.getInt("count");
			String type  = periodVars.getString("type");
			JSONObject priceVars = descVars.optJSONObject("price");
			String pricePerWeek = priceVars.getString("per_week");
			String currency = premiumItem.getString("currency");
			// Element 0 is the button label, built from the weekly price; element 1 is the
			// caption, built from the total price.
			String[] strs = getPaymentDataAsString(count,type,pricePerWeek,priceTotal,currency);
			String buttonText = strs[0];
			btn.setOnClickListener(getFromPhoneListener(itemId));
			btn.setText(buttonText);
			JSONObject discount = descVars.optJSONObject("discount");
			// An option carrying discount.special_offer_type is drawn with the green background
			// instead of the blue one.
			if(discount != null && discount.has("special_offer_type")){
				btn.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_green_button));
			}
			// The caption's tag adds "_tv" to the price so it is found separately from the button
			// with the same price.
			TextView tv = (TextView)root.findViewWithTag(priceTotal+"_tv");
			if(tv == null)
				tv = new TextView(mActivity);
			if(((TextView)root.findViewWithTag(priceTotal+"_tv")) == null){
				tv.setTag(priceTotal+"_tv");
				tv.setLayoutParams(new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.FILL_PARENT,
		                LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams) tv.getLayoutParams()).leftMargin = mActivity.getResources()
						.getDimensionPixelSize(R.dimen.default_margin);
				((LinearLayout.LayoutParams) tv.getLayoutParams()).rightMargin = mActivity.getResources()
						.getDimensionPixelSize(R.dimen.default_margin);	
				((LinearLayout.LayoutParams) tv.getLayoutParams()).bottomMargin = mActivity.getResources()
						.getDimensionPixelSize(R.dimen.default_margin_small);
				
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				((LinearLayout)root.findViewById(R.id.premium_items_phone)).addView(tv);
			}
			tv.setText(strs[1]);
			success = true;
		}catch(Exception e){
			e.printStackTrace();
			success = false;
		}		
		return success;
	}
	/**
	 * Builds the button and caption strings for one phone option from its period and prices.
	 */
	private String[] getPaymentDataAsString(int count, String type,
			String pricePerWeek, String totalPrice, String currency) {
		int baseStrBtnId = R.string.str_mk_period_btn;
		int baseStrBtnDescId = R.string.str_mk_period_btn_desc;
		String periodBtn = "";
		String periodDesc = "";
		String currencyStr = currency;
		// Prices are cut at the first dot by string split, not rounded: "49.99" becomes "49".
		if(pricePerWeek.contains(".")){
			pricePerWeek = pricePerWeek.split("\\.")[0];
		}
		if(totalPrice.contains(".")){
			totalPrice = totalPrice.split("\\.")[0];
		}
		// Only RUB is replaced by a localized word; any other currency code is shown as it is.
		if("RUB".equals(currency)){
			currencyStr = ChocoApplication.getInstance().getString(R.string.str_roubles);
		}
		// A single week gets its own pair of format strings; every other case uses the generic
		// period formats. An unknown type leaves both period words empty.
		if ("week".equals(type)) {
			if (count == 1) {
				baseStrBtnId = R.string.str_mk_one_week_btn;
				baseStrBtnDescId = R.string.str_mk_one_week_btn_desc;
				periodBtn = ChocoApplication.getInstance().getString(R.string.str_week_in_days);
				periodDesc = ChocoApplication.getInstance().getString(R.string.str_week);
			} else {
				periodBtn = ChocoApplication.getInstance().getString(R.string.str_weeks);
				periodDesc = periodBtn;
			}
		} else if ("month".equals(type)) {
			if (count == 1) {
				periodBtn = ChocoApplication.getInstance().getString(R.string.str_month);
				periodDesc = periodBtn;
			} else {
				// Months use three word forms: count 1, counts below 5, and counts of 5 or more.
				// Zero and negative counts fall into the second form.
				if(count < 5){
					periodBtn = ChocoApplication.getInstance().getString(R.string.str_months);	
					periodDesc = periodBtn;
				}else if(count >= 5){
					periodBtn = ChocoApplication.getInstance().getString(R.string.str_monthss);		
					periodDesc = periodBtn;
				}
			}
		}
		// Both formats take the arguments price, currency, count and period word. For example, 3
		// months with per_week "50.00" and total "600" in RUB give (50, roubles, 3, months) for
		// the button and (600, roubles, 3, months) for the caption.
		String[] out = new String[] { ChocoApplication.getInstance().getString(
				baseStrBtnId, pricePerWeek,currencyStr, count, periodBtn),
				ChocoApplication.getInstance().getString(baseStrBtnDescId, totalPrice,currencyStr, count,
						periodDesc) };
		return out;
	}
	/**
	 * itemId is captured by the returned listener and later sent with the phone request and the
	 * analytics events.
	 */
	private View.OnClickListener getFromPhoneListener(final String itemId){
		return new View.OnClickListener() {
			@SuppressLint("CommitPrefEdits")
			@Override
			public void onClick(View v) {
				// The number is stored in the "phoneNumber" preferences under the user's uid plus
				// "_phoneNumber", with an empty default.
				SharedPreferences mPreference = ChocoApplication.getInstance().getSharedPreferences(
						"phoneNumber", 0);
				final String phoneNumber = mPreference.getString(
						user.uid+"_phoneNumber", "");
				switchBuyPremiumPage(R.id.buy_premium_page_enter_phone_number);
				ChocoApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
				// Tapping the panel background hides the keyboard at once and again 300 ms later.
				root.findViewById(R.id.buy_premium_root).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
										
									}
								}, 300);
							}
						});
				
				final EditText phone_number = (EditText) root
						.findViewById(R.id.user_phone_number);
				phone_number.setText(phoneNumber);
				phone_number.requestFocus();
				// The watcher of an earlier click is replaced, so the field keeps a single one.
				phone_number.removeTextChangedListener(phoneNumberWatcher);
				phone_number.addTextChangedListener(phoneNumberWatcher = new TextWatcher() {
					@SuppressLint("NewApi")
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						View btn = root.findViewById(R.id.buy_premium_send_payment_request);
						// The send button is enabled only when the entry is exactly 10 characters
						// long.
						btn.setEnabled(s.length() == 10);
						btn.setAlpha(s.length() == 10 ? 1f : 0.5f);
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {

					}
					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				Button send_request = (Button)root.findViewById(R.id.buy_premium_send_payment_request);
				// The new watcher is attached after setText, so it does not run for the prefilled
				// number. A saved number therefore enables the button here without any length
				// check.
				if(phoneNumber.length() > 0){
					send_request.setEnabled(true);
					send_request.setAlpha(1f);
				}
				send_request.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onClick(View v) {
						// The number is read when send is pressed, not when the page opened.
						final String requestPhoneNumber = phone_number.getText()
								.toString();
						ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
								
							}
						}, 300);
						SharedPreferences mPreference = ChocoApplication.getInstance().getSharedPreferences(
								"phoneNumber", 0);
						// The number is saved before the request, whatever its outcome; commit
						// writes synchronously.
						SharedPreferences.Editor editor = mPreference
								.edit();
						editor.putString(user.uid+"_phoneNumber",
								requestPhoneNumber).commit();
						// Buttons in root stay disabled and the progress view is shown until
						// onPostExecute reverses both.
						ChocoApplication.getInstance().setEnabledButtonsState(
								root, false,false);
						View progress_view = root
								.findViewById(R.id.payment_process_progress_request_number);
						if (progress_view != null)
							progress_view.setVisibility(View.VISIBLE);
						new LPAsyncTask<String, Void, ChocoResponse>(
								null) {
							@Override
							protected ChocoResponse doInBackground(String... params) {
								// The item id goes to the account service together with the
								// entered number.
								return ChocoApplication
										.getInstance()
										.getAccountService()
										.requestBuyVipWithPhoneNumber(
												requestPhoneNumber,
												String.valueOf(itemId));
							}

							@Override
							protected void onPostExecute(
									ChocoResponse result) {
								super.onPostExecute(result);
								ChocoApplication.getInstance()
										.setEnabledButtonsState(root,
												true, false);
								View progress_view = root
										.findViewById(R.id.payment_process_progress_request_number);
								if (progress_view != null)
									progress_view
											.setVisibility(View.INVISIBLE);

								// On success, the Flurry event sits in its own try, so a logging
								// failure still lets the panel move to the confirmation page.
								if (result.ok) {
									try {
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("n",
												requestPhoneNumber);
										params.put("price",
												String.valueOf(itemId));
										params.put("user",
												String.valueOf(user.uid));
										params.put("timestamp",
												String.valueOf(System
														.currentTimeMillis()));
										FlurryAgent.logEvent(
												"BUY_VIP_FROM_PHONE_REQUEST",
												params);
									} catch (Exception e) {
										e.printStackTrace();
									}
									switchBuyPremiumPage(R.id.buy_premium_page_confirm_payment);
									ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase MK", "buy VIP", String.valueOf(itemId));
								} else {
									// The message shown is the server's "error" field when
									// present, otherwise strErr. Html.fromHtml strips markup
									// before the toast.
									String msg = null;
									try {
										msg = new JSONObject(
												result.strServerResponse)
												.optString("error", null);
										// A missing "error" gives null, so this fallback runs; a
										// reply that is not JSON throws instead and skips the
										// toast and the Flurry event.
										if (msg == null)
											msg = result.strErr.toString();
										Log.e("TEST", "service payment error: "
												+ msg);

										HashMap<String, String> params = new HashMap<String, String>();
										params.put("request number",
												requestPhoneNumber);
										params.put("request amount",
												String.valueOf(itemId));
										params.put("server answer",
												result.strServerResponse);
										FlurryAgent
												.logEvent(
														"request premium payment ERROR",
														params);
										ChocoApplication
												.getInstance()
												.showToast(
														Html.fromHtml(msg)
																.toString(),
														Toast.LENGTH_LONG);
									} catch (JSONException e) {
										Log.e("TEST", "", e);
									}

									// Any failure, including a reply that is not JSON, returns the
									// panel to payment-method selection.
									switchBuyPremiumPage(R.id.buy_premium_page_select_payment_method);
								}
							}
						}.executeInThreadPool();
					}
				});
			}
		};
	}
}
