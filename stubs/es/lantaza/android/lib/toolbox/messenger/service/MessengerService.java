/* Stand-in for the maker's toolbox library: the messenger service, written from its callers. */
package es.lantaza.android.lib.toolbox.messenger.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import es.lantaza.android.lib.toolbox.messenger.service.incoming.MessengerIncomingHandler;

/**
 * Bound service: clients bind and send Messages through the returned
 * Messenger; they are handled by getMessageIncomingHandler().
 */
public abstract class MessengerService extends Service {

	/** The service context, set in onCreate. */
	protected Context context;

	private Messenger messenger;

	/** Returns the handler of the incoming client messages. */
	protected abstract MessengerIncomingHandler getMessageIncomingHandler();

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		messenger = new Messenger(getMessageIncomingHandler());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
