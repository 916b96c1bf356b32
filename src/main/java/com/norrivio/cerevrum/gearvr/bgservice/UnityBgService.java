/*
 * An Android service that a client binds to so it can run a caller-supplied
 * IUnityBackgroundServiceExecutible on a dedicated worker thread. RunService binds, and once the
 * binder arrives BgSvcConnection passes the context, itself and the executible to handleConnected.
 * handleConnected stores them and calls onConnected with the service. The executible then calls
 * serviceRunLoop to start a thread that repeats threadedLoopStep. serviceStop or a lost connection
 * sets loopShouldTerminate, joins that thread and clears the stored references. loopThread and
 * loopShouldTerminate are shared across threads and are touched only while holding syncObj.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class UnityBgService extends IntentService implements IUnityBackgroundService
{
	private final Object syncObj = new Object();
	
	private boolean loopShouldTerminate = false;
	private Thread loopThread = null;
		
	private Context context = null;
	private BgSvcConnection connection = null;
	private IUnityBackgroundServiceExecutible serviceExecutible = null;
	
	public UnityBgService() 
	{
		super("UnityBgService");
	}
	
	/**
	 * Returns the result of bindService. onConnected reaches the executible later, through the
	 * connection callback, not during this call.
	 */
	public static boolean RunService(Context context, IUnityBackgroundServiceExecutible serviceExecutible)
	{
		Intent binderIntent = new Intent(context, UnityBgService.class);
		ServiceConnection connection = new BgSvcConnection(context, serviceExecutible);
		
		return context.bindService(binderIntent, connection, BIND_AUTO_CREATE);				
	}

	private void handleConnected(Context context, BgSvcConnection connection, IUnityBackgroundServiceExecutible serviceExecutible)
	{
		this.context = context;
		this.connection = connection;
		
		synchronized (syncObj) 
		{
			loopShouldTerminate = false;
		}
		
		this.serviceExecutible = serviceExecutible;
		// The fields are set before onConnected runs, so the executible may call serviceRunLoop or
		// serviceStop from inside it.
		this.serviceExecutible.onConnected(this);
	}

	private void handleDisconnected() 
	{
		// The loop thread is stopped and joined before onDisconnected, so the executible is not
		// notified while a step is still running.
		terminate();
				
		serviceExecutible.onDisconnected();
		cleanup();
	}

	/**
	 * The flag is set and the thread captured under the lock, but onShouldTerminate and join run
	 * outside it. Holding syncObj while joining would block the loop thread, which needs the lock
	 * to see the flag and to clear loopThread. If no loop is running, nothing happens, and
	 * onShouldTerminate is not called.
	 */
	private void terminate()
	{
		Thread threadToClose = null;
		
		synchronized (syncObj) 
		{
			if (loopThread != null)
			{
				loopShouldTerminate = true;
				threadToClose = loopThread;
			}
		}
		
		if (threadToClose != null)
		{				
			serviceExecutible.onShouldTerminate();
			
			try 
			{
				// Returns only after run() has finished, including its onExitLoop call. If
				// interrupted, the wait is abandoned after printing the error.
				threadToClose.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}				
		}
	}

	@Override
	protected void onHandleIntent(Intent workIntent) 
	{
        // Logs a tick once a second for 100 seconds
        for(int i = 0; i < 100; ++i)
        {
        	Log.d("UBGS", "TICK " + i);
        	
        	try 
        	{
				Thread.sleep(1000);
			} 
        	catch (InterruptedException e) 
        	{
				e.printStackTrace();
			}
        }
	}

	/**
	 * The cast in onServiceConnected depends on this local Binder subclass, so binding works only
	 * for a client in the same process.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return new BgSvrBinder(this);
	}
	
    private class BgSvrBinder extends Binder
	{
		private final UnityBgService svc;
		
		public BgSvrBinder(UnityBgService svc)
		{
			this.svc = svc;
		}
			
		public UnityBgService getSvc()
		{
			return svc;
		}
		
	}

	private static class BgSvcConnection implements ServiceConnection
	{		
		private final Context context;
		private final IUnityBackgroundServiceExecutible serviceExecutible;
		/**
		 * Kept from onServiceConnected so that the disconnect callback reaches the same service
		 * instance.
		 */
		private UnityBgService svc;
			
		public BgSvcConnection(Context context, IUnityBackgroundServiceExecutible serviceExecutible)
		{
			this.context = context;
			this.serviceExecutible = serviceExecutible;
		}
		 
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			svc = ((BgSvrBinder)service).getSvc();
			svc.handleConnected(context, this, this.serviceExecutible);
		}
 
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Android calls this when the service's process is lost, not on unbindService.
			// serviceStop therefore has its own teardown path.
			svc.handleDisconnected();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    // START_STICKY asks the system to recreate the service if it is killed after being
	    // started.
	    return START_STICKY;
	}
		
	@Override
	public boolean serviceStop()
	{
		// context is non-null only between handleConnected and cleanup, so a second call returns
		// false and does nothing.
		if (context != null)
		{			
			terminate();
			
			context.unbindService(connection);
			cleanup();
			
			return true;
		}
		else
		{
			return false;
		}
	}

	private class LoopRunnable implements Runnable
	{		
		@Override
		public void run() 
		{
		    // This is true when the loop ended on a termination request and false when
		    // threadedLoopStep itself returned false.
		    boolean shouldTerminate = false;
			// Held here, as serviceStop may clear the field once loopThread is cleared below.
			IUnityBackgroundServiceExecutible serviceExecutible = UnityBgService.this.serviceExecutible;
			
			while (true)
			{
				// Each step runs outside the lock, and the flag is checked only between steps.
				// terminate therefore waits for the current step to finish before its join
				// returns.
				boolean shouldContinue = serviceExecutible.threadedLoopStep();
				
				if (!shouldContinue)
				{
					break;
				}
				else
				{
					synchronized (syncObj) 
					{
						if (loopShouldTerminate)
						{
							shouldTerminate = true;
							break;
						}
					}
				}
			}
			
			synchronized (syncObj) 
			{
				// loopThread is cleared before onExitLoop, so onExitLoop may call serviceRunLoop
				// to start a fresh loop.
				loopThread = null;
			}
			
			// Runs on the loop thread, after which the thread ends.
			serviceExecutible.onExitLoop(shouldTerminate);
		}
	}
	
	@Override
	public boolean serviceRunLoop() 
	{
		synchronized (syncObj) 
		{
			// Allows only one loop at a time and returns false while one is running.
			if (loopThread != null)
			{
				return false;
			}
			else
			{
				LoopRunnable runnable = new LoopRunnable();
				loopThread = new Thread(runnable);
				loopThread.start();
				return true;
			}
		}
	}
	
	/**
	 * Clearing context makes later serviceStop calls report false until the next connection.
	 */
	private void cleanup()
	{
		this.context = null;
		this.connection = null;
		this.serviceExecutible = null;
	}
}
