/*
 * Tests tautomer enumeration, canonical, standard and generic tautomers, and the dominant
 * distribution. The tests get the Tautomerization that TautomerizationPlugin builds from its
 * parameters and molecule, and call it directly. Enumerated tautomers are read by index through
 * getTCount and getTMolecule, and compared as exported SMILES. Private fields are reached by
 * reflection, so renaming "tautomerization" or "molecule" breaks these tests.
 */
package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.openscience.cdk.smarts.SmartsPattern;

/** The tautomer jobs behind the licence check, set up as TautomerizationPlugin sets them up. */
public class TautomerizationTest {

	/**
	 * Each parameter is a "key=value" string. The plug-in gets the properties first and the
	 * molecule second, and only then is its private Tautomerization read back.
	 */
	private static Tautomerization setUp(String smiles, String... params) throws Exception {
		TautomerizationPlugin plugin = new TautomerizationPlugin();
		Properties p = new Properties();
		for (int i = 0; i < params.length; i++) {
			// The limit of 2 keeps any further "=" inside the value. An entry without "=" leaves
			// kv with one element, and kv[1] throws ArrayIndexOutOfBoundsException.
			String[] kv = params[i].split("=", 2);
			p.setProperty(kv[0], kv[1]);
		}
		plugin.setParameters(p);
		plugin.setMolecule(MolImporter.parseSmiles(smiles));
		Field f = TautomerizationPlugin.class.getDeclaredField("tautomerization");
		f.setAccessible(true);
		return (Tautomerization)f.get(plugin);
	}

	/** The "all tautomers" branch of run(). */
	private static Tautomerization all(String smiles, String... params) throws Exception {
		Tautomerization t = setUp(smiles, params);
		// The five flags are reset before createDACouples, the order the branch follows, and the
		// tautomers are only read afterwards.
		t.resetTauTypeFlags(false, false, false, false, false);
		t.createDACouples();
		return t;
	}

	private static String smiles(Molecule m) throws Exception {
		return MolExporter.exportToFormat(m, "smiles");
	}

	private static String canonical(String smiles, String... params) throws Exception {
		return smiles(setUp(smiles, params).createCanonicTautomer());
	}

	@Test
	public void proteinInputIsForgottenAtTheNextMolecule() throws Exception {
		TautomerizationPlugin plugin = new TautomerizationPlugin();
		plugin.setParameters(new Properties());
		Molecule protein = MolImporter.parseSmiles("NCC(=O)O");
		protein.setProperty(MolImporter.PDB_PROPERTY, "true");
		plugin.setMolecule(protein);
		assertEquals("PDB format is not supported for tautomerization", plugin.getWarningMessage());
		plugin.setMolecule(MolImporter.parseSmiles("CC(C)=O"));
		assertEquals("", plugin.getWarningMessage());
	}

	@Test
	public void enumeratesTautomersWithTheInputLast() throws Exception {
		// For acetone the enol comes out at index 0 and the keto input at index 1, the last index;
		// but-1-ene has no tautomer, so its count is 1.
		Tautomerization t = all("CC(C)=O");
		assertEquals(2, t.getTCount());
		assertEquals("C=C(C)O", smiles(t.getTMolecule(0)));
		assertEquals("CC(C)=O", smiles(t.getTMolecule(1)));
		assertEquals("O=C1C=CC=CN1", smiles(all("Oc1ccccn1").getTMolecule(0)));
		assertEquals("OC1=CC=CC=N1", smiles(all("O=c1cccc[nH]1").getTMolecule(0)));
		assertEquals(1, all("CCC=C").getTCount());
		assertEquals(2, all("Cc1n[nH]cc1").getTCount());
	}

	@Test
	public void optionsLimitTheEnumeration() throws Exception {
		// Aromaticity is protected by default, so phenol yields only itself (1); lifting the
		// protection yields 3. The ester protection, the max cap, the path length, rational mode
		// and ring tautomers each change the count in the same way.
		assertEquals(1, all("Oc1ccccc1").getTCount());
		assertEquals(3, all("Oc1ccccc1", "protectaromaticity=false").getTCount());
		assertEquals(3, all("CS(=O)(=O)c1ccc(O)cc1", "protectaromaticity=false").getTCount());
		assertEquals(1, all("CC(=O)OC").getTCount());
		assertEquals(2, all("CC(=O)OC", "protectestergroups=false").getTCount());
		assertEquals(1, all("CC(C)=O", "max=1").getTCount());
		assertEquals(2, all("CC(=O)C=CC", "pathlength=2").getTCount());
		assertEquals(5, all("CC(=O)C=CC", "pathlength=4").getTCount());
		assertEquals(2, all("CC(=O)C=CC", "rational=true").getTCount());
		assertEquals(2, all("OCCCC=O").getTCount());
		assertEquals(3, all("OCCCC=O", "ring=true").getTCount());
	}

