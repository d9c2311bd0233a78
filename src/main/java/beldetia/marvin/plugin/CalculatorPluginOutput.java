/*
 * Turns a plugin's results into command-line text. getHeader writes the lower-cased result type
 * names, getResult one field per type in the same order, both joined by the separator, so the
 * columns line up. The plugin must be set before either is called.
 */
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Command-line output of a calculator plugin.
 */
public class CalculatorPluginOutput {

	protected CalculatorPlugin plugin;
	protected Properties params = new Properties();
	/**
	 * Tab by default; a subclass may change it.
	 */
	protected String separator = "\t";

	public CalculatorPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(CalculatorPlugin plugin) {
		this.plugin = plugin;
	}

	public void setParameters(Properties params) throws PluginException {
		this.params = params;
	}

	public String getHeader() {
		Object[] types = plugin.getResultTypes();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			// For a type named "pKa" the header column is "pka".
			buf.append(types[i].toString().toLowerCase());
		}
		return new String(buf);
	}

	public String getResult(Molecule mol) throws PluginException {
		Object[] types = plugin.getResultTypes();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			buf.append(getResults(types[i]));
		}
		return new String(buf);
	}

	/** The values of a type: one per atom joined by semicolons (atom domain), else one. */
	public String getResults(Object type) throws PluginException {
		// Domain 1 gives one value per index up to getResultCount, any other domain only index 0;
		// a count of 0 gives an empty field.
		int count = plugin.getResultDomain(type) == 1 ? plugin.getResultCount(type) : 1;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buf.append(';');
			}
			// The raw result is fetched first and then formatted by the plugin; three values give
			// "a;b;c".
			buf.append(plugin.getResultAsString(type, i, plugin.getResult(type, i)));
		}
		return new String(buf);
	}
}
