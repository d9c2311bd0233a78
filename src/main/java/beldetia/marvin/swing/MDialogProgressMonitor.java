/*
 * Passes each call straight to a Swing ProgressMonitor, whose progress starts at a range of 0 to
 * 100 until setMaximum changes it.
 */
package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Progress dialog over Swing's ProgressMonitor.
 */
public class MDialogProgressMonitor implements MProgressMonitor {

	private final ProgressMonitor monitor;

	public MDialogProgressMonitor(Component parent, String title) {
		// A null note means the dialog shows no note line.
		monitor = new ProgressMonitor(parent, title, null, 0, 100);
	}

	public void setMillisToDecideToPopup(int millis) {
		monitor.setMillisToDecideToPopup(millis);
	}

	public void setMillisToPopup(int millis) {
		monitor.setMillisToPopup(millis);
	}

	public void setMaximum(int max) {
		monitor.setMaximum(max);
	}

	public void setProgress(int value) {
		monitor.setProgress(value);
	}

	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	public void close() {
		monitor.close();
	}
}
