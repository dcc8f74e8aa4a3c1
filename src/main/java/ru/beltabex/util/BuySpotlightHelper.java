/*
 * Drives a popup of several pages for buying a spotlight item, with payment through Google Play or
 * from a mobile phone account. updateUI reads prices from the server billing dictionary, or from a
 * default JSON string in resources, and wires the Google Play and phone buttons.
 * switchBuyPremiumPage shows one page at a time and records it in currentPageId. A tap on a phone
 * price goes through getFromPhoneListener to the number-entry page, where the number is saved per
 * user and sent to the server with the chosen price. Success moves to the confirmation page, and
 * failure shows the server message and returns to method selection.
 */
package ru.beltabex.util;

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

public class BuySpotlightHelper {
	
	public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number; //страница с вводом телефона, если оплата будет идти через сотового
	public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone; //страница оплаты со счета сотового
	public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method; //страница выбора вида оплаты
	public static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment; //страница подтверждения оплаты
	public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play; //страница оплаты через Google Play
	private static final String BUY_PREMIUM_SERVICE_NAME = "elite_omcp";

	private Activity mActivity;
	public View root;
	private User user;
	/**
	 * Starts on method selection and changes with every switchBuyPremiumPage call made while root
	 * is set.
	 */
	public int currentPageId = SELECT_BUY_PREMIUM_METHOD;
	private LPPopupWindow currentPopup;
	private IBuyPremiumCallback buyPremiumCallback;
	/**
	 * Google Play product id, used both for the shown price and for the purchase flow.
	 */
	private String SKU;
	/**
	 * Passed unchanged to the phone purchase request.
	 */
	private JSONObject meetingData;
	/**
	 * Kept so that the next tap on a phone price can remove the watcher the previous tap added.
	 */
	private TextWatcher phoneNumberWatcher;

	BuySpotlightHelper() {}

	public BuySpotlightHelper(Activity activity, View root, User user, LPPopupWindow currentPopup, String SKU, 
			IBuyPremiumCallback buyPremiumCallback, JSONObject meetingData) {
		mActivity = activity;
		this.root = root;
		this.user = user;
		this.currentPopup = currentPopup;
		this.buyPremiumCallback = buyPremiumCallback;
		this.SKU = SKU;
		this.meetingData = meetingData;
	}
	
