package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;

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
		display.store();
		Container grid = (Container)((JScrollPane)display.getResultComponent()).getViewport().getView();
		assertEquals(3, grid.getComponentCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(MolPanel.class, grid.getComponent(i).getClass());
		}
	}
}
