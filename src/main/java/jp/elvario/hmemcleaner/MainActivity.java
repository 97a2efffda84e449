/*
 * Shows the device's free and total memory and a list of running processes and services, and runs
 * a separate memory-cleaning service on demand. onResume starts two loops: a Timer that refreshes
 * the memory figures every second and watches the bound IOutProc service, and a single-thread
 * scheduled executor that rebuilds the list every two seconds. Both loops read data on background
 * threads and post view updates to the UI thread. The clean button records free memory and the
 * list size as a baseline, then initService starts and binds CExtSvrMemProc. When the service
 * reports it has reached its target, or disconnects, removeService tears it down and
 * showMemoryResult toasts before and after figures. onPause and onDestroy stop both loops.
 */
package jp.elvario.hmemcleaner;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.elvario.memproc.CExtSvrMemProc;
import jp.elvario.memproc.IOutProc;
import jp.elvario.meminfo.LogUtil;
import jp.elvario.meminfo.MemInfoReader;
import jp.elvario.meminfo.ProcessLister;
import jp.elvario.meminfo.ReachPreferences;

public class MainActivity extends Activity {

    /**
     * Created lazily by startTimers and cancelled and nulled in onPause and onDestroy, because a
     * cancelled java.util.Timer cannot be scheduled again, so each onResume needs a fresh one.
     */
    private Timer timer = null;
    /**
     * A non-null value means the two-second refresh loop is running; startTimers checks it so a
     * second executor is never created while one is live.
     */
    private ScheduledFuture refreshFuture = null;
    private ScheduledExecutorService refreshExecutor = null;
    /**
     * Created with the activity, so it is bound to the main looper and its posted runnables run on
     * the UI thread.
     */
    private Handler uiHandler = new Handler();
    private MemInfoReader memInfoReader = null;
    /**
     * Backing list of the ListView adapter. It is cleared and refilled only inside the runnable
     * that refreshProcessList posts to the UI thread. Its size is also the "before" app count when
     * cleaning starts.
     */
    private List<ProcessInfo> processList = new ArrayList<ProcessInfo>(100);
    private ActivityManager activityManager = null;
    /**
     * Baseline values captured by the clean button and compared in showMemoryResult.
     */
    private int  runningAppCountBefore = 0;
    private long freeMemBefore = 0L;

    // サービス
    private boolean serviceBound = false;
    /**
     * A second main-thread handler, used by showMemoryResult; the close button clears pending
     * posts on both handlers.
     */
    final Handler handler = new Handler();
    /**
     * Set when a refresh starts and cleared only inside the posted UI runnable, so a new refresh
     * is skipped until the screen has applied the previous one.
     */
    private boolean processListLoading = false;
    private int optionMenuId = 400;
    private int helpMenuId   = 500;
    private int endMenuId    = 600;
    private ProgressDialog progressDialog;
    private long startTime;
    private ServiceConnection serviceConnection = null;
    private Intent serviceIntent = null;
    /**
     * -1 means unknown; it is only filled in when the reach-threshold flag is already set at
     * connect time.
     */
    private int servicePid = -1;
    private IOutProc memProcService = null;
    /**
     * Guards loadProcesses against re-entry; a re-entrant call returns the list as it currently
     * stands.
     */
    private boolean processesLoading = false;
    /**
     * Reused by every loadProcesses call: cleared and refilled each time, then returned as the
     * same object.
     */
    private List<ProcessInfo> processes = new ArrayList<ProcessInfo>(128);
    private boolean refreshing = false;
    /**
     * Running sums of total PSS in kB across the collected services and processes, rebuilt on each
     * load.
     */
    private long serviceMemTotal = 0L;
    private long processMemTotal = 0L;
    private List<ProcessInfo> serviceList = new ArrayList<ProcessInfo>(100);

