/*
 * Wraps one molecule and links that molecule back to itself from its constructor.
 */
package beldetia.struc;

/**
 * Document holding one molecule.
 */
public class MDocument {

	private final Molecule molecule;

	public MDocument(Molecule molecule) {
		this.molecule = molecule;
		molecule.setDocument(this);
	}

	public Molecule getMolecule() {
		return molecule;
	}
}
