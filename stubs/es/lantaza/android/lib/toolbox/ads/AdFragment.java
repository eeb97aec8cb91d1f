/* Stand-in for the maker's toolbox library (ads module): a banner fragment showing a plain
 * placeholder instead of a served ad, written from its callers. */
package es.lantaza.android.lib.toolbox.ads;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Banner placeholder: a grey "Ad" strip naming the ad unit, hidden until showAds().
 */
public class AdFragment extends Fragment {

	private String adUnitId;

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView banner = new TextView(getActivity());
		banner.setText("Ad " + adUnitId);
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setVisibility(View.GONE);
		return banner;
	}

	public void showAds() {
		setVisibility(View.VISIBLE);
	}

	public void hideAds() {
		setVisibility(View.GONE);
	}

	private void setVisibility(int visibility) {
		if (getView() != null) getView().setVisibility(visibility);
	}
}