	/**
	 * Метод для переключения частей popup
	 * @param pageId id нужной части из тех, что собраны в виде ViewLayout или FrameLayout
	 */
	public void switchBuyPremiumPage(int pageId) {
		// Without root nothing changes, currentPageId included. The four known pages are hidden
		// first, then the requested id is made visible.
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
	 * Обновление кнопок при измении статуса покупок
	 */

	synchronized
	public void updateUI() {
		// Synchronized on this helper, so two calls do not interleave while the price rows are
		// built; without root all work is skipped.
		if (root != null) {
			// The dictionary load is only started here. On this call constantDictionary is still
			// null, so the default prices from resources are shown until updateUI runs again.
			if (ChocoApplication.constantDictionary == null) {
				ChocoApplication.getInstance().getAccountService().getConstantDictionaryAsync();
			}
			// The Google Play label changes only when the inventory already holds details for SKU;
			// otherwise it is left as it is.
			if (ChocoApplication.getInstance().googleInventory != null && 
					ChocoApplication.getInstance().googleInventory.getSkuDetails(SKU) != null) {
				// если есть прайс в SkuDetails, то выведем его на экран
				String price = ChocoApplication.getInstance().googleInventory.getSkuDetails(SKU).getPrice();
				((TextView)root.findViewById(R.id.method_google_play_price))
					.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_buy_premium_party_screen_text_3), price));
			}
			JSONArray options;
			try {
				// загружаем прайсы из ConstantDictionary				
				JSONObject services = ChocoApplication.constantDictionary == null ? null : ChocoApplication.constantDictionary.optJSONObject("billing");
				//если нет прайсов в базе, загружаем дефолтный прайс из ресурсов
				if (services == null)
					services = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_spotlight_from_phone));
				
				// The expected shape is billing.spotlight with default_aggregator and an
				// aggregators array whose entries carry id and options. Any missing key throws
				// into the catch below and leaves the phone prices untouched.
				JSONObject spotlight = services.getJSONObject("spotlight");
				// found default aggregator				
				String defaultAggregatorId = spotlight.getString("default_aggregator");
				JSONArray aggregators = spotlight.getJSONArray("aggregators");				

				JSONObject preferAggr = null;
				
				// Takes the first aggregator whose id equals default_aggregator. With no match
				// preferAggr stays null and the phone button keeps whatever listener it had.
				for (int i=0; i<aggregators.length(); ++i){
					JSONObject aggregator = aggregators.getJSONObject(i);
					String id = aggregator.getString("id");
					if (defaultAggregatorId.equals(id)) {
						preferAggr = aggregator;
						break;
					}
				}
				
				if (preferAggr != null) {
					options = preferAggr.getJSONArray("options");

					TextView phonePrice = (TextView)root.findViewById(R.id.method_pay_from_phone_price);
					// With several options the single price label is hidden, one button per option
					// goes into the list, and the pay button only opens that list page.
					if (options.length() > 1) {
						phonePrice.setVisibility(View.GONE);
						// заполняем список прайсов
						for(int i=0; i<options.length(); ++i) {							
							JSONObject premValue = options.getJSONObject(i);
							setPriceRowFromPhoneText(i, premValue);
						}
						root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);
							}
						});
					} else { 
						// An empty options array makes getJSONObject(0) throw, and a non-integer
						// price makes parseInt throw; in both cases nothing below is set.
						JSONObject premItem = options.getJSONObject(0);
						
						int priceVal = Integer.parseInt(premItem.getString("price"));
						phonePrice.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_buy_premium_party_screen_text_3), 
								new StringBuilder().append(priceVal).append(" ").append(premItem.getString("currency")).toString()));
						// With a single option the pay button goes straight to number entry with
						// that price, e.g. price "150" shows as 150, a space and the currency.
						root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(getFromPhoneListener(priceVal));
					}
				}
			} catch (Exception e) {
				// A parse failure is only printed; the Google Play button below is still wired.
				e.printStackTrace();
			}
			// Starts the store purchase for SKU with the popup and the callback, then reports the
			// request to analytics.
			root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChocoApplication.getInstance().getAccountService().runGooglePurchaseFlow(SKU, buyPremiumCallback, currentPopup, "Spotlight");
					ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase GP", "buy Spotlight", SKU);
				}
			});
			root.invalidate();
		}
	}

	/**
	 * Формируем кнопки для оплаты со счета телефона
	 * @param itemIndex порядковый номер прайса
	 * @param premValue данные о стоимости и ее описании
	 */
	private boolean setPriceRowFromPhoneText(int itemIndex, JSONObject premValue) {
		// Returns false without root or on any failure, and true once the row's text and listener
		// are set.
		if (root == null)
			return false;
		try {
			// заполняем прайс-лист для оплаты со счета
			Button btn_inflated = (Button)root.findViewWithTag(premValue.getString("price"));
			// The price string is the button's tag, so a later updateUI finds and reuses the
			// button instead of adding another. Two options with the same price share one button,
			// and the later option sets its text and click.
			Button btn_price = (btn_inflated == null) ? (new Button(mActivity)) : btn_inflated;
			if (btn_inflated == null) {
				btn_price.setTag(premValue.getString("price"));
				// A new button gets full width, the default element height and side margins, and
				// is then appended to the premium_items_phone list.
				btn_price.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)));
				((LinearLayout.LayoutParams)btn_price.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
				((LinearLayout.LayoutParams)btn_price.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);			
				btn_price.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_red_button));
				btn_price.setTextColor(mActivity.getResources().getColor(R.color.white));
				btn_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				btn_price.setGravity(Gravity.CENTER);
				((LinearLayout)root.findViewById(R.id.premium_items_phone)).addView(btn_price);
			}
			int priceVal = Integer.parseInt(premValue.getString("price"));
			// desc is rendered as HTML into the button text.
			btn_price.setText(Html.fromHtml(premValue.getString("desc")));
			btn_price.setOnClickListener(getFromPhoneListener(priceVal));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * возвращаем слушатель для кноптки покупки
	 * @param price стоимость покупки
	 */
	private View.OnClickListener getFromPhoneListener(final int price) {
		// Each listener is bound to one parsed price, which is used for both the request and the
		// analytics.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// получаем сохраненный номер телефона
				SharedPreferences mPreference;
				mPreference = ChocoApplication.getInstance().getSharedPreferences("phoneNumber", 0);			
				// The last number used is stored in the phoneNumber preferences under the uid plus
				// _phoneNumber; on first use it is empty.
				final String phoneNumber = mPreference.getString(user.uid + "_phoneNumber", "");
				// переходим на страницу ввода номера телефона
				switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);
				ChocoApplication.showSoftKeyboard(UserHomeActivity.getInstance(), 2, 0);
				// сворачиваем по нажатию в любом месте
				root.findViewById(R.id.buy_premium_root).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The keyboard is hidden now and once more 300 ms later through a Handler
						// on the current thread's looper.
						ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
							}
						}, 300);
					}
				});
				final EditText phone_number = (EditText)root.findViewById(R.id.user_phone_number);
				phone_number.setText(phoneNumber);
				phone_number.requestFocus();
				// The watcher of an earlier tap is replaced, so the field keeps a single one.
				phone_number.removeTextChangedListener(phoneNumberWatcher);
				phone_number.addTextChangedListener(phoneNumberWatcher = new TextWatcher() {						
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						View btn;
						btn = root.findViewById(R.id.buy_premium_send_payment_request);
						// Sending is enabled only at exactly 10 characters; 9 or 11 disable the
						// button and dim it to half opacity.
						btn.setEnabled(s.length() == 10);
						btn.setAlpha((s.length() == 10) ? 1.0f : 0.5f);
					}
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					@Override public void afterTextChanged(Editable s) {}
				});
				Button send_request = (Button) root.findViewById(R.id.buy_premium_send_payment_request);
				// Before any edit, a saved number of any length enables the button, and the
				// watcher takes over on the first change. With no saved number the button's state
				// is left as it was.
				if (phoneNumber.length() > 0) {
					send_request.setEnabled(true);
					send_request.setAlpha(1.0f);
				}
				send_request.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The number is read from the field when sending and saved with commit
						// before the request, so it is prefilled on the next tap.
						final String requestPhoneNumber = phone_number.getText().toString();						
						ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
							}
						}, 300);
						// сохраняем номер телефона
						SharedPreferences mPreference = ChocoApplication.getInstance().getSharedPreferences("phoneNumber", 0);
						SharedPreferences.Editor editor = mPreference.edit();
						editor.putString(user.uid + "_phoneNumber", requestPhoneNumber).commit();
						// Buttons are disabled and the spinner is shown for the length of the
						// request; onPostExecute undoes both on any result.
						ChocoApplication.getInstance().setEnabledButtonsState(root ,false, false);
						View progress_view = root.findViewById(R.id.payment_process_progress_request_number);
						if (progress_view != null)
							progress_view.setVisibility(View.VISIBLE);
						
						//запрос к серверу на покупку. При успешном результате следует перейти на страницу подтверждения
						new LPAsyncTask<String, Void, ChocoResponse>(null) {
							@Override
							protected ChocoResponse doInBackground(String... params) {
								// Runs off the UI thread and sends meetingData from the
								// constructor along with the number and the price as a string.
								return ChocoApplication.getInstance().getAccountService()
										.requestBuyMeetingWithPhoneNumber(requestPhoneNumber, String.valueOf(price), meetingData);
							}
							
							@Override
							protected void onPostExecute(ChocoResponse result) {
								super.onPostExecute(result);
								//в любом случае разблокируем кнопки и прячем спиннер
								ChocoApplication.getInstance().setEnabledButtonsState(root, true, false);
								View progress_view = root.findViewById(R.id.payment_process_progress_request_number);
								if (progress_view != null)
									progress_view.setVisibility(View.INVISIBLE);
								
								// Success logs the number, price, uid and a millisecond timestamp
								// to Flurry, then moves to the confirmation page and notifies the
								// callback if one was given.
								if (result.ok) {
									try {
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("n", requestPhoneNumber);
										params.put("price", String.valueOf(price));
										params.put("user", String.valueOf(user.uid));
										params.put("timestamp", String.valueOf(System.currentTimeMillis()));
										FlurryAgent.logEvent("BUY_PREMIUM_FROM_PHONE_REQUEST", params);								
									} catch (Exception e) {
										e.printStackTrace();
									}
									ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase MK", "buy Spotlight", String.valueOf(price));					
									//если запрос успешен, следует сменить страницу и отправить успешный коллбек
									switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);
									if (null != buyPremiumCallback)
										buyPremiumCallback.onSuccess();
								} else {
									// отображаем сообщение от сервера
									try {
										// If strServerResponse is not JSON, the JSONException is
										// logged and no toast appears; either way the popup
										// returns to method selection.
										JSONObject jsonResult = new JSONObject(result.strServerResponse);
										String msg = jsonResult.optString("error", null);
										// A missing "error" gives null, so the error text of the
										// response is shown instead.
										if (msg == null)
											msg = result.strErr.toString();
										Log.e("TEST", "service payment error: " + msg);																		
										
										HashMap<String, String> params = new HashMap<String, String>();
										params.put("request number", requestPhoneNumber);
										params.put("request amount", String.valueOf(price));
										params.put("server answer", result.strServerResponse);
										FlurryAgent.logEvent("request premium payment ERROR", params);
										// The message may hold HTML, so it is converted to plain
										// text for the toast.
										ChocoApplication.getInstance().showToast(Html.fromHtml(msg).toString(), Toast.LENGTH_LONG);
									} catch (JSONException e) {
										Log.e("TEST", "", e);
									}
									switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);
								}
							}
						}.executeInThreadPool();
					}
				});
			}
		};
	}	
}
