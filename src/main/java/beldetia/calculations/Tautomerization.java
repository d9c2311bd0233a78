/*
 * Lists the tautomers, or resonance structures, of a molecule by a breadth-first search. prepare
 * turns explicit hydrogens into implicit counts, optionally ionizes at a pH or neutralizes,
 * aromatizes, and records the protected atoms. moves then gives each queued structure's
 * neighbours. A neighbour comes from shifting a hydrogen (or one unit of charge) between a donor
 * and an acceptor along a conjugated path, with that region's pi bonds reassigned by Kekulization,
 * or from a ring opening or closing. A SMILES or atom-by-atom key drops duplicates. The setters
 * must be called before createDACouples or the methods that run it, and the results, index maps
 * and prepared input are then read from fields.
 */
package beldetia.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.Ionizer;
import beldetia.common.util.MProgressMonitor;
import beldetia.core.calculations.LonePairCounter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Enumerates the tautomers, or with setResonantCalc(true) the resonance structures, of a
 * molecule, breadth-first from the input. A move joins a donor and an acceptor atom (from
 * Interaction) through the conjugated system; the pi bonds of that system are then assigned
 * again. The input form is the last structure.
 */
public class Tautomerization {

    /**
     * Set by prepare: checked is true when partial neutralization ran, and changed is true when it
     * altered at least one atom.
     */
    public boolean neutralMolChecked = false;
    public boolean neutralMolChanged = false;
    /** Explicit hydrogens of the input are put back on the results. */
    public boolean protectExpH = false;

    private Molecule molecule;
    private boolean resonantCalc = false;
    private boolean symmetryFiltering = true;
    /**
     * The count includes the input, so the search stops when found structures plus the input reach
     * this number.
     */
    private int maxSpeciesCount = 1000;
    /**
     * Largest number of bonds of a donor-acceptor path that path() accepts.
     */
    private int pathLengthCriteria = 4;
    private boolean aromaticityProtected = false;
    private boolean chargeProtected = false;
    private boolean antiAromaExcluded = false;
    private boolean doubleBondStereoProtected = false;
    private boolean allTetrahedralProtected = false;
    private boolean labeledTetrahedralProtected = false;
    private boolean esterProtected = false;
    private boolean amideProtected = false;
    private boolean coohProtected = false;
    private boolean sulfurAcidProtected = false;
    private boolean araDiazaProtected = false;
    private boolean ketenFormationAllowed = true;
    private boolean ringChainAllowed = false;
    private boolean rational = false;
    private boolean wigglyBondVisible = true;
    /**
     * NaN means no pH was set, and prepare then skips ionization.
     */
    private double pH = Double.NaN;
    private boolean partialNeutralization = false;
    private boolean majorResonantCalc = false;
    private boolean takeDominantTautomers = false;
    private boolean parentConserved = false;
    private boolean stdCanonic = false;
    private boolean externalADFlag = false;
    private int[] externalADCouples = null;
    private int maxDonors = Integer.MAX_VALUE;
    private int maxAcceptors = Integer.MAX_VALUE;
    private int maxCouples = Integer.MAX_VALUE;
    private MProgressMonitor progressMonitor = null;

    private boolean criticalErrorFlag = false;
    private List tautomers = new ArrayList();
    private double[] distribution = null;
    /**
     * Dearomatized copy of the working structure taken after partial neutralization; null when
     * that option is off.
     */
    private Molecule neutraloMol = null;
    /**
     * The prepared working structure, aromatized with implicit hydrogens. isValid and
     * setParityandRSFlag compare other structures with it atom by atom by index.
     */
    private Molecule strippedInput = null;
    private boolean explicitHFlag = false;
    private int implicitizedAtomCount = 0;
    private int[] newOldIndexMap = null;
    private int[] oldNewIndexMap = null;
    /**
     * Aromatic atom count of the prepared input; isValid uses it as a floor when aromaticity is
     * protected.
     */
    private int inputAromaticCount = 0;
    /**
     * Atom indices of the working structure that no move may include in its path; filled by
     * prepare.
     */
    private Set protectedAtoms = new HashSet();

    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    /** The raw input; enumeration works on the molecule given to setMolecule. */
    public void setRowInputMolecule(Molecule molecule) {
    }

    public void setResonantCalc(boolean resonant) {
        resonantCalc = resonant;
    }

    public void setSymmetryFiltering(boolean filtering) {
        symmetryFiltering = filtering;
    }

    public void setMaxSpeciesCount(int max) {
        maxSpeciesCount = max;
    }

    public void setTautomerPathLengthCriteria(int length) {
        pathLengthCriteria = length;
    }

    public void protectAromaticity(boolean protect) {
        aromaticityProtected = protect;
    }

    public void protectCharge(boolean protect) {
        chargeProtected = protect;
    }

    public void excludeAntiAroma(boolean exclude) {
        antiAromaExcluded = exclude;
    }

    public void setProtectDoubleBondStereo(boolean protect) {
        doubleBondStereoProtected = protect;
    }

    public void setProtectAllTetrahedralStereoCenters(boolean protect) {
        allTetrahedralProtected = protect;
    }

    public void setProtectLabeledTetrahedralStereoCenters(boolean protect) {
        labeledTetrahedralProtected = protect;
    }

    public void setProtectEsterGroups(boolean protect) {
        esterProtected = protect;
    }

    public void setProtectAmideGroups(boolean protect) {
        amideProtected = protect;
    }

    public void setProtectCOOHGroups(boolean protect) {
        coohProtected = protect;
    }

    public void setProtectSulfurAcidGroups(boolean protect) {
        sulfurAcidProtected = protect;
    }

    public void setProtectAraDiaza(boolean protect) {
        araDiazaProtected = protect;
    }

    public void setKetenFormationAllowed(boolean allowed) {
        ketenFormationAllowed = allowed;
    }

    public void setRingChainTautomerizationAllowed(boolean allowed) {
        ringChainAllowed = allowed;
    }

    public void setRationalTautomerGeneration(boolean enabled) {
        rational = enabled;
    }

    public void setWigglyBondVisibility(boolean visible) {
        wigglyBondVisible = visible;
    }

    public void setpH(double pH) {
        this.pH = pH;
    }

    public void setPartialNeutralization(boolean neutralization) {
        partialNeutralization = neutralization;
    }

    /** Keeps only the major resonance contributors. */
    public void setMajorResonantCalc(boolean major) {
        majorResonantCalc = major;
    }

    public void setTakeDominantTautomers(boolean take) {
        takeDominantTautomers = take;
    }

    public void setParentOfCanonicalStructureConserved(boolean conserved) {
        parentConserved = conserved;
    }

    /** Canonical-mode flags of the callers; of them only the standard flag changes the enumeration. */
    public void setCanTaur(boolean flag) {
    }

    public void setCanReso(boolean flag) {
    }

    public void setResChargeCalc(boolean flag) {
    }

    /** Standard mode: aromaticity and charges are protected. */
    public void setStdCanonicFlag(boolean flag) {
        stdCanonic = flag;
    }

