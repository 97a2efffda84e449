/*
 * A bound service that checks system memory and then asks the native wrapper for a buffer. The
 * size comes from a stored preference, and the work is done once on a background thread. When the
 * thread finishes, it stores a "threshold reached" flag, sets thresholdReached and shuts the
 * service down. Once that flag is stored, onCreate and onBind end the service straight away and do
 * no allocation. While the flag is unset, onCreate runs the service in the foreground with
 * notification id 10, and onBind configures jniProc and starts the worker. endService is the
 * shared teardown, and the returned binder lets a client cancel, read the process id or poll
 * thresholdReached.
 */
package jp.elvario.memproc;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import net.grandcentrix.tray.core.ItemNotFoundException;

import jp.elvario.hmemcleaner.R;
import jp.elvario.meminfo.LogUtil;
import jp.elvario.meminfo.MemInfoReader;
import jp.elvario.meminfo.ReachPreferences;

public class CExtSvrMemProc extends IntentService
{
	/**
	 * Created lazily in onBind and reused by later bindings; its cancel flag is cleared again on
	 * each binding.
	 */
	protected CJNIProc jniProc = null;
	private MemInfoReader memInfoReader = null;
	private boolean stopped = false;
	/**
	 * Volatile because the worker thread writes it while binder threads read it through isReached.
	 */
	private volatile boolean thresholdReached = false;
	private ActivityManager activityManager = null;
	public CExtSvrMemProc()
	{
		super(CExtSvrMemProc.class.getSimpleName());
	}
	
	/**
	 * Reached from the worker, onUnbind, onDestroy and both flag checks, so it can run several
	 * times on one instance. Clearing worker lets a later binding that passes the flag check start
	 * a fresh thread.
	 */
	private void endService()
	{
		LogUtil.logMessage("EndSvr","Start");
		stopForeground(true);
		stopped = true;
		if(jniProc!=null){
			jniProc.setCancelFlag(true);
		}
		LogUtil.logMessage("EndSvr", "koko1");
		worker=null;
		LogUtil.logMessage("EndSvr", "koko2");
		LogUtil.logMessage("EndSvr", "koko3");
		memInfoReader = null;
		memoryInfo=null;
		LogUtil.logMessage("EndSvr", "End");
		System.gc();
		stopSelf();
	}
	private ActivityManager.MemoryInfo memoryInfo = null;
	/**
	 * Stores its result in the memoryInfo field, which the worker then reads; lowMemory is the
	 * system's own low-memory verdict.
	 */
	private void readMemoryInfo()
	{
		ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		if( (memoryInfo == null) || ((memoryInfo != null) && (memoryInfo.lowMemory==true)) ){
			LogUtil.logMessage("Svr-GetMemInfo", "DetectedLowMemoryKiller");
		}
	}

	private Thread worker = null;

