/*
 * Stops and starts another app, iGO, identified by a package name read from Config. Shutdown sends
 * an ordered broadcast carrying command 0. The reply receiver reads the result code and hands off
 * to a worker thread. That thread waits, may adopt the package name given in the reply, then kills
 * the app's process repeatedly until it no longer appears among running processes or the
 * configured try count runs out. On success it reports back through AndroidGo. Launch starts the
 * package's launch intent. registerFunctors exposes both entry points as AndroidGo functors.
 */
package com.cyvotor.synctool;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.Iterator;
import java.util.List;

public class IgoKillerAndLauncher {
  private static final String logname = "IgoKillerAndLauncher";
  private final static int INVALID_PID = -1;

  private class SynctoolCommandReplyReceiver extends BroadcastReceiver implements IReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean commandResult = false;
      // Only result code 2 means the command ran. Every other code counts as not executed,
      // including the initial -1 passed with the broadcast, which stays if no receiver sets a
      // result.
      switch (getResultCode()) {
      case 2:
        // command executed
        commandResult = true;
        break;
      case 0:
      case 1:
      case 4:
      default:
        // command not executed
        commandResult = false;
        break;
      }

      String binaryPackageName = "";
      if (commandResult) {
        // The result data is taken as the package name of the app that handled the command.
        binaryPackageName = getResultData();
      }

      // The waits and kills take seconds, so they run off the main thread that delivers the reply.
      final boolean result = commandResult;
      final String packageName = binaryPackageName;
      new Thread(logname) {
        @Override
        public void run() {
          replyReceived(result, packageName);
        }
      }.start();
    }

    public synchronized void register() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.cyvotor.igo.synctoolcommand");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      Application.anApplication.registerReceiver(this, intentFilter);
    }

    public synchronized void unregister() {
      Application.anApplication.unregisterReceiver(this);
    }
  };

  public static final IgoKillerAndLauncher instance = new IgoKillerAndLauncher();

  private String igoPackageName;
  
  /**
   * The package name comes from the generic_synctool config section, falling back to the Config
   * default. A command reply can replace it later.
   */
  public IgoKillerAndLauncher() {
    igoPackageName = Config.getString("generic_synctool",
                                      "igo_package_name",
                                      Config.def_generic_synctool_igo_package_name);
  }

  public void genericSynctoolLaunchIgo() {
    DebugLogger.D3(logname, "Launching iGO.");
    Intent startIgoIntent;
    try {
      // Any exception from looking up or starting the launch intent, such as for a missing
      // package, is logged and the launch is dropped.
      startIgoIntent = Application.getIgoActivity().getPackageManager().getLaunchIntentForPackage(igoPackageName);
      Application.getIgoActivity().startActivity(startIgoIntent);
    }
    catch (Exception e) {
      DebugLogger.D3(logname, "Could not launch iGO. Package " + igoPackageName + " not found. " + e.toString());
    }
  }

  public void genericSynctoolShutdownIgo() {
    DebugLogger.D3(logname, "Sending shutdown command to iGO.");

    Intent intent = new Intent();
    intent.setAction("com.cyvotor.igo.synctoolcommand");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("command", 0);
    SynctoolCommandReplyReceiver receiver = new SynctoolCommandReplyReceiver();
    // The receiver is passed as the ordered broadcast's final result receiver, so it is called
    // once after all other receivers, even when there are none. In that case it sees code -1 and
    // null data.
    Application.getIgoActivity().sendOrderedBroadcast(intent, null, receiver, null, -1, null, null);
  }

  protected int getIgoPid() {
    List<ActivityManager.RunningAppProcessInfo> procInfo = null;
    ActivityManager am = (ActivityManager)Application.getIgoActivity().getSystemService(Context.ACTIVITY_SERVICE);
    procInfo = am.getRunningAppProcesses();

    if (procInfo!=null) {
       Iterator<ActivityManager.RunningAppProcessInfo> processes = procInfo.iterator();
       while (processes.hasNext()) {
          ActivityManager.RunningAppProcessInfo processInfo = processes.next();
          // Matches the process name against the package name, which is an app's default process
          // name; the first match wins.
          if (processInfo.processName.equals(igoPackageName)) {
            DebugLogger.D3(logname, "getIgoPid() igoPackageName=" + igoPackageName + " pid=" + processInfo.pid);
            return processInfo.pid;
          }
       }
       DebugLogger.D3(logname, "getIgoPid() igoPackageName=" + igoPackageName + " pid=" + INVALID_PID);
    }

    return INVALID_PID;
  }

  protected void killIgo() {
    int trycount;
    int igoPid = getIgoPid();
    if (igoPid!=INVALID_PID) {
      // Each try kills the process, waits the configured time and checks again. With a try count
      // of 3, it kills at most three times, then gives up without notifying.
      trycount = Config.getInt("generic_synctool",
                               "kill_igo_trycount",
                               Config.def_generic_synctool_kill_igo_trycount);
      while (trycount>0) {
        DebugLogger.D3(logname, "iGO is running. Initiating iGO kill.");

        android.os.Process.killProcess(igoPid);

        --trycount;
        // waiting for igo.
        wait_for_igo();
        // The pid is looked up again on each try, so a process that has restarted is killed under
        // its new pid.
        igoPid = getIgoPid();
        if (igoPid==INVALID_PID) {
          DebugLogger.D3(logname, "iGO killed.");
          notify_synctool();
          return;
        }
      }
      DebugLogger.D3(logname, "iGO not killed.");
    }
    else {
      DebugLogger.D3(logname, "iGO is not running.");
      // iGO not running counts as success, so the tool is notified at once.
      notify_synctool();
    }
  }

  protected void notify_synctool() {
    AndroidGo.getInstance().callIgo("synctool.navi_stopped", null);
  }

  public void registerFunctors() {
    AndroidGo instance = AndroidGo.getInstance();
    instance.registerFunctor("android.generic_synctool_shutdown_igo", this, "genericSynctoolShutdownIgo");
    instance.registerFunctor("android.generic_synctool_launch_igo", this, "genericSynctoolLaunchIgo");
  }

  /**
   * Runs on a thread of its own, started for the broadcast result, which the sleeps below block.
   */
  protected void replyReceived(boolean commandResult, String binaryPackageName) {
    if (commandResult) {
      DebugLogger.D3(logname, "Command was handled by iGO. PackageName=" + binaryPackageName);
      // If the reply reports an empty name, the configured name is kept.
      if (!binaryPackageName.isEmpty()) {
        igoPackageName = binaryPackageName;
      }
      // iGO supports the command
      wait_for_igo();
    }
    else {
      DebugLogger.D3(logname, "Command was not handled by iGO.");
    }
    // killIgo runs whether or not the command was handled. After a handled command, the wait lets
    // the app exit on its own first, so killIgo may find it gone and just notify.
    killIgo();
  }

  protected void wait_for_igo() {
    try {
      // Blocks the calling thread for the configured time. An interrupt only prints the stack
      // trace and ends the wait early.
      Thread.sleep(Config.getInt("generic_synctool",
                                 "waiting_time",
                                 Config.def_generic_synctool_waiting_time));
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
