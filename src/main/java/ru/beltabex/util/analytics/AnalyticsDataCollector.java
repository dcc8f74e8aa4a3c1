package ru.beltabex.util.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.beltabex.app.ChocoApplication;

/**
 * Entry point of the analytics services; set up once from the application.
 */
public class AnalyticsDataCollector {
	private static FirebaseAnalytics firebaseAnalytics;

	public static void init(ChocoApplication application) {
		// firebaseAnalytics stays null until this runs.
		firebaseAnalytics = FirebaseAnalytics.getInstance(application);
	}
}
