/*
 * Launches named worker threads into this group, caps them at ten, and finds them again by name.
 * Lookups copy the group's active threads into a ten-slot array with enumerate and match on the
 * thread name. startNewThread holds the group's monitor while it checks the limit and, when
 * duplicates are refused, whether a same-named worker is alive, so two callers cannot both pass
 * that check before either thread starts. Stopping only requests an interrupt, so each worker's
 * Runnable must react to it.
 */
package ru.valvaza.capsutils.thread_manager;

import ru.valvaza.capsutils.CAPSLog;

public class ThreadGroupEx extends ThreadGroup {
    /**
     * Serves as the start limit and as the size of every enumerate array; enumerate drops threads
     * beyond the array's length, so lookups see at most ten.
     */
    final int maxThread = 10;

    public ThreadGroupEx(String threadGroupName) {
        super(threadGroupName);
    }

    /**
     * Duplicates are allowed by default, so several live threads may share one name.
     */
    public void startNewThread(Runnable worker, String workerName) {
        startNewThread(worker, workerName, true);
    }

    public void stopThread(String workerName) {
        if(workerName.isEmpty()){
            return;
        }
        Thread[] list = new Thread[maxThread];
        int countWorkers = enumerate(list);
        if(countWorkers == 0){
            return;
        }
        // Only the first enumerated thread with the name is interrupted before returning, so other
        // same-named workers keep running.
        for(int i = 0; i < countWorkers; i++) {
            if (workerName.equals(list[i].getName())) {
                // interrupt only sets the flag and wakes blocking calls, so the logs below show
                // the state right after the request, when the thread may still be alive.
                if (!list[i].isInterrupted()) {
                    CAPSLog.i(ThreadGroupEx.class, "Call interrupt for worker:[" + workerName + "]");
                    list[i].interrupt();
                }
                CAPSLog.i(ThreadGroupEx.class, "Worker:[" + workerName + "], isInterrupt:[" + list[i].isInterrupted() + "]");
                CAPSLog.i(ThreadGroupEx.class, "Worker:[" + workerName + "], isAlive:[" + list[i].isAlive() + "]");
                CAPSLog.i(ThreadGroupEx.class, "Worker:[" + workerName + "], isDaemon:[" + list[i].isDaemon() + "]");
                return;
            }
        }
        CAPSLog.e(ThreadGroupEx.class, "Worker:[" + workerName + "] not found");
    }

    /**
     * Starts a worker thread; when duplicate is false, a worker with the same name that is still alive blocks the start.
     */
    public synchronized void startNewThread(Runnable worker, String workerName, boolean duplicate) {
        try {
            CAPSLog.i(ThreadGroupEx.class, "GroupName:[" + getName() + "], workerName:[" + workerName + "], duplicate:" + duplicate);
            // activeCount is an estimate that includes subgroup threads. With ten or more active
            // (e.g. 10 >= 10), the request is dropped with only a log entry.
            if(activeCount() >= maxThread){
                CAPSLog.i(ThreadGroupEx.class, "Max count threads exceeded" + workerName + "], duplicate:" + duplicate);
                return;
            }
            if (!duplicate) {
                // The unsynchronized check is used here because this method already holds the
                // group's monitor.
                if (isRun(workerName, false)) {
                    CAPSLog.e(ThreadGroupEx.class, "Worker:[" + workerName + "], already run");
                    return;
                }
            }
            // Passing this as the group makes the new thread visible to the enumerate calls in
            // stopThread and the lookups.
            Thread thread = new Thread(this, worker, workerName);
            CAPSLog.i(ThreadGroupEx.class, "workId:" + thread.getId() + ", workName:" + thread.getName());
            thread.start();
        }
        catch (Exception e){
            // Failures while creating or starting the thread are logged and not rethrown, so the
            // caller gets no signal that the start failed.
            CAPSLog.e(ThreadGroupEx.class,"Exception:" + e.getMessage());
        }

    }

    /**
     * Takes the group's monitor, so it waits while a startNewThread call is in progress.
     */
    public boolean isRun(String workerName) {
        return isRun(workerName, true);
    }

    private boolean isRun(String workerName, boolean isSafe) {
        return (isSafe ? isRunThreadSafe(workerName) : isRunNotSafe(workerName));
    }

    private boolean isRunNotSafe(String workerName) {
        return isAlive(workerName);
    }

    private synchronized boolean isRunThreadSafe(String workerName) {
        return isAlive(workerName);
    }

    private boolean isAlive(String workerName){
        // An empty name never matches, so no running worker is reported.
        if(workerName.isEmpty()){
            return false;
        }
        Thread[] list = new Thread[maxThread];
        int countWorkers = enumerate(list);
        if(countWorkers == 0){
            return false;
        }
        for(int i = 0; i < countWorkers; i++) {
            if (workerName.equals(list[i].getName())) {
                // A name match counts only while that thread is alive; otherwise the scan goes on
                // to any other thread with the same name.
                if(list[i].isAlive()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs one line per enumerated worker. An exception while reading one thread's state is logged
     * with its index, and the loop moves on.
     */
    public void PrintWorkers(){
        Thread[] list = new Thread[maxThread];
        int countWorkers = enumerate(list);
        if(countWorkers == 0){
            CAPSLog.i(ThreadGroupEx.class, "Workers empty");
            return;
        }
        for(int i = 0; i < countWorkers; i++){
            try{
                CAPSLog.i(ThreadGroupEx.class, "Name:[" + list[i].getName() + "], isAlive:[" + list[i].isAlive() + "], isDaemon:[" + list[i].isDaemon() + "], isInterrupted:[" + list[i].isInterrupted() + "]");
            }
            catch (Exception e){
                CAPSLog.e(ThreadGroupEx.class, "Exception:[" + i + "], " + e.getMessage());
            }
        }
    }
}
