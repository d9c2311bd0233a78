/*
 * Finds up to twelve acidic and basic sites from fixed group rules and pKa values, then weights
 * and builds the microspecies they give. calculatepKa must run first: it checks for errors, strips
 * the hydrogens of the molecule in place, optionally aromatizes, fills the site list in atom order
 * and sets the species count. getMspH weights each on/off combination of sites at a pH,
 * getMajorMicrospecies picks the heaviest one, and getMspHMolecule builds a charged clone for a
 * single combination.
 */
package beldetia.calculations.pka;

import beldetia.calculations.Charge;
import beldetia.calculations.CriticalErrorCalculation;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;

/**
 * Microspecies of a molecule from a small table of ionizable groups with literature pKa values.
 * Each site is independent (Henderson-Hasselbalch); a microspecies is one combination of site
 * states, built on the hydrogen-stripped molecule with the same atom order.
 */
public class Ionizer {

    /** Number of microspecies. */
    public int microSpecCount = 0;

    /** At most this many sites are combined into microspecies. */
    private static final int MAX_SITES = 12;

    private Molecule molecule;
    private int aromatizationType = -1;
    private boolean hValenceError = false;
    private boolean criticalErrorFlag = false;
    /**
     * Group code per atom index from the charge calculation's polar-group table; site() reads it
     * for atom i and for its neighbours, so it must cover every atom of the stripped molecule.
     */
    private int[] specialGroups;
    /** Per site: atom index, pKa, 1 for an acid (loses H), -1 for a base (takes H). */
    private List sites = new ArrayList();

    public void setpKaPrefixType(int type) {
    }

    public void setMspHCalc(boolean calc) {
    }

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setAromatizationType(int type) {
        aromatizationType = type;
    }

    public boolean getHValenceError() {
        return hValenceError;
    }

    public boolean getCriticalErrorFlag() {
        return criticalErrorFlag;
    }

    public int[] getSpecialGroups() {
        return specialGroups;
    }

    /**
     * At most MAX_SITES; zero before calculatepKa and after a critical error.
     */
    public int getIonizableAtomCount() {
        return sites.size();
    }

    /** Finds the ionizable sites of the molecule; the pH plays no role in finding them. */
    public void calculatepKa(double pH) {
        // Checked on the molecule as handed in, before its explicit hydrogens are folded into
        // implicit counts below.
        hValenceError = CriticalErrorCalculation.hasHValenceError(molecule);
        // Strips explicit hydrogens in place, so every atom index from here on, including those
        // stored in sites, refers to the stripped molecule; the flag value is passed through
        // unused.
        Hydrogenize.convertExplicitHToImplicit(molecule, 8191);
        if (aromatizationType != -1) {
            molecule.aromatize(aromatizationType);
        }
        // Reset before the error check, so a failed call leaves no sites and no microspecies from
        // an earlier molecule.
        sites = new ArrayList();
        microSpecCount = 0;
        criticalErrorFlag = CriticalErrorCalculation.calculate(molecule);
        if (criticalErrorFlag) {
            return;
        }
        Charge charge = new Charge();
        charge.setMolecule(molecule);
        charge.initChargeCalc();
        specialGroups = charge.getPolarGroups().getCarboxy();
        // Atoms are scanned in index order and the scan stops at the twelfth site, so later atoms
        // are never considered; this order also decides which oxygen of a shared centre becomes
        // the site.
        for (int i = 0; i < molecule.getAtomCount() && sites.size() < MAX_SITES; i++) {
            double[] site = site(charge, i);
            if (site != null) {
                sites.add(site);
            }
        }
        // Every on/off combination of the sites: 3 sites give 8 microspecies, 12 give 4096, and no
        // sites give 1, the molecule itself.
        microSpecCount = 1 << sites.size();
    }

