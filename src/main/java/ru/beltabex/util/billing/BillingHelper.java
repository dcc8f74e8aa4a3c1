/*
 * Connects to Google Play billing, loads product details for the five ids in GOOGLE_SKU_LIST into
 * skuDetailsList, and finishes purchases. setupGoogleVending creates the single BillingClient,
 * connects it and starts the two detail queries. Purchase results arrive in
 * purchasesUpdatedListener, which hands each purchased item to the account service together with
 * the callback held in buyPremiumCallback. Once the server has confirmed, handlePurchase
 * acknowledges a subscription or consumes a one-time product. All state is static and shared
 * across the app, and buyPremiumCallback holds a single callback at a time.
 */
package ru.beltabex.util.billing;

import android.content.Context;
import android.util.Log;


import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.util.Settings;

/**
 * Google Play billing: connection, product details and the end of a purchase. Without a Play
 * Store the client answers unavailable, so no product details are loaded and purchases fail.
 */
public class BillingHelper {
	private static final String TAG = BillingHelper.class.getSimpleName();

	/**
	 * [0] VIP subscription, [1] spotlight, [2..4] credits 550, 1250 and 2750.
	 */
	public static String[] GOOGLE_SKU_LIST = {
			"ru.beltabex.vip",
			"ru.beltabex.spotlight",
			"ru.beltabex.credits.550",
			"ru.beltabex.credits.1250",
			"ru.beltabex.credits.2750"
	};

	// product id -> details, filled once the store answers
	public static Map<String, ProductDetails> skuDetailsList = new ConcurrentHashMap<String, ProductDetails>();
	/**
	 * Created once by setupGoogleVending with the application context, so it holds no activity; it
	 * stays null until then, which handlePurchase checks.
	 */
	public static BillingClient billingClient;
	// callback of the purchase flow that is running
	public static IBuyPremiumCallback buyPremiumCallback;
	/**
	 * Cleared by every purchase update, whatever its result.
	 */
	public static boolean purchaseRequestInProgress = false;

	/**
	 * Purchased items are confirmed with the server (AccountService.makePaymentConfirmation, which
	 * ends with handlePurchase); anything else fails the pending callback.
	 */
	private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			// The callback is taken and the field cleared before any confirmation starts, so a
			// later update cannot report to a flow that has already ended.
			IBuyPremiumCallback callback = buyPremiumCallback;
			buyPremiumCallback = null;
			purchaseRequestInProgress = false;
			boolean purchased = false;
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
				for (Purchase purchase : purchases) {
					// Pending purchases are skipped; if only such purchases arrive, purchased
					// stays false and the callback is told the purchase failed.
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						purchased = true;
						ChocoApplication.getInstance().getAccountService().makePaymentConfirmation(purchase, 3, callback);
					}
				}
			}
			// Covers a cancel, an error code, a null list and a list without a purchased item
			// alike, logging the response code in each case.
			if (!purchased) {
				Log.w(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
				if (callback != null)
					callback.onFailed();
			}
		}
	};

	public static void setupGoogleVending(Context context) {
		// The client is reused across calls, so calling this again after a disconnect reconnects
		// the same client instead of building a second one.
		if (billingClient == null) {
			billingClient = BillingClient.newBuilder(context.getApplicationContext())
					.setListener(purchasesUpdatedListener)
					.enablePendingPurchases()
					.build();
		}
		// Already connected: only the product details are refreshed.
		if (billingClient.isReady()) {
			queryProductDetails();
			return;
		}
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					queryProductDetails();
				} else {
					Log.w(TAG, "billing setup: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Only logged; the next call to setupGoogleVending finds the client not ready and
				// starts a new connection.
				Log.w(TAG, "billing service disconnected");
			}
		});
	}

	// One query per product type: the VIP subscription, then the one-time products.
	private static void queryProductDetails() {
		// Index ranges of GOOGLE_SKU_LIST: [0, 1) is the VIP subscription, queried as SUBS, and
		// [1, 5) is the spotlight and three credit packs, queried as INAPP. One query may not mix
		// product types, hence two calls.
		queryProductDetails(BillingClient.ProductType.SUBS, 0, 1);
		queryProductDetails(BillingClient.ProductType.INAPP, 1, GOOGLE_SKU_LIST.length);
	}

	private static void queryProductDetails(String productType, int from, int to) {
		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		for (int i = from; i < to; i++) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(GOOGLE_SKU_LIST[i])
					.setProductType(productType)
					.build());
		}
		// Results are stored as they arrive, so for a while skuDetailsList may hold only one of
		// the two groups; a failed query leaves earlier entries untouched.
		billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
				new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
							for (ProductDetails details : list)
								skuDetailsList.put(details.getProductId(), details);
						}
					}
				});
	}

	public static boolean checkSKUisSubscription(String productId) {
		// Loaded details decide by their product type; before they arrive, only the first list
		// entry counts as a subscription. A null id gives false.
		ProductDetails details = productId != null ? skuDetailsList.get(productId) : null;
		if (details != null)
			return BillingClient.ProductType.SUBS.equals(details.getProductType());
		return GOOGLE_SKU_LIST[0].equals(productId);
	}

	// Token of the first subscription offer, null for one-time products.
	public static String getOfferToken(ProductDetails details) {
		List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
		return offers != null && !offers.isEmpty() ? offers.get(0).getOfferToken() : null;
	}

	/**
	 * Called once the server approved the purchase: a subscription is acknowledged and kept as the
	 * last subscription purchase, one-time products are consumed so they can be bought again.
	 */
	public static void handlePurchase(Purchase purchase) {
		// Ignores null and any purchase not in the PURCHASED state.
		if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
			return;
		// Only the first product of the purchase decides its type; an empty product list counts as
		// one-time.
		boolean isSubscription = !purchase.getProducts().isEmpty() && checkSKUisSubscription(purchase.getProducts().get(0));
		// Saved before the client check, so the JSON is kept even when billing was never set up.
		if (isSubscription)
			Settings.setLastSubsPurchaseJson(purchase.getOriginalJson());
		if (billingClient == null)
			return;
		if (isSubscription) {
			// Checking isAcknowledged first avoids acknowledging the same purchase twice.
			if (!purchase.isAcknowledged()) {
				billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						Log.v(TAG, "acknowledgePurchase: " + billingResult.getResponseCode());
					}
				});
			}
		} else {
			// Consuming frees the product, so the same id can be bought again.
			billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
					new ConsumeResponseListener() {
						@Override
						public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
							Log.v(TAG, "consumeAsync: " + billingResult.getResponseCode());
						}
					});
		}
	}
}
