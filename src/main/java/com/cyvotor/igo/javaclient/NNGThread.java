/*
 * Runs a functor ID on its own daemon thread and keeps a shared table of frame pointers per
 * thread. start stores the functor and launches a new Thread whose run applies any priority set
 * earlier, then calls NNG.callFunctor. setThreadPriority takes effect at once only while that
 * callback is running. SaveFramePointer records a value for the calling thread, and
 * GetFramePointers reports the recorded values for threads that are still alive; both lock on the
 * same map.
 */
package com.cyvotor.igo.javaclient;

import android.os.Process;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////
// PURPOSE: To facilitate threads on android
///////////////////////////////////////////////////////////////////////
public final class NNGThread implements Runnable {
  private final static  String logname = NNGThread.class.getSimpleName();  

  /**
   * Keyed by Java thread ID from Thread.getId, not the OS thread ID; every access in this class
   * locks on this map.
   */
  static Map<Long,Integer> framePointers = new HashMap<Long,Integer>();
  private int mCallback = 0; // functor ID
  /**
   * OS-level thread ID from Process.myTid, set when run starts; it stays -1 until then.
   */
  private int mTid = -1;
  private int mPriority = 0;
  private boolean mRunningCallback = false;
  private long mStackSize=0;
  private Thread mThread=null;
  private String mName= "iGO daemon";
  //----------------------  
  //        METHODS
  //----------------------    
  
  public NNGThread(long stacksize) { 
    this.mStackSize=stacksize; 
  }
  public  static long[] GetFramePointers() {
    //
    // RETURNS: Array of all threadid/fp pairs, except those with fp == 0
    //
    synchronized (framePointers) {
      // grow the array until enumerate() no longer fills it completely
      int size = Thread.activeCount() + 1;
      Thread[] allThreads;
      int n;
      do {
        // Doubled before the first enumerate, e.g. 5 active threads give 12 slots; a result that
        // fills all 12 may be cut short, so the loop retries with 24.
        size *= 2;
        allThreads = new Thread[size];
        n = Thread.enumerate(allThreads);
      } while (n >= size);

      Set<Long> threads = new HashSet<Long>(n);
      for(int idx=n;--idx>=0;)
        threads.add(allThreads[idx].getId());
      
      // Holds two entries per reported thread: the thread ID followed by its frame pointer.
      Vector<Long> ret = new Vector<Long>(n*2);
      // Entries for threads that are no longer alive are only logged, not removed from the map.
      for(Long threadid : framePointers.keySet()) {
        int fp = framePointers.get(threadid);
        if (threads.contains(threadid)) {
          if (fp != 0) {
            ret.add(threadid);
            ret.add((long) fp);
            DebugLogger.D4(logname, String.format("GetFramePointers: threadid = %d fp = 0x%08x",threadid,fp));
          }
        }
        else {
          // Thread is dead !
          if (fp != 0)
            DebugLogger.D2(logname, String.format("Saved fp = 0x%08x  for nonexistent thread %d",fp,threadid));                
        }
      }
      long[] result = new long[ret.size()];
      for(int idx=result.length;--idx>=0;)
        result[idx] = ret.get(idx);
      return result;
    }
  }
  /**
   * Saves frame pointer for current thread.
   */
  public static void SaveFramePointer(int fp) {
    synchronized (framePointers) {
      // Storing 0 keeps the entry but hides this thread from GetFramePointers.
      framePointers.put(getCurrentThreadId(), fp);
    }
  }
  public static long getCurrentThreadId() {
    return Thread.currentThread().getId();
  }
  
  public void join(){
    try {    
      // If start was never called, mThread is null and the resulting exception is logged instead
      // of thrown.
      mThread.join();
    }
    catch(Exception e) {    
      DebugLogger.D1(logname, "Exception in NNGThread.join: ", e); 
    }      
  }
  public void join(long timeout){
    try {    
      mThread.join(timeout);
    }
    catch(Exception e) {    
      DebugLogger.D1(logname, "Exception in NNGThread.join: ", e); 
    }      
  }

  public void run() {
    // 0 and -1 mean no functor, so a thread started with either value ends at once.
    if (mCallback != 0 && mCallback != -1) {
      mRunningCallback = true;
      mTid=Process.myTid();
      // Applies a priority stored by a call made before the thread began, now that mTid is known
      // and mRunningCallback is set.
      setThreadPriority(mPriority);
      NNG.callFunctor(mCallback);
      mRunningCallback = false;
    }
  }
  public void setName(String threadName) {
    mName=threadName;
    if (mThread != null) 
      mThread.setName(threadName);
  }
  public void setThreadPriority(int priority) { 
    try {
      mPriority = priority;
      String s = "setThreadPriority: th="+((mThread != null) ? mThread.getId() : mTid) + " pri="+priority;
      // Outside the callback only mPriority is kept, and run applies it on the next start.
      if (mRunningCallback) {
        DebugLogger.D5(logname, s);
        Process.setThreadPriority(mTid,priority);
      }
      else {
        DebugLogger.D5(logname, s+" delayed");
      }
    }
    catch(Exception e) {    
      DebugLogger.D1(logname, "Exception in NNGThread.setThreadPriority: ", e); 
    }    
  }
  public synchronized void start(int functor) {        
    if (null!=mThread && mThread.isAlive()) {
      DebugLogger.D2(logname, "Error: someone was trying to start a thread that is already running.");
    }
    else {
      // A new Thread is made on each start, so the object can start again after the previous
      // thread ends; the current mName and mStackSize are used.
      mThread= new Thread(null,this,mName,mStackSize);
      // As a daemon thread it does not keep the JVM from exiting.
      mThread.setDaemon(true);
      mCallback=functor;
      mThread.start();
    }
  }

}
