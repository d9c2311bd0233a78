package beldetia.common.util;

/**
 * Receives progress reports of a long calculation and tells it of a cancel.
 */
public interface MProgressMonitor {

	void setMaximum(int max);

	void setProgress(int value);

	/**
	 * True once a cancel has been asked for.
	 */
	boolean isCanceled();

	void close();
}