    public void setCanResGenForCanTaur(boolean flag) {
    }

    /** Sets the canonical-mode flags; only the standard flag has an effect here. */
    public void resetTauTypeFlags(boolean canonic, boolean resonanceCanonic, boolean chargeCalc, boolean standard,
            boolean resonanceForCanonic) {
        stdCanonic = standard;
    }

    public void setExternalADFlag(boolean flag) {
        externalADFlag = flag;
    }

    /** Donor and acceptor atom indices in pairs: donor, acceptor, donor, acceptor, ... */
    public void setExternalADCouples(int[] couples) {
        externalADCouples = couples;
    }

    /** Caps on the donors, acceptors and donor-acceptor couples tried per structure. */
    public void setMaxAllowedTauTypeCount(int donors, int acceptors, int couples) {
        maxDonors = donors;
        maxAcceptors = acceptors;
        maxCouples = couples;
    }

    public void setProgressMonitor(MProgressMonitor monitor) {
        progressMonitor = monitor;
    }

    public boolean getCriticalErrorFlag() {
        return criticalErrorFlag;
    }

    public void setCriticalErrorFlag(boolean flag) {
        criticalErrorFlag = flag;
    }

    public int getTCount() {
        return tautomers.size();
    }

    /** A fresh Kekulé copy of structure i. */
    public Molecule getTMolecule(int i) {
        // The stored structure keeps its aromatized form as the search used it; only the returned
        // molecule is dearomatized.
        Molecule m = ((Molecule)tautomers.get(i)).cloneMoleculeWithDocument();
        m.dearomatize();
        return m;
    }

    public int getRadCount(int i) {
        Molecule m = (Molecule)tautomers.get(i);
        int count = 0;
        for (int k = 0; k < m.getAtomCount(); k++) {
            count += m.getAtom(k).getRadicalCount();
        }
        return count;
    }

    public double getTauDistribution(int i) {
        // Filled only by calcDominantTautomerDistribution, and null before that.
        return distribution[i];
    }

    public Molecule getNeutraloMol() {
        return neutraloMol;
    }

    public boolean getExplicitHFlag() {
        return explicitHFlag;
    }

    public void protectExplicitHydrogens(boolean protect) {
        protectExpH = protect;
    }

    public int getImplicitizedAtomCount() {
        return implicitizedAtomCount;
    }

    /** Index of each atom of the results in the input, with explicit hydrogens. */
    public int[] getNewOldIndexMap() {
        return newOldIndexMap;
    }

    /** Index of each input atom in the results, -1 for removed hydrogens. */
    public int[] getOldNewIndexMap() {
        return oldNewIndexMap;
    }

    /** Structure index as setExplicitHydrogens takes it; the list holds no filtered-out entries. */
    public int getSymmetriFillteredIndex(int index) {
        return index;
    }

    public static boolean isProtein(Molecule mol) {
        // Only a property value of exactly "true" counts.
        return "true".equals(mol.getProperty(MolImporter.PDB_PROPERTY));
    }

    /** Main group (1-8) of the element, 0 for other elements. */
    public static int getGroupNumber(int atno) {
        // periods holds the last atomic number of each period. Example: 16 falls in period 3 (11
        // to 18) with pos 6, length 8 and fromEnd 2, giving group 6. 26 gives pos 8, length 18 and
        // fromEnd 10, so 0. Helium returns 8.
        int[] periods = {0, 2, 10, 18, 36, 54, 86, 118};
        for (int p = 1; p < periods.length; p++) {
            if (atno <= periods[p]) {
                int pos = atno - periods[p - 1];
                int length = periods[p] - periods[p - 1];
                if (p == 1) {
                    return atno == 1 ? 1 : 8;
                }
                if (pos <= 2) {
                    return pos;
                }
                int fromEnd = length - pos;
                // Counting from the period's end keeps groups 3 to 8 right across periods of 8, 18
                // and 32. Example: 31 has pos 13 and fromEnd 5, giving 3.
                return fromEnd < 6 ? 8 - fromEnd : 0;
            }
        }
        return 0;
    }

    public static boolean isOddNumber(int n) {
        return (n & 1) == 1;
    }

    /** All tautomers or resonance structures of the molecule, the input form last. */
    public void createDACouples() {
        // Results of any earlier run are cleared first, so each call starts a fresh enumeration.
        criticalErrorFlag = false;
        tautomers = new ArrayList();
        distribution = null;
        Molecule work = prepare();
        // null means prepare already stored the only result, which is a protein or a structure
        // with a critical error.
        if (work == null) {
            return;
        }
        Set keys = new HashSet();
        List found = new ArrayList();
        // The input key is registered first, so a move leading back to the input is dropped; the
        // input is appended only after the search.
        keys.add(key(work));
        List queue = new ArrayList();
        queue.add(work);
        if (progressMonitor != null) {
            progressMonitor.setMaximum(maxSpeciesCount);
        }
        // queue grows while q walks it, which makes the search breadth-first. The "+ 1" counts the
        // input, so a maxSpeciesCount of 1 yields only the input form.
        for (int q = 0; q < queue.size() && found.size() + 1 < maxSpeciesCount; q++) {
            List next = moves((Molecule)queue.get(q));
            for (int k = 0; k < next.size() && found.size() + 1 < maxSpeciesCount; k++) {
                Molecule t = (Molecule)next.get(k);
                String key = key(t);
                // Set.add returns false for a key already seen, so each distinct structure is
                // found and queued once.
                if (keys.add(key)) {
                    found.add(t);
                    queue.add(t);
                }
            }
            if (progressMonitor != null) {
                progressMonitor.setProgress(found.size() + 1);
                if (progressMonitor.isCanceled()) {
                    break;
                }
            }
        }
        if (progressMonitor != null) {
            progressMonitor.close();
        }
        // The input form goes last, where getFixedAtomIndexesForPartialClean and
        // createGenericTautomer read it.
        found.add(work);
        if (resonantCalc && majorResonantCalc) {
            // Filtering runs over the whole list, input included, so the input form itself can be
            // dropped here.
            found = majorContributors(found);
        }
        tautomers = found;
    }

