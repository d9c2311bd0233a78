package beldetia.struc;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

/**
 * A bond of a molecule graph.
 */
public class MolBond {

	/** Type code of a "single or double" query bond. */
	private static final int SINGLE_OR_DOUBLE = 5;
	/** Bond property marking a "single or double" query bond. */
	public static final String SINGLE_OR_DOUBLE_PROPERTY = "beldetia.singleOrDouble";

	private final IAtomContainer ac;
	final IBond bond;

	MolBond(IAtomContainer ac, IBond bond) {
		this.ac = ac;
		this.bond = bond;
	}

	/** 1 single, 2 double, 3 triple, 4 aromatic, 5 single or double. */
	public int getType() {
		// The query mark is checked first, so a marked bond reports 5 even if it is flagged
		// aromatic.
		if (bond.getProperty(SINGLE_OR_DOUBLE_PROPERTY) != null) {
			return SINGLE_OR_DOUBLE;
		}
		// The aromatic flag wins over the stored order, so a Kekulé double bond flagged aromatic
		// reports 4.
		if (bond.isAromatic()) {
			return 4;
		}
		IBond.Order order = bond.getOrder();
		// A null or unset order gives 0.
		return order == null || order == IBond.Order.UNSET ? 0 : order.numeric();
	}

	public MolAtom getOtherAtom(MolAtom atom) {
		// The given atom must be one of this bond's atoms.
		return new MolAtom(ac, bond.getOther(atom.atom));
	}
}
