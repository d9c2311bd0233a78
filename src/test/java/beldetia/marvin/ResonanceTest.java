/*
 * Checks the resonance plug-in through Calculator.run, output line by line, and once directly for
 * 2D coordinates. By default only major contributors are printed; mcontrib=false prints every
 * structure, with the input last.
 */
package beldetia.marvin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.ResonancePlugin;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.vecmath.Point2d;

import org.junit.Test;

/** Resonance rules, from the start. */
public class ResonanceTest {

	private static String[] lines(String... args) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Every run here must exit with 0; the error stream goes to a buffer that is thrown away.
		assertEquals(0, Calculator.run(args, new PrintStream(o, true), new PrintStream(new ByteArrayOutputStream())));
		return o.toString().trim().split("\n");
	}

	@Test
	public void majorContributorsByDefault() {
		assertArrayEquals(new String[]{"CC(=O)[O-]"}, lines("resonance", "CC(=O)[O-]"));
		assertArrayEquals(new String[]{"C=CC=C[O-]"}, lines("resonance", "C=CC=C[O-]"));
		assertArrayEquals(new String[]{"CC(N)=O"}, lines("resonance", "CC(N)=O"));
		assertArrayEquals(new String[]{"CC(=[NH2+])[O-]", "CC(N)=O"}, lines("resonance", "mcontrib=false", "CC(N)=O"));
	}

	@Test
	public void typeCanonicalAndSingleFragment() {
		// With type=count,structure the output is the single line "3".
		assertArrayEquals(new String[]{"3"}, lines("resonance", "type=count,structure", "mcontrib=false", "C=CC=C[O-]"));
		assertArrayEquals(new String[]{"C=CC=C[O-]"}, lines("resonance", "canonical=true", "C=CC=C[O-]"));
		// single=true drops the sodium counter-ion fragment; without it the salt is printed as
		// given.
		assertArrayEquals(new String[]{"CC(=O)[O-]"}, lines("resonance", "single=true", "CC(=O)[O-].[Na+]"));
		assertArrayEquals(new String[]{"CC(=O)[O-].[Na+]"}, lines("resonance", "CC(=O)[O-].[Na+]"));
	}

	@Test
	public void canonicalFormOfAnEnolateHasTheChargeOnOxygen() {
		// The canonical form of the carbanion puts the charge on oxygen, and the charged push-pull
		// form is written as its neutral partner.
		assertArrayEquals(new String[]{"C=C[O-]"}, lines("resonance", "canonical=true", "[CH2-]C=O"));
		assertArrayEquals(new String[]{"CN(C)C=CC=O"}, lines("resonance", "canonical=true", "C[N+](C)=CC=C[O-]"));
	}

	@Test
	public void counterIonLeavesTheCanonicalFormAsItIs() {
		// A cation that could be neutralized is left charged, with or without a chloride
		// counter-ion.
		assertArrayEquals(new String[]{"C[N+](C)=CC=CN"}, lines("resonance", "canonical=true", "C[N+](C)=CC=CN"));
		assertArrayEquals(new String[]{"C[N+](C)=CC=CN.[Cl-]"}, lines("resonance", "canonical=true", "C[N+](C)=CC=CN.[Cl-]"));
	}

	@Test
	public void coordinatesOfUnchangedAtomsAreKept() throws Exception {
		Molecule mol = MolImporter.parseSmiles("CCCC=CC=C[O-]");
		// The input gets 2D coordinates first. setCleanResultStructures is set after run(), and
		// atom 0, which takes no part in the resonance, keeps its exact position in all 3
		// structures.
		mol.clean(2, null);
		Point2d first = mol.getContainer().getAtom(0).getPoint2d();
		ResonancePlugin plugin = new ResonancePlugin();
		Properties p = new Properties();
		p.setProperty("mcontrib", "false");
		plugin.setParameters(p);
		plugin.setMolecule(mol);
		plugin.run();
		plugin.setCleanResultStructures(true);
		assertEquals(3, plugin.getStructureCount());
		for (int i = 0; i < 3; i++) {
			Point2d p0 = plugin.getStructure(i).getContainer().getAtom(0).getPoint2d();
			assertEquals(first.x, p0.x, 1e-9);
			assertEquals(first.y, p0.y, 1e-9);
		}
	}
}
