/*
 * Builds and drives a premium-purchase panel with several pages inside a popup. The pages are
 * choosing a method, Google Play offers, pay-from-phone offers, phone number entry and payment
 * confirmation. The constructor fills price rows from two sources: a static cache of Google Play
 * SKU details, and a billing JSON that comes from the constant dictionary or, failing that, a
 * bundled string resource. The page switch hides every page, shows one, records it in
 * currentPageId and then calls updateUI to rebind that page's listeners. The pay-from-phone flow
 * saves the phone number per user, sends the request off the UI thread and moves to the
 * confirmation page or back to method selection depending on the result.
 */
package ru.beltabex.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.util.vending.SkuDetails;

public class BuyVipSubscribeHelper {
    /**
     * Cache shared by all instances. It maps an SKU index of 0 to 2 to the array {price, title
     * before the first "(", index as text}. It is filled once, when it is still null, so an index
     * whose SKU details were missing at that moment has no entry for the rest of the process.
     */
    private static Map<Integer,String[]> buyPremiumGooglePlayArrayString = null;
    private PopupWindow currentPopup;
    private IBuyPremiumCallback buyPremiumCallback;
    private Activity mActivity;
    private boolean buyPremiumFromPhoneSingleOption = false;
    private View.OnClickListener lastClickedListener;
    public View root;
    private User user;

    // Идентификаторы страниц
    public static final int SELECT_BUY_PREMIUM_METHOD = R.id.buy_premium_page_select_payment_method;
    public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY = R.id.buy_premium_page_payment_method_google_play;
    public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE = R.id.buy_premium_page_payment_method_pay_from_phone;
    public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER = R.id.buy_premium_page_enter_phone_number;
    public static final int BUY_PREMIUM_CONFIRM_PAYMENT = R.id.buy_premium_page_confirm_payment;

    /**
     * Tracks the page shown most recently. updateUI reads it to decide which listeners to bind, so
     * it must change before updateUI runs.
     */
    public int currentPageId = SELECT_BUY_PREMIUM_METHOD;

