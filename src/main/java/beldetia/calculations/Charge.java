/*
 * Builds per-molecule lookup tables: neighbour lists, ring membership, aromatic and non-aromatic
 * rings, polar group codes and conjugation flags. No charge values are computed. setMolecule
 * clears baseInfoAvailable, and initChargeCalc (directly, or through calcCharges) must run before
 * the public arrays or query methods are used. initChargeCalc runs the steps in order: optional
 * aromatization, atom and neighbour tables, critical error check, rings via CDK, polar groups,
 * then delocAble and hconj, and last sAra from the non-aromatic rings. getDelocalizationIsland
 * later fills sAtoms and sphereSize from delocAble.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IRing;
import org.openscience.cdk.interfaces.IRingSet;
import org.openscience.cdk.ringsearch.RingSearch;

/**
 * Structure tables of a molecule: neighbours, rings, polar groups and the conjugated systems.
 * Charge values themselves are not calculated.
 */
public class Charge {

    /** Polar group codes per atom, -1 where none. */
    public static class PolarGroups {
        /**
         * The code array filled by findPolarGroups. groupProperty and groupType are only
         * initialised to -1 there.
         */
        public int[] carboxy;
        public int[] groupProperty;
        public int[] groupType;

        public int[] getCarboxy() {
            return carboxy;
        }
    }

    /**
     * Cleared by setMolecule and set at the end of initChargeCalc, so calcCharges builds the
     * tables at most once per molecule.
     */
    public boolean baseInfoAvailable = false;
    /**
     * Neighbour lists per atom. Entries at or above atomArray.length stand for hydrogens, and
     * loops here check k < atomArray.length before calling getBondType on them.
     */
    public int[][] cHtab;
    public MolAtom[] atomArray;
    /** 1 for atoms of a conjugated system. */
    public int[] delocAble;
    /** 1 for atoms whose pi bonds cannot delocalize (centre of a cumulated system). */
    public int[] hconj;
    /** 1 for atoms of a fully conjugated, non-aromatic ring. */
    public int[] sAra;
    /** Aromatic rings, then the other rings, as atom indices. */
    public int[][] aAtoms;
    /**
     * Rings from CDK's relevant cycle set in which at least one bond is not flagged aromatic, as
     * container atom indices.
     */
    public int[][] nonAring;
    /** Atoms of the last delocalization island. */
    public int[] sAtoms;

