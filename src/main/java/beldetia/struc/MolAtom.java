package beldetia.struc;

import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.tools.periodictable.PeriodicTable;

/**
 * An atom of a molecule graph. Two atoms are equal when they wrap the same CDK atom.
 */
public class MolAtom {

	/**
	 * These keys sit on the CDK atom, so they travel with the atom's other properties.
	 */
	private static final String EXTRA_LABEL = "beldetia.extraLabel";
	private static final String EXTRA_LABEL_COLOR = "beldetia.extraLabelColor";

	private final IAtomContainer ac;
	/**
	 * Package-private, so MolBond and MoleculeGraph reach the wrapped CDK atom.
	 */
	final IAtom atom;

	MolAtom(IAtomContainer ac, IAtom atom) {
		this.ac = ac;
		this.atom = atom;
	}

	/** Atomic number, 0 for an R-group or any-atom. */
	public int getAtno() {
		// Pseudo atoms give 0 even when they carry an atomic number.
		if (atom instanceof IPseudoAtom || atom.getAtomicNumber() == null) {
			return 0;
		}
		return atom.getAtomicNumber().intValue();
	}

	public String getSymbol() {
		return atom.getSymbol();
	}

	public int getCharge() {
		Integer charge = atom.getFormalCharge();
		return charge == null ? 0 : charge.intValue();
	}

	public int getImplicitHcount() {
		Integer h = atom.getImplicitHydrogenCount();
		return h == null ? 0 : h.intValue();
	}

	public int getRadicalCount() {
		return ac.getConnectedSingleElectronsCount(atom);
	}

	public int getBondCount() {
		return ac.getConnectedBondsCount(atom);
	}

	public MolBond getBond(int i) {
		// Index i follows the order of the connected bond list. A new wrapper is made on every
		// call.
		return new MolBond(ac, (IBond)ac.getConnectedBondsList(atom).get(i));
	}

	/** The bond to the other atom, null when they are not bonded. */
	public MolBond getBondTo(MolAtom other) {
		IBond bond = ac.getBond(atom, other.atom);
		return bond == null ? null : new MolBond(ac, bond);
	}

	public boolean hasAromaticBond() {
		List bonds = ac.getConnectedBondsList(atom);
		for (int i = 0; i < bonds.size(); i++) {
			if (((IBond)bonds.get(i)).isAromatic()) {
				return true;
			}
		}
		return false;
	}

	public String getExtraLabel() {
		// The stored value must be a String, or the cast throws.
		return (String)atom.getProperty(EXTRA_LABEL);
	}

	public void setExtraLabel(String label) {
		atom.setProperty(EXTRA_LABEL, label);
	}

	/** Label colours: the low 32 bits for the first label, the high 32 bits for the second. */
	public long getExtraLabelColor() {
		Long color = (Long)atom.getProperty(EXTRA_LABEL_COLOR);
		// Without the property the colour is 0, which Color(int) draws as black.
		return color == null ? 0 : color.longValue();
	}

	public void setExtraLabelColor(long color) {
		atom.setProperty(EXTRA_LABEL_COLOR, Long.valueOf(color));
	}

	/** Pauling electronegativity times 100; 0 when unknown. */
	public static int electronegOf(int atno) {
		if (atno <= 0) {
			return 0;
		}
		// Example: carbon's 2.55 gives 255. atno 0 or below gives 0 before any lookup.
		Double en = PeriodicTable.getPaulingElectronegativity(PeriodicTable.getSymbol(atno));
		return en == null ? 0 : (int)Math.round(en.doubleValue() * 100);
	}

	public boolean equals(Object o) {
		// getAtom makes a new wrapper on every call, so equality and hashCode go by the identity
		// of the wrapped CDK atom.
		return o instanceof MolAtom && ((MolAtom)o).atom == atom;
	}

	public int hashCode() {
		return System.identityHashCode(atom);
	}
}