    /**
     * Shows exactly one of the five pages. It stores the page id first, so the following updateUI
     * call binds listeners for the new page. With no root view, nothing changes, not even
     * currentPageId.
     */
    public void switchBuyPremiumPage(int pageId) {
        if (root != null) {
            root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
            root.findViewById(BUY_PREMIUM_METHOD_GOOGLE_PLAY).setVisibility(View.GONE);
            root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
            root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
            root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);

            root.findViewById(pageId).setVisibility(View.VISIBLE);

            currentPageId = pageId;

            updateUI();
        }

    }

    BuyVipSubscribeHelper() {}

    /**
     * Before this runs, the root view must already contain the five page containers and the two
     * row containers, premium_items_google and premium_items_phone, because rows are added to them
     * here.
     */
    public BuyVipSubscribeHelper(
        Activity activity,
        View view,
        User user,
        PopupWindow popup,
        IBuyPremiumCallback buyPremiumCallback
    ){
        mActivity = activity;
        root      = view;
        this.user = user;
        currentPopup = popup;
        this.buyPremiumCallback = buyPremiumCallback;

        // The SKU cache is built only when it is null. If googleInventory is null at that moment,
        // the map is created empty and stays empty.
        if (buyPremiumGooglePlayArrayString == null) {
            buyPremiumGooglePlayArrayString = new HashMap<>();

            if (ChocoApplication.getInstance().googleInventory != null) {
                for (int i = 0; i < 3; i++) {
                    String SKU = ChocoApplication.GOOGLE_SKU_SUBS_LIST[i];
                    SkuDetails details = ChocoApplication.getInstance().googleInventory.getSkuDetails(SKU);

                    if (details != null) {
                        String price = details.getPrice();
                        // Keeps only the title text before the first "(". For example, "Gold
                        // (App)" becomes "Gold ", and a title with no "(" is kept whole.
                        String name = details.getTitle().split("\\(")[0];
                        // Index 2 holds the SKU position as text. The click handler parses it back
                        // into an int for the purchase call.
                        String[] labelData = new String[] { price, name, String.valueOf(i) };

                        buyPremiumGooglePlayArrayString.put(i, labelData);
                    }
                }
            }
        }

        // Генерируем текст кнопок покупки через Google Play
        for (int i = 0; i < 3; i++) {
            setPriceRowGooglePlayText(i);
        }

        // Генерируем текст кнопок покупки через телефон
        try {
            // Live billing constants take priority. The bundled JSON string is parsed only when
            // the dictionary has no "billing" object.
            JSONObject constArray = ChocoApplication.constantDictionary.optJSONObject("billing");
            if(constArray == null) {
                constArray = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_vip_from_phone));
            }

            // Any missing key from here on throws and lands in the catch below, which leaves the
            // phone rows and the pay-from-phone price unset.
            constArray = constArray.getJSONObject("vip");
            String defaultId = constArray.getString("default_aggregator");
            JSONArray aggregators = constArray.getJSONArray("aggregators");

            JSONObject data = null;
            // After the loop, data refers to the aggregator whose id equals default_aggregator.
            // Resetting data to null on every mismatch means data is null if no id matched, and
            // the block below is then skipped.
            for (int i = 0; i < aggregators.length(); i++) {
                data = aggregators.getJSONObject(i);
                String id = data.getString("id");

                if (defaultId.equals(id)) {
                    break;
                }

                data = null;
            }

            if(data != null) {
                JSONArray options = data.getJSONArray("options");
                TextView phonePrice = (TextView) root.findViewById(R.id.method_pay_from_phone_price);

                // With several options, one button-and-text row is built per option and the single
                // price label is hidden. With exactly one option, its price goes on the method
                // page and that button leads straight to phone number entry.
                if (options.length() > 1) {
                    phonePrice.setVisibility(View.GONE);

                    for (int i = 0; i < options.length(); i++) {
                        data = options.getJSONObject(i);

                        setPriceRowFromPhoneText(i, data);
                    }
                } else {
                    // This flag stops updateUI from replacing the direct listener set below with
                    // the page-switch listener. If options is empty, getJSONObject(0) throws and
                    // the catch handles it.
                    buyPremiumFromPhoneSingleOption = true;

                    data = options.getJSONObject(0);

                    // The price must be an integer string. For example, "99" gives 99, while
                    // "99.50" throws NumberFormatException and is caught by the outer handler.
                    int priceVal = Integer.parseInt(data.getString("price"));

                    phonePrice.setText(
                        String.format(ChocoApplication.getInstance().getString(
                                R.string.str_buy_premium_party_screen_text_3
                            ), priceVal + " " + data.getString("currency"))
                    );

                    String itemId = data.getString("id");
                    root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(getFromPhoneListener(itemId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // прячем цену для оплаты через Google Play
        root.findViewById(R.id.method_google_play_price).setVisibility(View.INVISIBLE);
    }

    /**
     * Only the method-selection page has listeners bound here, and the other pages keep whatever
     * listeners they already have. If the constant dictionary is still null, an async load is
     * started so that later constructions can use it.
     */
    public synchronized void updateUI() {
        if (root != null) {
            if (ChocoApplication.constantDictionary == null) {
                ChocoApplication.getInstance().getAccountService().getConstantDictionaryAsync();
            }

            switch (currentPageId) {
                case SELECT_BUY_PREMIUM_METHOD:
                    root.findViewById(R.id.method_google_play_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY); }
                    });

                    // In single-option mode, the button keeps the listener set by the constructor,
                    // which opens phone number entry directly.
                    if(!buyPremiumFromPhoneSingleOption) {
                        root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE); }
                        });
                    }
                    break;
            }

            root.invalidate();
        }
    }

    /**
     * Заполняет одну строку цены при покупке через Google Play
     */
    private boolean setPriceRowGooglePlayText(final int itemIndex) {
        if(root == null) {return false;}

        try {
            // Views are found by a tag equal to the price string. On a repeat call, the existing
            // button and text are reused instead of adding duplicates. Two SKUs with identical
            // price text would map to the same views.
            Button       btn_inflated = (Button) root.findViewWithTag(buyPremiumGooglePlayArrayString.get(itemIndex)[0]);
            Button       btn = (btn_inflated == null) ? new Button(mActivity) : btn_inflated;

            if (btn_inflated == null) {
                btn.setTag(buyPremiumGooglePlayArrayString.get(itemIndex)[0]);

                btn.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)
                        )
                );

                ((LinearLayout.LayoutParams)btn.getLayoutParams()).leftMargin  = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)btn.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                // The first SKU, index 0, gets the green background and all others get blue.
                btn.setBackgroundDrawable(mActivity.getResources().getDrawable((itemIndex == 0) ? R.drawable.rounded_green_button : R.drawable.rounded_blue_button));

                btn.setTextColor(mActivity.getResources().getColor(R.color.white));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                ((LinearLayout)root.findViewById(R.id.premium_items_google)).addView(btn);
            }

            final String price = buyPremiumGooglePlayArrayString.get(itemIndex)[0];

            btn.setText(buyPremiumGooglePlayArrayString.get(itemIndex)[1]);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is parsed again from the cached array when the click happens, not
                    // captured from itemIndex. It selects the subscription passed to the Play
                    // purchase sequence.
                    int subscribeIndex = Integer.parseInt(
                            buyPremiumGooglePlayArrayString.get(itemIndex)[2]
                    );

                    ChocoApplication.getInstance().getAccountService()
                         .runBuyPremiumPlayGoogleSequence(currentPopup, subscribeIndex, buyPremiumCallback);
                }
            });

            // Текст с ценой
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The builder is empty at this point, so the offset is 0 and the grey span, the opaque
            // color 0xFF777777, covers the whole price text.
            int startOffsetPrice = builder.length();
            builder.append((price));
            builder.setSpan(
                    new ForegroundColorSpan(0xFF777777),
                    startOffsetPrice,
                    builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // The price label uses the price plus "_tv" as its tag. For example, "99 RUB" is
            // tagged "99 RUB_tv", which keeps it separate from the button tagged "99 RUB".
            TextView     tv_inflated = (TextView) root.findViewWithTag(price + "_tv");
            TextView tv  = (tv_inflated == null) ? new TextView(mActivity) : tv_inflated;

            if (tv_inflated == null) {
                tv.setTag(price + "_tv");
                tv.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                );
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).leftMargin   = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).rightMargin  = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_large);


                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                ((LinearLayout)root.findViewById(R.id.premium_items_google)).addView(tv);
            }

            tv.setText(builder);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Заполняет одну строку цены при покупке через телефон
     */
    private boolean setPriceRowFromPhoneText(final int itemIndex, JSONObject priceList) {
        if(root == null) {return false;}

        try {
            final String priceTotal = priceList.getString("price");
            // The tag is the raw total price string, so options with equal "price" values share
            // one button and one text view.
            Button btn_inflated = (Button) root.findViewWithTag(priceTotal);
            Button btn = (btn_inflated == null) ? new Button(mActivity) : btn_inflated;

            if(btn_inflated == null) {
                btn.setTag(priceTotal);

                btn.setLayoutParams(
                    new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.default_elements_height)
                    )
                );
                ((LinearLayout.LayoutParams)btn.getLayoutParams()).leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)btn.getLayoutParams()).rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)btn.getLayoutParams()).topMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);

                btn.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_blue_button));

                btn.setTextColor(mActivity.getResources().getColor(R.color.white));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                btn.setGravity(Gravity.CENTER);

                ((LinearLayout)root.findViewById(R.id.premium_items_phone)).addView(btn);
            }

            final String itemId = priceList.getString("id");

            // desc_vars, period and price are read with optJSONObject, which returns null when a
            // key is absent. The next call then throws, and the catch returns false, leaving a
            // button that was already added without text.
            JSONObject descVars = priceList.optJSONObject("desc_vars");

            JSONObject periodVars = descVars.optJSONObject("period");
            final int count = periodVars.getInt("count");
            final String type = periodVars.getString("type");

            JSONObject priceVars = descVars.optJSONObject("price");
            String pricePerWeek = priceVars.getString("per_week");
            final String currency = priceList.getString("currency");

            // The result holds two strings: index 0 is the button label and index 1 is the
            // description text.
            final String [] strs = getPaymentDataAsString(count, type, pricePerWeek, priceTotal, currency);
            final String buttonText = strs[0];



            btn.setOnClickListener(getFromPhoneListener(itemId));
            btn.setText(buttonText);

            // An option is highlighted green when its discount object contains special_offer_type.
            // This overrides the blue background set when the button was created.
            if(descVars.optJSONObject("discount").has("special_offer_type")) {
                btn.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.rounded_green_button));
            }

            TextView tv = (TextView) root.findViewWithTag(priceTotal + "_tv");
            if(tv == null) {
                tv = new TextView(mActivity);
                tv.setTag(priceTotal + "_tv");

                tv.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                );
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).leftMargin   = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).rightMargin  = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin);
                ((LinearLayout.LayoutParams)tv.getLayoutParams()).bottomMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.default_margin_small);


                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                ((LinearLayout)root.findViewById(R.id.premium_items_phone)).addView(tv);
            }

            tv.setText(strs[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Fills two string templates in the same argument order: price, currency, count, period word.
     * The button uses the per-week price and the description uses the total. Unknown period types
     * leave the period words empty and keep the generic templates.
     */
    private String [] getPaymentDataAsString(int count, String type, String pricePerWeek, String totalPrice, String currency) {
        int baseStrBtnId     = R.string.str_mk_period_btn;
        int baseStrBtnDescId = R.string.str_mk_period_btn_desc;
        String periodBtn = "";
        String periodDesc = "";

        // Drops everything after the first dot. For example, "49.90" becomes "49" and "150" stays
        // "150".
        if(pricePerWeek.contains(".")) {
            pricePerWeek = pricePerWeek.split("\\.")[0];
        }

        if(totalPrice.contains(".")) {
            totalPrice = totalPrice.split("\\.")[0];
        }

        // Only "RUB" is swapped for the localized rouble word. Other currency codes are shown as
        // received.
        if("RUB".equals(currency)) {
            currency = ChocoApplication.getInstance().getString(R.string.str_roubles);
        }

        // A one-week period switches to dedicated templates that use their own day and week words.
        // Any other week count keeps the generic templates with the plural word.
        if("week".equals(type)) {
            if(count == 1) {
                baseStrBtnId = R.string.str_mk_one_week_btn;
                baseStrBtnDescId = R.string.str_mk_one_week_btn_desc;
                periodBtn = ChocoApplication.getInstance().getString(R.string.str_week_in_days);
                periodDesc = ChocoApplication.getInstance().getString(R.string.str_week);
            } else {
                periodBtn = ChocoApplication.getInstance().getString(R.string.str_weeks);
                periodDesc = periodBtn;
            }
        } else if("month".equals(type)) {
            // The month word is chosen by count: 1 uses str_month, below 5 uses str_months, and 5
            // or more uses str_monthss. For example, count 3 gives str_months, and count 0 or a
            // negative count also falls into the below-5 branch.
            if(count == 1) {
                periodBtn = ChocoApplication.getInstance().getString(R.string.str_month);
                periodDesc  = periodBtn;
            } else if(count < 5) {
                periodBtn = ChocoApplication.getInstance().getString(R.string.str_months);
                periodDesc = periodBtn;
            } else if(count >= 5) {
                periodBtn = ChocoApplication.getInstance().getString(R.string.str_monthss);
                periodDesc = periodBtn;
            }
        }

        String buttonText = ChocoApplication.getInstance().getString(baseStrBtnId, pricePerWeek, currency, count, periodBtn);
        String itemDesc = ChocoApplication.getInstance().getString(baseStrBtnDescId, totalPrice, currency, count, periodDesc);

        String [] out = { buttonText, itemDesc};

        return out;
    }

    /**
     * Returns a click handler that opens phone number entry for the given item id. The handler
     * wires up the number field, the keyboard dismissal and the send button that performs the
     * purchase request.
     */
    private View.OnClickListener getFromPhoneListener(final String itemId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences mPreference = ChocoApplication.getInstance()
                        .getSharedPreferences("phoneNumber", 0);
                // The last number is stored per user under the uid plus "_phoneNumber" in the
                // "phoneNumber" preferences, and defaults to an empty string.
                final String phoneNumber = mPreference.getString(user.uid + "_phoneNumber", "");

                switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);

                ChocoApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_FORCED, 0);

                // Tapping the panel background hides the keyboard immediately and again 300 ms
                // later on a new Handler.
                root.findViewById(R.id.buy_premium_root).setOnClickListener(new View.OnClickListener() {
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

                final EditText phone_number = (EditText)root.findViewById(R.id.user_phone_number);
                phone_number.setText(phoneNumber);
                phone_number.requestFocus();

                // The send button is enabled, at full opacity, only when the field holds exactly
                // 10 characters. Any other length disables it and sets alpha to 0.5.
                phone_number.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        View btn = root.findViewById(R.id.buy_premium_send_payment_request);
                        btn.setEnabled(s.length() == 10);
                        btn.setAlpha(s.length() == 10 ? 1 : 0.5f);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                Button send_request = (Button)root.findViewById(R.id.buy_premium_send_payment_request);
                // The watcher is added after setText, so it does not fire for the prefilled
                // number. This enables the button for any non-empty saved number, whatever its
                // length.
                if(phoneNumber.length() > 0) {
                    send_request.setEnabled(true);
                    send_request.setAlpha(1);
                }

                send_request.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is read when the button is clicked, not when the listener was
                        // created, so later edits are used.
                        final String requestPhoneNumber = phone_number.getText().toString();

                        ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                            }
                        }, 300);

                        SharedPreferences mPreference = ChocoApplication
                                .getInstance()
                                .getSharedPreferences("phoneNumber", 0);

                        SharedPreferences.Editor editor = mPreference.edit();
                        // commit() writes synchronously before the request starts, so the number
                        // is saved even if the purchase fails.
                        editor.putString(user.uid + "_phoneNumber", requestPhoneNumber).commit();

                        // Buttons under root are disabled and the progress view is shown while the
                        // request runs. onPostExecute reverses both before it looks at the result.
                        ChocoApplication.getInstance().setEnabledButtonsState(root, false, false);
                        View progress_view = root.findViewById(R.id.payment_process_progress_request_number);
                        if (progress_view != null) {
                            progress_view.setVisibility(View.VISIBLE);
                        }

                        // The network request runs in doInBackground. onPostExecute then updates
                        // the views.
                        new LPAsyncTask<String, Void, ChocoResponse>(null) {
                            @Override
                            protected ChocoResponse doInBackground(String... params) {
                                return ChocoApplication.getInstance().getAccountService()
                                        .requestBuyVipWithPhoneNumber(requestPhoneNumber, String.valueOf(itemId));
                            }

                            @Override
                            protected void onPostExecute(ChocoResponse result) {
                                super.onPostExecute(result);

                                ChocoApplication.getInstance().setEnabledButtonsState(root, true, false);
                                View progress_view = root.findViewById(R.id.payment_process_progress_request_number);
                                if (progress_view != null) {
                                    progress_view.setVisibility(View.INVISIBLE);
                                }

                                // On success, the request is logged to Flurry and Google Analytics
                                // and the panel moves to the confirmation page. A failure while
                                // logging to Flurry is caught so the page switch still happens.
                                if (result.ok) {
                                    try {
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("n", requestPhoneNumber);
                                        params.put("price", String.valueOf(itemId));
                                        params.put("user", String.valueOf(user.uid));
                                        params.put("timestamp", String.valueOf(System.currentTimeMillis()));

                                        FlurryAgent.logEvent("BUY_VIP_FROM_PHONE_REQUEST", params);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);

                                    ChocoApplication.sendGoogleAnalyticsEvent(
                                            "event", "request purchase MK", "buy VIP", String.valueOf(itemId)
                                    );
                                } else {
                                    try {
                                        // On failure, the server body is parsed as JSON for an
                                        // "error" message. HTML markup in the message is stripped
                                        // before it is shown as a long toast.
                                        JSONObject obj = new JSONObject(result.strServerResponse);
                                        String msg = obj.optString("error");

                                        if (msg == null) {
                                            msg = result.strErr.toString();
                                        }

                                        Log.e("TEST", "service payment error: " + msg);

                                        HashMap<String, String> params = new HashMap<String, String>();
                                        params.put("request number", requestPhoneNumber);
                                        params.put("request amount", String.valueOf(itemId));
                                        params.put("server answer", result.strServerResponse);

                                        FlurryAgent.logEvent("request premium payment ERROR", params);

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
