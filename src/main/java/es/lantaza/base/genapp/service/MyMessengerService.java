package es.lantaza.base.genapp.service;

import es.lantaza.android.lib.toolbox.messenger.service.MessengerService;
import es.lantaza.android.lib.toolbox.messenger.service.incoming.MessengerIncomingHandler;
import es.lantaza.base.genapp.service.messenger.incoming.MyMessengerIncomingHandler;

/**
 * Example messenger service that only includes a specific incoming handler
 * for the client that is not well defined in the lib.
 * In this implementation is passed to the clients.
 * 
 */
public class MyMessengerService extends MessengerService {

	@Override
	protected MessengerIncomingHandler getMessageIncomingHandler(){
		// A new handler is built on each call, using the service's context field.
		return new MyMessengerIncomingHandler(context);
	}
}
