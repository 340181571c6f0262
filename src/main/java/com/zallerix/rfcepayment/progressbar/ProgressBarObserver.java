package com.zallerix.rfcepayment.progressbar;

/**
 * Watches the progress of a long card or server task.
 */
public interface ProgressBarObserver {

	/**
	 * progress in percent, with the title of the current step.
	 */
	public void updateProgress(int progress, Object title);
}
