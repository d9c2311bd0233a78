/*
 * Builds the Swing result views for the resonance and HBDA plug-ins and checks their component
 * trees and text. Profile data are collected through the plug-in's Interaction and written into
 * private plug-in fields by reflection, so the display stores them without a licensed run().
 * Single-molecule HBDA views are checked for atom labels and label colour.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;

import java.awt.Container;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.junit.Test;

public class DisplayTest {

	@Test
	public void multipleMoleculeDisplayShowsOnePicturePerStructure() throws Exception {
		ResonancePlugin plugin = new ResonancePlugin();
		Properties p = new Properties();
		p.setProperty("mcontrib", "false");
		plugin.setParameters(p);
		ResonancePluginDisplay display = new ResonancePluginDisplay();
		display.setPlugin(plugin);
		display.setParameters(p);
		plugin.setMolecule(MolImporter.parseSmiles("C=CC=C[O-]"));
		plugin.run();
		// The structures are joined with "\n", the input last.
		assertEquals("[CH2-]C=CC=O\nC=C[CH-]C=O\nC=CC=C[O-]", plugin.getResultAsString("structures", 0, plugin.getResult("structures", 0)));
		display.store();
		// The result is a scroll pane whose view is a grid with one MolPanel for each of the 3
		// structures.
		Container grid = (Container)((JScrollPane)display.getResultComponent()).getViewport().getView();
		assertEquals(3, grid.getComponentCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(MolPanel.class, grid.getComponent(i).getClass());
		}
	}

	/**
	 * Sets a declared field of o's own class only; a field inherited from a superclass is not
	 * found and throws NoSuchFieldException.
	 */
	private static void set(Object o, String name, Object value) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The pH profile view of acetic acid at pH 0, 7 and 14, collected as run() does behind the licence check. */
	private static Container profileView(String types) throws Exception {
		HBDAPlugin plugin = new HBDAPlugin();
		Properties p = HBDAPluginTest.defaults(types, "step=7");
		plugin.setParameters(p);
		plugin.setMolecule(MolImporter.parseSmiles("CC(=O)O"));
		beldetia.calculations.Interaction interaction = HBDAPluginTest.interaction(plugin);
		double[] acc = new double[3];
		double[] don = new double[3];
		for (int i = 0; i < 3; i++) {
			// The pH points are 0, 7 and 14, the same values written into "pHs" below, so each
			// count sits at its own pH.
			interaction.calcAcceptorDonorCount(7 * i);
			acc[i] = interaction.getAcceptorSiteCountOfMacroState();
			don[i] = interaction.getDonorSiteCountOfMacroState();
		}
		interaction.calcAcceptorDonorCount();
		set(plugin, "pHs", new double[]{0, 7, 14});
		set(plugin, "msAcceptorCounts", acc);
		set(plugin, "msDonorCounts", don);
		HBDAPluginDisplay display = new HBDAPluginDisplay();
		display.setPlugin(plugin);
		display.setParameters(p);
		// Profile types give a single display, not one per molecule.
		assertEquals(false, display.isMultipleDisplay());
		display.store();
		return (Container)display.getResultComponent();
	}

	private static String tableText(Container view) {
		// Component 1 of the view is a split pane: the molecule and the chart on top, a scroll
		// pane with the table's text area below.
		javax.swing.JSplitPane split = (javax.swing.JSplitPane)view.getComponent(1);
		return ((javax.swing.JTextArea)((JScrollPane)split.getBottomComponent()).getViewport().getView()).getText();
	}

	@Test
	public void profileViewJoinsMoleculeChartAndTable() throws Exception {
		Container view = profileView("type=acc,don,msacc,msdon");
		assertEquals(beldetia.marvin.plugin.gui.ResultView.class, view.getClass());
		javax.swing.JSplitPane split = (javax.swing.JSplitPane)view.getComponent(1);
		Container top = (Container)split.getTopComponent();
		assertEquals(MolPanel.class, top.getComponent(0).getClass());
		assertEquals(org.jfree.chart.ChartPanel.class, top.getComponent(1).getClass());
		// The table lists Don before Acc and rounds to precision 2. Acetic acid gives 1 donor and
		// 2 acceptors at pH 0, 0.01 and 4.98 at pH 7, and 0 and 5 at pH 14.
		assertEquals("| pH| Don| Acc\n| 0| 1| 2\n| 7| 0.01| 4.98\n| 14| 0| 5", tableText(view));
	}

	@Test
	public void profileOfOneTypeShowsItsColumn() throws Exception {
		assertEquals("| pH| Don\n| 0| 1\n| 7| 0.01\n| 14| 0", tableText(profileView("type=msdon")));
	}

	/** The per-atom HBDA view of the plug-in's molecule. */
	private static Container perAtomView(HBDAPlugin plugin) throws Exception {
		// Per-atom counts are computed before the display is set up; without profile types the
		// display reports itself as a multiple display.
		HBDAPluginTest.interaction(plugin).calcAcceptorDonorCount();
		HBDAPluginDisplay display = new HBDAPluginDisplay();
		display.setPlugin(plugin);
		assertEquals(true, display.isMultipleDisplay());
		display.store();
		return (Container)display.getResultComponent();
	}

	@Test
	public void singleMoleculeViewCarriesTheAtomLabels() throws Exception {
		HBDAPlugin plugin = HBDAPluginTest.plugin("CCO");
		Container view = perAtomView(plugin);
		assertEquals(1, view.getComponentCount());
		assertEquals(MolPanel.class, view.getComponent(0).getClass());
		// Atom 2, the oxygen of ethanol, is both donor and acceptor, so its label is "D|A".
		assertEquals("D|A", plugin.getDisplayMolecule().getAtom(2).getExtraLabel());
	}

	@Test
	public void acceptorIsDrawnInItsLabelColour() throws Exception {
		MolPanel panel = (MolPanel)perAtomView(HBDAPluginTest.plugin("OC(=O)c1ccccc1O")).getComponent(0);
		// The image is read from the JLabel inside the panel. The loop counts only opaque pure-red
		// pixels (0xFFFF0000), the colour the HBDA test finds on acceptor labels, so at least one
		// label must be drawn in it.
		java.awt.image.BufferedImage img = (java.awt.image.BufferedImage)((javax.swing.ImageIcon)((javax.swing.JLabel)panel.getComponent(0)).getIcon()).getImage();
		int red = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				red += img.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
			}
		}
		assertTrue(red > 0);
	}
}
