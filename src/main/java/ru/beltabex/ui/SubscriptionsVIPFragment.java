/*
 * Shows the VIP offer. Its text and price come from the "billing" entry of the constant
 * dictionary, or from a JSON string resource when that entry is absent. The buy button checks Play
 * Services, stores the callback where BillingHelper can reach it, and starts the purchase for the
 * first entry of GOOGLE_SKU_LIST. The callback must be set before the button is clicked.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.AccountService;
import ru.beltabex.util.billing.BillingHelper;

/**
 * The VIP offer: its price from the billing dictionary and a buy button that goes through
 * Google Play billing.
 */
public class SubscriptionsVIPFragment extends BaseFragment {

	public boolean modalMode;
	private IBuyPremiumCallback buyPremiumCallback;

	public void setBuyPremiumCallback(IBuyPremiumCallback callback) {
		this.buyPremiumCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_subscriptions_vip, null);
		UserHomeActivity.currentInflatedRoot = root;

		// Starts as three nulls, so any failure below leaves both text fields empty.
		String[] offer = new String[3];
		try {
			JSONObject billing = ChocoApplication.constantDictionary.optJSONObject("billing");
			if (billing == null) {
				// Fallback offer when the dictionary has no billing entry.
				billing = new JSONObject(getString(R.string.str_buy_vip_from_phone));
			}
			// Read below as price at 0, currency at 1 and text at 2. A price of 299 with currency
			// RUB shows as "299 RUB".
			offer = ChocoApplication.getFieldsFromItem(billing.getJSONObject("vip"), "price", "currency", "desc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) root.findViewById(R.id.vip_offer_text)).setText(offer[2] == null ? "" : offer[2]);
		((TextView) root.findViewById(R.id.vip_offer_price)).setText(offer[0] == null ? "" : offer[0] + " " + offer[1]);

		root.findViewById(R.id.vip_buy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountService accountService = ChocoApplication.getInstance().getAccountService();
				// Nothing happens on a failed Play Services check.
				if (!accountService.checkGooglePlayServicesShowMessages()) {
					return;
				}
				// The callback is kept so that the billing answer, whatever it is, reaches it.
				BillingHelper.buyPremiumCallback = buyPremiumCallback;
				// Index 0 of GOOGLE_SKU_LIST selects the VIP product.
				accountService.runBuyPlayGoogleSKUSequence(BillingHelper.skuDetailsList.get(BillingHelper.GOOGLE_SKU_LIST[0]), buyPremiumCallback);
			}
		});
		return root;
	}

	@Override
	public String getActionBarTitle() {
		// null once detached. showFragment then keeps the current title.
		return getActivity() != null ? getString(R.string.str_buy_premium_screen_title) : null;
	}

	@Override
	public void cleanUp() {
	}
}