    // 終了後の空きメモリを表示する
    private void showMemoryResult( final Context context){

        // Read on the calling thread before the worker starts, so the "after" free memory is the
        // value at call time. readMemoryInfo can also stop the service if the system reports low
        // memory.
        ActivityManager.MemoryInfo mi = this.readMemoryInfo();

        LogUtil.logMessage("showMemResult", "START");

        // 時間かかる処理
        new Thread(new Runnable() {
            @Override
            public void run() {

                // プロセス情報を取得
                final List<ProcessLister.ProcessEntry> processList = ProcessLister.listProcesses();
                // サービス情報を取得
                final List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(1024);

                // 表示(UIスレッドで実行)
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Counts processes plus services in the same way refreshProcessList fills
                        // processList, so it is comparable with runningAppCountBefore. For
                        // example, 40 processes and 25 services give 65, shown as e.g. "70->65".
                        int nRunningAppCount = processList.size() + serviceList.size();
                        String strMessage = getString(R.string.title_Mem_Free) + "=";
                        // The divisions happen in long arithmetic before the cast, so
                        // 1,610,612,736 bytes becomes 1536 and prints as "1536.0".
                        strMessage += String.format("%.1f", (double)(freeMemBefore / 1024L / 1024L));
                        strMessage += "MB->";
                        strMessage += String.format("%.1f", (double)(mi.availMem / 1024L / 1024L));
                        strMessage += "MB\n ";
                        strMessage += getString(R.string.title_Running_App) + "=";
                        strMessage += String.valueOf(runningAppCountBefore) + "->" + String.valueOf(nRunningAppCount);
                        // startTime is set by the clean button, so this is the time since the tap;
                        // 4,750 ms truncates to "4".
                        long nElapseTime = SystemClock.uptimeMillis() - startTime;
                        strMessage += "\n" + getString(R.string.title_Time_Elapsed) + "=";
                        strMessage += String.valueOf(nElapseTime/1000);
                        Toast toast = Toast.makeText(context,strMessage,Toast.LENGTH_LONG);
                        toast.show();

                        LogUtil.logMessage("showMemResult", "END");

                    }
                });
            }
        }).start();
    }

    /**
     * Synchronized so the refresh executor and onServiceDisconnected cannot interleave loads. The
     * data is gathered on the calling thread, and only the list swap and view update are posted to
     * the UI thread.
     */
    private synchronized void refreshProcessList( final ListView listView ){

        if( processListLoading || processesLoading ) return;

        final TextView txtProcessCount = (TextView)findViewById(R.id.txtProcessCount);

        processListLoading = true;

        // procs and servs are the reused processes and serviceList objects; their contents are
        // copied into processList later, on the UI thread.
        final List<ProcessInfo> procs = this.loadProcesses();
        final List<ProcessInfo> servs = this.loadServices();

        uiHandler.post(new Runnable(){
            @Override
            public void run(){

                // The adapter's backing list is changed only here, on the UI thread, immediately
                // before notifyDataSetChanged.
                processList.clear();

                for( ProcessInfo proc: procs){
                    processList.add( proc );
                }

                for( ProcessInfo serv: servs ){
                    processList.add(serv);
                }

                txtProcessCount.setText(getString(R.string.title_Process_Count) + "=" + String.valueOf(processList.size()));

                try {

                    if( processList != null) {
                        // Keeps the scroll position across the refresh. If row 12 is first visible
                        // and its top is at -30 px, setSelectionFromTop(12, -30) puts it back in
                        // the same place. An empty list keeps 0 and 0.
                        int nTopVisibleIndex = 0;
                        int nTopVisibleOffset = 0;
                        if( listView.getChildCount() > 0 ) {
                            nTopVisibleIndex = listView.getFirstVisiblePosition();
                            View currentView = listView.getChildAt(0);
                            nTopVisibleOffset = currentView.getTop();
                        }
                        ProcessListAdapter adapter = (ProcessListAdapter) listView.getAdapter();
                        adapter.notifyDataSetChanged();
                        listView.setSelectionFromTop(nTopVisibleIndex, nTopVisibleOffset);
                    }

                } catch( Exception e) {
                    LogUtil.logException(e);
                }

                // Cleared only after the UI work is done, which lets the next refresh through the
                // guard.
                processListLoading = false;
            }
        });
    }

    /**
     * Called from the Timer thread and from onCreate. Both sources are read on the calling thread
     * and the text is set through runOnUiThread.
     */
    private void updateMemoryDisplay() {

        final TextView txtMemFree    = (TextView) findViewById(R.id.txtMemFree);
        final TextView txtMemFreeOS    = (TextView) findViewById(R.id.txtMemFreeOS);
        final TextView txtMemAll  = (TextView) findViewById(R.id.txtMemAll);

        final MemInfoReader.MemInfo mi = this.memInfoReader.readMemInfo();
        final ActivityManager.MemoryInfo Ami = this.readMemoryInfo();

        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // availMem is in bytes, so it is divided twice; 2,147,483,648 gives "2048.0".
                String strMem = String.format("%.1f", (double)Ami.availMem / 1024 / 1024);
                // MemInfoReader values are divided by 1024 only once before "MB", so they are
                // taken to be in kB; 524,288 gives "512.0".
                String strMemOS = String.format("%.1f", (double)mi.memFree / 1024);
                txtMemFree .setText(getString(R.string.title_Mem_Free) + "=" + strMem + "MB");
                txtMemFreeOS .setText(getString(R.string.title_Mem_Free_OS) + "=" + strMemOS + "MB");
                String strMemAll = String.format("%.1f", (double)mi.memTotal / 1024 );
                txtMemAll .setText(getString(R.string.title_Mem_All) + "=" + strMemAll + "MB");
            }
        });
    }

    // メモリ解放中のダイアログ表示
    private void showCleaningDialog( final Context ctx ) {

        // Not cancelable with the back key. Its only button, labelled with the cancel string,
        // calls removeService, which stops the service and also dismisses this dialog.
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setMessage(ctx.getString(R.string.msg_MemCleaning));
        progressDialog.setTitle(ctx.getString(R.string.title_MemCleaning));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.incrementProgressBy(5);
        progressDialog.incrementSecondaryProgressBy(10);
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, ctx.getString(R.string.btn_Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        removeService();
                    }
                }
        );

        progressDialog.show();

        return;
    }

    /**
     * Has a side effect: when the system flags low memory, the cleaning service is torn down.
     * Every caller can trigger this, including the one-second display update.
     */
    private ActivityManager.MemoryInfo readMemoryInfo(){

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        if (mi.lowMemory) {
            LogUtil.logMessage("MainAct-GetMemInfo","DetectedLowMemoryKiller");
            removeService();
        }
        return mi;
    }

    private void startTimers(){

        LogUtil.logMessage("SetTimerLoop","SetTimerLoop");

        if (timer == null) this.timer = new Timer();
        final ListView listView = (ListView)findViewById(R.id.lsvProcess);
        final Context mainActContext = this;

        // Runs immediately and then every 1000 ms on the Timer's own thread, not on the UI thread.
        this.timer.scheduleAtFixedRate( new TimerTask(){
            public void run(){

                updateMemoryDisplay();

                try {
                    // The cleaning is treated as finished when the proxy is gone, its binder is
                    // null, or the service reports isReached. serviceBound is cleared only after
                    // removeService, because removeService sends cancel only while the flag is
                    // still true.
                    if (serviceBound) {
                        if (memProcService == null || memProcService.asBinder() == null || memProcService.isReached()) {
                            dismissDialog();
                            removeService();
                            serviceBound = false;
                            showMemoryResult(mainActContext);
                        }
                    }
                } catch(RemoteException re) {
                    // A RemoteException means the service's process is unreachable. The flag is
                    // dropped first, then a best-effort cancel is tried and the proxy is released.
                    serviceBound = false;
                    LogUtil.logException(re);
                    dismissDialog();
                    try {
                        if (memProcService != null) {
                            memProcService.cancel();
                            memProcService = null;
                        }
                    } catch (RemoteException e) {
                        LogUtil.logException(e);
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        }, 0, 1000);

        // First run after 100 ms, then every 2000 ms on a single background thread, which onPause
        // shuts down.
        if( this.refreshFuture == null ) {
            this.refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            this.refreshFuture = refreshExecutor.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    // Skips a run while one is still marked active. Runs on the single executor
                    // thread never overlap anyway.
                    if (refreshing == false) {
                        refreshing = true;
                        refreshProcessList(listView);
                        refreshing = false;
                    }
                }
            }, 100, 2000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Nulling the field makes later calls do nothing; this is called from both the Timer thread
     * and the UI thread.
     */
    private void dismissDialog(){
        if( this.progressDialog != null ){
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Drops any previous connection first, so at most one binding exists at a time.
     */
    private void initService(){

        LogUtil.logMessage("InitService", "START");
        this.removeService();

        final ReachPreferences prefs = new ReachPreferences(this);

        // The clean button writes false to this key just before calling here, so on that path the
        // service branch runs.
        if( prefs.getBoolean(ReachPreferences.reachThresholdKey, false) ){
            LogUtil.logMessage("bReachThreshold", "true");
        } else {

            final Context mainActContext = this;
            this.serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // ServiceConnection callbacks arrive on the main thread. The Timer loop only
                    // starts polling the service once this flag is set.
                    serviceBound = true;
                    LogUtil.logMessage("onServiceConnected-bReachThreshold", String.valueOf(prefs.getBoolean(ReachPreferences.reachThresholdKey, false)) );
                    memProcService = IOutProc.Stub.asInterface(service);
                    LogUtil.logMessage("InitService", "onServiceConnected-" + String.valueOf(servicePid));
                    // サービス開始時に達成している場合
                    boolean bReachThreshold = prefs.getBoolean(ReachPreferences.reachThresholdKey, false);
                    LogUtil.logMessage("InitService", "ReachThreshold-getBoolean-" + String.valueOf(bReachThreshold));
                    // Handles a target that was already reached when the connection came up. The
                    // pid stays -1 if getPid fails, and then no kill is attempted.
                    if( bReachThreshold ){
                        try {
                            servicePid = memProcService.getPid();
                        } catch (RemoteException e) {
                            servicePid = -1;
                            LogUtil.logException(e);
                        }
                        LogUtil.logMessage("InitService","bReachThreshold2");
                        removeService();
                        if( servicePid > 0 ) android.os.Process.killProcess(servicePid);
                        LogUtil.logMessage("InitService", "killProcess");
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    serviceBound = false;
                    removeService();

                    serviceConnection = null;
                    memProcService = null;
                    serviceIntent = null;
                    // 条件のリフレッシュ
                    refreshProcessList((ListView)findViewById(R.id.lsvProcess) );
                    System.gc();

                    // ダイアログを閉じる
                    dismissDialog();

                    // メモリ解放結果を表示する
                    showMemoryResult(mainActContext);

                    LogUtil.logMessage("InitService", "onServiceDisconnected");

                }
            };

            // Shown before the service starts, so the user cannot tap again while cleaning runs.
            showCleaningDialog(this);

            // 処理の開始
            serviceIntent = new Intent(this, CExtSvrMemProc.class);
            // The service is both started and bound, so it keeps running after an unbind until
            // removeService calls stopService.
            ComponentName componentName = this.startService(serviceIntent);
            if (componentName == null) {
                LogUtil.logMessage("CExtSvrMemProc", "startService-Failed");
            }
            LogUtil.logMessage("InitService-bindService", "GO");
            if (bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE) == false) {
                LogUtil.logMessage("CExtSvrMemProc", "bindService-Failed" + serviceIntent.toString());
            }

            LogUtil.logMessage("InitService", "END");
        }
    }

    private List<ProcessInfo> loadProcesses() {

        // A re-entrant call returns the current list and does not rebuild it.
        if( processesLoading ) return processes;

        // プロセス情報の取得
        processesLoading = true;

        this.processMemTotal = 0;
        PackageManager pm = this.getPackageManager();
        final ReachPreferences prefs = new ReachPreferences(this);

        final List<ProcessLister.ProcessEntry> processList = ProcessLister.listProcesses();

        this.processes.clear();

        for (final ProcessLister.ProcessEntry process : processList) {

            ProcessInfo procItem = new ProcessInfo();
            this.processes.add(procItem);
            procItem.pid = process.pid;
            procItem.packageName = process.packageName;
            procItem.uid = process.uid;

            // If the package cannot be resolved the label stays null, and the adapter then shows
            // the package name instead.
            try {
                // ApplicationInfoの取得
                CharSequence cs = pm.getApplicationLabel(
                    pm.getApplicationInfo( process.packageName, 0));
                if( cs != null) procItem.label = cs.toString();
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
                LogUtil.logMessage("GetProcInfo",e.getMessage());
            }

            // PSS is collected only when the "show memory" option is on. Otherwise memSegments
            // stays null and the row shows the unknown-memory text.
            if( prefs.getBoolean("Show_Mem_AtMem", false) == true) {
                int[] mypid = new int[1];
                mypid[0] = process.pid;
                // Asks about a single pid, so each returned entry's getTotalPss (kB) is added to
                // processMemTotal.
                Debug.MemoryInfo[] minfo = activityManager.getProcessMemoryInfo(mypid);
                procItem.memSegments = new ProcessInfo.MemorySegment[minfo.length];
                for (int ii = 0; ii < minfo.length; ii++) {
                    procItem.memSegments[ii] = procItem.new MemorySegment();
                    procItem.memSegments[ii].totalPss = minfo[ii].getTotalPss();
                    this.processMemTotal += procItem.memSegments[ii].totalPss;
                }
            }
        }

        processesLoading = false;
        return processes;
    }

    /**
     * Unlike loadProcesses, this always collects PSS, whatever the option is set to.
     */
    private List<ProcessInfo> loadServices() {

        this.serviceList.clear();

        PackageManager pm = this.getPackageManager();

        // サービス情報の取得
        List<ActivityManager.RunningServiceInfo> list = activityManager.getRunningServices(1024);
        // A null result leaves serviceList empty and serviceMemTotal at its previous value.
        if (list != null) {
            long servMemTotal = 0;
            for (ActivityManager.RunningServiceInfo serviceInfo : list) {

                ProcessInfo procItem = new ProcessInfo();
                this.serviceList.add(procItem);

                procItem.pid = serviceInfo.pid;
                procItem.packageName = serviceInfo.service.getPackageName();
                procItem.foreground = serviceInfo.foreground;

                try {
                    // ApplicationInfoの取得
                    CharSequence cs = pm.getApplicationLabel(
                            pm.getApplicationInfo( procItem.packageName, 0));
                    if( cs != null) procItem.label = cs.toString();
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.logException(e);
                } catch (Exception e) {
                    LogUtil.logMessage("GetServiceList",e.getMessage());
                }

                int[] mypid = new int[1];
                mypid[0] = serviceInfo.pid;
                Debug.MemoryInfo[] minfo = this.activityManager.getProcessMemoryInfo(mypid);
                procItem.memSegments = new ProcessInfo.MemorySegment[minfo.length];
                for (int ii = 0; ii < minfo.length; ii++) {
                    procItem.memSegments[ii] = procItem.new MemorySegment();
                    procItem.memSegments[ii].totalPss = minfo[ii].getTotalPss();
                    servMemTotal += procItem.memSegments[ii].totalPss;
                }
            }
            this.serviceMemTotal = servMemTotal;
        }

        return this.serviceList;
    }

    /**
     * Teardown runs in this order: IPC cancel (only while bound), unbind, stop the started
     * service, close the dialog. Each step nulls what it released, so a repeated call only logs
     * and checks the dialog.
     */
    public void removeService(){

        LogUtil.logMessage("RemoveService", "START");

        if( memProcService != null && serviceBound ) {
            try {
                memProcService.cancel();
            } catch (RemoteException e) {
                LogUtil.logException(e);
            }
            memProcService = null;
        }

        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch(IllegalArgumentException ex){
                LogUtil.logMessage("unbindService", "IllegalArgumentException");
            }
            serviceConnection = null;
        }

        if( serviceIntent != null) {
            this.stopService(serviceIntent);
            serviceIntent = null;
        }

        dismissDialog();

        LogUtil.logMessage("RemoveService", "END");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the value returned by the option screen launched from the menu. The orientation
        // is reapplied the same way as in onCreate: "1" landscape, "2" portrait, anything else
        // leaves it unchanged.
        if(resultCode == 100 ) {
            ReachPreferences prefs = new ReachPreferences(this);
            String strRotate = prefs.getString("Screen_Rotate_Direction", "0");
            if( strRotate.equalsIgnoreCase("1") ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else if( strRotate.equalsIgnoreCase("2") ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        LogUtil.logMessage("onBackPressed", "onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        setContentView(R.layout.activity_main);

        final ReachPreferences prefs = new ReachPreferences(this);

        String strRotate = prefs.getString("Screen_Rotate_Direction", "0");
        if( strRotate.equalsIgnoreCase("1") ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if( strRotate.equalsIgnoreCase("2") ) setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.memInfoReader = new MemInfoReader();

        // 表示
        updateMemoryDisplay();

        // メモリー解放ボタンをタップして、メモリー解放を实施
        final Button freeBtn = (Button)findViewById(R.id.btnFreeGo);
        // Order matters here: close any old dialog, tear down any leftover service, reset the
        // reach flag so initService takes the start branch, read memory, then start. The baseline
        // is stored after initService returns; this works because binding completes later.
        freeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LogUtil.logMessage("onClick", "onClick-Start");

                // 既に進行中の場合、そのダイアログを閉じる
                dismissDialog();

                // 残存サービス破棄
                removeService();

                startTime = SystemClock.uptimeMillis();

                ReachPreferences prefs = new ReachPreferences(v.getContext());
                prefs.put(ReachPreferences.reachThresholdKey, false);
                ActivityManager.MemoryInfo mi = readMemoryInfo();

                // サービス処理スタート
                initService();

                freeMemBefore = mi.availMem;
                // processList holds processes plus services from the last refresh, matching how
                // showMemoryResult counts the "after" value.
                runningAppCountBefore = processList.size();

                LogUtil.logMessage("onClick", "onClick-End");

            }
        });

        // ListViewにアダプタをセットします
        ListView listView = (ListView)findViewById(R.id.lsvProcess);
        listView.setEmptyView(findViewById(R.id.empty));
        try {
            // The adapter wraps processList itself, so later refreshes only need
            // notifyDataSetChanged.
            ArrayAdapter<ProcessInfo> adapter = new ProcessListAdapter(this, android.R.layout.select_dialog_item, this.processList);
            listView.setAdapter(adapter);
        } catch( Exception e ){
            LogUtil.logException(e);
        }

        final TextView txtProcessCount = (TextView)findViewById(R.id.txtProcessCount);
        String strProcCount = getString(R.string.title_Process_Count) + "=" + String.valueOf(this.processList.size());
        txtProcessCount.setText(strProcCount);

        // メモリ数表示
        CheckBox chkShowMemAtProc = (CheckBox)findViewById(R.id.chkShowMemAtProc);

        // The stored option is read by loadProcesses and by the adapter on every getView, so the
        // next refresh and redraw follow the checkbox.
        chkShowMemAtProc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ) prefs.put("Show_Mem_AtMem", true);
                else prefs.put("Show_Mem_AtMem", false);
            }
        });

        // The listener is attached first, so if the stored value differs from the unchecked
        // default, the listener fires and writes the same value back.
        chkShowMemAtProc.setChecked( prefs.getBoolean("Show_Mem_AtMem",false));

        // 終了ボタン(API 19〜20のみ表示)
        final Button btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Drops pending UI posts, including a queued result toast, before leaving.
                uiHandler.removeCallbacksAndMessages(null);
                handler.removeCallbacksAndMessages(null);
                onBackPressed();
            }
        });

        // Shown only on API 19 and 20.
        if( 19 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 20 ) btnClose.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, this.optionMenuId, 0, R.string.mnu_title_Option );
        menu.add(0, this.helpMenuId, 0,   R.string.mnu_title_Help);
        menu.add(0, this.endMenuId, 0,    R.string.mnu_title_End );
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        LogUtil.logMessage("onDestroy-Main", "onDestroy");
        if( this.timer != null ){
            this.timer.cancel();
            this.timer = null;
        }
        if( this.refreshFuture != null ){
            this.refreshFuture.cancel(true);
            this.refreshFuture = null;
            this.refreshExecutor.shutdownNow();
            this.refreshExecutor = null;
        }
        dismissDialog();
        removeService();
        serviceBound = false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if( item.getItemId()==this.optionMenuId ){
            // Option activity
            startActivityForResult( new Intent(this, CActOptionMain.class), 100);
        } else if( item.getItemId()== this.helpMenuId ) {
            // Help URL表示
            startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.URL_Help)) ) );
        } else if( item.getItemId()==this.endMenuId ){
            // 終了
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops both loops while hidden; a running cleaning service is not stopped here. cancel(true)
     * interrupts a refresh in progress, and shutdownNow ends the executor thread.
     */
    @Override
    protected void onPause(){
        super.onPause();
        LogUtil.logMessage("onPause", "onPause");
        if( this.timer != null ){
            this.timer.cancel();
            this.timer = null;
        }
        if( this.refreshFuture != null ){
            this.refreshFuture.cancel(true);
            this.refreshFuture = null;
            this.refreshExecutor.shutdownNow();
            this.refreshExecutor = null;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        LogUtil.logMessage("onResume", "onResume");
        startTimers();
    }

    private static class ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView memText;
    }

    /**
     * An inner, non-static class, so MemorySegment objects must be created through an instance, as
     * in procItem.new MemorySegment().
     */
    public class ProcessInfo {

        int pid;
        String label;
        String packageName;
        /**
         * Null when PSS was not collected; otherwise it holds one entry per Debug.MemoryInfo
         * returned for the pid.
         */
        MemorySegment[] memSegments;
        boolean foreground;
        int uid;
        Drawable appIcon = null;

        public class MemorySegment {
            long totalPss;
        }
    }

    public class ProcessListAdapter extends ArrayAdapter {

        private LayoutInflater inflater;
        private PackageManager packageManager = null;
        private Context context = null;
        ReachPreferences settings = null;

        public ProcessListAdapter(Context context, int resource, List<ProcessInfo> objects) {
            super(context, resource, objects);
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.packageManager = getPackageManager();
            this.settings = new ReachPreferences(context);
        }

        /**
         * Returns null past the end instead of throwing, and getView then returns convertView
         * unchanged.
         */
        public ProcessInfo getProcessItem(int position){
            if( position >= this.getCount()) return null;
            else return (ProcessInfo)super.getItem(position);
        }

        public Object getItem(int position){
            return this.getProcessItem(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ProcessInfo item = this.getProcessItem(position);
            if( item == null ) return convertView;

            ViewHolder holder;
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            // When the convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // A new row is inflated only when ListView has no recycled view; the holder then
                // caches the three children.
                convertView = inflater.inflate(R.layout.lout_cstm_lv_porcess, parent, false);

                // Creates a ViewHolder and store references to the three children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.imgAppIcon);
                holder.nameText = (TextView) convertView.findViewById(R.id.txtProcName);
                holder.memText = (TextView) convertView.findViewById(R.id.txtMemTotalPss);
                convertView.setTag(holder);

            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // 色替え
            if( position % 2 == 0) convertView.setBackgroundColor(Color.rgb(199, 179, 112) );
            else convertView.setBackgroundColor(Color.rgb(235, 246, 247) );

            // Cleared first so a recycled row does not keep the previous app's icon when the
            // lookup fails.
            holder.icon.setImageDrawable(null);

            if( item.packageName != null && item.packageName.length()>0 ) {
                try {
                    // アイコンの取得
                    item.appIcon = this.packageManager.getApplicationIcon(item.packageName);
                    holder.icon.setImageDrawable(item.appIcon);
                } catch(PackageManager.NameNotFoundException e){
                }
            }

            // Falls back from label to package name to an empty string.
            if( item.label != null && item.label.length()>0 ) {
                holder.nameText.setText(item.label);
            } else if( item.packageName != null && item.packageName.length()>0 ){
                holder.nameText.setText(item.packageName);
            } else {
                holder.nameText.setText("");
            }

            String strMem = "";
            if( this.settings.getBoolean("Show_Mem_AtMem", false) == true ) {
                if( item.memSegments != null ){
                    for( int ii=0; ii<item.memSegments.length; ii++ ) {
                        if( ii > 0 ) strMem += "\n";
                        // Each segment gets its own line, converted from kB to MB; 40,960 kB
                        // prints as "40.0MB".
                        strMem += String.format("%.1f", (double)item.memSegments[ii].totalPss / 1024);
                        strMem += "MB";
                    }
                }
            } else {
                strMem =  this.context.getString(R.string.title_Mem_UnKnown);
            }
            holder.memText.setText(strMem);

            return convertView;
        }
    }
}
