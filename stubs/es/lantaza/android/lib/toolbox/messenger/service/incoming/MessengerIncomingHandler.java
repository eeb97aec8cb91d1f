/* Stand-in for the maker's toolbox library: the messenger incoming handler, written from its callers. */
package es.lantaza.android.lib.toolbox.messenger.service.incoming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the client messages on the main thread through doWork.
 */
public abstract class MessengerIncomingHandler extends Handler {

	protected Context context;

	public MessengerIncomingHandler(Context context){
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg){
		doWork(msg);
	}

	/** Does the work of one client message. */
	protected abstract void doWork(Message msg);
}
