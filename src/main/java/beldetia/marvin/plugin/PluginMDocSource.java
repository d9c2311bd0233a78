package beldetia.marvin.plugin;

import beldetia.marvin.io.MDocSource;
import beldetia.struc.MDocument;

import java.util.Iterator;

/**
 * The result documents of a plugin.
 */
public class PluginMDocSource extends MDocSource {

	private final Iterator iterator;
	/**
	 * The count comes from the creator. Reading does not change it, and it is not checked against
	 * the iterator.
	 */
	private final int count;

	public PluginMDocSource(Iterator iterator, int count) {
		this.iterator = iterator;
		this.count = count;
	}

	public MDocument read() {
		return iterator.hasNext() ? (MDocument)iterator.next() : null;
	}

	public int getCount() {
		return count;
	}

	/** Label of the document with the given 0-based index. */
	public String getDocLabel(int index, MDocument doc) {
		// Labels are 1-based: index 0 gives "1".
		return String.valueOf(index + 1);
	}
}
