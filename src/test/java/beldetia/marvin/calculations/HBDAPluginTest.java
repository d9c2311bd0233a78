/*
 * Tests HBDAPlugin's parameter parsing, per-atom and total counts, result molecule labels and
 * output header. The static helpers are also used by DisplayTest. Counts are valid only after
 * calcAcceptorDonorCount has run on the plug-in's own Interaction, which is reached by reflection.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.calculations.Interaction;
import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

/** The HBDA job behind the licence check: the plug-in's own Interaction, as run() calls it. */
public class HBDAPluginTest {

	/**
	 * The defaults give a pH range of 0 to 14 in steps of 0.5, with precision 2. Each extra
	 * "key=value" is split at the first "=" and can override any of them.
	 */
	static Properties defaults(String... extra) {
		Properties p = new Properties();
		p.setProperty("lower", "0");
		p.setProperty("upper", "14");
		p.setProperty("step", "0.5");
		p.setProperty("precision", "2");
		for (int i = 0; i < extra.length; i++) {
			String[] kv = extra[i].split("=", 2);
			p.setProperty(kv[0], kv[1]);
		}
		return p;
	}

	static HBDAPlugin plugin(String smiles, String... params) throws Exception {
		HBDAPlugin plugin = new HBDAPlugin();
		plugin.setParameters(defaults(params));
		plugin.setMolecule(MolImporter.parseSmiles(smiles));
		return plugin;
	}

	static Interaction interaction(HBDAPlugin plugin) throws Exception {
		Field f = HBDAPlugin.class.getDeclaredField("interaction");
		f.setAccessible(true);
		return (Interaction)f.get(plugin);
	}

	/** {donor sites, acceptor sites, donor atoms, acceptor atoms} as HBDAPlugin reads them. */
	static int[] counts(String smiles, String... params) throws Exception {
		HBDAPlugin plugin = plugin(smiles, params);
		interaction(plugin).calcAcceptorDonorCount();
		return new int[]{plugin.getDonorCount(), plugin.getAcceptorCount(), plugin.getDonorAtomCount(),
				plugin.getAcceptorAtomCount()};
	}

	@Test
	public void countsDonorAndAcceptorSites() throws Exception {
		// Ethanol gives 1 donor site, 2 acceptor sites, 1 donor atom and 1 acceptor atom.
		// Pyridine's nitrogen only accepts, and pyrrole's NH only donates.
		assertArrayEquals(new int[]{1, 2, 1, 1}, counts("CCO"));
		assertArrayEquals(new int[]{0, 1, 0, 1}, counts("c1ccncc1"));
		assertArrayEquals(new int[]{1, 0, 1, 0}, counts("c1cc[nH]c1"));
	}

	@Test
	public void amideNitrogenAndEsterOxygenAreNoAcceptors() throws Exception {
		HBDAPlugin amide = plugin("CC(N)=O");
		interaction(amide).calcAcceptorDonorCount();
		// The amide NH₂ gives 2 donor sites. Its nitrogen (index 2) counts 0 as an acceptor, and
		// the carbonyl oxygen (index 3) counts 1. In the ester, only the carbonyl oxygen remains
		// an acceptor.
		assertEquals(2, amide.getDonorCount());
		assertEquals(0, amide.getAcceptorCount(2));
		assertEquals(1, amide.getAcceptorCount(3));
		HBDAPlugin ester = plugin("CC(=O)OC");
		interaction(ester).calcAcceptorDonorCount();
		assertEquals(0, ester.getAcceptorCount(3));
		assertEquals(1, ester.getAcceptorAtomCount());
	}

	@Test
	public void sulfurAndHalogensCountOnlyWhenNotExcluded() throws Exception {
		// Sulfur and halogens are excluded by default. Once allowed, the thiol sulfur gives 2
		// acceptor sites and the chlorine gives 3.
		assertEquals(0, counts("CCS")[1]);
		assertEquals(2, counts("CCS", "excludesulfur=false")[1]);
		assertEquals(0, counts("CCCl")[1]);
		assertEquals(3, counts("CCCl", "excludehalogens=false")[1]);
	}

	@Test
	public void perAtomCountsStandAtInputIndicesWithExplicitHydrogens() throws Exception {
		// Per-atom counts use the input indices: the explicit hydrogen at 0 gets nothing, and the
		// oxygen at 1 gets both roles.
		HBDAPlugin plugin = plugin("[H]OCC");
		interaction(plugin).calcAcceptorDonorCount();
		assertEquals(0, plugin.getDonorCount(0));
		assertEquals(1, plugin.getDonorCount(1));
		assertEquals(1, plugin.getAcceptorCount(1));
		assertEquals("D|A", plugin.getResultMolecule().getAtom(1).getExtraLabel());
	}

