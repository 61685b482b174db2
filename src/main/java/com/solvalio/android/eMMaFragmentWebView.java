package com.solvalio.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that shows a promo sent to an eMMaPromoFragmentInterface host. The host gives the url
 * as the "url" argument.
 */
public class eMMaFragmentWebView extends Fragment {

	/**
	 * Set by eMMa before the host is told of the promo.
	 */
	static String promoId;
	private final int communicationId = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String url = getArguments().getString("url");
		return eMMaWebView.getWebView(getActivity(), url, null, false, true);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (promoId != null) {
			eMMa.onCommunicationClicked(communicationId, promoId);
		}
	}
}