    /** The table: {atom, pKa, 1 acid or -1 base}, or null when the atom is no site. */
    private double[] site(Charge charge, int i) {
        MolAtom a = molecule.getAtom(i);
        int atno = a.getAtno();
        int h = a.getImplicitHcount();
        int q = a.getCharge();
        // Group code of this atom; the numeric codes below are compared as they stand.
        int code = specialGroups[i];
        // Neutral with at least one hydrogen, or an anion: O with q 0 and h 1 passes, as does O
        // with q -1 and h 0.
        boolean acidForm = (q == 0 && h > 0) || q == -1;
        // Only terminal oxygens, with one heavy neighbour, qualify; the centre is taken from the
        // first entry of its neighbour table.
        if (atno == 8 && acidForm && heavyCount(charge, i) == 1) {
            int centre = charge.cHtab[i][0];
            if (code == 1100) {
                return new double[]{i, -1.0, 1};
            }
            // A further oxygen on the same centre is skipped once an earlier site sits there.
            if (code == 600 && !hasDeprotonatedSibling(charge, centre, i)) {
                return new double[]{i, 2.1, 1};
            }
            if (code == 2 && charge.atomArray[centre].getAtno() == 6) {
                return new double[]{i, 4.75, 1};
            }
            if (code == 1000 && charge.isArA(centre)) {
                return new double[]{i, 10.0, 1};
            }
        }
        // Terminal sulfur with code -1, single-bonded to its neighbour, is an acid with pKa 10.5.
        if (atno == 16 && acidForm && heavyCount(charge, i) == 1 && code == -1
                && charge.getBondType(i, charge.cHtab[i][0]) == 1) {
            return new double[]{i, 10.5, 1};
        }
        // Every site from here on is a nitrogen.
        if (atno != 7) {
            return null;
        }
        // An aromatic nitrogen in a five-membered ring holding four nitrogens is an acid with pKa
        // 4.9.
        if (charge.isArA(i) && acidForm && isTetrazoleN(charge, i)) {
            return new double[]{i, 4.9, 1};
        }
        // Base form means neutral, though not an aromatic N that carries H, or a cation that
        // carries H; a neighbour with any charge then rules the atom out.
        boolean baseForm = (q == 0 && !(charge.isArA(i) && h > 0)) || (q == 1 && h > 0);
        if (!baseForm || hasChargedNeighbour(charge, i)) {
            return null;
        }
        // H count in the neutral form: a cation with h 3 counts as 2.
        int neutralH = q == 1 ? h - 1 : h;
        // An aromatic N qualifies only with two heavy neighbours and no H of its own: pKa 7.0 in a
        // five-membered ring with two nitrogens, 5.2 otherwise.
        if (charge.isArA(i)) {
            if (heavyCount(charge, i) == 2 && neutralH == 0) {
                return new double[]{i, isImidazoleN(charge, i) ? 7.0 : 5.2, -1};
            }
            return null;
        }
        // Keeps the last heavy neighbour joined by a double bond; table entries at or past the
        // atom array length are skipped.
        int doubleTo = -1;
        for (int j = 0; j < charge.cHtab[i].length; j++) {
            int k = charge.cHtab[i][j];
            if (k < charge.atomArray.length && charge.getBondType(i, k) == 2) {
                doubleTo = k;
            }
        }
        if (doubleTo != -1) {
            // Counts the other nitrogens singly bonded to the double-bond partner, ignoring code
            // 200; a carbon partner with one such N gives 12.4, with two or more 13.6, and any
            // other partner gives no site.
            int amines = 0;
            for (int j = 0; j < charge.cHtab[doubleTo].length; j++) {
                int k = charge.cHtab[doubleTo][j];
                if (k < charge.atomArray.length && k != i && charge.atomArray[k].getAtno() == 7
                        && charge.getBondType(doubleTo, k) == 1 && specialGroups[k] != 200) {
                    amines++;
                }
            }
            if (charge.atomArray[doubleTo].getAtno() == 6 && amines > 0) {
                return new double[]{i, amines >= 2 ? 13.6 : 12.4, -1};
            }
            return null;
        }
        // Code 500 gives pKa 4.6 unless any sulfur is a neighbour.
        if (code == 500) {
            return hasSulfonylNeighbour(charge, i) ? null : new double[]{i, 4.6, -1};
        }
        // Code -1 with only sp3 carbons around the nitrogen gives pKa 10.6.
        if (code == -1 && allSingleToSp3(charge, i)) {
            return new double[]{i, 10.6, -1};
        }
        return null;
    }

    /**
     * Neighbour table entries at or beyond the atom array length are not counted, so only heavy
     * atoms add up.
     */
    private static int heavyCount(Charge charge, int i) {
        int count = 0;
        for (int j = 0; j < charge.cHtab[i].length; j++) {
            count += charge.cHtab[i][j] < charge.atomArray.length ? 1 : 0;
        }
        return count;
    }

