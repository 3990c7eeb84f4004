/*
 * Singleton that watches, on its own HandlerThread, whether the app has left the foreground, and
 * tells the MainService about each change. A single runnable both polls and serves as the lock,
 * and it reposts itself every second only while there is something to watch. On each tick the app
 * counts as in background when no foreground process belongs to this package, or the screen is off
 * or locked, unless the proximity sensor locked the screen. The first background tick records a
 * timestamp and posts an ON_BACKGROUND event; returning posts ON_FOREGROUND. Below Lollipop a long
 * stay in background first raises a warning notification and then disconnects the user. Start and
 * stop requests go through MainServiceController commands that come back to
 * handleCommandFromService, which builds or tears down the thread.
 */
package com.sydabex.anywhere.controllers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import com.sydabex.anywhere.R;
import com.sydabex.anywhere.service.ANWMainServiceCallback;
import com.sydabex.anywhere.service.IControllerUsedByMainService;
import com.sydabex.anywhere.service.MainService;
import com.sydabex.anywhere.service.MainServiceCommands;
import com.sydabex.anywhere.service.MainServiceController;
import com.sydabex.anywhere.service.eventListeners.ISensorsListener;
import com.sydabex.common.util.ANWDebug;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ANWBackgroundController implements IControllerUsedByMainService, ISensorsListener, LifecycleObserver
{
	private final static String TAG = ANWBackgroundController.class.getSimpleName();
	
    /**
     * Subtracted from TIME_BEFORE_DISCONNECT to get the warning point: 660000 - 60000 = 600000 ms,
     * so the warning starts after 10 minutes and the disconnect comes after 11.
     */
    private static final long NOTIFICATION_TIME = 60000L; // 1min time to display notification in background, don't touch this value 60 000 
    /**
     * Delay in milliseconds passed to postDelayed when a tick reschedules itself.
     */
    private static final long INTERVAL_TIMER    = 1000; // check background each 1seconds, don't touch this value should be 1000
    private final static int TIME_BEFORE_DISCONNECT = 660000; // 11min in background before disconnecting the user, don't touch this value 660 000
    
    /**
     * Set and cleared by the proximity pre-call callbacks; while true, every tick takes the
     * foreground branch, so a sensor-darkened screen never counts as background.
     */
    private boolean mIsScreenLockedBySensor = false;
    /**
     * True from the first background tick until the app is seen in the foreground again; it makes
     * each transition event fire once rather than on every tick.
     */
    private boolean mIsInBackground = false;
    private boolean mAppMovedToBackground = true;
    /**
     * Wall-clock milliseconds when background was first detected; 0 means not timing, and
     * executeStartBackgroundManager only builds a new thread when it is 0.
     */
    private long mOnBackgroundTime = 0L;
    
    private MainService mServiceContext = null;
 	private HandlerThread mBackgroundThread = null;
 	/**
 	 * Built with no looper argument, so it is tied to the looper of the thread that first creates
 	 * the singleton; service events are posted through it instead of being raised on the
 	 * background thread.
 	 */
 	private Handler mHandlerUI = new Handler();
 	/**
 	 * Replaced on every start and set to null on stop; a tick compares it with its own looper to
 	 * detect that it is stale.
 	 */
 	private Handler mHandlerBackground;
 	/**
 	 * This one runnable is both the polling task and the monitor: run is synchronized on it, and
 	 * start and stop synchronize on it too, so thread setup and teardown never interleave with a
 	 * tick.
 	 */
 	private Runnable mRunnableBackground = new Runnable()
    {
        @Override
        public synchronized void run()
        {
            try
            {
                // A stop or restart may have come in before this tick got the lock.
                if (mHandlerBackground == null || mHandlerBackground.getLooper() != Looper.myLooper())
                    return;

                ANWDebug.log(TAG, "Executing run");

                // -1 means do not reschedule; only a positive value reposts the runnable, so every
                // path that leaves it unset ends polling.
                long toExecuteAgain = -1l;
                
                // Example: the app's activity is on top but the screen is turned off, so
                // isScreenOnAndUnlocked is false and the tick takes the background branch, unless
                // the sensor flag is set.
                if((mIsScreenLockedBySensor == false) && (applicationIsInBackground()  || !isScreenOnAndUnlocked()))
            	{
                	if(mIsInBackground == false)
                	{
                		// Returning here posts nothing, so polling stops and only a new start
                		// resumes it.
                		if (AnywhereConnectionController.getInstance().getDisconnectingIsInProgress())
                		{
               				ANWDebug.log(TAG, "Disconnection in progress");
               				return;
                		}
                            
                		mIsInBackground = true;
                		mOnBackgroundTime = getCurrentTime();
                        ANWDebug.log(TAG, "Show background notification");
                        // mServiceContext is read when the posted lambda runs on the UI looper,
                        // not when it is posted.
                        mHandlerUI.post(() -> raiseEvent(mServiceContext, ANWMainServiceCallback.BACKGROUND_MANAGER_ON_BACKGROUND));
            		}
                    
                	// Example: entered background at t=1000000, now t=1620000, so
                	// onBackgroundSince = 620000, which falls in the warning window below.
                	long onBackgroundSince = getCurrentTime() - mOnBackgroundTime;
                	// Only below Lollipop; with 665000 ms elapsed this branch runs, and with
                	// 620000 ms the warning branch runs instead.
                	if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (onBackgroundSince > TIME_BEFORE_DISCONNECT))
                	{
                		ANWDebug.log(TAG, "Application in background since " + onBackgroundSince / 1000 + " seconds, disconnect user");

                		// close all notifications
                		ANWNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_conf_in_background);
                		ANWNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
                		
                		// The user is marked kicked before disconnect is called, then the
                		// foreground service is stopped; toExecuteAgain stays -1, so polling ends
                		// here.
                		ANWPopupController.getInstance().displayGlobalPopup(ANWPopupController.MessageType.MESSAGETYPE_GOT_DISCONNECTED);

                		AnywhereConnectionController controller = AnywhereConnectionController.getInstance();
                		controller.gotKicked(true);
                		controller.disconnect(false, true);
                		
                		// Stop the foreground service
                		MainServiceController.getInstance().execute(MainServiceCommands.STOP_FOREGROUND);
                	}
                	else if((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (onBackgroundSince > TIME_BEFORE_DISCONNECT - NOTIFICATION_TIME))
                	{
                		// Between 600000 and 660000 ms this branch runs on each tick, so the
                		// warning notification is shown again every second of that window.
                		ANWDebug.log(TAG, "Application in background since " + onBackgroundSince / 1000 + " seconds, send notification");
                		ANWNotificationsController.getInstance().showNotification(mServiceContext, R.id.notification_warning_before_disconnect, mServiceContext.getString(R.string.common_notification_warning));

                		// Polling goes on while a conference is connected or the user was kicked;
                		// otherwise it stops here.
                		if (ANWConferenceController.getInstance().getConference().isConnected() || AnywhereConnectionController.getInstance().wasKicked())
                			toExecuteAgain = INTERVAL_TIMER;
                	}
            		else
            		{
            			// On Lollipop and above, and below the warning point, the same rule
            			// decides whether to keep polling.
            			if (ANWConferenceController.getInstance().getConference().isConnected() || AnywhereConnectionController.getInstance().wasKicked())
                			toExecuteAgain = INTERVAL_TIMER;
            			else
                			ANWDebug.log(TAG, "Application is in background and disconnected");
            		}
            	}
                else // ON FOREGROUND
                {
                	// Back in the foreground after a background stretch: reset the timer so a
                	// later start is allowed, drop the warning and raise the foreground event
                	// once.
                	if(mIsInBackground == true)
                	{
                		mIsInBackground = false;
                		mOnBackgroundTime = 0;
                		ANWNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
                		mHandlerUI.post(() -> raiseEvent(mServiceContext, ANWMainServiceCallback.BACKGROUND_MANAGER_ON_FOREGROUND));
                	}

                	// In the foreground only a connected conference keeps polling; the kicked
                	// state is not checked here.
                	if (ANWConferenceController.getInstance().getConference().isConnected())
                		toExecuteAgain = INTERVAL_TIMER;
                	else
            			ANWDebug.log(TAG, "Application is in foreground and disconnected");
            	}
                
                if (toExecuteAgain > 0)
                {
                	// Reposts onto the same background handler, so all ticks run on
                	// mBackgroundThread one after another.
                	mHandlerBackground.postDelayed(mRunnableBackground, toExecuteAgain);
                }
                else
                {
        	        ANWDebug.log(TAG, "Executing run STOP");
                }
            }
            catch(Exception e)
            {
                ANWDebug.log(TAG, e);
            }
        }
        
        // Returns false as soon as any active package name starts with this app's package name; an
        // empty list means background, and any exception is logged and treated as foreground.
        private boolean applicationIsInBackground()
        {
        	try
            {
        		String[] packageNames = getActivePackages();
                
                for(String activePackageName : packageNames)
                {
                    if(activePackageName.startsWith(mServiceContext.getPackageName()))
                        return false;
                }
                
                ANWDebug.log(TAG, "****** application is in background = true");
                return true;
            }
        	catch (Exception e)
            {
        		ANWDebug.log(TAG, e.getMessage(), ANWDebug.eSeverityType.ERROR);
                return false;
            }
        	
        }
        
        // Above KITKAT_WATCH it gathers the package lists of every process at
        // IMPORTANCE_FOREGROUND into a set, which removes duplicates; on older versions it returns
        // only the base activity's package of the top running task.
        String[] getActivePackages()
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            {
                ActivityManager mActivityManager = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
                final Set<String> activePackages = new HashSet<String>();
                
                for(final ActivityManager.RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses())
                {
                    if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        activePackages.addAll(Arrays.asList(processInfo.pkgList));
                    }
                }
                
                return activePackages.toArray(new String[activePackages.size()]);
            }
            else
            {
                ActivityManager mActivityManager = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> recentTaskInfos = mActivityManager.getRunningTasks(1);

                String topPackageName = recentTaskInfos.get(0).baseActivity.getPackageName();
                return new String[] { topPackageName };
            }
        }
    };

	public static ANWBackgroundController getInstance()
    {
        return LazyHolder.INSTANCE;
    }
	private static class LazyHolder {
		private final static ANWBackgroundController INSTANCE = new ANWBackgroundController();
	}

    /**
     * repond to main service commands
     */
    @Override
	public void handleCommandFromService(MainService mainService, MainServiceCommands command, Object object, int param1, int param2)
    {
    	// Reached when MainService runs a command for this listener; commands other than the two
    	// handled are ignored.
    	switch(command)
        {
	    	case START_BACKGROUND_MANAGER:
	    		executeStartBackgroundManager(mainService);
	    		break;
	    	case STOP_BACKGROUND_MANAGER:
	    		executeStopBackgroundManager();
	    		break;
			default:
				break;
        }
    }

    /**
     * Start background manager
     */
    public void startBackgroundManager(boolean resetState)
    {
    	try
        {
            ANWDebug.log(TAG, "startBackgroundManager called");

            // Clearing the flag makes the next background tick treat the stay as new and raise
            // ON_BACKGROUND again.
            if (resetState)
            	mIsInBackground = false;
    		// The command comes back through handleCommandFromService with the MainService, which
    		// executeStartBackgroundManager needs as its context.
    		MainServiceController.getInstance().execute(MainServiceCommands.START_BACKGROUND_MANAGER);
            MainServiceController.getInstance().addServiceListener(this);
    	}
        catch(Exception e)
        {
            ANWDebug.log(TAG, e);
        }
    }
    
    /**
     * execute for MainService: start the background checking thread
     */
    private void executeStartBackgroundManager(MainService anywhereService)
    {
        ANWDebug.log(TAG, "starting background manager only if not already started");
    	// Runs under the runnable's lock so a tick cannot see a half-built handler.
    	synchronized (mRunnableBackground)
    	{
    	mServiceContext = anywhereService;

    	// While a background stay is being timed, the running polling is kept and only the service
    	// context is updated.
    	if(mOnBackgroundTime == 0)
    	{
    		// remove background thread from UI Thread
	        if(mBackgroundThread == null)
	            mBackgroundThread = new HandlerThread("mBackgroundThread");
	        
	        // A HandlerThread can be started only once, so it is started only when not alive; stop
	        // sets the field to null so a fresh thread is created next time.
	        if(!mBackgroundThread.isAlive())
	            mBackgroundThread.start();

            // Removing the old handler's pending tick before replacing it keeps only one chain of
            // ticks running.
            if(mHandlerBackground != null)
            	mHandlerBackground.removeCallbacks(mRunnableBackground); // clean before start
        	mHandlerBackground = new Handler(mBackgroundThread.getLooper());
            // The first tick runs right away on the background thread and then reschedules itself.
            mHandlerBackground.post(mRunnableBackground);
    	}
    	}
    }
    
    /**
     * Stop background manager
     */
    public void stopBackgroundManager()
    {
        try
        {
            // Mirrors startBackgroundManager: the stop command comes back to
            // executeStopBackgroundManager, and this object stops listening to the service.
            MainServiceController.getInstance().execute(MainServiceCommands.STOP_BACKGROUND_MANAGER);
            MainServiceController.getInstance().removeServiceListener(this);
    	}
    	catch(Exception e)
    	{
    		ANWDebug.log(TAG, e);
    	}
    }
    
    private void executeStopBackgroundManager()
    {
    	synchronized (mRunnableBackground)
    	{
    	// Setting the handler to null also makes a tick that is already waiting for the lock
    	// return without running.
    	if(mHandlerBackground != null)
    	{
    		mHandlerBackground.removeCallbacks(mRunnableBackground);
    		mHandlerBackground = null;
    	}
    	
        if(mBackgroundThread != null && mBackgroundThread.isAlive())
        {
            mBackgroundThread.quit();
            mBackgroundThread = null;
        }
        // Reset so that the next start passes the mOnBackgroundTime == 0 check and builds a new
        // thread.
        mOnBackgroundTime = 0;
    	}
        ANWNotificationsController.getInstance().closeNotification(mServiceContext, R.id.notification_warning_before_disconnect);
    }

	public boolean isInBackground()
 	{
 	    return mIsInBackground;
 	}

	/**
	 * Uses isScreenOn below KITKAT_WATCH and isInteractive from it on; the keyguard check counts
	 * the phone as locked while the lock screen restricts input.
	 */
	private boolean isScreenOnAndUnlocked()
    {
		PowerManager pManager = (PowerManager) mServiceContext.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pManager.isScreenOn()) 
                              || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pManager.isInteractive()));
		
		KeyguardManager kManager = (KeyguardManager) mServiceContext.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isPhoneLocked = kManager.inKeyguardRestrictedInputMode();
		
		return (isScreenOn && !isPhoneLocked);
    }

	private void raiseEvent(MainService mainService, ANWMainServiceCallback event)
    {
		mainService.raiseEvent(event);
    }

    /**
     * Called when the application is moved in foreground
     */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground()
    {
        mAppMovedToBackground = false;
        ANWDebug.log(TAG, "App is in foreground");
    }

    /**
     * Called when the application is moved in background
     */
	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground()
    {
        mAppMovedToBackground = true;
        ANWDebug.log(TAG, "App is in background");
    }

	/**
	 * Does nothing unless the last tick saw the app in background; it scans up to 10 running tasks
	 * and moves the first one whose top activity is in this package to the front.
	 */
	public void bringAppToFront()
    {
		try
	    {
			if(isInBackground() == false)
		        return;
		 
		    if(mServiceContext == null)
		    {
		    	ANWDebug.log(TAG, "ServiceContext is null ! ", ANWDebug.eSeverityType.ERROR);
		    	return;
		    }
		    
		    ActivityManager mActivityManager = (ActivityManager) mServiceContext.getSystemService(Context.ACTIVITY_SERVICE);
		    
		    List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager.getRunningTasks(10);
		    
		    if(RunningTask.isEmpty())
		    	return;
		    
	    	for(int i = 0, size = RunningTask.size(); i < size; i++)
	    	{
	    		ActivityManager.RunningTaskInfo ar = RunningTask.get(i);
	    		
	    		if(ar.topActivity.getPackageName().equals(mServiceContext.getPackageName()))
	    		{
	    			mActivityManager.moveTaskToFront(ar.id, 0);
	    			break;
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
            ANWDebug.log(TAG, e);
	    }
    }


	@Override
	public void onSensorsProximityLockScreenPreCall(MainService mainService, Bundle data)
	{
		// From here until the unlock pre-call, ticks treat the app as being in the foreground.
		mIsScreenLockedBySensor = true;
	}

	@Override
	public void onSensorsProximityUnlockScreenPreCall(MainService mainService, Bundle data)
	{
		mIsScreenLockedBySensor  = false;
	}

	@Override
	public void onSensorsProximityLockScreen(Bundle data) {}
	@Override
	public void onSensorsProximityUnlockScreen(Bundle data) {}
	@Override
	public void onSensorsAccelerometerPreCall(MainService mainService, Bundle data) {}
	@Override
	public void onSensorsAccelerometer(Bundle data) {}

	/**
	 * Milliseconds since the epoch; background durations are differences of two such values.
	 */
	private long getCurrentTime()
	{
	    return new Date().getTime();
	}
}
