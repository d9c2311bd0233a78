/*
 * Runs the command-line Calculator and checks its output, messages and exit codes. Each call
 * captures both streams into the fields out and err. A last test checks the order in which
 * CalculatorPlugin.setMolecule calls its hooks.
 */
package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class CalculatorTest {

	private String out;
	private String err;

	private int run(String... args) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		// Both print streams flush automatically, so the buffers are complete when run returns;
		// trimming removes the final newline.
		int status = Calculator.run(args, new PrintStream(o, true), new PrintStream(e, true));
		out = o.toString().trim();
		err = e.toString().trim();
		return status;
	}

	@Test
	public void resonanceRunsEndToEnd() {
		// With mcontrib=false all 3 resonance structures are printed, and the input comes last.
		assertEquals(0, run("resonance", "mcontrib=false", "C=CC=C[O-]"));
		String[] lines = out.split("\n");
		assertEquals(3, lines.length);
		assertEquals("C=CC=C[O-]", lines[2]);
		assertEquals(0, run("resonance", "type=count", "symfilter=false", "CC(=O)[O-]"));
		assertEquals("2", out);
	}

	@Test
	public void licensedPluginsAreRefused() {
		assertEquals(1, run("hbda", "CCO"));
		assertEquals("HBDA Plugin is not licensed.", err);
		assertEquals(1, run("tautomers", "CC(C)=O"));
		assertTrue(err.endsWith("is not licensed."));
	}

	@Test
	public void argumentAndMoleculeErrorsGiveMessagesAndExitCodes() {
		// Exit code 1 covers molecule and argument errors: an R-group, an unknown type, or the
		// unclosed ring in "C1CC". Exit code 2 covers an unknown plug-in or a missing molecule.
		assertEquals(1, run("resonance", "*CC(=O)[O-]"));
		assertEquals("Calculation is not defined for molecules with R-groups.", err);
		assertEquals(1, run("resonance", "type=foo", "CCO"));
		assertEquals("Unknown type: foo", err);
		assertEquals(2, run("nosuch", "CCO"));
		assertEquals(2, run("resonance"));
		assertEquals(1, run("resonance", "C1CC"));
	}

	@Test
	public void setMoleculeChecksThenStandardizesThenSetsInput() throws Exception {
		// Each hook appends to this list, so its toString shows the calls in order.
		final List calls = new ArrayList();
		CalculatorPlugin plugin = new CalculatorPlugin() {
			public String getProductName() { return "test"; }
			public void setParameters(Properties p) { }
			public void checkMolecule(Molecule m) throws PluginException {
				calls.add("check");
				super.checkMolecule(m);
			}
			protected void setInputMolecule(Molecule m) {
				// Records whether setInputMolecule gets an aromatic bond 0.
				calls.add("input " + m.getContainer().getBond(0).isAromatic());
			}
			public boolean run() { return true; }
			public Object[] getResultTypes() { return new Object[0]; }
			public int getResultDomain(Object t) { return 0; }
			public int getResultCount(Object t) { return 0; }
			public Object getResult(Object t, int i) { return null; }
			public String getResultAsString(Object t, int i, Object r) { return ""; }
		};
		Molecule m = beldetia.formats.MolImporter.parseSmiles("C1=CC=CC=C1");
		// Bond 0 is made non-aromatic so the test can show that a standardized copy, aromatic
		// again, reaches setInputMolecule while m itself keeps the flag unset.
		m.getContainer().getBond(0).setIsAromatic(false);
		plugin.setMolecule(m);
		assertEquals("[check, input true]", calls.toString());
		assertTrue("the input is not changed", !m.getContainer().getBond(0).isAromatic());
		try {
			// An empty molecule fails in checkMolecule; the list shows setInputMolecule was not
			// called a second time.
			plugin.setMolecule(new Molecule());
			throw new AssertionError("empty molecule accepted");
		} catch (PluginException ex) {
			assertEquals("[check, input true, check]", calls.toString());
		}
	}
}
