/*
 * Runs submitted jobs one at a time, in submission order, on a single worker thread, and bounds
 * the wait when shutting down.
 */
package com.solrilio.android.sdk.transit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SynchServiceHelper{
	private final ExecutorService executor ;
	private long timeoutSeconds;
	private static String TAG="SynchServiceHerlper";
	
	public SynchServiceHelper(long timeoutSeconds){
		this.timeoutSeconds = 120;
		this.timeoutSeconds = timeoutSeconds;
		executor =Executors.newFixedThreadPool(1); 
	}

	public void shutdownAndWait() throws Exception{
		executor.shutdown();
		try {
			// Waits up to the timeout, then interrupts the running jobs and waits once more, so a
			// 30-second timeout can block for up to 60 seconds; it returns without error even if
			// jobs remain.
			if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
				executor.shutdownNow();
				executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
			}		
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers further up still see it.
			executor.shutdownNow();
			Thread.currentThread().interrupt();	
			throw new Exception(e);
		} 
	}
	
	public void execute(final Runnable job) throws Exception{
		try{
			executor.execute(job);
		}catch(Exception e){
			// A failed submit shuts the executor down, so every later execute call also fails.
			executor.shutdown();
			throw new Exception(e);
		}
	}
}