    private Molecule molecule;
    private int aromatizationType = -1;
    private boolean criticalErrorFlag = false;
    private boolean[] inRing;
    /**
     * Number of filled entries at the front of sAtoms; the rest of that array stays zero.
     */
    private int sphereSize;
    private PolarGroups polarGroups;

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
        baseInfoAvailable = false;
    }

    /** 2: aromatize the molecule first; -1: use it as it is. */
    public void setAromatizationType(int type) {
        aromatizationType = type;
    }

    /** Kept for the callers; the tables do not depend on it. */
    public void setChargeCalcType(boolean type) {
    }

    public boolean getCriticalErrorFlag() {
        return criticalErrorFlag;
    }

    public void setCriticalErrorFlag(boolean flag) {
        criticalErrorFlag = flag;
    }

    /** Builds the neighbour, ring and polar group tables. */
    public void initChargeCalc() {
        // Aromatization comes before the atom array and cHtab are read, so every bond type seen
        // below reflects it.
        if (aromatizationType != -1) {
            molecule.aromatize(aromatizationType);
        }
        int n = molecule.getAtomCount();
        atomArray = molecule.getAtomArray();
        cHtab = molecule.createCHtab();
        // The flag is only recorded; table building goes on even when it is true.
        criticalErrorFlag = CriticalErrorCalculation.calculate(molecule);
        // findRings must precede the sAra loop at the end, which reads nonAring.
        findRings();
        findPolarGroups();
        delocAble = new int[n];
        hconj = new int[n];
        for (int i = 0; i < n; i++) {
            int doubles = 0;
            boolean multiple = false;
            for (int j = 0; j < cHtab[i].length; j++) {
                if (cHtab[i][j] < n) {
                    int type = getBondType(i, cHtab[i][j]);
                    // Types 3 and 4 count as multiple, but only type 2 adds to doubles. Example:
                    // an allene centre carbon with two type 2 bonds gets delocAble 1 and hconj 1;
                    // a carbon with one triple bond gets delocAble 1 and hconj 0.
                    multiple |= type >= 2;
                    doubles += type == 2 ? 1 : 0;
                }
            }
            if (multiple) {
                delocAble[i] = 1;
            }
            if (doubles >= 2) {
                hconj[i] = 1;
            }
        }
        // lone-pair or charged atoms next to a multiple-bonded atom
        for (int i = 0; i < n; i++) {
            // Atoms marked in this pass get 2, not 1, and the test below looks only for 1. A
            // lone-pair atom therefore joins only when it is bonded to a multiple-bonded atom, and
            // marking does not spread along chains of lone-pair atoms.
            if (delocAble[i] == 0 && (atomArray[i].getCharge() != 0 || hasLonePair(i))) {
                for (int j = 0; j < cHtab[i].length; j++) {
                    int k = cHtab[i][j];
                    if (k < n && delocAble[k] == 1) {
                        delocAble[i] = 2;
                        break;
                    }
                }
            }
        }
        // Folds the 2 marks into 1, so from here on delocAble holds only 0 or 1.
        for (int i = 0; i < n; i++) {
            delocAble[i] = delocAble[i] == 0 ? 0 : 1;
        }
        sAra = new int[n];
        for (int r = 0; r < nonAring.length; r++) {
            // Both nonzero results, 100 and 200, mark every atom of the ring.
            if (isSemiAromaticRing(r) != 0) {
                for (int k = 0; k < nonAring[r].length; k++) {
                    sAra[nonAring[r][k]] = 1;
                }
            }
        }
        baseInfoAvailable = true;
    }

    /** The tables with the conjugated systems; builds them when not yet available. */
    public void calcCharges() {
        // Builds only once per molecule; a new setMolecule call forces a rebuild.
        if (!baseInfoAvailable) {
            initChargeCalc();
        }
    }

    private boolean hasLonePair(int i) {
        int atno = atomArray[i].getAtno();
        return atno == 7 || atno == 8 || atno == 15 || atno == 16 || atno == 34 || atno == 52
                || atno == 9 || atno == 17 || atno == 35 || atno == 53;
    }

    /**
     * inRing comes from RingSearch, which flags every cyclic atom. The ring lists come from the
     * relevant cycles, so a cyclic atom need not appear in every ring through it.
     */
    private void findRings() {
        IAtomContainer ac = molecule.getContainer();
        int n = atomArray.length;
        inRing = new boolean[n];
        RingSearch rs = new RingSearch(ac);
        for (int i = 0; i < n; i++) {
            inRing[i] = rs.cyclic(i);
        }
        List aromatic = new ArrayList();
        List other = new ArrayList();
        IRingSet rings = Cycles.relevant(ac).toRingSet();
        for (int r = 0; r < rings.getAtomContainerCount(); r++) {
            IRing ring = (IRing)rings.getAtomContainer(r);
            int[] idx = new int[ring.getAtomCount()];
            // A ring counts as aromatic only when each of its bonds is flagged aromatic. A ring
            // with one non-aromatic bond goes to nonAring.
            boolean allAromatic = true;
            for (int k = 0; k < idx.length; k++) {
                idx[k] = ac.indexOf(ring.getAtom(k));
            }
            for (int k = 0; k < ring.getBondCount(); k++) {
                allAromatic &= ring.getBond(k).isAromatic();
            }
            (allAromatic ? aromatic : other).add(idx);
        }
        aAtoms = (int[][])aromatic.toArray(new int[0][]);
        nonAring = (int[][])other.toArray(new int[0][]);
    }

    /**
     * Runs in two passes. First, central atoms are coded: C, S or P with a double bond to O or S
     * get 1, and otherwise a carbon double-bonded to N gets 100. Then heteroatoms are coded by
     * their single-bonded partners, so the second pass relies on the first-pass codes; atoms coded
     * in the first pass keep their code.
     */
    private void findPolarGroups() {
        int n = atomArray.length;
        polarGroups = new PolarGroups();
        int[] code = new int[n];
        polarGroups.carboxy = code;
        polarGroups.groupProperty = new int[n];
        polarGroups.groupType = new int[n];
        for (int i = 0; i < n; i++) {
            code[i] = -1;
            polarGroups.groupProperty[i] = -1;
            polarGroups.groupType[i] = -1;
        }
        for (int i = 0; i < n; i++) {
            int atno = atomArray[i].getAtno();
            // countDoubleTo(i, 8, 16) counts double bonds to O or to S.
            if ((atno == 6 || atno == 16 || atno == 15) && countDoubleTo(i, 8, 16) > 0) {
                code[i] = 1;
            } else if (atno == 6 && countDoubleTo(i, 7, 7) > 0) {
                code[i] = 100;
            }
        }
        for (int i = 0; i < n; i++) {
            int atno = atomArray[i].getAtno();
            if (code[i] != -1) {
                continue;
            }
            if (atno == 7) {
                // The order decides ties. A nitro N is 1200 before anything else. An N singly
                // bonded to a code 1 centre, as in an amide, is 200. An N on an aromatic atom or a
                // sulfonyl S is 500.
                if (isNitroN(i)) {
                    code[i] = 1200;
                } else if (hasSingleTo(i, 1, -1)) {
                    code[i] = 200;
                } else if (hasSingleToAromatic(i) || hasSingleToSulfonyl(i)) {
                    code[i] = 500;
                }
            } else if (atno == 8 || atno == 16) {
                // For O and S: an O on a sulfonyl S is 1100, and an O on a code 1 phosphorus is
                // 600. Any O or S singly bonded to a code 1 centre, such as the hydroxyl O of an
                // acid or the alkoxy O of an ester, is 2. An OH, SH or anion on a non-code-1
                // carbon that carries a multiple bond is 1000.
                if (atno == 8 && hasSingleToSulfonyl(i)) {
                    code[i] = 1100;
                } else if (atno == 8 && hasSingleTo(i, 1, 15)) {
                    code[i] = 600;
                } else if (hasSingleTo(i, 1, -1)) {
                    code[i] = 2;
                } else if ((hasHydrogen(i) || atomArray[i].getCharge() < 0) && hasSingleToSp2Carbon(i)) {
                    code[i] = 1000;
                }
            }
        }
    }

    private int countDoubleTo(int i, int atno1, int atno2) {
        int count = 0;
        for (int j = 0; j < cHtab[i].length; j++) {
            int k = cHtab[i][j];
            if (k < atomArray.length && getBondType(i, k) == 2
                    && (atomArray[k].getAtno() == atno1 || atomArray[k].getAtno() == atno2)) {
                count++;
            }
        }
        return count;
    }

    /** Single bond to an atom with the given polar code (and element, -1 for any). */
    private boolean hasSingleTo(int i, int code, int atno) {
        for (int j = 0; j < cHtab[i].length; j++) {
            int k = cHtab[i][j];
            // The carboxy codes must already hold their first-pass values when this runs.
            if (k < atomArray.length && getBondType(i, k) == 1 && polarGroups.carboxy[k] == code
                    && (atno == -1 || atomArray[k].getAtno() == atno)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSingleToAromatic(int i) {
        for (int j = 0; j < cHtab[i].length; j++) {
            int k = cHtab[i][j];
            if (k < atomArray.length && getBondType(i, k) == 1 && atomArray[k].hasAromaticBond()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSingleToSulfonyl(int i) {
        for (int j = 0; j < cHtab[i].length; j++) {
            int k = cHtab[i][j];
            if (k < atomArray.length && getBondType(i, k) == 1 && atomArray[k].getAtno() == 16
                    && countDoubleTo(k, 8, 8) >= 2) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSingleToSp2Carbon(int i) {
        for (int j = 0; j < cHtab[i].length; j++) {
            int k = cHtab[i][j];
            if (k < atomArray.length && getBondType(i, k) == 1 && atomArray[k].getAtno() == 6
                    && polarGroups.carboxy[k] != 1) {
                for (int m = 0; m < cHtab[k].length; m++) {
                    // ">= 2" takes double, triple and type 4 bonds of the carbon, including its
                    // bond back to atom i if that is multiple.
                    if (cHtab[k][m] < atomArray.length && getBondType(k, cHtab[k][m]) >= 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasHydrogen(int i) {
        for (int j = 0; j < cHtab[i].length; j++) {
            // Hydrogen neighbours may be indices past the atom array or explicit H atoms;
            // getSymbol returns "H" for both.
            if (getSymbol(cHtab[i][j]).equals("H")) {
                return true;
            }
        }
        return false;
    }

    /** N(=O)=O, or N+ with =O and O-. */
    private boolean isNitroN(int i) {
        int oxygens = 0;
        for (int j = 0; j < cHtab[i].length; j++) {
            int k = cHtab[i][j];
            // Counts terminal oxygens (one neighbour) that are double-bonded to the N or carry
            // charge -1. Example: N(=O)=O gives 2, and N+ with =O and O- also gives 2.
            if (k < atomArray.length && atomArray[k].getAtno() == 8 && cHtab[k].length == 1
                    && (getBondType(i, k) == 2 || atomArray[k].getCharge() == -1)) {
                oxygens++;
            }
        }
        return oxygens >= 2;
    }

    public PolarGroups getPolarGroups() {
        return polarGroups;
    }

    public boolean[] isInRing() {
        return inRing;
    }

    /** True for an atom of an aromatic ring. */
    public boolean isArA(int i) {
        for (int r = 0; r < aAtoms.length; r++) {
            for (int k = 0; k < aAtoms[r].length; k++) {
                if (aAtoms[r][k] == i) {
                    return true;
                }
            }
        }
        return false;
    }

    private int findRing(int[][] rings, int atom, boolean smallest) {
        int best = -1;
        for (int r = 0; r < rings.length; r++) {
            for (int k = 0; k < rings[r].length; k++) {
                // Only a strictly smaller (or larger) ring replaces best, so ties keep the first
                // ring found. Example: an atom shared by a 6-ring at index 0 and a 5-ring at index
                // 1 gives 1 for smallest and 0 for largest.
                if (rings[r][k] == atom && (best == -1
                        || (smallest ? rings[r].length < rings[best].length : rings[r].length > rings[best].length))) {
                    best = r;
                }
            }
        }
        return best;
    }

    /** Index in aAtoms of the smallest aromatic ring of the atom, -1 when none. */
    public int findSmallestAraRing(int atom) {
        return findRing(aAtoms, atom, true);
    }

    /** Index in aAtoms of the largest aromatic ring of the atom, -1 when none. */
    public int getLargestAraRingIndex(int atom) {
        return findRing(aAtoms, atom, false);
    }

    /** Index in nonAring of the smallest non-aromatic ring of the atom, -1 when none. */
    public int getNonARingIndex(int atom) {
        return findRing(nonAring, atom, true);
    }

    /**
     * 100 for a fully conjugated non-aromatic ring with an exocyclic C=O, C=S or C=N, 200 for one
     * without, 0 otherwise.
     */
    public int isSemiAromaticRing(int ring) {
        // Reads delocAble, so initChargeCalc must have run. Any ring atom that is not
        // delocalizable returns 0 at once.
        int[] atoms = nonAring[ring];
        boolean exocyclic = false;
        for (int k = 0; k < atoms.length; k++) {
            int i = atoms[k];
            if (delocAble[i] != 1) {
                return 0;
            }
            for (int j = 0; j < cHtab[i].length; j++) {
                int m = cHtab[i][j];
                // Only ring carbons double-bonded to an atom outside the ring count. Example: a
                // ring whose atoms are all delocalizable and that bears an exocyclic C=O gives
                // 100.
                if (m < atomArray.length && atomArray[i].getAtno() == 6 && getBondType(i, m) == 2 && !contains(atoms, m)) {
                    int atno = atomArray[m].getAtno();
                    exocyclic |= atno == 8 || atno == 16 || atno == 7;
                }
            }
        }
        return exocyclic ? 100 : 200;
    }

    private static boolean contains(int[] array, int value) {
        for (int k = 0; k < array.length; k++) {
            if (array[k] == value) {
                return true;
            }
        }
        return false;
    }

    /** Collects into sAtoms the delocalizable atoms connected to the centre through such atoms. */
    public void getDelocalizationIsland(int centre, int atomCount) {
        // sAtoms is sized by atomCount and replaced on each call. When the centre is not
        // delocalizable it returns with sphereSize 0 and an all-zero array.
        sAtoms = new int[atomCount];
        sphereSize = 0;
        if (delocAble[centre] != 1) {
            return;
        }
        boolean[] seen = new boolean[atomCount];
        sAtoms[sphereSize++] = centre;
        seen[centre] = true;
        // sAtoms doubles as the breadth-first queue: q walks it while new atoms are appended, so
        // the loop ends once no unseen delocalizable neighbour remains.
        for (int q = 0; q < sphereSize; q++) {
            int i = sAtoms[q];
            for (int j = 0; j < cHtab[i].length; j++) {
                int k = cHtab[i][j];
                // "k < atomCount" skips hydrogens and any atom index at or past the count passed
                // in.
                if (k < atomCount && !seen[k] && delocAble[k] == 1) {
                    seen[k] = true;
                    sAtoms[sphereSize++] = k;
                }
            }
        }
    }

    public int getSphereSize() {
        return sphereSize;
    }

    /** "H" at or above the atom count. */
    public String getSymbol(int i) {
        return i >= atomArray.length ? "H" : atomArray[i].getSymbol();
    }

    public int getBondType(int i, int j) {
        // Returns 0 when the atoms are not bonded; callers then treat the pair as neither single
        // nor multiple.
        MolBond bond = atomArray[i].getBondTo(atomArray[j]);
        return bond == null ? 0 : bond.getType();
    }
}
