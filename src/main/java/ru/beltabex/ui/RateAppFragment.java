/*
 * Offers a single button that opens this app's page in the store through a market: link and then
 * leaves the fragment.
 */
package ru.beltabex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.beltabex.app.R;

/**
 * Asks the user to rate the app in the store.
 */
public class RateAppFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		root = inflater.inflate(R.layout.fragment_rate_app, null);
		UserHomeActivity.currentInflatedRoot = root;
		root.findViewById(R.id.rate_app_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The package name makes the link point at whichever app is installed under it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
				// Goes back right after starting the store, so returning to the app shows the
				// previous screen.
				getActivity().onBackPressed();
			}
		});
		return root;
	}

	@Override
	public void cleanUp() {
	}
}
