/*
 * Builds and drives a credits-purchase panel inside an existing view tree, with two payment paths:
 * Google Play products and paying from a mobile phone through an aggregator. The constructor fills
 * a static price table from BillingHelper product details, adds one reusable row per Play price,
 * reads aggregator options from the billing JSON to build phone rows, and fills the promo texts.
 * Pages are container views keyed by their R.id values; switchBuyPremiumPage hides all five, shows
 * one, records it in currentPageId, logs a screen event and rebinds buttons through updateUI. The
 * phone path goes from the method page to number entry, then a two-step background request, then
 * the confirm page, or back to method selection on failure.
 */
package ru.beltabex.ui.common.purchases;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.ChocoResponse;
import ru.beltabex.backend.callback.OnPurchaseCallback;
import ru.beltabex.data.user.User;
import ru.beltabex.ui.activity.UserHomeActivity;
import ru.beltabex.util.analytics.AnalyticsDataCollector;
import ru.beltabex.util.analytics.AnalyticsEvent;
import ru.beltabex.util.billing.BillingHelper;
import ru.beltabex.util.http.LPAsyncTask;
import ru.beltabex.view.customsnackbar.Snackbar;

public class BuyCreditsHelper {
    /**
     * Only its uid is read here, to key the saved phone number in shared preferences.
     */
    public User user;
    /**
     * Panel root that every lookup goes through; the no-argument constructor leaves it null, and
     * the methods that check for null then do nothing.
     */
    public View root;

    /**
     * Holds the R.id of the visible page container; updateUI binds the method buttons only while
     * this equals SELECT_BUY_PREMIUM_METHOD.
     */
    public int currentPageId = SELECT_BUY_PREMIUM_METHOD;
    /**
     * Outer listener told of Google Play purchase results; it may be null, and each call to it is
     * checked.
     */
    public OnPurchaseCallback buyPurchaseCallback;

    BuyCreditsHelper(){}

