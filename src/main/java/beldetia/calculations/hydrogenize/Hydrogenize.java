package beldetia.calculations.hydrogenize;

import beldetia.struc.MoleculeGraph;

import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Explicit and implicit hydrogens.
 */
public class Hydrogenize {

	/**
	 * Removes the explicit hydrogen atoms in place and adds them to the implicit hydrogen count
	 * of their neighbour; stereo is kept. The flags select kinds of hydrogen; every kind is
	 * removed that CDK can suppress.
	 */
	public static void convertExplicitHToImplicit(MoleculeGraph mol, int flags) {
		// The flags are not read. CDK's suppressHydrogens alone decides which hydrogens are
		// removed.
		AtomContainerManipulator.suppressHydrogens(mol.getContainer());
	}
}