	/**
	 * Its methods run on binder threads, concurrently with the worker. cancel can therefore reach
	 * jniProc while getBuffer is still in progress.
	 */
	private IOutProc.Stub binder = new IOutProc.Stub() {

		@Override
		public void cancel() {
			CExtSvrMemProc.this.stopped = true;
			if (CExtSvrMemProc.this.jniProc != null) {
				CExtSvrMemProc.this.jniProc.setCancelFlag(true);
				CExtSvrMemProc.this.jniProc.releaseBuffer();
			}
		}
		
		@Override
		public int getPid() {
			return android.os.Process.myPid();
		}
		
		@Override
		public boolean isReached() {
			return thresholdReached;
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		LogUtil.logMessage("onBind", "onBind");
		// A missing key raises ItemNotFoundException, which is swallowed, so an absent flag counts
		// as false.
		ReachPreferences pref = new ReachPreferences(this);
		boolean reach = false;
		try{
			reach = pref.getBoolean(ReachPreferences.reachThresholdKey);
		}
		catch(ItemNotFoundException exception){}

		if(reach==true){
			LogUtil.logMessage("onBind", "ReachThreshold-True");
			// The binder is still returned, so the bind completes even though the service is
			// shutting down.
			endService();
		}else{
			LogUtil.logMessage("onBind", "ReachThreshold-FALSE");
			memInfoReader = new MemInfoReader();
			if(jniProc == null){
				jniProc = new CJNIProc();
			}
			// Reset before the worker starts, so isReached reports false until this run finishes.
			thresholdReached = false;
			jniProc.setCancelFlag(false);
			stopped = false;
			// The size is mme_size * 262144, computed in int. The default of 64 gives 16,777,216,
			// while a stored value of 8192 or more wraps before being widened to long for
			// getBuffer.
			int mme4b = pref.getInt("mme_size", 64)*256*1024;
			int ndthr = pref.getInt("th_count", 2);
			jniProc.ndk_SetThreadCount(ndthr);

			// Only one worker per instance: a bind while it is still set starts nothing new and
			// ignores this binding's size.
			if(worker==null){
				worker = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						readMemoryInfo();
						// Under low memory the allocation is skipped, but the flag is still stored
						// below.
						if( (memoryInfo==null) || ((memoryInfo!=null)&&(memoryInfo.lowMemory==true)) ){
							LogUtil.logMessage("GetBuffer", "Get-LowMemoryKiller!!");
						}else{
							LogUtil.logMessage("GetBuffer-A", "GetAlloc-Start");
							if(jniProc!=null){
								// The boolean result is ignored, so the flag is set whether or not
								// the allocation succeeded.
								jniProc.getBuffer(mme4b);
							}
							LogUtil.logMessage("GetBuffer-A", "GetAlloc-End");
						}
						// Stored before endService so that every later onCreate or onBind sees it
						// and stops at once.
						pref.put(ReachPreferences.reachThresholdKey, true);
						thresholdReached = true;
						LogUtil.logMessage("onBind-Thread", "End");
						endService();
				}});
				worker.start();
				LogUtil.logMessage("onBind", "ReachThreshold-FALSE-End");
			}
		}
		return binder;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate()
	{
		super.onCreate();

		LogUtil.logMessage("onCreate", "Start");
		stopped = false;
		ReachPreferences pref = new ReachPreferences(this);
		boolean reach = false;
		try{
			reach = pref.getBoolean(ReachPreferences.reachThresholdKey);
		}
		catch(ItemNotFoundException exception){}

		// With the flag set, the service ends without ever entering the foreground.
		if(reach==true){
			LogUtil.logMessage("onCreate", "ReachThreshold");
			endService();
			stopSelf();
		}else{
			LogUtil.logMessage("onCreate", "ReachThreshold-False");
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle("HMC-1");
			builder.setContentText("HMC-1TT");
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher));
			builder.setOngoing(true);
			// Time 0 with setShowWhen(false) keeps any timestamp off the notification.
			builder.setWhen(0L);
			builder.setShowWhen(false);

			Notification notification = builder.build();

			NotificationManager notificationManager =
					(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// The same id 10 is used by startForeground and by the cancel in onDestroy, so all
			// three act on one notification.
			notificationManager.notify(10, notification);
	
			startForeground(10, notification);
		}
		LogUtil.logMessage("onCreate", "End");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	    NotificationManager notificationManager =
	                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancel(10);

			LogUtil.logMessage("CExtSvrMemProc", "onDestroy");
		endService();
	}

	@Override
	protected void onHandleIntent(Intent arg0)
	{
		// Only logs the flag; a missing key logs nothing.
		ReachPreferences pref = new ReachPreferences(this);
		try
		{
			LogUtil.logMessage("onHandleIntent", "pref:" + pref.getBoolean(ReachPreferences.reachThresholdKey));
		}
		catch (ItemNotFoundException exception)
		{
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogUtil.logMessage("onStartCommand", "Start");
		LogUtil.logMessage("SvrMemProc", "onStartCommand");
		ReachPreferences pref = new ReachPreferences(this);
		boolean reach = false;
		try{
			reach = pref.getBoolean(ReachPreferences.reachThresholdKey);
		}
		catch(ItemNotFoundException exception){}
		if(reach==true){
			LogUtil.logMessage("onStartCommand", "ReachThreshold-True");
		}
		LogUtil.logMessage("onStartCommand", "End");
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		LogUtil.logMessage("SvrMemProc", "onUnbind");
		// Runs when all clients have unbound; it tears down even if the worker is still running.
		endService();
		return super.onUnbind(intent);
	}
}
