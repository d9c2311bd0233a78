/*
 * Renders a plugin's result structures as text, either their count alone or one line each of
 * SMILES and name=value properties. getResult gets the source from the plugin, starts an empty
 * buffer in the out field, then lets exportMolecules fill it from the source, so exportMolecules
 * needs out set first.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Map;

/**
 * Output of plugins whose results are structures.
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

	/**
	 * Any type other than TYPE_COUNT, TYPE_STRUCTURES included, gives the structure lines.
	 */
	public static final int TYPE_COUNT = 0;
	public static final int TYPE_STRUCTURES = 1;

	private StringBuffer out;

	/** The count of result structures, or one line per structure. */
	public String getResult(Molecule mol, int type) throws PluginException {
		// The base plugin throws a PluginException here unless the plugin gives result structures.
		PluginMDocSource source = plugin.getResultSource();
		if (type == TYPE_COUNT) {
			return String.valueOf(source.getCount());
		}
		// A fresh buffer for each call, so lines from an earlier call are not kept.
		out = new StringBuffer();
		exportMolecules(source);
		return new String(out);
	}

	/** Writes each structure as a SMILES line followed by its properties as name=value. */
	protected void exportMolecules(MDocSource mds) throws PluginException {
		for (MDocument doc = mds.read(); doc != null; doc = mds.read()) {
			Molecule mol = doc.getMolecule();
			// A newline goes only between structures, not before the first one.
			if (out.length() > 0) {
				out.append('\n');
			}
			out.append(mol.toFormat("smiles"));
			Iterator it = mol.getContainer().getProperties().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry)it.next();
				// Keys that are not strings, or that start with "cdk:" or "beldetia.", are left
				// out; the others follow the SMILES, each after the separator (a tab by default),
				// as in "CCO<tab>logP=0.5".
				if (e.getKey() instanceof String && !((String)e.getKey()).startsWith("cdk:")
						&& !((String)e.getKey()).startsWith("beldetia.")) {
					out.append(separator).append(e.getKey()).append('=').append(e.getValue());
				}
			}
		}
	}
}