    /** The working copy: explicit H stripped, neutralized or ionized as asked, aromatized. */
    private Molecule prepare() {
        Molecule work = molecule.cloneMoleculeWithDocument();
        // Proteins are not enumerated; the copy is the only result.
        if (isProtein(work)) {
            tautomers.add(work);
            return null;
        }
        MolAtom[] old = work.getAtomArray();
        explicitHFlag = work.getExplicitHcount() > 0;
        Hydrogenize.convertExplicitHToImplicit(work, 8191);
        implicitizedAtomCount = work.getAtomCount();
        newOldIndexMap = new int[work.getAtomCount()];
        oldNewIndexMap = new int[old.length];
        // Each original atom is looked up in the stripped copy. Removed hydrogens give a negative
        // index and leave no entry in newOldIndexMap.
        for (int i = 0; i < old.length; i++) {
            oldNewIndexMap[i] = work.indexOf(old[i]);
            if (oldNewIndexMap[i] >= 0) {
                newOldIndexMap[oldNewIndexMap[i]] = i;
            }
        }
        // An over-valent input stops here: the flag is set and the stripped copy is the only
        // result.
        if (CriticalErrorCalculation.calculate(work)) {
            criticalErrorFlag = true;
            tautomers.add(work);
            return null;
        }
        if (!Double.isNaN(pH)) {
            work = majorMicrospecies(work);
        }
        neutralMolChecked = false;
        neutralMolChanged = false;
        neutraloMol = null;
        if (partialNeutralization) {
            neutralMolChanged = neutralize(work);
            neutralMolChecked = true;
            neutraloMol = work.cloneMoleculeWithDocument();
            neutraloMol.dearomatize();
        }
        // Aromatization comes after ionization and neutralization, so the aromatic count and
        // protected atoms reflect the final charges.
        work.aromatize(2);
        strippedInput = work;
        inputAromaticCount = aromaticCount(work);
        // Protected atoms are found once, on the prepared input, and tryMove keeps using these
        // indices for every later structure.
        protectedAtoms = findProtectedAtoms(work);
        return work;
    }

    private Molecule majorMicrospecies(Molecule work) {
        Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(work.cloneMoleculeWithDocument());
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(pH);
        // If the ionizer reports an error, the structure goes on unionized.
        return ionizer.getCriticalErrorFlag() ? work : ionizer.getMajorMicrospecies(pH);
    }

