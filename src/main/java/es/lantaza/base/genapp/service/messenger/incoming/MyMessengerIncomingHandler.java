package es.lantaza.base.genapp.service.messenger.incoming;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import es.lantaza.android.lib.toolbox.messenger.service.incoming.MessengerIncomingHandler;
import es.lantaza.base.genapp.Constants;

/**
 * Specific incoming client messages handler for this code. 
 * This class works with messages sent from the messages sender ToolBox implementation.
 * 
 * The messages received here are received using message handlers that are defined in 
 * implemented handlers from parent.
 * This client handler and the app client-supported messages are seen as internals to 
 * this app so can be modified as the developer wants.
 * 
 */
public class MyMessengerIncomingHandler extends MessengerIncomingHandler {
	
	/**
	 * Message code that a client puts in Message.what to send the Hi event.
	 */
	public static final int MSG_EVT_HI = 1000;
	
	public MyMessengerIncomingHandler(Context context){
		super(context);
	}

	@Override
	protected void doWork(Message msg){
		// Unknown codes are only logged and then dropped.
		switch(msg.what){
		   case MSG_EVT_HI:
			   Log.i(Constants.TAG, "Messenger received: Hi!!");
			   break;
		   default:
			   Log.i(Constants.TAG, "Messenger unrecognized received message: [" + msg.what+"].");		   
		}
	}
}