	@Test
	public void canonicalIsTheSameFromEveryTautomer() throws Exception {
		// Acetone and its enol both give "CC(C)=O", so the result does not depend on which
		// tautomer is the input.
		assertEquals("CC(C)=O", canonical("CC(C)=O"));
		assertEquals("CC(C)=O", canonical("C=C(C)O"));
		assertEquals(canonical("Oc1ccccn1"), canonical("O=c1cccc[nH]1"));
		assertEquals(canonical("CC(=O)CC(C)=O"), canonical("CC(O)=CC(C)=O"));
		Molecule result = setUp("Oc1ccccn1").createCanonicTautomer();
		// The canonical pyridone-type result holds bond 1 as non-aromatic.
		assertFalse(result.getContainer().getBond(1).isAromatic());
	}

	@Test
	public void standardAndGenericAndParentConserved() throws Exception {
		assertEquals("CC(C)=O", smiles(setUp("C=C(C)O").createStandardTautomer()));
		String generic = smiles(setUp("CC(C)=O").createGenericTautomer());
		assertEquals("[#6]-,=[#6](-[#6h3])-,=[#8]", generic);
		Tautomerization t = setUp("C=C(C)O");
		// With the parent conserved, createCanonicTautomer returns the very object held in the
		// private "molecule" field, which assertSame checks by identity.
		t.setParentOfCanonicalStructureConserved(true);
		Field f = Tautomerization.class.getDeclaredField("molecule");
		f.setAccessible(true);
		assertSame(f.get(t), t.createCanonicTautomer());
	}

	@Test
	public void dominantDistributionIsSortedAndSumsTo100() throws Exception {
		// The loop checks two rules: the percentages never rise with the index, and they add up to
		// 100 within 1e-9. Acetylacetone gives 5 tautomers.
		Tautomerization t = setUp("CC(=O)CC(C)=O");
		t.calcDominantTautomerDistribution();
		double sum = 0;
		for (int i = 0; i < t.getTCount(); i++) {
			sum += t.getTauDistribution(i);
			assertTrue(i == 0 || t.getTauDistribution(i) <= t.getTauDistribution(i - 1));
		}
		assertEquals(100, sum, 1e-9);
		assertEquals(5, t.getTCount());
		// With dominants=true acetamide keeps 2 tautomers, the amide first, and the second still
		// has more than 1 percent.
		Tautomerization dominants = setUp("CC(N)=O", "dominants=true");
		dominants.calcDominantTautomerDistribution();
		assertEquals(2, dominants.getTCount());
		assertEquals("CC(N)=O", smiles(dominants.getTMolecule(0)));
		assertTrue(dominants.getTauDistribution(1) > 1);
		t = setUp("CC(O)=C");
		t.calcDominantTautomerDistribution();
		assertEquals("CC(=O)C", smiles(t.getTMolecule(0)));
		t = setUp("Nc1ccccn1");
		t.calcDominantTautomerDistribution();
		assertEquals("NC1=CC=CC=N1", smiles(t.getTMolecule(0)));
	}

	@Test
	public void genericTautomerMatchesEveryTautomer() throws Exception {
		// The generic tautomer is exported as a SMARTS string with "-,=" bond choices. It must
		// match every enumerated tautomer of the same molecule.
		SmartsPattern generic = SmartsPattern.create(smiles(setUp("CC(=O)CC(C)=O").createGenericTautomer()));
		Tautomerization t = all("CC(=O)CC(C)=O");
		for (int i = 0; i < t.getTCount(); i++) {
			assertTrue(generic.matches(t.getTMolecule(i).getContainer()));
		}
	}