    /** Neutralizes charged acid and base groups; true when something changed. */
    private static boolean neutralize(Molecule m) {
        // An anionic O, S or N gains one hydrogen, and an N+ that has a hydrogen loses one. Atoms
        // bonded to an atom of opposite charge, such as a nitro N+ beside its O-, are left alone.
        // Example: a carboxylate O- becomes OH, and an ammonium N+ with H becomes a neutral amine.
        boolean changed = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            int atno = a.getAtno();
            if (a.getCharge() == 0 || hasOppositeNeighbour(a)) {
                continue;
            }
            IAtom atom = m.getContainer().getAtom(i);
            if (a.getCharge() == -1 && (atno == 8 || atno == 16 || atno == 7)) {
                atom.setFormalCharge(0);
                atom.setImplicitHydrogenCount(a.getImplicitHcount() + 1);
                changed = true;
            } else if (a.getCharge() == 1 && atno == 7 && a.getImplicitHcount() > 0) {
                atom.setFormalCharge(0);
                atom.setImplicitHydrogenCount(a.getImplicitHcount() - 1);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean hasOppositeNeighbour(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            // A negative product means the two charges have opposite signs.
            if (a.getBond(j).getOtherAtom(a).getCharge() * a.getCharge() < 0) {
                return true;
            }
        }
        return false;
    }

    private static int aromaticCount(Molecule m) {
        int count = 0;
        for (IAtom a : m.getContainer().atoms()) {
            count += a.isAromatic() ? 1 : 0;
        }
        return count;
    }

    /** Atoms no move may change: protected groups and stereo centres. */
    private Set findProtectedAtoms(Molecule m) {
        Set set = new HashSet();
        Charge charge = new Charge();
        charge.setMolecule(m);
        charge.initChargeCalc();
        int[] code = charge.getPolarGroups().getCarboxy();
        int n = m.getAtomCount();
        // Only code 1 centres (C, S or P double-bonded to O or S) start a group. The group is the
        // centre plus all its heavy neighbours.
        for (int i = 0; i < n; i++) {
            if (code[i] != 1) {
                continue;
            }
            int atno = charge.atomArray[i].getAtno();
            boolean ester = false, acid = false, amide = false;
            List group = new ArrayList();
            group.add(Integer.valueOf(i));
            for (int j = 0; j < charge.cHtab[i].length; j++) {
                int k = charge.cHtab[i][j];
                if (k >= n) {
                    continue;
                }
                group.add(Integer.valueOf(k));
                int heavy = 0;
                for (int l = 0; l < charge.cHtab[k].length; l++) {
                    heavy += charge.cHtab[k][l] < n ? 1 : 0;
                }
                // A code 2 neighbour with two heavy neighbours and no H is an ester O. Any other
                // code 2 neighbour, or a sulfonyl O (1100), marks an acid, and a code 200 N marks
                // an amide. Example: in methyl acetate the O bonded to CH3 is an ester O, while in
                // acetic acid the OH oxygen marks an acid.
                if (code[k] == 2 && heavy == 2 && charge.atomArray[k].getImplicitHcount() == 0) {
                    ester = true;
                } else if (code[k] == 2 || code[k] == 1100) {
                    acid = true;
                } else if (code[k] == 200) {
                    amide = true;
                }
            }
            if ((esterProtected && ester) || (amideProtected && amide)
                    || (coohProtected && acid && atno == 6) || (sulfurAcidProtected && acid && atno == 16)) {
                set.addAll(group);
            }
        }
        IAtomContainer ac = m.getContainer();
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            // Every aromatic N bonded to another aromatic N is protected, as both ring nitrogens
            // of a pyrazole would be.
            if (araDiazaProtected && a.getAtno() == 7 && a.hasAromaticBond()) {
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolAtom b = a.getBond(j).getOtherAtom(a);
                    if (b.getAtno() == 7 && b.hasAromaticBond()) {
                        set.add(Integer.valueOf(i));
                    }
                }
            }
        }
        if (allTetrahedralProtected) {
            // CDK's Stereocenters finds tetrahedral centres from the graph alone, whether or not a
            // stereo label is stored.
            Stereocenters centres = Stereocenters.of(ac);
            for (int i = 0; i < n; i++) {
                if (centres.isStereocenter(i) && centres.elementType(i) == Stereocenters.Type.Tetracoordinate) {
                    set.add(Integer.valueOf(i));
                }
            }
        }
        // Labelled centres and double bond stereo come from the stereo elements stored in the
        // container; for a double bond both of its atoms are protected.
        for (IStereoElement se : ac.stereoElements()) {
            if (labeledTetrahedralProtected && se instanceof ITetrahedralChirality) {
                set.add(Integer.valueOf(ac.indexOf(((ITetrahedralChirality)se).getChiralAtom())));
            }
            if (doubleBondStereoProtected && se instanceof IDoubleBondStereochemistry) {
                IBond b = ((IDoubleBondStereochemistry)se).getStereoBond();
                set.add(Integer.valueOf(ac.indexOf(b.getBegin())));
                set.add(Integer.valueOf(ac.indexOf(b.getEnd())));
            }
        }
        return set;
    }

    /** Key of a structure for removing duplicates. */
    private String key(Molecule m) {
        IAtomContainer ac = m.getContainer();
        if (symmetryFiltering) {
            try {
                // A unique SMILES with aromatic symbols ignores atom numbering, so structures that
                // differ only by symmetry share a key.
                return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(ac);
            } catch (CDKException ex) {
                // falls back to the atom-by-atom key
            }
        }
        // Used when symmetry filtering is off or SMILES generation fails. This key depends on
        // numbering: each atom's H count and charge, then each bond's order in container order,
        // with 4 for an aromatic bond.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < ac.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            buf.append(a.getImplicitHcount()).append(',').append(a.getCharge()).append(';');
        }
        for (IBond b : ac.bonds()) {
            buf.append(b.isAromatic() ? 4 : b.getOrder().numeric());
        }
        return new String(buf);
    }

    /** The new structures one move away from s (aromatized, implicit H). */
    private List moves(Molecule s) {
        List result = new ArrayList();
        int n = s.getAtomCount();
        int[] donors;
        int[] acceptors;
        // External couples replace Interaction's lists. Entries are read as donor, acceptor pairs,
        // so an odd trailing entry is ignored.
        if (externalADFlag && externalADCouples != null) {
            donors = new int[externalADCouples.length / 2];
            acceptors = new int[externalADCouples.length / 2];
            for (int i = 0; i < donors.length; i++) {
                donors[i] = externalADCouples[2 * i];
                acceptors[i] = externalADCouples[2 * i + 1];
            }
        } else {
            Interaction interaction = new Interaction();
            interaction.setMolecule(s);
            interaction.setResonanceFlag(resonantCalc);
            interaction.calcTautomerAcceptorDonorCount();
            // A structure that Interaction flags as erroneous yields no moves.
            if (interaction.getCriticalErrorFlag()) {
                return result;
            }
            donors = interaction.getTautomerAbleDonorAtoms();
            acceptors = interaction.getTautomerAbleAcceptorAtoms();
        }
        // pi marks atoms with any bond of type 2 or above in s. path and assignPiBonds use it as
        // the conjugated set.
        boolean[] pi = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = s.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                pi[i] |= a.getBond(j).getType() >= 2;
            }
        }
        int couples = 0;
        // maxAcceptors and maxDonors cap by position in the lists. couples counts tried moves, not
        // produced structures, and stops all further pairing at maxCouples.
        for (int ai = 0; ai < acceptors.length && ai < maxAcceptors; ai++) {
            int a = acceptors[ai];
            // Only in resonance mode, a C+ or B+ acceptor is also paired with every pi atom,
            // beyond the donor list.
            if (resonantCalc && isSextetCation(s, a)) {
                // an empty orbital at a cation: any pi atom may give its electrons
                for (int x = 0; x < n && couples < maxCouples; x++) {
                    if (pi[x] && x != a) {
                        couples += tryMove(s, x, a, pi, result) ? 1 : 0;
                    }
                }
            }
            for (int di = 0; di < donors.length && di < maxDonors && couples < maxCouples; di++) {
                // With external couples, only the donor at the acceptor's own position is tried;
                // otherwise every donor meets every acceptor.
                boolean paired = !externalADFlag || externalADCouples == null || ai == di;
                if (paired && donors[di] != a) {
                    couples += tryMove(s, donors[di], a, pi, result) ? 1 : 0;
                }
            }
        }
        // Ring-chain moves are added only in tautomer mode.
        if (ringChainAllowed && !resonantCalc) {
            ringChainMoves(s, result);
        }
        return result;
    }

    private static boolean isSextetCation(Molecule s, int i) {
        MolAtom a = s.getAtom(i);
        // Any positive C or B counts, whatever its bonds.
        return a.getCharge() > 0 && (a.getAtno() == 6 || a.getAtno() == 5);
    }

    /** Applies the move from d to a when a conjugated path joins them; true when it was tried. */
    private boolean tryMove(Molecule s, int d, int a, boolean[] pi, List result) {
        int[] path = path(s, d, a, pi);
        // No path means the move was not tried and does not count toward maxCouples.
        if (path == null) {
            return false;
        }
        MolAtom da = s.getAtom(d);
        MolAtom aa = s.getAtom(a);
        if (chargeProtected && (da.getCharge() != 0 || aa.getCharge() != 0)) {
            return false;
        }
        // A protected atom anywhere on the path, ends included, blocks the move.
        for (int k = 0; k < path.length; k++) {
            if (protectedAtoms.contains(Integer.valueOf(path[k]))) {
                return false;
            }
        }
        if (!resonantCalc) {
            // A tautomer move needs a hydrogen on the donor and N, O, S, Se, Te or P at one end at
            // least.
            if (da.getImplicitHcount() == 0 || !(isTautomerEnd(da.getAtno()) || isTautomerEnd(aa.getAtno()))) {
                return false;
            }
            // path.length counts atoms. A 1,3 keto-enol shift (C, C, O) passes, while a 1,5 shift
            // with carbon at an end is rejected in rational mode.
            if (rational && (da.getAtno() == 6 || aa.getAtno() == 6) && path.length > 3) {
                return false;
            }
        }
        Molecule t = s.cloneMoleculeWithDocument();
        IAtomContainer ac = t.getContainer();
        IAtom dAtom = ac.getAtom(d);
        IAtom aAtom = ac.getAtom(a);
        if (resonantCalc) {
            // A resonance move shifts one unit of charge, donor +1 and acceptor -1. A result
            // beyond plus or minus 1 at either end is discarded but still counts as tried.
            dAtom.setFormalCharge(da.getCharge() + 1);
            aAtom.setFormalCharge(aa.getCharge() - 1);
            if (Math.abs(dAtom.getFormalCharge()) > 1 || Math.abs(aAtom.getFormalCharge()) > 1) {
                return true;
            }
        } else {
            // Example for acetone: the methyl C is the donor and the O the acceptor, with path C,
            // C, O. The C loses one H and the O gains one, and reassignment then yields C=C-OH.
            dAtom.setImplicitHydrogenCount(da.getImplicitHcount() - 1);
            aAtom.setImplicitHydrogenCount(aa.getImplicitHcount() + 1);
        }
        if (assignPiBonds(t, path, pi) && isValid(t)) {
            result.add(t);
        }
        return true;
    }

    private static boolean isTautomerEnd(int atno) {
        return atno == 7 || atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 15;
    }

    /** Shortest path from d to a through conjugated atoms, at most pathLengthCriteria bonds. */
    private int[] path(Molecule s, int d, int a, boolean[] pi) {
        IAtomContainer ac = s.getContainer();
        int n = ac.getAtomCount();
        // -2 marks an unvisited atom and -1 the donor, where the back-walk stops.
        int[] parent = new int[n];
        int[] depth = new int[n];
        Arrays.fill(parent, -2);
        parent[d] = -1;
        int[] queue = new int[n];
        int size = 0;
        queue[size++] = d;
        for (int q = 0; q < size; q++) {
            int i = queue[q];
            // Stops when the acceptor is dequeued; its parent and depth were already set when it
            // was queued.
            if (i == a) {
                break;
            }
            // Only the donor and pi atoms are expanded, and none at the length limit, so each
            // inner atom of a path is conjugated. The acceptor is reached whether or not it has a
            // pi bond.
            if (depth[i] >= pathLengthCriteria || (i != d && !pi[i])) {
                continue;
            }
            for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(i))) {
                int j = ac.indexOf(nb);
                if (parent[j] == -2) {
                    parent[j] = i;
                    depth[j] = depth[i] + 1;
                    queue[size++] = j;
                }
            }
        }
        // a 1,2 shift only between two aromatic atoms (annular tautomers such as pyrazole)
        boolean aromaticPair = ac.getAtom(d).isAromatic() && ac.getAtom(a).isAromatic();
        // Otherwise at least two bonds are needed. Example with the default limit 4: a 1,5 shift
        // over four bonds is found, but a 1,7 shift over six bonds is not, because atoms at depth
        // 4 are never expanded.
        if (parent[a] == -2 || depth[a] < (aromaticPair ? 1 : 2)) {
            return null;
        }
        int[] path = new int[depth[a] + 1];
        // Walks the parents back from the acceptor and fills from the end, so path[0] is the
        // donor.
        for (int i = a, k = depth[a]; i != -1; i = parent[i], k--) {
            path[k] = i;
        }
        return path;
    }

    /**
     * Assigns the pi bonds again in the conjugated region of the path (CDK Kekulization on the
     * new hydrogen counts and charges); false when no assignment exists.
     */
    private boolean assignPiBonds(Molecule t, int[] path, boolean[] pi) {
        IAtomContainer ac = t.getContainer();
        int n = ac.getAtomCount();
        boolean[] region = new boolean[n];
        int[] queue = new int[n];
        int size = 0;
        // The region starts with the path and grows through neighbouring pi atoms, stopping at
        // atoms with two or more non-aromatic double bonds, so the whole connected conjugated
        // system is reassigned.
        for (int k = 0; k < path.length; k++) {
            region[path[k]] = true;
            queue[size++] = path[k];
        }
        for (int q = 0; q < size; q++) {
            int i = queue[q];
            for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(i))) {
                int j = ac.indexOf(nb);
                if (!region[j] && pi[j] && !isCumulated(ac, nb)) {
                    region[j] = true;
                    queue[size++] = j;
                }
            }
        }
        Map oldOrders = new HashMap();
        for (IBond b : ac.bonds()) {
            boolean inside = region[ac.indexOf(b.getBegin())] && region[ac.indexOf(b.getEnd())];
            // Region bonds other than triple bonds get an unset, aromatic-flagged order for
            // Kekulization to place again; oldOrders records their previous orders. Bonds outside
            // the region lose any aromatic flag and keep their order.
            if (inside && b.getOrder() != IBond.Order.TRIPLE) {
                oldOrders.put(b, b.getOrder());
                b.setOrder(IBond.Order.UNSET);
                b.setIsAromatic(true);
                b.getBegin().setIsAromatic(true);
                b.getEnd().setIsAromatic(true);
            } else {
                b.setIsAromatic(false);
            }
        }
        // Atoms outside the region lose their aromatic flag, so Kekulization, which works on
        // aromatic-flagged atoms and bonds, leaves them alone.
        for (int i = 0; i < n; i++) {
            if (!region[i]) {
                ac.getAtom(i).setIsAromatic(false);
            }
        }
        try {
            // Kekulization throws when the new hydrogen counts and charges allow no double bond
            // assignment, and the move then gives no structure.
            Kekulization.kekulize(ac);
        } catch (CDKException ex) {
            return false;
        }
        // stereo of the bonds and atoms the move changed is no longer known
        List kept = new ArrayList();
        boolean doubleBondStereoLost = false;
        for (IStereoElement se : ac.stereoElements()) {
            boolean changed = false;
            if (se instanceof ITetrahedralChirality) {
                int focus = ac.indexOf(((ITetrahedralChirality)se).getChiralAtom());
                // Tetrahedral stereo is dropped only at the two path ends, where a hydrogen or
                // charge changed.
                changed = focus == path[0] || focus == path[path.length - 1];
            } else if (se instanceof IDoubleBondStereochemistry) {
                IBond b = ((IDoubleBondStereochemistry)se).getStereoBond();
                // Double bond stereo is dropped when its bond was reassigned to a different order.
                changed = oldOrders.containsKey(b) && oldOrders.get(b) != b.getOrder();
                doubleBondStereoLost |= changed;
            }
            if (!changed) {
                kept.add(se);
            }
        }
        ac.setStereoElements(kept);
        // the new double bonds of such a move are marked "either"
        for (Object b : oldOrders.keySet()) {
            IBond bond = (IBond)b;
            // Only when some stereo double bond was lost and wiggly bonds are on is each double
            // bond newly formed in the region marked E_OR_Z.
            if (doubleBondStereoLost && wigglyBondVisible && bond.getOrder() == IBond.Order.DOUBLE
                    && oldOrders.get(b) != IBond.Order.DOUBLE) {
                bond.setStereo(IBond.Stereo.E_OR_Z);
            }
        }
        // Aromatizes again so the result matches the form that the queue, the keys and the
        // protection checks use.
        t.aromatize(2);
        return true;
    }

    /**
     * An atom with two or more double bonds (S(=O)=O, P and cumulated centres) keeps its bonds:
     * a Kekulé assignment gives each atom one double bond at most.
     */
    private static boolean isCumulated(IAtomContainer ac, IAtom atom) {
        int doubles = 0;
        for (IBond b : ac.getConnectedBondsList(atom)) {
            // Only explicit, non-aromatic double bonds count; e.g. a sulfonyl S with two S=O bonds
            // is kept out of the region.
            doubles += b.getOrder() == IBond.Order.DOUBLE && !b.isAromatic() ? 1 : 0;
        }
        return doubles >= 2;
    }

    /** Valence, aromaticity, antiaromaticity and ketene rules for a new structure. */
    private boolean isValid(Molecule t) {
        if (CriticalErrorCalculation.calculate(t)) {
            return false;
        }
        // Standard mode implies aromaticity protection here: a move may not lower the prepared
        // input's aromatic atom count.
        if ((aromaticityProtected || stdCanonic) && aromaticCount(t) < inputAromaticCount) {
            return false;
        }
        if (stdCanonic && !resonantCalc) {
            for (int i = 0; i < t.getAtomCount(); i++) {
                // Compared by index with the prepared input; moves add or remove no atoms, so the
                // indices match.
                if (t.getAtom(i).getCharge() != strippedInput.getAtom(i).getCharge()) {
                    return false;
                }
            }
        }
        if (antiAromaExcluded && hasAntiAromaticRing(t)) {
            return false;
        }
        if (!ketenFormationAllowed && !resonantCalc) {
            for (int i = 0; i < t.getAtomCount(); i++) {
                MolAtom a = t.getAtom(i);
                int doubles = 0;
                boolean toO = false;
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (a.getBond(j).getType() == 2) {
                        doubles++;
                        toO |= a.getBond(j).getOtherAtom(a).getAtno() == 8;
                    }
                }
                // A carbon with two double bonds, one of them to O, is a ketene centre; e.g.
                // CH2=C=O is rejected.
                if (a.getAtno() == 6 && doubles == 2 && toO) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A non-aromatic ring of 4n atoms, each with a double bond inside the ring. */
    private static boolean hasAntiAromaticRing(Molecule t) {
        Charge charge = new Charge();
        charge.setMolecule(t);
        charge.initChargeCalc();
        for (int r = 0; r < charge.nonAring.length; r++) {
            int[] ring = charge.nonAring[r];
            // Only rings of 4, 8, 12 and so on atoms are tested.
            if (ring.length % 4 != 0) {
                continue;
            }
            int withDouble = 0;
            for (int k = 0; k < ring.length; k++) {
                // getBondType gives 0 for unbonded pairs, so this all-pairs scan finds only real
                // bonds. Example: a non-aromatic four-ring with two alternating double bonds gives
                // withDouble 4 and is reported.
                for (int l = 0; l < ring.length; l++) {
                    if (charge.getBondType(ring[k], ring[l]) == 2) {
                        withDouble++;
                        break;
                    }
                }
            }
            if (withDouble == ring.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ring-chain moves: a 5 or 6 membered ring O or N next to a carbon carrying OH opens to the
     * chain carbonyl; a chain OH or NH that can reach a carbonyl carbon through 4 or 5 bonds closes
     * the ring.
     */
    private void ringChainMoves(Molecule s, List result) {
        IAtomContainer ac = s.getContainer();
        int n = ac.getAtomCount();
        for (int c = 0; c < n; c++) {
            IAtom carbon = ac.getAtom(c);
            // Only non-aromatic carbons serve as the ring-chain centre.
            if (carbon.getAtomicNumber() != 6 || carbon.isAromatic()) {
                continue;
            }
            for (IBond b1 : ac.getConnectedBondsList(carbon)) {
                IAtom x = b1.getOther(carbon);
                // For a C=O carbon, each non-aromatic O or N with H at 4 or 5 bonds distance
                // closes a 5 or 6 membered ring. Its new bond to the carbon is single and the C=O
                // becomes C-OH.
                if (b1.getOrder() == IBond.Order.DOUBLE && x.getAtomicNumber() == 8) {
                    // closing: a chain OH/NH 4 or 5 bonds away
                    for (int o = 0; o < n; o++) {
                        IAtom y = ac.getAtom(o);
                        // distance returns -1 for an unreachable atom, which the 4-or-5 test
                        // excludes.
                        int ring = distance(ac, c, o);
                        if ((y.getAtomicNumber() == 8 || y.getAtomicNumber() == 7) && y.getImplicitHydrogenCount() > 0
                                && !y.isAromatic() && (ring == 4 || ring == 5)) {
                            Molecule t = s.cloneMoleculeWithDocument();
                            IAtomContainer tc = t.getContainer();
                            // The hydrogen moves from the chain O or N to the former carbonyl
                            // oxygen, keeping the total H count.
                            tc.getBond(tc.getAtom(c), tc.getAtom(ac.indexOf(x))).setOrder(IBond.Order.SINGLE);
                            tc.addBond(c, o, IBond.Order.SINGLE);
                            tc.getAtom(o).setImplicitHydrogenCount(y.getImplicitHydrogenCount() - 1);
                            IAtom tx = tc.getAtom(ac.indexOf(x));
                            tx.setImplicitHydrogenCount(tx.getImplicitHydrogenCount() + 1);
                            addIfValid(t, result);
                        }
                    }
                } else if (b1.getOrder() == IBond.Order.SINGLE && (x.getAtomicNumber() == 8 || x.getAtomicNumber() == 7)
                        && ac.getConnectedBondsCount(x) == 2 && isSmallRingBond(ac, b1)) {
                    // opening: the ring O/N leaves a carbon that carries an OH
                    for (IBond b2 : ac.getConnectedBondsList(carbon)) {
                        // For opening, the ring O or N must have two bonds and the bond must lie
                        // in a 5 or 6 membered ring, and the OH on the same carbon must be
                        // terminal. Example: a cyclic hemiacetal opens to the carbonyl compound
                        // with a chain-end OH.
                        IAtom oh = b2.getOther(carbon);
                        if (b2 != b1 && oh.getAtomicNumber() == 8 && oh.getImplicitHydrogenCount() > 0
                                && ac.getConnectedBondsCount(oh) == 1) {
                            Molecule t = s.cloneMoleculeWithDocument();
                            IAtomContainer tc = t.getContainer();
                            tc.removeBond(tc.getAtom(c), tc.getAtom(ac.indexOf(x)));
                            IAtom tx = tc.getAtom(ac.indexOf(x));
                            tx.setImplicitHydrogenCount(tx.getImplicitHydrogenCount() + 1);
                            IAtom toh = tc.getAtom(ac.indexOf(oh));
                            toh.setImplicitHydrogenCount(toh.getImplicitHydrogenCount() - 1);
                            tc.getBond(tc.getAtom(c), toh).setOrder(IBond.Order.DOUBLE);
                            addIfValid(t, result);
                        }
                    }
                }
            }
        }
    }

    private void addIfValid(Molecule t, List result) {
        // Ring-chain products are aromatized here because they skip assignPiBonds.
        t.aromatize(2);
        if (isValid(t)) {
            result.add(t);
        }
    }

    /**
     * Removes the bond in a clone and measures how far apart its ends remain: 4 means a 5-membered
     * ring, 5 a 6-membered ring, and -1 no ring. A failed clone counts as not small.
     */
    private static boolean isSmallRingBond(IAtomContainer ac, IBond bond) {
        IAtomContainer copy;
        try {
            copy = ac.clone();
        } catch (CloneNotSupportedException ex) {
            return false;
        }
        int u = ac.indexOf(bond.getBegin());
        int v = ac.indexOf(bond.getEnd());
        copy.removeBond(copy.getAtom(u), copy.getAtom(v));
        int d = distance(copy, u, v);
        return d == 4 || d == 5;
    }

    private static int distance(IAtomContainer ac, int from, int to) {
        int n = ac.getAtomCount();
        // Breadth-first bond count from one atom; depth stays -1 for atoms not connected to it.
        int[] depth = new int[n];
        Arrays.fill(depth, -1);
        depth[from] = 0;
        int[] queue = new int[n];
        int size = 0;
        queue[size++] = from;
        for (int q = 0; q < size; q++) {
            int i = queue[q];
            for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(i))) {
                int j = ac.indexOf(nb);
                if (depth[j] == -1) {
                    depth[j] = depth[i] + 1;
                    queue[size++] = j;
                }
            }
        }
        return depth[to];
    }

    /**
     * The structures with the fewest charges, then the fewest octet faults, then negative charge
     * on the most electronegative atoms.
     */
    private static List majorContributors(List all) {
        // Each structure is scored with three entries: total absolute charge; atoms with atomic
        // number 2 to 10 whose electron count from LonePairCounter is not 8; and minus the summed
        // electronegativity of negatively charged atoms.
        double[][] scores = new double[all.size()][];
        double[] best = null;
        for (int i = 0; i < all.size(); i++) {
            Molecule m = (Molecule)all.get(i);
            LonePairCounter counter = new LonePairCounter();
            counter.setMolecule(m);
            counter.calcLonePairCount();
            int[] electrons = counter.getAllEC();
            double charges = 0, faults = 0, anionEneg = 0;
            for (int k = 0; k < m.getAtomCount(); k++) {
                MolAtom a = m.getAtom(k);
                charges += Math.abs(a.getCharge());
                if (a.getAtno() > 1 && a.getAtno() <= 10 && electrons[k] != 8) {
                    faults++;
                }
                if (a.getCharge() < 0) {
                    anionEneg -= MolAtom.electronegOf(a.getAtno());
                }
            }
            scores[i] = new double[]{charges, faults, anionEneg};
            // Arrays.compare orders the scores lexicographically, so fewer charges always win
            // before the other entries are looked at. Every structure equal to the lowest score is
            // kept.
            if (best == null || Arrays.compare(scores[i], best) < 0) {
                best = scores[i];
            }
        }
        List major = new ArrayList();
        for (int i = 0; i < all.size(); i++) {
            if (Arrays.compare(scores[i], best) == 0) {
                major.add(all.get(i));
            }
        }
        return major;
    }

    /**
     * Atoms that no structure changed (hydrogens, charge, bonds), in result numbering; null for
     * input without coordinates.
     */
    public int[] getFixedAtomIndexesForPartialClean() {
        // Returns null for input without coordinates (dimension 0) or before any structure exists.
        if (molecule == null || molecule.getDim() == 0 || tautomers.isEmpty()) {
            return null;
        }
        // The last stored structure is the comparison base; createDACouples leaves the input form
        // there.
        Molecule input = (Molecule)tautomers.get(tautomers.size() - 1);
        int n = input.getAtomCount();
        boolean[] changed = new boolean[n];
        for (int t = 0; t < tautomers.size() - 1; t++) {
            Molecule m = (Molecule)tautomers.get(t);
            // Structures with a different atom count are skipped rather than compared.
            if (m.getAtomCount() != n) {
                continue;
            }
            for (int i = 0; i < n; i++) {
                MolAtom a = m.getAtom(i);
                MolAtom b = input.getAtom(i);
                changed[i] |= a.getImplicitHcount() != b.getImplicitHcount() || a.getCharge() != b.getCharge()
                        || a.getBondCount() != b.getBondCount();
                // Each bond is matched by the partner's index in the input. A missing bond or a
                // different type marks the atom as changed.
                for (int j = 0; j < a.getBondCount() && !changed[i]; j++) {
                    MolBond bond = a.getBond(j);
                    int other = m.indexOf(bond.getOtherAtom(a));
                    MolBond inputBond = b.getBondTo(input.getAtom(other));
                    changed[i] |= inputBond == null || inputBond.getType() != bond.getType();
                }
            }
        }
        // Counts first, then fills in ascending index order, so the result is sorted.
        int count = 0;
        for (int i = 0; i < n; i++) {
            count += changed[i] ? 0 : 1;
        }
        int[] fixed = new int[count];
        for (int i = 0, k = 0; i < n; i++) {
            if (!changed[i]) {
                fixed[k++] = i;
            }
        }
        return fixed;
    }

    /**
     * Puts the explicit hydrogens of the input back on mol, on the atoms that carried them
     * while those still have hydrogens; index -1 is the input form.
     */
    public void setExplicitHydrogens(Molecule mol, int index) {
        // Nothing is done when the input had no explicit hydrogens.
        if (!explicitHFlag) {
            return;
        }
        IAtomContainer ac = mol.getContainer();
        Molecule input = molecule;
        for (int i = 0; i < input.getAtomCount(); i++) {
            MolAtom h = input.getAtom(i);
            // Only single-bonded input hydrogens that prepare removed (negative mapped index) are
            // put back.
            if (h.getAtno() != 1 || h.getBondCount() != 1 || oldNewIndexMap[i] >= 0) {
                continue;
            }
            int heavy = oldNewIndexMap[input.indexOf(h.getBond(0).getOtherAtom(h))];
            // The heavy partner is mapped into result numbering and skipped when it lies outside
            // mol.
            if (heavy < 0 || heavy >= ac.getAtomCount()) {
                continue;
            }
            IAtom atom = ac.getAtom(heavy);
            // A hydrogen is added only while the heavy atom still has implicit ones, and each
            // taking one off. An atom that lost its H in a move gets none back.
            if (atom.getImplicitHydrogenCount() != null && atom.getImplicitHydrogenCount() > 0) {
                IAtom hydrogen = ac.getBuilder().newInstance(IAtom.class, "H");
                hydrogen.setImplicitHydrogenCount(0);
                ac.addAtom(hydrogen);
                // The new hydrogen was just appended, so its index is the last one in the
                // container.
                ac.addBond(heavy, ac.getAtomCount() - 1, IBond.Order.SINGLE);
                atom.setImplicitHydrogenCount(atom.getImplicitHydrogenCount() - 1);
            }
        }
    }

    /** Tetrahedral stereo of the input back on the atoms of mol that no move changed. */
    public void setParityandRSFlag(Molecule mol) {
        if (strippedInput == null) {
            return;
        }
        IAtomContainer ac = mol.getContainer();
        IAtomContainer in = strippedInput.getContainer();
        List elements = new ArrayList();
        Set foci = new HashSet();
        // Stereo elements already on mol are kept; foci records their centres so input centres are
        // not added twice.
        for (IStereoElement se : ac.stereoElements()) {
            elements.add(se);
            if (se instanceof ITetrahedralChirality) {
                foci.add(Integer.valueOf(ac.indexOf(((ITetrahedralChirality)se).getChiralAtom())));
            }
        }
        for (IStereoElement se : in.stereoElements()) {
            if (!(se instanceof ITetrahedralChirality)) {
                continue;
            }
            ITetrahedralChirality tc = (ITetrahedralChirality)se;
            int focus = in.indexOf(tc.getChiralAtom());
            // An input centre is restored only when mol has the same atom index with the same H
            // count, the same bond count and the same neighbour indices.
            if (focus >= ac.getAtomCount() || foci.contains(Integer.valueOf(focus))
                    || !sameNeighbours(in, ac, focus)) {
                continue;
            }
            IAtom[] ligands = tc.getLigands();
            IAtom[] mapped = new IAtom[ligands.length];
            for (int k = 0; k < ligands.length; k++) {
                // Ligands map by index, so mol must share the prepared input's numbering, as the
                // structures from getTMolecule do.
                mapped[k] = ac.getAtom(in.indexOf(ligands[k]));
            }
            elements.add(new org.openscience.cdk.stereo.TetrahedralChirality(ac.getAtom(focus), mapped, tc.getStereo()));
        }
        ac.setStereoElements(elements);
    }

    private static boolean sameNeighbours(IAtomContainer in, IAtomContainer ac, int focus) {
        IAtom a = in.getAtom(focus);
        IAtom b = ac.getAtom(focus);
        if (!a.getImplicitHydrogenCount().equals(b.getImplicitHydrogenCount())
                || in.getConnectedBondsCount(a) != ac.getConnectedBondsCount(b)) {
            return false;
        }
        for (IBond bond : in.getConnectedBondsList(a)) {
            int other = in.indexOf(bond.getOther(a));
            if (other >= ac.getAtomCount() || ac.getBond(b, ac.getAtom(other)) == null) {
                return false;
            }
        }
        return true;
    }

    /** The canonical tautomer (CanonicTautomer). */
    public Molecule createCanonicTautomer() {
        return canonic(false);
    }

    /** The standard tautomer: canonical with aromaticity and charges protected. */
    public Molecule createStandardTautomer() {
        return canonic(true);
    }

    private Molecule canonic(boolean standard) {
        // Passes the enumeration settings to CanonicTautomer; standard mode forces aromatic count
        // and charge protection on. criticalErrorFlag is overwritten with its result.
        CanonicTautomer ct = new CanonicTautomer();
        ct.setMolecule(molecule);
        ct.setParentOfCanonicalStructureConserved(parentConserved);
        ct.setPartialNeutralization(partialNeutralization);
        ct.setStdCanonicFlag(standard);
        ct.setTautomerPathLengthCriteria(pathLengthCriteria);
        ct.setWigglyBondVisibility(wigglyBondVisible);
        ct.setRatTauFlag(rational);
        ct.setKetenFormationAllowed(ketenFormationAllowed);
        ct.protectAromaticAtomCount(aromaticityProtected || standard);
        ct.protectAntiAromaticAtomCount(antiAromaExcluded);
        ct.excludeChargedAtoms(chargeProtected || standard);
        ct.protectCT(doubleBondStereoProtected);
        ct.excludeStrictChiralCenter(labeledTetrahedralProtected);
        ct.excludeChiralCenter(allTetrahedralProtected);
        ct.calcCanonicalTautomer();
        criticalErrorFlag = ct.getCriticalErrorFlag();
        return ct.getCanonicalTautomer();
    }

    /**
     * The input with every bond whose order differs among the tautomers made "single or double"
     * and the mobile hydrogens left off those atoms.
     */
    public Molecule createGenericTautomer() {
        // Runs a full enumeration first, replacing any earlier results.
        createDACouples();
        Molecule generic = ((Molecule)tautomers.get(tautomers.size() - 1)).cloneMoleculeWithDocument();
        // With an error, or no tautomer besides the input, the Kekulé form of the input is
        // returned.
        if (criticalErrorFlag || tautomers.size() < 2) {
            generic.dearomatize();
            return generic;
        }
        IAtomContainer ac = generic.getContainer();
        for (int t = 0; t < tautomers.size() - 1; t++) {
            IAtomContainer tc = ((Molecule)tautomers.get(t)).getContainer();
            for (int i = 0; i < ac.getAtomCount(); i++) {
                IAtom a = ac.getAtom(i);
                // An atom whose implicit H count differs in any tautomer ends with none, leaving
                // the mobile hydrogen off.
                if (!a.getImplicitHydrogenCount().equals(tc.getAtom(i).getImplicitHydrogenCount())) {
                    a.setImplicitHydrogenCount(0);
                }
            }
            for (int k = 0; k < ac.getBondCount(); k++) {
                IBond b = ac.getBond(k);
                IBond other = tc.getBond(tc.getAtom(ac.indexOf(b.getBegin())), tc.getAtom(ac.indexOf(b.getEnd())));
                // A bond differs when it is missing in the tautomer or its aromatic flag differs,
                // or, for a non-aromatic bond, when its order differs. Example: in a keto-enol
                // pair both the C-C and the C-O bonds are marked single-or-double.
                if (other == null || other.isAromatic() != b.isAromatic()
                        || (!b.isAromatic() && other.getOrder() != b.getOrder())) {
                    b.setProperty(MolBond.SINGLE_OR_DOUBLE_PROPERTY, Boolean.TRUE);
                }
            }
        }
        return generic;
    }

    /**
     * All tautomers scored by CanonicTautomer, less 0.25 per aromatic atom of CDK's model (no
     * exocyclic pi bonds), as percentages (a lower score gives a larger share), largest first;
     * with setTakeDominantTautomers(true) only those above 1% stay.
     */
    public void calcDominantTautomerDistribution() {
        // Enumerates afresh, so any earlier distribution and ordering are replaced.
        createDACouples();
        int count = tautomers.size();
        double[] scores = new double[count];
        CanonicTautomer ct = new CanonicTautomer();
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            Molecule m = getTMolecule(i);
            // Higher is better here: 0.25 per aromatic atom in CDK's model minus the
            // CanonicTautomer score. max is kept so the largest exponent below is 0 and exp cannot
            // overflow.
            scores[i] = 0.25 * aromaticAtomCount(m) - ct.calcTautomerScore(m);
            max = Math.max(max, scores[i]);
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            // Example: two tautomers whose scores differ by 1 get weights 1 and exp(-2), about
            // 0.135, which becomes about 88.1% and 11.9%.
            scores[i] = Math.exp(DISTRIBUTION_WEIGHT * (scores[i] - max));
            sum += scores[i];
        }
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            scores[i] = 100 * scores[i] / sum;
            order[i] = Integer.valueOf(i);
        }
        final double[] percents = scores;
        // Sorts the indices by percentage, largest first.
        Arrays.sort(order, (x, y) -> Double.compare(percents[y.intValue()], percents[x.intValue()]));
        List sorted = new ArrayList();
        List values = new ArrayList();
        for (int k = 0; k < count; k++) {
            int i = order[k].intValue();
            // With takeDominantTautomers, entries at 1% or below are dropped but the largest
            // always stays. Kept percentages are not rescaled, so they may sum to less than 100.
            if (!takeDominantTautomers || percents[i] > 1 || k == 0) {
                sorted.add(tautomers.get(i));
                values.add(Double.valueOf(percents[i]));
            }
        }
        // getTMolecule and getTauDistribution now share the sorted order, and the input form is no
        // longer necessarily last.
        tautomers = sorted;
        distribution = new double[values.size()];
        for (int k = 0; k < distribution.length; k++) {
            distribution[k] = ((Double)values.get(k)).doubleValue();
        }
    }

    private static int aromaticAtomCount(Molecule m) {
        IAtomContainer ac = m.cloneMoleculeWithDocument().getContainer();
        int count = 0;
        try {
            // Atom typing and CDK's aromaticity model (cdk electron donation, all cycles) run on
            // the cloned container. A CDKException counts as no aromatic atoms.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            new Aromaticity(ElectronDonation.cdk(), Cycles.all()).apply(ac);
        } catch (CDKException ex) {
            return 0;
        }
        for (IAtom a : ac.atoms()) {
            count += a.isAromatic() ? 1 : 0;
        }
        return count;
    }

    /** Weight of one score unit in the distribution. */
    private static final double DISTRIBUTION_WEIGHT = 2.0;
}
