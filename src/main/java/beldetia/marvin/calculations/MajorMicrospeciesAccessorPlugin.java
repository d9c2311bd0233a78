package beldetia.marvin.calculations;

import beldetia.calculations.pka.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base of plugins that calculate on the major microspecies at the pH given as "pH"; the results
 * are shown on the standardized input (the display molecule).
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin {

	private double pH = Double.NaN;
	private Molecule displayMolecule = null;
	/** Display atom index to input atom index; null when they are the same. */
	private int[] atomIndexMap = null;

	public void setParameters(Properties params) throws PluginException {
		String value = params.getProperty("pH");
		// A missing or empty value gives NaN, meaning no ionization. Text that is not a number
		// throws NumberFormatException.
		pH = value == null || value.length() == 0 ? Double.NaN : Double.parseDouble(value);
	}

	protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
		Molecule standardized = super.createStandardizedMolecule(mol);
		displayMolecule = standardized;
		atomIndexMap = null;
		// Without a pH the standardized molecule is both calculated and displayed, and the index
		// map stays null.
		if (Double.isNaN(pH)) {
			return standardized;
		}
		// the ionizer strips the hydrogens of the copy in place, keeping the other atoms
		Molecule copy = standardized.cloneMoleculeWithDocument();
		// Atoms are taken before the ionizer strips hydrogens, so indexOf afterwards gives each
		// atom's new index. Removed hydrogens have no input index.
		MolAtom[] atoms = copy.getAtomArray();
		Ionizer ionizer = new Ionizer();
		ionizer.setMolecule(copy);
		ionizer.calculatepKa(pH);
		atomIndexMap = new int[atoms.length];
		for (int i = 0; i < atoms.length; i++) {
			atomIndexMap[i] = copy.indexOf(atoms[i]);
		}
		// On a critical error the stripped copy is used un-ionized, which keeps the atom order the
		// map was built on.
		return ionizer.getCriticalErrorFlag() ? copy : ionizer.getMajorMicrospecies(pH);
	}

	public double getpH() {
		return pH;
	}

	/** The molecule the results belong to. */
	public Molecule getDisplayMolecule() {
		return displayMolecule;
	}

	public int getAtomCount() {
		return displayMolecule.getAtomCount();
	}

	/** The input atom index of a display atom, -1 when there is none. */
	public int getAtomIndex(int i) {
		// Out-of-range display indices give -1.
		if (i < 0 || i >= displayMolecule.getAtomCount()) {
			return -1;
		}
		return atomIndexMap == null ? i : atomIndexMap[i];
	}
}