	@Test
	public void resultMoleculeLabelsDisplayAtomsAtAGivenPH() throws Exception {
		// At pH 7.4 both oxygens of the acetate carry the acceptor label "A", drawn in red
		// (0xFF0000).
		HBDAPlugin plugin = plugin("[H]OC(C)=O", "pH=7.4");
		interaction(plugin).calcAcceptorDonorCount();
		beldetia.struc.Molecule mol = plugin.getResultMolecule();
		assertEquals("A", mol.getAtom(1).getExtraLabel());
		assertEquals("A", mol.getAtom(4).getExtraLabel());
		assertEquals(0xFF0000, mol.getAtom(4).getExtraLabelColor());
		// A count type is stored on the result molecule as a string property named after the type.
		HBDAPlugin counts = plugin("CCO", "type=donsitecount");
		interaction(counts).calcAcceptorDonorCount();
		assertEquals("1", counts.getResultMolecule().getProperty("donsitecount"));
	}

	@Test
	public void inconsistentStructureIsACriticalError() throws Exception {
		// The error message stays empty until the count has run and set the critical error flag.
		HBDAPlugin plugin = plugin("CC(C)(C)(C)(C)C");
		assertEquals("", plugin.getErrorMessage());
		interaction(plugin).calcAcceptorDonorCount();
		assertTrue(interaction(plugin).getCriticalErrorFlag());
		assertEquals("Inconsistent molecular structure.", plugin.getErrorMessage());
	}

	@Test
	public void parametersChooseTypesAndRange() throws Exception {
		HBDAPlugin plugin = new HBDAPlugin();
		// accAll expands to acc, acceptorcount, accsitecount and msacc, and donor becomes don. A
		// ms type alone also turns on isMsCalc.
		plugin.setParameters(defaults("type=accAll,donor", "mscalc=true"));
		assertEquals("[acc, acceptorcount, accsitecount, msacc, don]", java.util.Arrays.asList(plugin.getResultTypes()).toString());
		plugin.setParameters(defaults("type=msdon"));
		assertTrue(plugin.isMsCalc());
		try {
			// A zero step and an unknown type are both refused by setParameters with a
			// PluginException.
			plugin.setParameters(defaults("type=msdon", "step=0"));
			fail("zero step accepted");
		} catch (PluginException ex) {
			assertEquals("Step size is zero.", ex.getMessage());
		}
		try {
			plugin.setParameters(defaults("type=nosuch"));
			fail("unknown type accepted");
		} catch (PluginException ex) {
			assertEquals("Unknown type: nosuch", ex.getMessage());
		}
		try {
			// The R-group check runs inside setMolecule, so plugin() itself throws.
			plugin("*CO");
			fail("R-group accepted");
		} catch (PluginException ex) {
			assertEquals("Calculation result is not defined for molecules with R-groups.", ex.getMessage());
		}
	}

	@Test
	public void headerHasOneColumnPerPHPoint() throws Exception {
		HBDAPlugin plugin = new HBDAPlugin();
		// The header names the first type, acc (msdon adds no name), then one column per pH point:
		// 1, 1.5 and 2. Once a single pH is given, the header holds just that one point.
		Properties params = defaults("type=acc,msdon", "lower=1", "upper=2");
		plugin.setParameters(params);
		HBDAPluginOutput output = new HBDAPluginOutput();
		output.setPlugin(plugin);
		output.setParameters(params);
		assertEquals("acc\tpH=1\tpH=1.5\tpH=2", output.getHeader());
		params = defaults("type=donsitecount,msacc", "pH=7.4");
		plugin.setParameters(params);
		output.setParameters(params);
		assertEquals("donsitecount\tpH=7.4", output.getHeader());
	}

	@Test
	public void reversedRangeAndNegativeStepGiveTheSameHeader() throws Exception {
		HBDAPluginOutput output = new HBDAPluginOutput();
		output.setPlugin(plugin("CC(=O)O", "type=msdon"));
		// lower=4 with upper=2, and a step of -1, both give the ascending points 2, 3 and 4, so
		// neither the order of the bounds nor the sign of the step matters.
		output.setParameters(defaults("type=msdon", "lower=4", "upper=2", "step=1"));
		assertEquals("pH=2\tpH=3\tpH=4", output.getHeader());
		output.setParameters(defaults("type=msdon", "lower=2", "upper=4", "step=-1"));
		assertEquals("pH=2\tpH=3\tpH=4", output.getHeader());
	}
}
