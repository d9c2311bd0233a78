/*
 * Detects structures no charge or tautomer calculation should use. calculate looks for an atom
 * whose bond orders, implicit hydrogens and radicals exceed what its main group and formal charge
 * allow. hasHValenceError looks for explicit hydrogens without exactly one bond. calculate skips
 * metals and elements outside the main groups, and Charge and Tautomerization call it as a gate.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Finds inconsistent structures.
 */
public class CriticalErrorCalculation {

    /** True when an atom is past its valence for its charge. */
    public static boolean calculate(Molecule mol) {
        IAtomContainer ac = mol.getContainer();
        for (int i = 0; i < ac.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            int atno = atom.getAtno();
            int group = Tautomerization.getGroupNumber(atno);
            if (group == 0 || isMetal(atno, atom)) {
                continue;
            }
            // Example: a neutral N has group 5, so electrons is 5, above 4, and max is 8 - 5 = 3;
            // N+ has electrons 4 and max 4. Elements past neon keep max = electrons, so a neutral
            // S may reach 6.
            int electrons = (atno == 1 ? 1 : group) - atom.getCharge();
            int max = electrons < 0 ? 0 : (atno <= 10 && electrons > 4) ? 8 - electrons : electrons;
            if (atno == 1) {
                max = 1;
            }
            double valence = atom.getImplicitHcount() + atom.getRadicalCount();
            IAtom a = ac.getAtom(i);
            for (IBond b : ac.getConnectedBondsList(a)) {
                IBond.Order order = b.getOrder();
                // A bond with no order counts 1.5 when aromatic and 1 otherwise. The 0.5 margin in
                // the test below means a bond sum up to max + 0.5 passes; for example an aromatic
                // carbon with 1.5 + 1.5 + 1 = 4 passes.
                valence += order == null || order == IBond.Order.UNSET ? (b.isAromatic() ? 1.5 : 1) : order.numeric();
            }
            if (valence > max + 0.5) {
                return true;
            }
        }
        return false;
    }

    /** True when an explicit hydrogen has other than one bond. */
    public static boolean hasHValenceError(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 1 && atom.getBondCount() != 1) {
                return true;
            }
        }
        return false;
    }

    /** Alkali, alkaline earth, transition, lanthanide, actinide and post-transition metals. */
    public static boolean isMetal(int atno, MolAtom atom) {
        switch (atno) {
        case 3: case 4: case 11: case 12: case 13: case 19: case 20: case 31: case 37: case 38:
        case 49: case 50: case 55: case 56: case 81: case 82: case 83: case 84: case 87: case 88:
            return true;
        default:
            return (atno >= 21 && atno <= 30) || (atno >= 39 && atno <= 48) || (atno >= 57 && atno <= 80)
                    || (atno >= 89 && atno <= 112);
        }
    }
}
