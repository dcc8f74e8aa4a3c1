package ru.beltabex.ui;

/**
 * The VIP offer while a trial is enabled.
 */
public class TrialVIPFragment extends SubscriptionsVIPFragment {
}
