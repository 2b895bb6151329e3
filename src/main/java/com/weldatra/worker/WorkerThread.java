/*
 * Runs one WorkerBase job on its own thread and logs its result and duration. The thread loads the
 * worker class by name, gives it a copy of the parameters, then calls init and work in that order.
 * The shared Counter goes up in the constructor and down in the finally block of run, so it counts
 * threads that were built but have not yet finished.
 */
package com.weldatra.worker;

import com.weldatra.util.Counter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class WorkerThread extends Thread {
	Counter counter = null;
	HashMap<String, Object> mParam;
	String mThreadNM;
	String mWorkerName;

	public WorkerThread(Counter counter, HashMap<String, Object> paramMap, String workerName) {
		this.counter = counter;
		this.counter.increase();

		// The map is copied, so keys the caller adds or removes afterwards do not reach the
		// worker.
		mParam = new HashMap<String, Object>(paramMap);
		mThreadNM = (String) mParam.get("threadNM");
		if (mThreadNM == null) mThreadNM = "Unnamed Thread";
		mWorkerName = workerName;
	}

	public void run() {
		try {
			logOut("== <" + mThreadNM + "> Thread STARTED.");

			Calendar startDate = Calendar.getInstance();

			// The class needs an accessible no-argument constructor and must extend WorkerBase.
			// Otherwise the exception is only printed by the catch below.
			WorkerBase worker = (WorkerBase) Class.forName(mWorkerName).newInstance();
			worker.init(mParam);
			int retVal = worker.work();

			Calendar endDate = Calendar.getInstance();
			// Elapsed milliseconds are shown in whole seconds with the remainder dropped: 1999 ms
			// prints 1.
			long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
			logOut(">> <" + mThreadNM + "> RETURN=" + retVal + ", Duration=" + (diff / 1000) + " Seconds");

			logOut("== <" + mThreadNM + "> COMPLETED.");
		} catch (Exception ex) {
			System.out.println("<" + mThreadNM + "> WorkerThread : caught a " + ex.getClass() + "\n with message: " + ex.getMessage());
		} finally {
			counter.decrease();
		}
	}

	public void logOut(String message) {
		System.out.println((new Date()).toString() + "] " + message);
	}
}
