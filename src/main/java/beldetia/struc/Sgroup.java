/*
 * Wraps a CDK S-group so its atoms can be read by index, each one handed out as a MolAtom bound to
 * the owning container.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * An S-group read from a molfile.
 */
public class Sgroup {

	private final IAtomContainer ac;
	private final IAtom[] atoms;

	Sgroup(IAtomContainer ac, org.openscience.cdk.sgroup.Sgroup sgroup) {
		this.ac = ac;
		// toArray builds a new array, so later changes to the S-group's atom set are not seen
		// here.
		this.atoms = (IAtom[])sgroup.getAtoms().toArray(new IAtom[0]);
	}

	public int getAtomCount() {
		return atoms.length;
	}

	public MolAtom getAtom(int i) {
		return new MolAtom(ac, atoms[i]);
	}
}
