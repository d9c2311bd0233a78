package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Result window content of a calculator plugin.
 */
public class CalculatorPluginDisplay {

	/** The component the display is shown in, if any. */
	protected Component parent = null;
	/** The stored result molecules. */
	protected List resultMolList = new ArrayList();

	private CalculatorPlugin plugin;

	public void setPlugin(CalculatorPlugin plugin) {
		this.plugin = plugin;
	}

	public CalculatorPlugin getPlugin() {
		return plugin;
	}

	/** The displays read their settings from the plugin; the parameters add none. */
	public void setParameters(Properties params) {
	}

	/** Keeps the result molecule of the current run. */
	public void store() throws PluginException {
		// One molecule is appended per run and nothing is removed. A plugin without a result
		// molecule throws here.
		resultMolList.add(plugin.getResultMolecule());
	}

	/** True when the results of all molecules are shown in one window. */
	public boolean isMultipleDisplay() {
		return true;
	}

	/** The stored molecules with their labels and result properties. */
	public Component getResultComponent() throws PluginException {
		if (resultMolList.isEmpty()) {
			// Null means nothing was stored, so there is no result component.
			return null;
		}
		// Three columns at most, with rows added as needed: 5 molecules give 3 columns and 2 rows,
		// and 2 give 2 columns. The emptiness check above keeps the column count from being 0,
		// which GridLayout rejects when rows are also 0.
		JPanel panel = new JPanel(new GridLayout(0, Math.min(3, resultMolList.size())));
		for (int i = 0; i < resultMolList.size(); i++) {
			Molecule mol = (Molecule)resultMolList.get(i);
			panel.add(new MolPanel(mol, appendpHText(getPropertyText(mol))));
		}
		return panel;
	}

	protected ResultView createResultView(String title, MolPanel viewer) {
		return new ResultView(title);
	}

	/** The text with the pH of the calculation, when one was given. */
	protected String appendpHText(String text) {
		if (plugin instanceof MajorMicrospeciesAccessorPlugin) {
			double pH = ((MajorMicrospeciesAccessorPlugin)plugin).getpH();
			// A NaN pH means none was given, and then no pH line is added.
			if (!Double.isNaN(pH)) {
				// The newline is added only when there is text before it.
				return text + (text.length() > 0 ? "\n" : "") + "pH: " + plugin.format(pH);
			}
		}
		return text;
	}

	/** One line per result type stored as a molecule property. */
	protected String getPropertyText(Molecule mol) {
		StringBuffer buf = new StringBuffer();
		Object[] types = plugin.getResultTypes();
		for (int i = 0; i < types.length; i++) {
			// The property is looked up by the type's toString, while the line is labelled with
			// getTypeString.
			String value = mol.getProperty(types[i].toString());
			if (value != null) {
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(plugin.getTypeString(types[i])).append(": ").append(value);
			}
		}
		return new String(buf);
	}

	protected String[] getLabels(double[] values) {
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			labels[i] = plugin.format(values[i]);
		}
		return labels;
	}

	/** A table: the column header, then one row per label with its values. */
	protected String getTableText(String columns, String[] labels, double[][] values) {
		StringBuffer buf = new StringBuffer(columns);
		for (int i = 0; i < labels.length; i++) {
			buf.append("\n| ").append(labels[i]);
			for (int s = 0; values != null && s < values.length; s++) {
				buf.append("| ").append(plugin.format(values[s][i]));
			}
		}
		return new String(buf);
	}

	/** The progress monitor of the calculation, null for none. */
	public MProgressMonitor getProgressMonitor(Component parent) {
		// No monitor by default.
		return null;
	}

	public String getTitle() {
		return plugin.getProductName();
	}
}