    /** Only the first OH of a phosphoric acid is a site here. */
    private boolean hasDeprotonatedSibling(Charge charge, int centre, int self) {
        // At this point sites holds only atoms of lower index, so the first qualifying oxygen of a
        // centre wins; an earlier site of any kind on the same centre blocks the later one.
        for (int s = 0; s < sites.size(); s++) {
            int atom = (int)((double[])sites.get(s))[0];
            for (int j = 0; j < charge.cHtab[centre].length; j++) {
                if (charge.cHtab[centre][j] == atom && atom != self) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasChargedNeighbour(Charge charge, int i) {
        for (int j = 0; j < charge.cHtab[i].length; j++) {
            int k = charge.cHtab[i][j];
            if (k < charge.atomArray.length && charge.atomArray[k].getCharge() != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSulfonylNeighbour(Charge charge, int i) {
        for (int j = 0; j < charge.cHtab[i].length; j++) {
            int k = charge.cHtab[i][j];
            // Any sulfur neighbour counts, whatever its bonds.
            if (k < charge.atomArray.length && charge.atomArray[k].getAtno() == 16) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each heavy neighbour must be carbon joined by a single bond, and that carbon must have only
     * single bonds to heavy atoms; with no heavy neighbour the result is true.
     */
    private static boolean allSingleToSp3(Charge charge, int i) {
        for (int j = 0; j < charge.cHtab[i].length; j++) {
            int k = charge.cHtab[i][j];
            if (k >= charge.atomArray.length) {
                continue;
            }
            if (charge.atomArray[k].getAtno() != 6 || charge.getBondType(i, k) != 1) {
                return false;
            }
            for (int l = 0; l < charge.cHtab[k].length; l++) {
                int m = charge.cHtab[k][l];
                if (m < charge.atomArray.length && charge.getBondType(k, m) != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int ringNitrogens(Charge charge, int i) {
        int ring = charge.findSmallestAraRing(i);
        int count = 0;
        for (int k = 0; ring != -1 && k < charge.aAtoms[ring].length; k++) {
            count += charge.atomArray[charge.aAtoms[ring][k]].getAtno() == 7 ? 1 : 0;
        }
        // Zero unless the smallest ring exists and has exactly five atoms; a six-membered ring
        // with two nitrogens yields 0, so it matches neither ring test.
        return ring == -1 || charge.aAtoms[ring].length != 5 ? 0 : count;
    }

    private static boolean isTetrazoleN(Charge charge, int i) {
        return ringNitrogens(charge, i) == 4;
    }

    private static boolean isImidazoleN(Charge charge, int i) {
        return ringNitrogens(charge, i) == 2;
    }

    /** Percent of each microspecies at the pH; they sum to 100. */
    public double[] getMspH(double pH) {
        // Empty when microSpecCount is 0, that is before calculatepKa or after a critical error.
        double[] percents = new double[microSpecCount];
        for (int m = 0; m < microSpecCount; m++) {
            double p = 100;
            // The exponent sign is 1 for an acid and -1 for a base: an acid with pKa 4.75 at pH
            // 7.4 gives 10^-2.65 ≈ 0.0022 and an ionized fraction ≈ 0.998, and a base with pKa
            // 10.6 gives 10^-3.2 ≈ 0.0006, ionized ≈ 0.9994. Bit s of m chooses the ionized or the
            // neutral fraction, and the product over the independent sites is the share.
            for (int s = 0; s < sites.size(); s++) {
                double[] site = (double[])sites.get(s);
                // fraction of the ionized state of the site
                double ionized = 1 / (1 + Math.pow(10, site[2] * (site[1] - pH)));
                p *= ((m >> s) & 1) == 1 ? ionized : 1 - ionized;
            }
            percents[m] = p;
        }
        return percents;
    }

    /** The microspecies with the largest share at the pH. */
    public Molecule getMajorMicrospecies(double pH) {
        double[] percents = getMspH(pH);
        // Ties keep the lower index; with an empty array species 0, every site neutral, is
        // returned.
        int major = 0;
        for (int i = 1; i < percents.length; i++) {
            if (percents[i] > percents[major]) {
                major = i;
            }
        }
        return getMspHMolecule(major);
    }

    /** Microspecies m: bit s set means site s is ionized (acid deprotonated, base protonated). */
    public Molecule getMspHMolecule(int m) {
        // A new clone on each call; the stored site indices are applied to it, so it must keep the
        // atom order of the stripped molecule.
        Molecule species = molecule.cloneMoleculeWithDocument();
        for (int s = 0; s < sites.size(); s++) {
            double[] site = (double[])sites.get(s);
            IAtom atom = species.getContainer().getAtom((int)site[0]);
            int acid = (int)site[2];
            int q = atom.getFormalCharge() == null ? 0 : atom.getFormalCharge().intValue();
            // the charge of the atom when the site is not ionized
            int neutralQ = acid == 1 ? (q == -1 ? 0 : q) : (q == 1 ? 0 : q);
            // Acid example: a carboxylate O with q -1 and h 0 has neutralQ 0 and neutralH 1, so
            // ionized it gets charge -1 and 0 H, otherwise charge 0 and 1 H. Base example: N with
            // q 1 and h 3 has neutralH 2, so ionized it gets +1 and 3 H.
            int neutralH = atom.getImplicitHydrogenCount() - (q - neutralQ);
            // m 5, binary 101, ionizes sites 0 and 2.
            boolean ionized = ((m >> s) & 1) == 1;
            atom.setFormalCharge(ionized ? neutralQ - acid : neutralQ);
            atom.setImplicitHydrogenCount(ionized ? neutralH - acid : neutralH);
        }
        return species;
    }
}
