/*
 * Reuses the VIP offer layout with the credits title in place of the VIP text. On a click, the buy
 * button stores the callback for BillingHelper and starts the Play purchase for the third entry of
 * GOOGLE_SKU_LIST.
 */
package ru.beltabex.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.util.billing.BillingHelper;

/**
 * The credits offer, bought through Google Play billing.
 */
public class BuyCreditsFragment extends BaseFragment {

	private IBuyPremiumCallback buyCreditsCallback;

	public void setBuyCreditsCallback(IBuyPremiumCallback callback) {
		this.buyCreditsCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Same layout as SubscriptionsVIPFragment. Only the offer text is changed below.
		root = inflater.inflate(R.layout.fragment_subscriptions_vip, null);
		// Published so other code can reach the views of the fragment now shown.
		UserHomeActivity.currentInflatedRoot = root;
		((TextView) root.findViewById(R.id.vip_offer_text)).setText(R.string.str_buy_credits_title);
		root.findViewById(R.id.vip_buy_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set just before the purchase starts, so the billing answer reaches this
				// fragment's callback.
				BillingHelper.buyPremiumCallback = buyCreditsCallback;
				// Index 2 of GOOGLE_SKU_LIST selects the credits product.
				ChocoApplication.getInstance().getAccountService().runBuyPlayGoogleSKUSequence(BillingHelper.skuDetailsList.get(BillingHelper.GOOGLE_SKU_LIST[2]), buyCreditsCallback);
			}
		});
		return root;
	}

	@Override
	public void cleanUp() {
	}
}