    /**
     * Order matters: the inflater must be set before the row builders run, and the static price
     * table must exist before setPriceRowGooglePlayText reads it.
     */
    public BuyCreditsHelper(View root, User user, OnPurchaseCallback buyPurchaseCallback) {
        this.root = root;
        this.user = user;
        this.buyPurchaseCallback = buyPurchaseCallback;
        inflater = (LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The table is static and built only while null, so the first construction fills it and
        // every later instance reuses those prices.
        if(buyCreditsGooglePlayArrayString == null) {
            buyCreditsGooglePlayArrayString = new HashMap<Integer,String[]>();
            int index=0;
            // The credit amount follows the table slot, not the SKU: slot 0 gets 2750, slot 1 gets
            // 1250 and slot 2 gets 550, and a slot advances only when a SKU has details.
            int credit = 2750;
            // Walks SKU list positions 4, 3 and 2 in that order, so position 4 fills slot 0 when
            // all three have details.
            for(int i=4; i>=2; i--) {
                String sku = BillingHelper.GOOGLE_SKU_LIST[i];
                ProductDetails skuDetails = BillingHelper.skuDetailsList.get(sku);
                if(skuDetails != null) {
                    // Price comes in micros, one millionth of a currency unit, so it is divided by
                    // 1000000 before the per-credit split.
                    long price = BillingHelper.getPriceAmountMicros(skuDetails);
                    if(index==1)
                        credit = 1250;
                    else if(index==2)
                        credit=550;
                    // Worked example: 275000000 micros is 275.00, divided by 2750 credits gives
                    // 0.1, formatted to three places as "0.100".
                    String pricePerCredit = String.format("%.3f", price/1000000f/credit);
                    String cur = BillingHelper.getPriceCurrencyCode(skuDetails);
                    // Only RUB and USD are swapped for their symbols; any other currency code is
                    // shown as the raw code.
                    if("RUB".equals(cur))
                        cur="\u20BD";
                    if("USD".equals(cur))
                        cur="$";
                    Log.v("TEST","pricePerCredit:"+pricePerCredit+" cur:"+cur);
                    // Slot layout is {price per credit, currency symbol, credit count}; the count
                    // also serves as the row's view tag.
                    String[] details = new String[] {pricePerCredit, cur, String.valueOf(credit)};
                    buyCreditsGooglePlayArrayString.put(index,details);
                    index++;
                }
            }
        }
        // Exactly three slots are asked for; a slot the table lacks throws inside
        // setPriceRowGooglePlayText and is caught there, so no row is drawn for it.
        for(int i=0; i< 3; i++)
            setPriceRowGooglePlayText(i);
        try {
            // A null constantDictionary makes this call throw, which the catch below absorbs, so
            // the phone section and the initial page switch are skipped.
            JSONObject jaVIPPrice = ChocoApplication.constantDictionary.optJSONObject("billing");
            // Falls back to a JSON string shipped as a resource when the dictionary has no
            // "billing" entry.
            if(jaVIPPrice==null)
                jaVIPPrice = new JSONObject(ChocoApplication.getInstance().getString(R.string.str_buy_vip_from_phone));
            jaVIPPrice = jaVIPPrice.optJSONObject("credits");
            if(jaVIPPrice!=null) {
                    // getString and getJSONArray throw when a key is missing, and an id with no
                    // matching aggregator leaves exactAggregator null; each case ends in the
                    // catch.
                    String defaultAggregator = jaVIPPrice.getString("default_aggregator");
                    JSONArray aggregators = jaVIPPrice.getJSONArray("aggregators");
                    JSONObject exactAggregator = null;
                    for(int i=0; i< aggregators.length(); i++) {
                        JSONObject aggregator = aggregators.getJSONObject(i);
                        if(defaultAggregator.equals(aggregator.getString("id"))) {
                            exactAggregator = aggregator;
                            break;
                        }
                    }
                    JSONArray ja = exactAggregator.optJSONArray("options");
                    if(ja!=null){
                        TextView price = root.findViewById(R.id.method_pay_from_phone_price);
                        // With several options the single price label is hidden and each option
                        // gets its own row; with one or none, the single-option branch runs.
                        if(ja.length()>1) {
                            price.setVisibility(View.GONE);
                            // Rows are built from the last option to the first, each keyed by its
                            // price string.
                            for(int i = ja.length()-1; i>=0; i--) {
                                JSONObject jo = ja.optJSONObject(i);
                                if(jo!=null){
                                    setPriceRowFromPhoneText(i,jo,defaultAggregator);
                                }
                            }
                        }else{
                            // Set so updateUI does not overwrite the direct phone-purchase
                            // listener bound on the method button just below.
                            buyPremiumFromPhoneSingleOption = true;
                            JSONObject jo = ja.optJSONObject(0);
                            if(jo!=null){
                                // optString returns an empty string, never null, for an absent
                                // key, so an absent price reaches parseInt and throws into the
                                // catch.
                                String priceJo = jo.optString("price");
                                String itemId = jo.optString("id");
                                if(priceJo!=null&&itemId!=null){
                                    // The round trip through int drops leading zeros and rejects
                                    // non-integer prices such as "99.5" by throwing.
                                    int priceInt = Integer.parseInt(priceJo);
                                    price.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_buy_credits_price_string),""+priceInt+" " + jo.optString("currency")));
                                    // The method button skips the options list and opens number
                                    // entry for this single item at once.
                                    root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener(getFromPhoneListener(itemId,defaultAggregator));
                                }
                            }
                        }
                        // Runs only when an options array exists; it shows the method page and
                        // binds its buttons.
                        switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);
                    }
                }
        }catch(Exception e) {
            // Failures while parsing the billing JSON are only logged, leaving the panel with
            // whatever was set before the throw.
            e.printStackTrace();
        }
        // A resource id of 0 means that part is absent, so this promo has no highlighted second
        // part.
        setPromoString(R.id.buy_credits_promo_text_3,R.string.str_buy_credits_promo_text_3,0);
        setPromoString(R.id.buy_credits_promo_text_4,R.string.str_buy_credits_promo_text_4_0,R.string.str_buy_credits_promo_text_4_1);
        setPromoString(R.id.buy_credits_promo_text_6,R.string.str_buy_credits_promo_text_6,0);
        // This second call for promo text 6 replaces the text set just above, filling the string's
        // placeholder with the first value from getCreditItemData("price").
        setPromoString(R.id.buy_credits_promo_text_6,ChocoApplication.getInstance().getString(R.string.str_buy_credits_promo_text_6,ChocoApplication.getCreditItemData("price")[0]),null);
        // The _0 resource is the plain lead-in and the _1 resource is the highlighted tail.
        setPromoString(R.id.buy_credits_promo_text_7,R.string.str_buy_credits_promo_text_7_0,R.string.str_buy_credits_promo_text_7_1);
    }

    /**
     * Resolves resource ids to strings, mapping 0 to null, and passes them to the String overload.
     */
    private void setPromoString(int promo_ID, int stringId, int stringId2) {
        String promoPartString = null;
        if(stringId!=0)
            promoPartString = ChocoApplication.getInstance().getString(stringId);
        String promoPartString2 = null;
        if(stringId2!=0)
            promoPartString2 = ChocoApplication.getInstance().getString(stringId2);
        setPromoString(promo_ID,promoPartString,promoPartString2);
    }
    /**
     * The result is a colored bullet, a space, the first part in the default color, and an
     * optional colored second part.
     */
    private void setPromoString(int promo_ID, String promoPartString, String promoPartString2) {
        String dot = ChocoApplication.getInstance().getString(R.string.str_buy_credits_promo_dot);
        SpannableStringBuilder promo=new SpannableStringBuilder(dot);
        // The bullet span covers the whole builder as it stands now, so only the dot is colored.
        promo.setSpan(new ForegroundColorSpan(0xFFFF3465), 0, promo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        promo.append(" "+promoPartString);
        if(promoPartString2 != null) {
            // The +1 skips the space about to be added, so the color starts at the second part's
            // first character.
            int len = promo.length()+1;
            promo.append(" "+promoPartString2);
            // Example: dot "•" plus " Get" gives length 5, so len is 6; appending " bonus" colors
            // positions 6 to 11, which is exactly "bonus".
            promo.setSpan(new ForegroundColorSpan(0xFFFF3465), len, len+promoPartString2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView)root.findViewById(promo_ID)).setText(promo);
    }

    /**
     * True when the aggregator has a single option; updateUI then leaves the method button's
     * direct listener in place.
     */
    private boolean buyPremiumFromPhoneSingleOption = false;
    /**
     * The page ids are view ids of sibling containers, so switching means hiding all five and
     * showing the target one.
     */
    public void switchBuyPremiumPage(int targetPageId) {
        if(root == null){
            return;
        }
        root.findViewById(SELECT_BUY_PREMIUM_METHOD).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_METHOD_GOOGLE_PLAY).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_METHOD_PAY_FROM_PHONE).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_ENTER_PHONE_NUMBER).setVisibility(View.GONE);
        root.findViewById(BUY_PREMIUM_CONFIRM_PAYMENT).setVisibility(View.GONE);
        // The target must be one of the five page containers or another view under root;
        // findViewById returning null here throws.
        root.findViewById(targetPageId).setVisibility(View.VISIBLE);
        Log.v("TEST","currentPageId:"+currentPageId+" SELECT_BUY_PREMIUM_METHOD:"+SELECT_BUY_PREMIUM_METHOD+" BUY_PREMIUM_METHOD_GOOGLE_PLAY:"+BUY_PREMIUM_METHOD_GOOGLE_PLAY);
        // Updated before updateUI so the rebinding there sees the new page.
        currentPageId = targetPageId;
        // Logs the screen event for the target page before the buttons are rebound.
        sendEventShowScreen(targetPageId);
        updateUI();
    }
    public static final int SELECT_BUY_PREMIUM_METHOD=R.id.buy_premium_page_select_payment_method;
    public static final int BUY_PREMIUM_METHOD_GOOGLE_PLAY=R.id.buy_premium_page_payment_method_google_play;
    public static final int BUY_PREMIUM_METHOD_PAY_FROM_PHONE=R.id.buy_premium_page_payment_method_pay_from_phone;
    public static final int BUY_PREMIUM_ENTER_PHONE_NUMBER=R.id.buy_premium_page_enter_phone_number;
    public static final int BUY_PREMIUM_CONFIRM_PAYMENT=R.id.buy_premium_page_confirm_payment;
    /**
     * Taken from the system service in the two-argument constructor only; the no-argument
     * constructor leaves it null.
     */
    private LayoutInflater inflater;
    /**
     * Runs after each page switch, rebinding the method buttons so the page stays usable after the
     * constructor's setup.
     */
    synchronized public void updateUI() {
        if(root==null) return;
        // Only starts a fetch of the dictionary; this call does not wait, so the current build
        // still runs without it.
        if(ChocoApplication.constantDictionary==null)
            ChocoApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        if(currentPageId == SELECT_BUY_PREMIUM_METHOD) {
            // Each press switches to the Google Play page and logs the press; the binding is
            // redone on every visit to the method page.
            root.findViewById(R.id.method_google_play_btn).setOnClickListener((v) -> {switchBuyPremiumPage(BUY_PREMIUM_METHOD_GOOGLE_PLAY); AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_GOOGLE_PLAY_BUY_CREDITS);});
            // When buyPremiumFromPhoneSingleOption is set, the listener bound in the constructor
            // stays, so the button goes straight to number entry.
            if(!buyPremiumFromPhoneSingleOption)
                root.findViewById(R.id.method_pay_from_phone_btn).setOnClickListener((v) -> {switchBuyPremiumPage(BUY_PREMIUM_METHOD_PAY_FROM_PHONE);  AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_FROM_MOBILE_BUY_CREDITS);});
        }
        // Asks the panel to redraw after its buttons and visibility change.
        root.invalidate();
    }

    /**
     * Builds or refreshes one Google Play row from table slot priceIndex; it returns false when
     * root is null or any step throws.
     */
    private boolean setPriceRowGooglePlayText(int priceIndex) {
        if(root==null) return false;
        try{
            // Rows are tagged with their credit count, so building the same slot again finds and
            // updates the existing row instead of adding a copy.
            View inflatedPriceRow = root.findViewWithTag(buyCreditsGooglePlayArrayString.get(priceIndex)[2]);
            if(inflatedPriceRow==null){
                inflatedPriceRow = inflater.inflate(R.layout.view_row_buy_credits, null, false);
            }
            // A row is attached to the Google list only if no tagged row exists, at 85 dp tall and
            // full width.
            if(null==root.findViewWithTag(buyCreditsGooglePlayArrayString.get(priceIndex)[2])) {
                inflatedPriceRow.setTag(buyCreditsGooglePlayArrayString.get(priceIndex)[2]);
                inflatedPriceRow.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, ChocoApplication.getInstance().convertDPtoPX(85)));
                ((ViewGroup)root.findViewById(R.id.premium_items_google)).addView(inflatedPriceRow);
            }
            // Coin art runs against the slot: slot 0 uses img_coins_x3 and slot 2 uses
            // img_coins_x1, looked up by name in the package given by a string resource.
            int rowId = ChocoApplication.getInstance().getResources().getIdentifier("img_coins_x"+(3-priceIndex),"drawable",ChocoApplication.getInstance().getResources().getString(R.string.package_name_for_resources));
            ((ImageView)inflatedPriceRow.findViewById(R.id.coins_holder)).setImageResource(rowId);
            ((TextView)inflatedPriceRow.findViewById(R.id.price_per_credit)).setText(buyCreditsGooglePlayArrayString.get(priceIndex)[0] + " " + buyCreditsGooglePlayArrayString.get(priceIndex)[1]);
            ((TextView)inflatedPriceRow.findViewById(R.id.total_credits)).setText(String.valueOf(buyCreditsGooglePlayArrayString.get(priceIndex)[2]));
            // The click captures priceIndex, so the handler always refers to the slot the row was
            // built for.
            inflatedPriceRow.setOnClickListener((v) ->{
                // Reverses the constructor's walk from position 4, so slot 0 maps back to SKU
                // position 4 when all three SKUs had details.
                int SKUindex = 4-priceIndex;
                String selectedSKU = BillingHelper.GOOGLE_SKU_LIST[SKUindex];
                // The analytics event is picked by a substring of the SKU name; a SKU matching
                // none of the three sends no press event.
                if(selectedSKU.contains("credits550")){
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_550_BUY_CREDITS_GOOGLE);
                } else if(selectedSKU.contains("credits1250")){
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_1250_BUY_CREDITS_GOOGLE);
                } else if(selectedSKU.contains("credits2750")){
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_2750_BUY_CREDITS_GOOGLE);
                }

                // Both views are looked up when clicked and captured by the callback, so the
                // restore steps act on the same views.
                View buyCreditsPrices = root.findViewById(R.id.premium_items_google);
                View progressBar = root.findViewById(R.id.payment_process_progress_google);
                // The list is dimmed and disabled while the purchase runs so a second row cannot
                // start another purchase; both callbacks undo this.
                buyCreditsPrices.setAlpha(0.5f);
                ChocoApplication.setViewAndChildrenEnabled(buyCreditsPrices, false);
                // Callback for one purchase attempt: it resets the list, then passes the outcome
                // to buyPurchaseCallback.
                OnPurchaseCallback onBuyCredits = new OnPurchaseCallback() {
                    @Override
                    public void onSuccess() {
                        // Cleared before the snackbar is shown.
                        UserHomeActivity.sendClosePopupByBackEvent = null;
                        // The credit count comes from the slot, so the message names the bought
                        // amount, for example 1250 for slot 1.
                        String creditsCountString = String.valueOf(buyCreditsGooglePlayArrayString.get(priceIndex)[2]);
                        // Builds a green success snackbar with two lines: a lead line, then the
                        // formatted credit count followed by a third string, with the first part
                        // made bold.
                        Snackbar.make(UserHomeActivity.getInstance(),UserHomeActivity.currentInflatedRoot,R.layout.layout_snackbar_green_back, R.drawable.icon_mark_success, ChocoApplication.getInstance().makeFirstPartBoldString(UserHomeActivity.getInstance().getString(R.string.str_buy_credits_you_pre_receive_credits)+"\n"+UserHomeActivity.getInstance().getString(R.string.str_buy_credits_you_pre_receive_credits_2, creditsCountString)+" ", UserHomeActivity.getInstance().getString(R.string.str_buy_credits_you_pre_receive_credits_3)), 0).show();
                        buyCreditsPrices.setAlpha(1f);
                        ChocoApplication.setViewAndChildrenEnabled(buyCreditsPrices, true);
                        progressBar.setVisibility(View.GONE);
                        // The outer listener runs last, after the list is usable again.
                        if (buyPurchaseCallback != null) buyPurchaseCallback.onSuccess();
                    }
                    @Override
                    public void onFailed() {
                        // On failure the outer listener is told first and the list is restored
                        // after.
                        if (buyPurchaseCallback != null) buyPurchaseCallback.onFailed();
                        buyCreditsPrices.setAlpha(1f);
                        ChocoApplication.setViewAndChildrenEnabled(buyCreditsPrices, true);
                        progressBar.setVisibility(View.GONE);
                    }
                };
                // Hands the selected product's details and the callback to the account service,
                // which runs the Play purchase and reports through it.
                ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(BillingHelper.skuDetailsList.get(selectedSKU),onBuyCredits);
            });
            // Returning true means only that the row is bound; the purchase starts only when it is
            // clicked.
            return  true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Static table keyed by row slot 0 to 2, each value being {price per credit, currency symbol,
     * credit count}; it is shared by all instances.
     */
    private static Map<Integer,String[]> buyCreditsGooglePlayArrayString;

    /**
     * Builds or refreshes one phone-payment row from an option object; any missing key or bad
     * number throws into the catch and returns false.
     */
    private boolean setPriceRowFromPhoneText(int priceIndex, JSONObject priceRowJson, String defaultAggregator) {
        if(root==null) return false;
        try{
            // getString throws on a missing key, so an option without id or price gets no row.
            String priceRowId = priceRowJson.getString("id");
            String priceRowPrice = priceRowJson.getString("price");
            // Phone rows are tagged with their price string, so two options with the same price
            // share one row.
            View inflatedPriceRow = root.findViewWithTag(priceRowPrice);
            if(inflatedPriceRow==null){
                inflatedPriceRow = inflater.inflate(R.layout.view_row_buy_credits, null, false);
            }
            if(null==root.findViewWithTag(priceRowPrice)) {
                inflatedPriceRow.setTag(priceRowPrice);
                inflatedPriceRow.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, ChocoApplication.getInstance().convertDPtoPX(85)));
                ((ViewGroup)root.findViewById(R.id.premium_items_phone)).addView(inflatedPriceRow);
            }
            // optJSONObject returns null when the key is absent, and the next dereference then
            // throws into the catch.
            JSONObject descVars = priceRowJson.optJSONObject("desc_vars");
            JSONObject periodVars = descVars.optJSONObject("period");
            // The period count is what the total_credits field shows for phone rows.
            int months = periodVars.getInt("count");
            JSONObject priceVars = descVars.optJSONObject("price");
            String priceValue = priceVars.getString("per_hundred");
            float priceValueFloat = Float.parseFloat(priceValue);
            // per_hundred is divided by 100 for a single unit: "350" gives 3.5, shown as "3.50".
            String pricePerCredit = String.format("%.2f", priceValueFloat/100);
            // Coin art follows the option order: option 0 uses img_coins_x1, option 1 uses
            // img_coins_x2.
            int rowId = ChocoApplication.getInstance().getResources().getIdentifier("img_coins_x"+(priceIndex+1),"drawable",ChocoApplication.getInstance().getResources().getString(R.string.package_name_for_resources));
            ((ImageView)inflatedPriceRow.findViewById(R.id.coins_holder)).setImageResource(rowId);
            ((TextView)inflatedPriceRow.findViewById(R.id.price_per_credit)).setText(pricePerCredit + " \u20BD");
            ((TextView)inflatedPriceRow.findViewById(R.id.total_credits)).setText(String.valueOf(months));
            // Clicking the row opens number entry for this option's id with the default
            // aggregator.
            inflatedPriceRow.setOnClickListener(getFromPhoneListener(priceRowId, defaultAggregator));
            return  true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a listener that runs the phone flow for one item: number entry, then order creation,
     * then the payment request, then the confirm page.
     */
    private View.OnClickListener getFromPhoneListener(final String itemId,final String aggregatorId){

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("TEST","itemId:"+itemId);
                // As with Play, the press event is chosen by substring of the item id, and an id
                // matching none of them sends none.
                if(itemId.contains("credits550")){
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_550_BUY_CREDITS_MOBILE);
                } else if(itemId.contains("credits1250")){
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_1250_BUY_CREDITS_MOBILE);
                } else if(itemId.contains("credits2750")){
                    AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_2750_BUY_CREDITS_MOBILE);
                }
                // The last number used is stored per user under uid + "_phoneNumber", with an
                // empty string when none is saved.
                final String requestPhoneNumber = ChocoApplication.getInstance().getSharedPreferences("phoneNumber",0).getString(user.uid+"_phoneNumber","");
                switchBuyPremiumPage(BUY_PREMIUM_ENTER_PHONE_NUMBER);
                // Forces the soft keyboard up so the number field can be typed into at once.
                ChocoApplication.showSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_FORCED, 0);
                // Tapping anywhere on the panel hides the keyboard, then hides it again 300 ms
                // later.
                root.findViewById(R.id.buy_premium_root).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), 0);
                        new Handler().postDelayed(new Runnable() {public void run() {ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(),0);}}, 300);
                    }
                });
                // getRawText below reads the field's digits without its mask, which the length
                // check counts.
                final MaskedEditText phone_number = (MaskedEditText) root.findViewById(R.id.user_phone_number);
                phone_number.setText(requestPhoneNumber);
                phone_number.requestFocus();
                phone_number.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        View b_confirm_number = root.findViewById(R.id.buy_premium_send_payment_request);
                        // The confirm button is enabled only from 10 raw digits on; below that it
                        // stays disabled at half opacity.
                        b_confirm_number.setEnabled(phone_number.getRawText().length() >= 10);
                        b_confirm_number.setAlpha(phone_number.getRawText().length() >= 10?1f:0.5f);
                        Log.v("TEST","requestPhoneNumber phone_number.getText(true).length():"+phone_number.getRawText().length()+" phone_number.getText(true):"+phone_number.getRawText());
                        // This event is sent on each text change, including the programmatic
                        // setText just below.
                        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.PRESS_MOBILE_PHONE_BUY_CREDITS_MOBILE);
                    }
                    @Override public void afterTextChanged(Editable s) { }
                });
                // Setting the text again after the watcher is attached makes the watcher compute
                // the button state for the saved number.
                phone_number.setText(requestPhoneNumber);
                Button button = ((Button)(root.findViewById(R.id.buy_premium_send_payment_request)));
                // Any non-empty saved number enables the button directly, whatever its digit
                // count.
                if(requestPhoneNumber.length()>0) {button.setEnabled(true);button.setAlpha(1f);}
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AnalyticsDataCollector.sendEventToAll(AnalyticsEvent.LOADING_SHOW);
                        // The field's current raw digits are read here, not the saved number, so
                        // edits made since opening are used.
                        String requestPhoneNumber = phone_number.getRawText();
                        ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(),0);
                        new Handler().postDelayed(new Runnable() {public void run() {ChocoApplication.hideSoftKeyboard(UserHomeActivity.getInstance(),0);}}, 300);
                        // commit writes the number at once, so it is stored even if the request
                        // later fails.
                        ChocoApplication.getInstance().getSharedPreferences("phoneNumber",0).edit().putString(user.uid+"_phoneNumber",requestPhoneNumber).commit();
                        // Panel buttons are disabled for the length of the request and enabled
                        // again in onPostExecute.
                        ChocoApplication.getInstance().setEnabledButtonsState(root,false,false);
                        View progess_icon = root.findViewById(R.id.payment_process_progress_request_number);
                        if(progess_icon!=null) progess_icon.setVisibility(View.VISIBLE);
                        ((MaskedEditText)(root.findViewById(R.id.buy_premium_page_desc_with_phone))).setText(requestPhoneNumber);
                        new LPAsyncTask<String, Void,  ChocoResponse>(null) {
                            @Override
                            protected  ChocoResponse doInBackground(String... ignore) {
                                // Step one creates an order with the aggregator; only a good reply
                                // with an order_id leads to step two.
                                ChocoResponse response = ChocoApplication.getInstance().getAccountService().requestBuyCredits(aggregatorId);
                                if(response.ok){
                                    String orderId = response.jsResponse.optString("order_id");
                                    // optString never returns null, so this check always passes
                                    // and a missing order_id is sent as an empty string.
                                    if(orderId!= null){
                                        // Step two sends the number, item id, aggregator and order
                                        // id; its reply goes straight to onPostExecute.
                                        return ChocoApplication.getInstance().getAccountService().requestBuyCreditsWithPhoneNumber(requestPhoneNumber, String.valueOf(itemId),aggregatorId,orderId);
                                    }
                                }
                                // A failed first step becomes a code -1 response carrying the
                                // generic internet-failure message.
                                return new ChocoResponse(-1, ChocoApplication.getInstance().getResources().getString(R.string.err_internet_failed),null);
                            }

                            @Override
                            protected void onPostExecute(ChocoResponse response) {
                                super.onPostExecute(response);
                                // Runs on the UI thread, where buttons are re-enabled and the
                                // progress icon hidden before the result is handled.
                                ChocoApplication.getInstance().setEnabledButtonsState(root,true,false);
                                View progess_icon = root.findViewById(R.id.payment_process_progress_request_number);
                                if(progess_icon!=null) progess_icon.setVisibility(View.INVISIBLE);
                                // Success moves to the confirm page and sends a Google Analytics
                                // event tagged with the item id.
                                if (response.ok){
                                    switchBuyPremiumPage(BUY_PREMIUM_CONFIRM_PAYMENT);
                                    ChocoApplication.sendGoogleAnalyticsEvent("event", "request purchase MK", "buy BUY_CREDITS", String.valueOf(itemId));
                                }else{ChocoApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                                    switchBuyPremiumPage(SELECT_BUY_PREMIUM_METHOD);//В любом случае сброс, без ожидания при неудаче
                                }
                            }
                        }.executeInThreadPool();
                    }
                });
            }
        };
    }

    /**
     * Maps a page id to its screen event; the phone-method page and the number-entry page send the
     * same event.
     */
    private void sendEventShowScreen(int _id){
        AnalyticsEvent analyticsEventItem = null;
        // BUY_PREMIUM_CONFIRM_PAYMENT has no case, so analyticsEventItem stays null when the
        // confirm page is shown.
        switch (_id){
            case R.id.buy_premium_page_select_payment_method:
                analyticsEventItem=AnalyticsEvent.SHOW_SCREEN_BUY_CREDITS;
                break;
            case R.id.buy_premium_page_payment_method_google_play:
                analyticsEventItem=AnalyticsEvent.SHOW_SCREEN_BUY_CREDITS_GOOGLE;
                break;
            case R.id.buy_premium_page_payment_method_pay_from_phone:
                analyticsEventItem=AnalyticsEvent.SHOW_SCREEN_BUY_CREDITS_MOBILE_ENTER_PHONE;
                break;
            case R.id.buy_premium_page_enter_phone_number:
                analyticsEventItem = AnalyticsEvent.SHOW_SCREEN_BUY_CREDITS_MOBILE_ENTER_PHONE;
                break;
        }
        // Sent for every page switch, with whatever the switch picked, null included.
        AnalyticsDataCollector.sendEventToAll(analyticsEventItem);
    }
}
