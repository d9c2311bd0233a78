/*
 * Unit tests that parse SMILES through a shared helper and check how molecules are tabulated,
 * aromatized, split into fragments, stripped of explicit hydrogens and written back to SMILES.
 */
package beldetia.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.ResonancePlugin;

import org.junit.Test;

public class MoleculeTest {

	private static Molecule mol(String smiles) throws Exception {
		return MolImporter.parseSmiles(smiles);
	}

	@Test
	public void chtabGivesImplicitHydrogensFreshIndicesAtOrAboveAtomCount() throws Exception {
		// For "CO" there are two heavy atoms, so carbon's three implicit hydrogens get indices 2,
		// 3 and 4, and oxygen's one hydrogen gets index 5.
		int[][] tab = mol("CO").createCHtab();
		assertArrayEquals(new int[]{1, 2, 3, 4}, tab[0]);
		assertArrayEquals(new int[]{0, 5}, tab[1]);
	}

	@Test
	public void aromatizeGivesCode4AndDearomatizeRestoresKekule() throws Exception {
		Molecule m = mol("C1=CC=CC=C1C");
		m.aromatize(2);
		// Ring bonds become type 4, while the exocyclic methyl bond stays single.
		assertEquals(4, m.getAtom(0).getBondTo(m.getAtom(1)).getType());
		assertEquals(1, m.getAtom(5).getBondTo(m.getAtom(6)).getType());
		m.dearomatize();
		int sum = 0;
		for (int i = 0; i < 6; i++) {
			sum += m.getAtom(i).getBondTo(m.getAtom((i + 1) % 6)).getType();
		}
		// A Kekulé ring has three single and three double bonds, so the six bond types sum to 9.
		assertEquals(9, sum);
	}

	@Test
	public void fragmentsAreFoundAndFusedBack() throws Exception {
		Molecule m = mol("CCO.[Na+]");
		MoleculeGraph[] frags = m.findFrags(Molecule.class, 1);
		assertEquals(2, m.getFragCount(1));
		assertEquals(3, frags[0].getAtomCount());
		assertTrue(frags[0] instanceof Molecule);
		m.clear();
		m.fuse(frags[1]);
		assertEquals(1, m.getAtomCount());
	}

	@Test
	public void hydrogenizeKeepsHeavyAtomsFindableAndCountsHydrogens() throws Exception {
		// Atoms are parsed as H, O, C, H, C; the heavy-atom references are kept before hydrogen
		// removal reindexes the molecule.
		Molecule m = mol("[H]OC([H])C");
		MolAtom[] atoms = m.getAtomArray();
		Hydrogenize.convertExplicitHToImplicit(m, 8191);
		assertEquals(3, m.getAtomCount());
		assertTrue(m.indexOf(atoms[0]) < 0);
		assertEquals(0, m.indexOf(atoms[1]));
		assertEquals(1, m.getAtom(m.indexOf(atoms[1])).getImplicitHcount());
		// The carbon has one implicit hydrogen already, plus one from its removed explicit
		// hydrogen.
		assertEquals(2, m.getAtom(m.indexOf(atoms[2])).getImplicitHcount());
	}

	@Test
	public void smilesKeepStereoAndChargesAndNitroIsChargeSeparated() throws Exception {
		assertEquals("C[C@H](N)C(=O)O", mol("C[C@H](N)C(=O)O").toFormat("smiles"));
		assertEquals("C[N+](=O)[O-]", mol("C[N+](=O)[O-]").toFormat("smiles"));
		// The nitro group is written in its pentavalent form so that standardization has to
		// rewrite it.
		Molecule nitro = mol("CN(=O)=O");
		new ResonancePlugin().standardizeIonicGroups(nitro);
		assertEquals("C[N+](=O)[O-]", nitro.toFormat("smiles"));
	}
}
