/*
 * Banner ad fragment that sets its ad unit id from ApplicationBase.module_ads_banner_id and leaves
 * all view creation to the library's AdFragment.
 */
package es.lantaza.base.genapp.ads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.lantaza.android.lib.toolbox.ads.AdFragment;
import es.lantaza.base.genapp.ApplicationBase;

public class MyAdsFragment extends AdFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Set the ad id before start loading the ad
		super.setAdUnitId(ApplicationBase.module_ads_banner_id);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
