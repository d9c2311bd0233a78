/*
 * Builds the result view for the H bond donor/acceptor calculation. Without the microspecies flag
 * it uses the inherited multi-molecule display; with it, it shows one result molecule above a
 * chart and a table of acceptor and/or donor counts against pH. The series are read from the
 * plugin's pH and count arrays, so the plugin must have run beforehand.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;

/**
 * Display component for the <code>HBDAPlugin</code>.
 * It is intended to be used only internally by
 * the <code>CalculatorPlugin</code> object.
 */
public class HBDAPluginDisplay extends CalculatorPluginDisplay {

	public synchronized void setPlugin(CalculatorPlugin plugin) {
		super.setPlugin(plugin);
	}

	public boolean isMultipleDisplay() {
		// The pH profile view holds exactly one molecule, so multiple display is offered only when
		// no profile is calculated.
		return !((HBDAPlugin)getPlugin()).isMsCalc();
	}

	public Component getResultComponent()
	throws PluginException {

		HBDAPlugin plugin = (HBDAPlugin)getPlugin();

		if (!plugin.isMsCalc()) {
			return super.getResultComponent();
		}

		// No result molecules yields no component rather than an empty view.
		if (resultMolList == null || resultMolList.isEmpty()) {
			return null;
		}

		// A single chart holds one profile, so a second molecule cannot be shown.
		if (resultMolList.size() > 1) {
			throw new PluginException("HBDA cannot display microspecies data for more molecules.");
		}

		ResultView resultView = createResultView("H Bond Donor/Acceptor",
				parent instanceof MolPanel ? (MolPanel)parent : null);

		Molecule mol = (Molecule)resultMolList.get(0);
		resultView.setTopMolViewer(mol, appendpHText(getPropertyText(mol)));
		resultView.setMenu();

		// If the chart module fails to load, the view is still built with the molecule but without
		// chart or table.
		MarvinModule module = (MarvinModule)MarvinModule.load("MChart", null);

		if (module != null) {

			int acceptorDonor = 0;
			Object[] resultTypes = plugin.getResultTypes();
			boolean msCalc = plugin.isMsCalc();
			// This builds a bitmask: 1 means acceptor, 2 means donor, 3 means both. The plain
			// "acc" and "don" types count as well as the "ms" types.
			for (int j = 0; j < resultTypes.length && msCalc; j++) {
				if ("acc".equalsIgnoreCase(resultTypes[j].toString()) || "msacc".equalsIgnoreCase(resultTypes[j].toString())) {
					acceptorDonor |= 1;
				} else if ("don".equalsIgnoreCase(resultTypes[j].toString()) || "msdon".equalsIgnoreCase(resultTypes[j].toString())) {
					acceptorDonor |= 2;
				}
			}
			// The pH values become the chart's sample labels and the table's first column.
			String[] sampleLabels = getLabels(plugin.getpHs());
			double[][] sampleValues = null;
			String[] legendLabels = null;
			Color[] colors = null;
			String columnsText = null;

			switch (acceptorDonor) {
			case 1:
				sampleValues = new double[1][];
				sampleValues[0] = plugin.getMsAcceptorCounts();
				colors = new Color[]{Color.red};
				legendLabels = new String[]{"Acc"};
				columnsText = "| pH| Acc";
				break;
			case 2:
				sampleValues = new double[1][];
				sampleValues[0] = plugin.getMsDonorCounts();
				colors = new Color[]{Color.blue};
				legendLabels = new String[]{"Don"};
				columnsText = "| pH| Don";
				break;
			case 3:
				// Donors come first in case 3, and the colors, legend labels and column header
				// follow the same order, so all four arrays must be kept aligned.
				sampleValues = new double[2][];
				sampleValues[0] = plugin.getMsDonorCounts();
				sampleValues[1] = plugin.getMsAcceptorCounts();
				colors = new Color[]{Color.blue, Color.red};
				legendLabels = new String[]{"Don", "Acc"};
				columnsText = "| pH| Don| Acc";
				break;
			}

			module.modfunc(new Object[] {"setSeriesColors", colors});
			module.modfunc(new Object[] {"setTitle", "H bond donor/acceptor sites"});
			module.modfunc(new Object[] {"setSampleLabels", sampleLabels});
			module.modfunc(new Object[] {"setSampleValues", sampleValues});
			module.modfunc(new Object[] {"setRange", new double[] {0., Double.NEGATIVE_INFINITY}});
			module.modfunc(new Object[] {"setLegendLabels", legendLabels});
			module.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(true)});

			resultView.setChart(module);
			resultView.setBottomTextArea(getTableText(columnsText, sampleLabels, sampleValues));

		} else {
			System.err.println("Could not load chart.jar.");
		}

		resultView.build();
		return resultView;
	}
}
