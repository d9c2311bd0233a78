package beldetia.marvin.io;

import beldetia.struc.MDocument;

/**
 * Reads documents one by one.
 */
public abstract class MDocSource {

	/** The next document, null at the end. */
	public abstract MDocument read();
}
