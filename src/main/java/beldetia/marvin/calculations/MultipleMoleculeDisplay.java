/*
 * Collects the result structures of a plugin and shows them with their labels. store reads every
 * document from the plugin's result source and appends the molecule to the inherited resultMolList
 * and its label to labels, so both lists grow together across repeated calls. getResultComponent
 * lays the collected molecules out in a scrollable grid of up to three columns.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the result structures of a plugin with their labels.
 */
public class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

	/**
	 * Parallel to resultMolList: the label at index i belongs to the molecule at index i.
	 */
	private final List labels = new ArrayList();

	/** Keeps every result structure of the current run with its label. */
	public void store() throws PluginException {
		PluginMDocSource source = getPlugin().getResultSource();
		int index = 0;
		// Reads until the source returns null.
		for (MDocument doc = source.read(); doc != null; doc = source.read()) {
			resultMolList.add(doc.getMolecule());
			// The label index restarts at 0 on each call.
			labels.add(source.getDocLabel(index++, doc));
		}
	}

	public Component getResultComponent() throws PluginException {
		if (resultMolList.isEmpty()) {
			return null;
		}
		// Zero rows lets the grid grow as needed: 2 structures give 2 columns, 7 give 3 columns
		// over 3 rows.
		JPanel panel = new JPanel(new GridLayout(0, Math.min(3, resultMolList.size())));
		for (int i = 0; i < resultMolList.size(); i++) {
			panel.add(new MolPanel((beldetia.struc.Molecule)resultMolList.get(i), (String)labels.get(i)));
		}
		return new JScrollPane(panel);
	}
}
