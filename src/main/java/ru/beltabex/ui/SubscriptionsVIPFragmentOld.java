package ru.beltabex.ui;

/**
 * The VIP offer as shown outside the transaction log.
 */
public class SubscriptionsVIPFragmentOld extends SubscriptionsVIPFragment {
}