	@Test
	public void explicitHydrogensAndNeutralization() throws Exception {
		// The one explicit hydrogen of the input survives into the canonical tautomer.
		Molecule result = setUp("[H]OC1=CC=CC=N1").createCanonicTautomer();
		assertEquals(1, result.getExplicitHcount());
		Tautomerization t = setUp("CC[NH3+]");
		// Partial neutralization turns ethylammonium into ethylamine and acetate into acetic acid.
		// Without it, acetate stays charged.
		t.setPartialNeutralization(true);
		assertEquals("CCN", smiles(t.createCanonicTautomer()));
		t = setUp("CC(=O)[O-]");
		t.setPartialNeutralization(true);
		assertEquals("CC(=O)O", smiles(t.createCanonicTautomer()));
		assertEquals("CC(=O)[O-]", canonical("CC(=O)[O-]"));
		// At pH 7.4 the last tautomer, the one that stands for the input, is the carboxylate; with
		// considerpH=false it stays the neutral acid.
		t = all("CC(=O)O", "pH=7.4");
		assertEquals("CC(=O)[O-]", smiles(t.getTMolecule(t.getTCount() - 1)));
		t = all("CC(=O)O", "pH=7.4", "considerpH=false");
		assertEquals("CC(=O)O", smiles(t.getTMolecule(t.getTCount() - 1)));
	}

	@Test
	public void inconsistentStructureIsReported() throws Exception {
		// The second carbon has six neighbours. This sets the critical error flag, and the count
		// is 1.
		Tautomerization t = all("CC(C)(C)(C)(C)C");
		assertTrue(t.getCriticalErrorFlag());
		assertEquals(1, t.getTCount());
	}

	@Test
	public void chargedTautomerScoresAgreeBetweenCanonicalAndSingleScoring() throws Exception {
		Molecule m = MolImporter.parseSmiles("C[n+]1ccc(cc1)CC=O");
		// The molecule is aromatized before the canonical run. Each enumerated tautomer is then
		// scored on its own by a new CanonicTautomer, and its charge score must equal the one the
		// full run stored at the same index.
		m.aromatize(2);
		CanonicTautomer ct = new CanonicTautomer();
		ct.setMolecule(m);
		ct.calcCanonicalTautomer();
		for (int i = 0; i < ct.tautomerCount; i++) {
			CanonicTautomer single = new CanonicTautomer();
			single.calcTautomerScore(ct.tautomerization.getTMolecule(i));
			assertEquals(single.chargeScores[0], ct.chargeScores[i], 1e-9);
		}
	}

	@Test
	public void stereoIsProtectedOrDropped() throws Exception {
		// Protecting tetrahedral centres stops the enumeration at 2 tautomers, with or without a
		// labelled centre. Protecting only labelled centres lets the unlabelled one tautomerize,
		// giving 3.
		assertEquals(2, all("C[C@@H](CC)C(C)=O", "protectalltetrahedralcenters=true").getTCount());
		assertEquals(2, all("CC(CC)C(C)=O", "protectalltetrahedralcenters=true").getTCount());
		assertEquals(3, all("CC(CC)C(C)=O", "protectlabeledtetrahedralcenters=true").getTCount());
		// Without protection the tautomer that moves the hydrogen off the stereocentre (index 0)
		// loses the @@ label, and the tautomer that keeps the centre (index 1) keeps it.
		Tautomerization t = all("C[C@@H](CC)C(C)=O");
		assertEquals("CC(CC)=C(C)O", smiles(t.getTMolecule(0)));
		assertEquals("C[C@@H](CC)C(=C)O", smiles(t.getTMolecule(1)));
		assertEquals(2, all("C/C=C/C(C)=O", "protectdoublebondstereo=true").getTCount());
		t = all("C/C=C/C(C)=O");
		assertEquals(5, t.getTCount());
		// A tautomer that shifts the C=C bond cannot keep the input's E geometry. The new double
		// bond between atoms 2 and 3 is marked E_OR_Z.
		org.openscience.cdk.interfaces.IAtomContainer first = t.getTMolecule(0).getContainer();
		assertEquals("C=CC=C(C)O", smiles(t.getTMolecule(0)));
		assertEquals(org.openscience.cdk.interfaces.IBond.Stereo.E_OR_Z,
				first.getBond(first.getAtom(2), first.getAtom(3)).getStereo());
	}
}
