package es.lantaza.base.genapp.javascript;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import es.lantaza.base.genapp.ApplicationBase;
import es.lantaza.base.genapp.Constants;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * JavaScript Async task executor.
 * Used to execute in background several JS functions that
 * could be called from to interface to the web page.
 * 
 */
public class JSTaskExecutor {
	private static JSTaskExecutor jsTaskExecutor = null;

	//Thread pool
	private static Handler mHandler=null;
	private static ThreadPoolExecutor poolExecutor = null;
	private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue();
	
	//Thread pool configuration
	private static int NUMBER_OF_CORES =
	        Runtime.getRuntime().availableProcessors();
	
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	static {
		//Created once the configuration above is set
		jsTaskExecutor = new JSTaskExecutor();
	}

	public static void addTask(Runnable task,String name){
		
		if(task!=null){
			Thread thread = new Thread(
					task,
						name);

			addTask(thread);
		}
	}
	
	private JSTaskExecutor(){
		//Task executor (single thread)
		poolExecutor = new ThreadPoolExecutor(
				1, 1, KEEP_ALIVE_TIME,
	                KEEP_ALIVE_TIME_UNIT, mWorkQueue);

		mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
            	//Nothing to do by now.
            }
        };
	}

    /**
     * Add a task to the thread pool executor
     * @param task
     */
    private static void addTask(Thread task){
    	if(ApplicationBase.debugMode){
    		Log.d(Constants.TAG, "Executing in thread pool executor task: [" + task.getName() + "].");	
    	}
    	
        poolExecutor.execute(task);
    }
}
