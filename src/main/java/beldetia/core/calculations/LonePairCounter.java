package beldetia.core.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Lone pairs and valence electrons of the atoms. An aromatic bond counts as 1.5.
 */
public class LonePairCounter {

	private Molecule molecule;
	private int[] lonePairs;
	private int[] electrons;

	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}

	public void calcLonePairCount() {
		int n = molecule.getAtomCount();
		lonePairs = new int[n];
		electrons = new int[n];
		for (int i = 0; i < n; i++) {
			MolAtom atom = molecule.getAtom(i);
			double bonds = atom.getImplicitHcount();
			for (int j = 0; j < atom.getBondCount(); j++) {
				MolBond bond = atom.getBond(j);
				// An aromatic bond (type 4) counts 1.5; any type below 1 counts as a single bond.
				bonds += bond.getType() == 4 ? 1.5 : Math.max(1, bond.getType());
			}
			int group = Tautomerization.getGroupNumber(atom.getAtno());
			// ceil rounds aromatic halves up. Pyridine N: 5 - 3 = 2 free electrons, so 1 pair.
			// Pyrrole N: 5 - 4 = 1, so 0 pairs. Hydrogen and a negative free count get none.
			int free = atom.getAtno() == 1 ? 0 : group - atom.getCharge() - atom.getRadicalCount() - (int)Math.ceil(bonds);
			lonePairs[i] = free > 0 ? free / 2 : 0;
			// Two aromatic bonds give 3 bond orders, so 6 electrons before lone pairs.
			electrons[i] = (int)Math.round(2 * bonds) + 2 * lonePairs[i];
		}
	}

	/** Lone pairs of each atom, as int[]. */
	public Object getLonePairCount(Molecule molecule) {
		// Replaces the molecule set earlier; the result is the lonePairs array itself.
		setMolecule(molecule);
		calcLonePairCount();
		return lonePairs;
	}

	/** Valence electrons around each atom: 2 per bond order, hydrogens included, and 2 per lone pair. */
	public int[] getAllEC() {
		// Null until calcLonePairCount has run.
		return electrons;
	}
}
