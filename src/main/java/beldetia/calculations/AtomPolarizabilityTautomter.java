/*
 * Looks up an atomic polarizability for one atom of a Charge object, choosing the element's value
 * by a hybridization it derives from that atom's bond types. It reads the Charge object's
 * atomArray, cHtab and getBondType directly, so initChargeCalc must have run on that object first.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;

/**
 * Atomic hybrid polarizabilities (cubic angstrom) by element and hybridization.
 */
public class AtomPolarizabilityTautomter {

    private final Charge charge;

    public AtomPolarizabilityTautomter(Charge charge) {
        this.charge = charge;
    }

    /** {polarizability, 1.0, hybridization (1 sp, 2 sp2, 3 sp3)}. */
    public double[] getPolarizabilityParameter(int i) {
        MolAtom atom = charge.atomArray[i];
        int hybridization = 3;
        int doubles = 0;
        // Neighbour indices at or above atomArray.length are hydrogens and are skipped. A triple
        // bond counts as two pi bonds, so one triple bond or two double bonds both give sp (1).
        for (int j = 0; j < charge.cHtab[i].length; j++) {
            int k = charge.cHtab[i][j];
            if (k < charge.atomArray.length) {
                int type = charge.getBondType(i, k);
                if (type == 3) {
                    doubles += 2;
                } else if (type == 2) {
                    doubles++;
                } else if (type == 4 && hybridization == 3) {
                    // An aromatic bond only lowers sp3 to sp2. A later double or triple bond still
                    // overrides it through the doubles count below.
                    hybridization = 2;
                }
            }
        }
        if (doubles >= 2) {
            hybridization = 1;
        } else if (doubles == 1) {
            hybridization = 2;
        }
        double alpha;
        switch (atom.getAtno()) {
        case 1: alpha = 0.314; break;
        // Example: a carbon with one double bond gives doubles 1, hybridization 2 and alpha 1.352.
        // A carbon with only aromatic bonds also ends at 2; one with a triple bond gives 1 and
        // alpha 1.283.
        case 6: alpha = hybridization == 3 ? 1.061 : hybridization == 2 ? 1.352 : 1.283; break;
        case 7: alpha = hybridization == 3 ? 0.964 : hybridization == 2 ? 1.030 : 0.956; break;
        case 8: alpha = hybridization == 3 ? 0.637 : 0.569; break;
        case 9: alpha = 0.296; break;
        case 15: alpha = 1.538; break;
        case 16: alpha = hybridization == 3 ? 3.000 : 3.729; break;
        case 17: alpha = 2.315; break;
        case 35: alpha = 3.013; break;
        case 53: alpha = 5.415; break;
        default: alpha = 1.0; break;
        }
        return new double[]{alpha, 1.0, hybridization};
    }
}
