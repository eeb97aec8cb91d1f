/* Stand-in for the maker's toolbox library: the install referrer receiver, written from its callers. */
package es.lantaza.android.lib.toolbox.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER and hands its "referrer"
 * extra to onCampaignInfoReceivedCallback, when one is set.
 */
public class CustomCampaignTrackingReceiver extends BroadcastReceiver {

	/** Callback run on each install referrer received. */
	public static OnProcessCampaignDataCallback onCampaignInfoReceivedCallback = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		OnProcessCampaignDataCallback callback = onCampaignInfoReceivedCallback;
		if(callback==null) return;
		callback.context = context;
		callback.campaignInfo = new CampaignInfo(intent.getStringExtra("referrer"));
		callback.pre_task();
		callback.task();
		callback.post_task();
	}

	/** Campaign data of an install. */
	public static class CampaignInfo {
		private final String installReferral;

		public CampaignInfo(String installReferral){
			this.installReferral = installReferral;
		}

		/** The referrer as received, may be null. */
		public String getInstallReferral(){
			return installReferral;
		}
	}

	/** Work to do with the campaign data: pre_task, task, then post_task. */
	public static abstract class OnProcessCampaignDataCallback {
		private Context context;
		private CampaignInfo campaignInfo;

		public Context getContext(){
			return context;
		}

		public CampaignInfo getCampaignInfo(){
			return campaignInfo;
		}

		protected abstract void pre_task();
		protected abstract void task();
		protected abstract void post_task();
	}
}
