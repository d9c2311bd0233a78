/*
 * Tests hydrogen-bond donor and acceptor counts across pH, taken from the Interaction that
 * HBDAPlugin builds, and the Ionizer microspecies behind them. calcAcceptorDonorCount(pH) sets the
 * macrostate counts that the getters read afterwards. The plug-in's private "interaction" field is
 * read by reflection.
 */
package beldetia.calculations.pka;

import static org.junit.Assert.assertEquals;

import beldetia.calculations.Interaction;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.struc.Molecule;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;

public class IonizerTest {

	private static HBDAPlugin plugin(String smiles, String pH) throws Exception {
		HBDAPlugin plugin = new HBDAPlugin();
		Properties p = new Properties();
		// Without a pH property the plug-in keeps the input molecule as it is; with one, the major
		// microspecies at that pH takes its place (see the last test).
		if (pH != null) {
			p.setProperty("pH", pH);
		}
		plugin.setParameters(p);
		plugin.setMolecule(MolImporter.parseSmiles(smiles));
		return plugin;
	}

	private static Interaction interaction(HBDAPlugin plugin) throws Exception {
		Field f = HBDAPlugin.class.getDeclaredField("interaction");
		f.setAccessible(true);
		return (Interaction)f.get(plugin);
	}

	/** Donor site counts over pH 0 to 14 by 1, as HBDAPlugin.run collects its profile. */
	private static double[] donorProfile(String smiles) throws Exception {
		Interaction interaction = interaction(plugin(smiles, null));
		// 15 points cover pH 0 to 14. Adding 1 each step keeps the pH values exact integers, so
		// profile[i] is the count at pH i.
		double[] profile = new double[15];
		double pH = 0;
		for (int i = 0; i < profile.length; i++) {
			interaction.calcAcceptorDonorCount(pH);
			profile[i] = interaction.getDonorSiteCountOfMacroState();
			pH += 1;
		}
		return profile;
	}

	@Test
	public void donorProfileFollowsAcidAndBaseSites() throws Exception {
		double[] acid = donorProfile("CC(=O)O");
		// Acetic acid has 1 donor at pH 2 and 0 at pH 7; ethylamine has 3 donor sites at pH 7 as
		// the ammonium and about 2 at pH 12.
		assertEquals(1, acid[2], 0.01);
		assertEquals(0, acid[7], 0.01);
		double[] amine = donorProfile("CCN");
		assertEquals(3, amine[7], 0.01);
		assertEquals(2, amine[12], 0.05);
		// it changes only around the pKa values (4.75 and 10.6)
		assertEquals(acid[0], acid[2], 0.01);
		assertEquals(acid[8], acid[14], 0.01);
		assertEquals(amine[0], amine[8], 0.01);
	}

	@Test
	public void moleculeWithoutIonizableGroupHasTheSameCountsAtEveryPH() throws Exception {
		// Ethanol with an explicit hydrogen has 1 donor at every pH from 0 to 14.
		double[] ethanol = donorProfile("C([H])CO");
		for (int i = 0; i < ethanol.length; i++) {
			assertEquals(1, ethanol[i], 0);
		}
		Interaction interaction = interaction(plugin("C([H])CO", null));
		// Only the last call counts. Its acceptor list holds the single atom 3, the oxygen's index
		// in the input, which still includes the explicit hydrogen at index 1.
		interaction.calcAcceptorDonorCount(3);
		interaction.calcAcceptorDonorCount(9);
		assertEquals(2, interaction.getAcceptorSiteCountOfMacroState(), 0);
		assertEquals(3, interaction.getAcceptorAtomListOfMicrospecies()[0]);
		assertEquals(1, interaction.getAcceptorAtomListOfMicrospecies().length);
	}

	@Test
	public void eachMicrospeciesIsCountedOnItsOwnForTheCurrentMolecule() throws Exception {
		Interaction interaction = interaction(plugin("CC(=O)O", null));
		// At pH 4.75 the acid is half ionized, so the donor count is 0.5, and the per-atom list
		// gives 0.5 at atom 3, the hydroxyl oxygen.
		interaction.calcAcceptorDonorCount(4.75);
		assertEquals(0.5, interaction.getDonorAtomNumberOfMacroState(), 0.01);
		assertEquals(0.5, interaction.getDonorSiteCountListOfMacroState()[3], 0.01);
		// After a new molecule is set, the argument-free count is run before the pH count, and the
		// results then belong to ethylamine.
		interaction.setMolecule(MolImporter.parseSmiles("CCN"));
		interaction.calcAcceptorDonorCount();
		interaction.calcAcceptorDonorCount(7);
		assertEquals(3, interaction.getDonorSiteCountOfMacroState(), 0.01);
	}

	@Test
	public void microspeciesSumTo100AndKeepTheAtomOrder() throws Exception {
		Ionizer ionizer = new Ionizer();
		ionizer.setMolecule(MolImporter.parseSmiles("[H]OC(=O)CN"));
		// Two ionizable atoms give 4 = 2² microspecies. At each of pH 0, 3.5, 7, 10.5 and 14 their
		// percentages must add up to 100.
		ionizer.calculatepKa(0);
		assertEquals(2, ionizer.getIonizableAtomCount());
		assertEquals(4, ionizer.microSpecCount);
		for (double pH = 0; pH <= 14; pH += 3.5) {
			double sum = 0;
			double[] percents = ionizer.getMspH(pH);
			for (int i = 0; i < percents.length; i++) {
				sum += percents[i];
			}
			assertEquals(100, sum, 1e-9);
		}
		// Microspecies 3 is the zwitterion, written in the input's atom order.
		assertEquals("[O-]C(=O)C[NH3+]", ionizer.getMspHMolecule(3).toFormat("smiles"));
	}

	@Test
	public void majorMicrospeciesAtGivenPHIsTheInput() throws Exception {
		// At pH 7.4 the acetate becomes the input, without the explicit hydrogen. getAtomIndex
		// maps input indices onto it: the dropped hydrogen 0 gives -1, 1 gives 0, 4 gives 3, and
		// 5, beyond the five input atoms, gives -1.
		HBDAPlugin plugin = plugin("[H]OC(C)=O", "7.4");
		Molecule input = interaction(plugin).getMolecule();
		assertEquals("[O-]C(C)=O", input.toFormat("smiles"));
		assertEquals(-1, plugin.getAtomIndex(0));
		assertEquals(0, plugin.getAtomIndex(1));
		assertEquals(3, plugin.getAtomIndex(4));
		assertEquals(-1, plugin.getAtomIndex(5));
	}
}
