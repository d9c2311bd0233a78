package beldetia.calculations;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.calculations.pka.Ionizer;
import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Counts hydrogen-bond donor and acceptor sites per atom and for the whole molecule. It works on a
 * hydrogen-stripped clone, and results are mapped back to the atom order of the molecule given to
 * setMolecule through atomIndexMap. Instances keep state between calls, so one instance must not
 * be used by several threads at once.
 */
public class Interaction {
    private Molecule molecule;
    private Ionizer ionizer;
    private int atomCount;
    /**
     * Row i lists the neighbour indices of atom i. An index at or above atomCount stands for an
     * implicit hydrogen, which is why getSymbolAt returns "H" for such indices.
     */
    private int[][] cHtab; // Matrix[][] describing the neighbours of all atoms
    private double[] donorSiteCounts = null; // array containing the donor values of the atoms
    private double[] acceptorSiteCounts = null; // array containing the acceptor values of the atoms
    /**
     * Integer copies of the per-atom counts. They are filled only by calcAcceptorDonorCount() and
     * stay null until it runs.
     */
    private int[] acceptorSiteCountsPerAtom = null;
    private int[] donorSiteCountsPerAtom = null;
    private MolAtom[] atomArray;
    private MolAtom[] originalAtoms;
    private int[] specialGroups = null; // Array containing the
    // special group codes of the atoms
    private int[] atomIndexMap;
    /**
     * Reused by countDonorSites/countAcceptorSites as a per-call total. The pH method overwrites
     * it with the weighted macrostate sum at the end.
     */
    private double donorSiteCountOfMacroState = 0;
    private double acceptorSiteCountOfMacroState = 0;
    private Molecule originalMolecule;
    private int aromatizationType = -1;
    private double acceptorAtomNumberOfMacroState = 0;
    private double donorAtomNumberOfMacroState = 0;
    private boolean hValenceError;
    private boolean resonanceFlag;
    private boolean chargedAcceptorFlag;
    private boolean criticalErrorFlag;
    Charge charge;
    private boolean excludeSulfur = true;
    private boolean excludeHalogens = true;
    int[] lonePairCounts;
    LonePairCounter lonePairCounter;

    /**
     * Clones,stores the input molecule, and resets its error flag.
     * param molecule the input molecule
     */
    public void setMolecule(Molecule molecule) {
        // A clone is stored so that stripping hydrogens and later calculations never change the
        // caller's molecule.
        this.molecule = molecule.cloneMoleculeWithDocument();
        this.hValenceError = false;
        this.ionizer = null;
    }

    public boolean getCriticalErrorFlag() {
        return this.criticalErrorFlag;
    }

    public Molecule getMolecule() {
        return this.molecule;
    }

    protected void setAromatizationType(int aromatizationType) {
        this.aromatizationType = aromatizationType;
    }

    private void convertHydrogensToImplicit(Molecule molecule) {
        Hydrogenize.convertExplicitHToImplicit(molecule, 8191);
    }

    /**
     * Sets if sulfur atoms are excluded from counting.
     * param exclude
     */
    public void setExcludeSulfur(boolean exclude) {
        this.excludeSulfur = exclude;
    }

    /**
     * Sets if halogen atoms are excluded from counting.
     * param exclude
     */
    public void setExcludeHalogens(boolean exclude) {
        this.excludeHalogens = exclude;
    }

    /**
     * Ionizes a copy so the working molecule keeps its atom order. On a critical error
     * specialGroups keeps its previous value, so callers must check the ionizer flag before
     * counting.
     */
    private void runIonizer(Molecule molecule) {
        Molecule molCopy = molecule.cloneMoleculeWithDocument();
        ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ionizer.setMolecule(molCopy);
        ionizer.setMspHCalc(true);
        ionizer.setAromatizationType(aromatizationType);
        ionizer.calculatepKa(0.0D);
        if (ionizer.getHValenceError()) {
            hValenceError = true;
        }
        if (ionizer.getCriticalErrorFlag()) {
            return;
        }
        specialGroups = ionizer.getSpecialGroups();
    }

    /**
     * General method to count the acceptor and donor sites of the molecule.
     * The acceptor/donor sites are stored in array
     * acceptorSiteCounts/donorSiteCounts. These sites are summed and stored in
     * field acceptorSiteCountOfMacroState/donorSiteCountOfMacroState.
     */
    public void calcAcceptorDonorCount() {
        // initAtomData must run before the charge setup because it builds the stripped molecule
        // that Charge and CriticalErrorCalculation read.
        initAtomData();
        initChargeCalculation();
        if (criticalErrorFlag) {
            // On a critical error the per-atom arrays are sized to the original atom count but
            // left all zero, so getters return zeros rather than null.
            molecule = originalMolecule;
            acceptorSiteCountsPerAtom = new int[originalAtoms.length];
            donorSiteCountsPerAtom = new int[originalAtoms.length];
            return;
        }
        if (CriticalErrorCalculation.hasHValenceError(molecule)) {
            hValenceError = true;
        }
        countDonorSites();
        countAcceptorSites();
        // Counts are indexed by the stripped molecule. Mapping them back to original atoms must
        // happen before molecule is reset at the next step.
        mapSiteCountsToAtoms(acceptorSiteCounts, donorSiteCounts);
        molecule = originalMolecule;
        int mSize = molecule.getAtomCount();
        acceptorSiteCountsPerAtom = new int[mSize];
        donorSiteCountsPerAtom = new int[mSize];
        for (int i = 0; i < mSize; i++) {
            // The cast truncates toward zero. A count driven negative by corrections stays
            // negative.
            acceptorSiteCountsPerAtom[i] = ((int) acceptorSiteCounts[i]);
            donorSiteCountsPerAtom[i] = ((int) donorSiteCounts[i]);
        }
    }

    private void initChargeCalculation() {
        charge = new Charge();
        charge.setMolecule(molecule);
        charge.setAromatizationType(aromatizationType);
        charge.initChargeCalc();
        criticalErrorFlag = CriticalErrorCalculation.calculate(molecule);
        // Overwrites any ionizer result. Acceptor corrections compare these codes with fixed
        // values, so specialGroups must come from the same molecule as cHtab.
        specialGroups = charge.getPolarGroups().getCarboxy();
    }

    /**
     * This is an alternative method to calculate the acceptor and donor sites for a pH. See explanation under
     * calcAcceptorDonorCount().
     *
     * param pH pH of the searched microspecies
     */

    public void calcAcceptorDonorCount(double pH) {
        int n = 0;
        double donorSiteCountOfMacroState2 = 0.0D;
        double acceptorSiteCountOfMacroState2 = 0.0D;
        acceptorAtomNumberOfMacroState = 0.0D;
        donorAtomNumberOfMacroState = 0.0D;
        criticalErrorFlag = false;
        // Skips the setup when an earlier call of this method on the same molecule left its
        // ionizer; setMolecule clears it.
        if (ionizer == null) {
            initAtomData();
            runIonizer(molecule);
            if (ionizer.getCriticalErrorFlag()) {
                remapToOriginalAtoms();
                criticalErrorFlag = true;
                molecule = originalMolecule;
                return;
            }


        }

        if (ionizer.getCriticalErrorFlag()) {
            remapToOriginalAtoms();
            criticalErrorFlag = true;
            molecule = originalMolecule;
            return;
        }
        n = ionizer.getIonizableAtomCount();
        if (n != 0) {
            // Proportions are read as percentages: every term below is scaled by 0.01. For
            // example, two microspecies at 70 and 30 with 2 and 3 donors give 0.01*(2*70+3*30) =
            // 2.3.
            double[] proportion = ionizer.getMspH(pH);
            double[] speciesAcceptorSiteCounts = new double[molecule.getAtomCount()];
            double[] speciesDonorSiteCounts = new double[molecule.getAtomCount()];
            for (int i = 0; i < ionizer.microSpecCount; i++) {
                // Each microspecies replaces molecule, cHtab and atomArray, because the
                // counting methods read those fields. atomCount is not refreshed, so microspecies
                // are assumed to keep the stripped atom count.
                molecule = ionizer.getMspHMolecule(i);
                cHtab = molecule.createCHtab();
                atomArray = molecule.getAtomArray();
                // The counters add into donorSiteCounts/acceptorSiteCounts, so each microspecies
                // is counted on fresh arrays.
                donorSiteCounts = new double[originalAtoms.length];
                acceptorSiteCounts = new double[originalAtoms.length];
                countDonorSites();
                countAcceptorSites();
                donorSiteCountOfMacroState2 += donorSiteCountOfMacroState * proportion[i];
                acceptorSiteCountOfMacroState2 += acceptorSiteCountOfMacroState * proportion[i];
                for (int j = 0; j < atomCount; j++) {
                    speciesAcceptorSiteCounts[j] += 0.01D * acceptorSiteCounts[j] * proportion[i];
                    speciesDonorSiteCounts[j] += 0.01D * donorSiteCounts[j] * proportion[i];
                    if (acceptorSiteCounts[j] != 0.0D) {
                        // An atom adds its species weight once when it has any nonzero count, so
                        // the result is an expected number of atoms and may be fractional.
                        acceptorAtomNumberOfMacroState += 0.01D * proportion[i];
                    }
                    if (donorSiteCounts[j] != 0.0D) {
                        donorAtomNumberOfMacroState += 0.01D * proportion[i];
                    }
                }
            }
            donorSiteCountOfMacroState2 = 0.01D * donorSiteCountOfMacroState2;
            acceptorSiteCountOfMacroState2 = 0.01D * acceptorSiteCountOfMacroState2;
            mapSiteCountsToAtoms(speciesAcceptorSiteCounts, speciesDonorSiteCounts);
        } else if (n == 0) {
            // With no ionizable atom the pH plays no role: the single microspecies (the stripped
            // molecule) is counted on fresh arrays, mapped to the original atoms after the loop.
            molecule = ionizer.getMspHMolecule(0);
            donorSiteCounts = new double[originalAtoms.length];
            acceptorSiteCounts = new double[originalAtoms.length];
            countDonorSites();
            countAcceptorSites();
            donorSiteCountOfMacroState2 = donorSiteCountOfMacroState;
            acceptorSiteCountOfMacroState2 = acceptorSiteCountOfMacroState;
            for (int j = 0; j < atomCount; j++) {
                if (acceptorSiteCounts[j] != 0.0D) {
                    acceptorAtomNumberOfMacroState += 1.0D;
                }
                if (donorSiteCounts[j] != 0.0D) {
                    donorAtomNumberOfMacroState += 1.0D;
                }
            }
            remapToOriginalAtoms();
        }
        // Restored on every exit path so getters size their loops by the original atom count.
        molecule = originalMolecule;
        donorSiteCountOfMacroState = donorSiteCountOfMacroState2;
        acceptorSiteCountOfMacroState = acceptorSiteCountOfMacroState2;
    }

    /**
     * Replaces both per-atom arrays with arrays in original atom order. Atoms absent from the
     * stripped molecule get 0.
     */
    private void mapSiteCountsToAtoms(double[] allAcceptorSiteCounts, double[] allDonorSiteCounts) {
        int mappedIndex = 0;
        donorSiteCounts = new double[originalAtoms.length];
        acceptorSiteCounts = new double[originalAtoms.length];
        for (int i = 0; i < originalAtoms.length; i++) {
            mappedIndex = atomIndexMap[i];
            if (mappedIndex < 0) {
                continue;
            }
            acceptorSiteCounts[i] = allAcceptorSiteCounts[mappedIndex];
            donorSiteCounts[i] = allDonorSiteCounts[mappedIndex];
        }
    }

    private void remapToOriginalAtoms() {
        int mappedIndex = 0;
        double[] allAcceptorSiteCounts = new double[originalAtoms.length];
        double[] allDonorSiteCounts = new double[originalAtoms.length];
        // Copies at most acceptorSiteCounts.length entries. Indices from atomIndexMap must stay
        // below originalAtoms.length, which holds because the stripped molecule has no more atoms.
        for (int i = 0; i < acceptorSiteCounts.length; i++) {
            allAcceptorSiteCounts[i] = acceptorSiteCounts[i];
            allDonorSiteCounts[i] = donorSiteCounts[i];
        }
        double[] originalAcceptor = new double[originalAtoms.length];
        double[] originalDonor = new double[originalAtoms.length];
        for (int i = 0; i < originalAtoms.length; i++) {
            mappedIndex = atomIndexMap[i];
            if (mappedIndex < 0) {
                continue;
            }
            originalAcceptor[i] = allAcceptorSiteCounts[mappedIndex];
            originalDonor[i] = allDonorSiteCounts[mappedIndex];
        }
        acceptorSiteCounts = originalAcceptor;
        donorSiteCounts = originalDonor;
    }

    void initAtomData() {
        // The clone is taken before stripping, so originalMolecule keeps the explicit hydrogens.
        // originalAtoms holds the atom objects of molecule itself, which is why indexOf can find
        // them after the conversion.
        originalMolecule = molecule.cloneMoleculeWithDocument();
        originalAtoms = molecule.getAtomArray();
        convertHydrogensToImplicit(molecule);
        atomIndexMap = new int[originalAtoms.length];
        for (int i = 0; i < originalAtoms.length; i++) {
            // indexOf is expected to return a negative value for atoms removed by the conversion;
            // mapSiteCountsToAtoms skips those.
            atomIndexMap[i] = molecule.indexOf(originalAtoms[i]);
        }
        atomCount = molecule.getAtomCount();
        cHtab = molecule.createCHtab();
        atomArray = molecule.getAtomArray();
        // Sized by the original atom count, which is at least atomCount, so loops bounded by
        // atomCount stay in range.
        donorSiteCounts = new double[originalAtoms.length];
        acceptorSiteCounts = new double[originalAtoms.length];
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the indices of the protonable, if there are any.
     *
     * return Indices of protonable atoms, null when no donor counts are available
     */
    public int[] getDonorAtomListOfMicrospecies() {
        int[] atomIndices = null;
        if (donorSiteCounts != null) {
            int counter = 0;
            // The loop is bounded by molecule's atom count, which must not exceed
            // donorSiteCounts.length. That holds after the calc methods reset molecule to the
            // original.
            int mSize = molecule.getAtomCount();
            for (int i = 0; i < mSize; i++) {
                if (donorSiteCounts[i] != 0.0D) {
                    counter++;
                }
            }
            // Two passes: first the size, then the fill, so the result is exact length and may be
            // empty but not null.
            atomIndices = new int[counter];
            counter = 0;
            for (int i = 0; i < mSize; i++) {
                if (donorSiteCounts[i] != 0.0D) {
                    atomIndices[counter] = i;
                    counter++;
                }
            }
        }
        return atomIndices;
    }


    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the donor sites number of the atoms, if there are any.
     *
     * return Array containing the donor sites number of the atoms,
     */
    public int[] getDonorSiteCountListOfMicrospecies() {
        return donorSiteCountsPerAtom;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the acceptor microspecies atom indices if exist.
     *
     * return Indices of acceptor atoms, null when no acceptor counts are available
     */
    public int[] getAcceptorAtomListOfMicrospecies() {
        int[] atomIndices = null;
        if (acceptorSiteCounts != null) {
            int counter = 0;
            int mSize = molecule.getAtomCount();
            for (int i = 0; i < mSize; i++) {
                if (acceptorSiteCounts[i] != 0.0D) {
                    counter++;
                }
            }
            atomIndices = new int[counter];
            counter = 0;
            for (int i = 0; i < mSize; i++) {
                if (acceptorSiteCounts[i] != 0.0D) {
                    atomIndices[counter] = i;
                    counter++;
                }
            }
        }
        return atomIndices;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the acceptor sites number of the atoms, if there are any.
     *
     * return array containing the acceptor sites number of the atoms,
     */
    public int[] getAcceptorSiteCountListOfMicrospecies() {
        return acceptorSiteCountsPerAtom;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the number of the atoms which have donor sites, if there are
     * any.
     *
     * return The number of the atoms which have donor sites, if there are any,
     * 0 otherwise
     */
    public int getDonorAtomCountOfMicrospecies() {
        int counter = 0;
        if (donorSiteCounts != null) {
            int mSize = molecule.getAtomCount();
            for (int i = 0; i < mSize; i++) {
                if (donorSiteCounts[i] != 0.0D) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the number of the atoms which have acceptor sites, if there
     * are any.
     *
     * return The number of the atoms which have acceptor sites, if there are
     * any, 0 otherwise
     */
    public int getAcceptorAtomCountOfMicrospecies() {
        int counter = 0;
        if (acceptorSiteCounts != null) {
            int mSize = molecule.getAtomCount();
            for (int i = 0; i < mSize; i++) {
                if (acceptorSiteCounts[i] != 0.0D) {
                    counter++;
                }
            }
        }
        return counter;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the number of the acceptor sites of the molecule, if any.
     *
     * return Number of the acceptor sites of the molecule
     */
    public int getAcceptorSiteCountOfMicrospecies() {
        // Truncates the fractional macrostate sum, so 2.7 reports 2.
        return (int) acceptorSiteCountOfMacroState;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called. This means that the calculation was completed with acidity value
     * pH and all the available numbers are valids with respect to pH. The
     * protonated (microspecies) molecules were examined.
     * <p>
     * Retrieves the number of the donor sites of the molecule, if any.
     *
     * return Number of the donor sites of the molecule
     */
    public int getDonorSiteCountOfMicrospecies() {
        return (int) donorSiteCountOfMacroState;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called.
     * <p>
     * Returns the acceptor site number of the atoms of the molecule.
     *
     * @return number of atoms of the molecule containing important acceptor group.
     */
    public double getAcceptorAtomNumberOfMacroState() {
        return acceptorAtomNumberOfMacroState;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called.
     * <p>
     * Returns the donor site number of the atoms of the molecule.
     *
     * @return number of atoms of the molecule containing important donor group
     */
    public double getDonorAtomNumberOfMacroState() {
        return donorAtomNumberOfMacroState;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called.
     * <p>
     * Number of acceptor sites of the molecule
     *
     * @return number of acceptor sites of the molecule
     */
    public double getAcceptorSiteCountOfMacroState() {
        return acceptorSiteCountOfMacroState;
    }

    /**
     * After modifying the pH, method calcAcceptorDonorCount(pH) has been
     * called.
     * <p>
     * returns Number of donor sites of the molecule
     */
    public double getDonorSiteCountOfMacroState() {
        return donorSiteCountOfMacroState;
    }

    /**
     * @return array containing the number of the acceptor sites of the atoms
     */
    public double[] getAcceptorSiteCountListOfMacroState() {
        return acceptorSiteCounts;
    }

    /**
     * @return array containing the number of the donor sites of the atoms
     */
    public double[] getDonorSiteCountListOfMacroState() {
        return donorSiteCounts;
    }

    /**
     * Only O, N, S, Se and Te donate; each attached hydrogen, explicit or implicit, counts as one
     * site. The sulfur exclusion flag plays no role here.
     */
    private void countDonorSites() {
        donorSiteCountOfMacroState = 0.0D;
        for (int i = 0; i < atomCount; i++) {
            String symbol = getSymbolAt(i);
            // Compares symbols, so isotopes or labels with the same symbol are treated alike.
            if ((symbol.equals("O")) || (symbol.equals("N")) || (symbol.equals("S")) || (symbol.equals("Se")) || (symbol.equals("Te"))) {
                int numHydrogens = countHydrogenNeighbours(i);
                donorSiteCountOfMacroState += numHydrogens;
                donorSiteCounts[i] += numHydrogens;
            }
        }
    }

    private void countLonePairs(Molecule molecule) {
        lonePairCounter = new LonePairCounter();
        lonePairCounts = ((int[]) lonePairCounter.getLonePairCount(molecule));
    }


    /**
     * Each acceptor atom first gets 1 per-atom site and all its lone pairs in the total. The
     * correction passes then remove both for groups that should not accept. The corrections run
     * only after the loop because they read specialGroups and lone pairs for every atom.
     */
    private void countAcceptorSites() {
        int sulfurCorrection = 0;
        countLonePairs(molecule);
        acceptorSiteCountOfMacroState = 0.0D;
        for (int i = 0; i < atomCount; i++) {
            MolAtom actAtom = molecule.getAtom(i);
            int atomicNumber = actAtom.getAtno();
            int actCharge = actAtom.getCharge();
            if (atomicNumber == 8) {

                acceptorSiteCountOfMacroState += lonePairCounts[i];
                acceptorSiteCounts[i] += 1.0D;
            } else if (atomicNumber == 7) {

                acceptorSiteCountOfMacroState += lonePairCounts[i];
                acceptorSiteCounts[i] += 1.0D;
            } else if ((atomicNumber == 34) || (atomicNumber == 52)) {

                acceptorSiteCountOfMacroState += lonePairCounts[i];
                acceptorSiteCounts[i] += 1.0D;
            } else if ((atomicNumber == 16) && (excludeSulfur == false)) {

                // A positively charged sulfur is skipped entirely and counts nothing.
                if (actCharge == 1) {
                    continue;
                }
                acceptorSiteCountOfMacroState += lonePairCounts[i];
                acceptorSiteCounts[i] += 1.0D;
                // The branches are exclusive, so one sulfur is corrected at most once even when
                // several rules match.
                if (getValenceSum(i) == 6) {
                    sulfurCorrection += lonePairCounts[i];
                    acceptorSiteCounts[i] -= 1.0D;
                }

                else if ((getValenceSum(i) == 4) & (cHtab[i].length == 2)) {
                    sulfurCorrection += lonePairCounts[i];
                    acceptorSiteCounts[i] -= 1.0D;
                } else if (specialGroups[i] == 1) {
                    sulfurCorrection += lonePairCounts[i];
                    acceptorSiteCounts[i] -= 1.0D;
                } else if ((specialGroups[i] == 1100) && (cHtab[i].length == 2)) {
                    sulfurCorrection += lonePairCounts[i];
                    acceptorSiteCounts[i] -= 1.0D;
                } else if ((specialGroups[i] == 2) && (cHtab[i].length == 2)) {
                    sulfurCorrection += lonePairCounts[i];
                    acceptorSiteCounts[i] -= 1.0D;
                }
            } else if (((atomicNumber == 9) || (atomicNumber == 17) || (atomicNumber == 35) || (atomicNumber == 53)) && (excludeHalogens == false)) {

                acceptorSiteCountOfMacroState += lonePairCounts[i];
                acceptorSiteCounts[i] += 1.0D;
            }

        }

        // The corrections are subtracted only after the loop, so they may take the total below the
        // raw lone-pair sum but never affect per-atom values counted earlier.
        int nitrogenCorrection = countNitrogenCorrections();
        int oxygenCorrection = countOxygenCorrections();
        acceptorSiteCountOfMacroState -= nitrogenCorrection;
        acceptorSiteCountOfMacroState -= sulfurCorrection;
        acceptorSiteCountOfMacroState -= oxygenCorrection;
    }

    private int countHydrogenNeighbours(int atomIndex) {
        int counter = 0;
        for (int i = 0; i < cHtab[atomIndex].length; i++) {
            String symbol = getSymbolAt(cHtab[atomIndex][i]);
            if (symbol.equals("H")) {
                counter++;
            }
        }
        return counter;
    }

    private String getSymbolAt(int index) {
        // Neighbour indices at or above atomCount are implicit hydrogens in the connection table.
        if (index >= atomCount) {
            return "H";
        }
        return atomArray[index].getSymbol();
    }

    private boolean isPositiveSpecialGroup(int i) {
        if ((specialGroups[i] == 100) || (specialGroups[i] == 1200) || (specialGroups[i] == 1300)) {
            return true;
        }
        return false;
    }

    private boolean isSpecialNitrogen(int i) {
        int sum = getValenceSum(i);
        // A valence sum of 9 or 12 counts bond-type units, with implicit hydrogens adding 1 each.
        if ((sum == 9) || (sum == 12)) {
            return true;
        }
        return false;
    }

    private int countNitrogenCorrections() {
        int counter = 0;
        double nitroCharge = 0.0D;
        for (int j = 0; j < atomCount; j++) {
            String symbolJ = getSymbolAt(j);
            if (symbolJ.equals("N")) {
                nitroCharge = atomArray[j].getCharge();
                // A +1 nitrogen is corrected first. A −1 nitrogen that is not a positive special
                // group is left untouched by the later rules.
                if (nitroCharge == 1.0D) {
                    counter += lonePairCounts[j];
                    acceptorSiteCounts[j] -= 1.0D;
                } else if (isPositiveSpecialGroup(j)) {
                    counter += lonePairCounts[j];
                    acceptorSiteCounts[j] -= 1.0D;
                } else if (nitroCharge == -1.0D) {
                    continue;
                } else if (isSpecialNitrogen(j)) {
                    counter += lonePairCounts[j];
                    acceptorSiteCounts[j] -= 1.0D;
                } else if ((specialGroups[j] == 200) || (specialGroups[j] == 500)) {
                    counter += lonePairCounts[j];
                    acceptorSiteCounts[j] -= 1.0D;
                }
            }
        }
        return counter;
    }

    private int countOxygenCorrections() {
        int counter = 0;
        for (int j = 0; j < atomCount; j++) {
            String symbolJ = getSymbolAt(j);
            if (symbolJ.equals("O")) {
                if (specialGroups[j] == 1100) {
                    counter += lonePairCounts[j];
                    acceptorSiteCounts[j] -= 1.0D;
                } else if (specialGroups[j] == 2) {
                    // A code 2 oxygen is corrected only with exactly two neighbours.
                    if (cHtab[j].length == 2) {
                        counter += lonePairCounts[j];
                        acceptorSiteCounts[j] -= 1.0D;
                    }
                } else if ((specialGroups[j] == 600) && (cHtab[j].length == 2)) {
                    counter += lonePairCounts[j];
                    acceptorSiteCounts[j] -= 1.0D;
                }
            }
        }
        return counter;
    }

    /**
     * Sums bond type codes to neighbours; each implicit-hydrogen slot adds 1. Aromatic bonds add
     * their type code as is.
     */
    int getValenceSum(int at1) {
        int actValence = 0;
        int neighbourCount = cHtab[at1].length;
        for (int k = 0; k < neighbourCount; k++) {
            int neighbour = cHtab[at1][k];
            if ((at1 < atomCount) && (neighbour < atomCount)) {
                actValence += getBondType(neighbour, at1);
            } else {
                actValence++;
            }
        }
        return actValence;
    }

    /**
     * Reports the error in the explicit hydrogen count.
     *
     * @return if there is an error in the explicit hydrogen count
     */
    public boolean getHValenceError() {
        return hValenceError;
    }

    /**
     * Unlike initAtomData, this keeps explicit hydrogens and the caller's atom order, so no index
     * mapping is needed.
     */
    private void initTautomerData() {
        atomCount = molecule.getAtomCount();
        cHtab = molecule.createCHtab();
        atomArray = molecule.getAtomArray();
        donorSiteCounts = new double[atomCount];
        acceptorSiteCounts = new double[atomCount];
    }

    /**
     * General method to count the acceptor and donor sites of the molecule.
     * <p>
     * The acceptor/donor sites are stored in array
     * acceptorSiteCounts/donorSiteCounts.
     */
    public void calcTautomerAcceptorDonorCount() {
        // The arrays must be fresh here because the counters only add.
        initTautomerData();
        initChargeCalculation();
        if (criticalErrorFlag) {
            return;
        }
        if (CriticalErrorCalculation.hasHValenceError(molecule)) {
            hValenceError = true;
        }
        countDonorSites();
        countAcceptorSites();
    }

    /**
     * Method to find out which acceptor sites are tautomer able. Every
     * non-zero element of acceptorSiteCounts will be an acceptor-able site,
     * since in the first step of the calculation non-acceptor atoms have been
     * intentionally set to zero. For every acceptor-able atom this method
     * tests whether it can be acceptor inside the molecule. Atoms with zero
     * count are tested as additional candidates and marked when accepted.
     * <p>
     * return Indices of tautomer-able acceptor atoms, null otherwise
     *
     * @return indices of tautomer able acceptor atoms or null
     */
    public int[] getTautomerAbleAcceptorAtoms() {
        // The candidate tests write into acceptorSiteCounts: rejected sites are zeroed and
        // accepted zero-count atoms are set to 1. Calling it twice can therefore give a different
        // answer.
        int[] acceptorAtoms = null;
        if (acceptorSiteCounts != null) {
            int counter = 0;
            int mSize = molecule.getAtomCount();
            for (int i = 0; i < mSize; i++) {
                if (acceptorSiteCounts[i] != 0.0D) {
                    if (isResonanceAcceptor(i)) {

                        counter++;
                    }

                } else {

                    // The order matters. isTautomerAcceptorCandidate sets chargedAcceptorFlag,
                    // which isDoubleBondAcceptor reads right after.
                    if (isCarbonAcceptorCandidate(i)) {
                        // Sets the value to 1, not the lone-pair count; only nonzero-ness is read
                        // below.
                        acceptorSiteCounts[i] = 1.0D;
                        counter++;
                    } else if (isTautomerAcceptorCandidate(i)) {
                        acceptorSiteCounts[i] = 1.0D;
                        counter++;
                    } else if (isNitrogenSpecialGroup(i)) {
                        acceptorSiteCounts[i] = 1.0D;
                        counter++;
                    } else if (isDoubleBondAcceptor(i)) {
                        acceptorSiteCounts[i] = 1.0D;
                        counter++;
                    }
                }
            }
            acceptorAtoms = new int[counter];
            counter = 0;
            for (int i = 0; i < mSize; i++) {
                if (acceptorSiteCounts[i] != 0.0D) {
                    acceptorAtoms[counter] = i;
                    counter++;
                }
            }
        }
        return acceptorAtoms;
    }

    private boolean isTautomerAcceptorCandidate(int at1) {
        // Cleared each call so a stale value from an earlier atom does not block
        // isDoubleBondAcceptor.
        chargedAcceptorFlag = false;

        // isResonanceAcceptor may zero acceptorSiteCounts[at1] as a side effect. That is harmless
        // here because the atom already had a zero count.
        if ((isResonanceAcceptor(at1)) && (atomArray[at1].getCharge() > 0)) {
            int actNeighbours = cHtab[at1].length;
            int atomicNumber = atomArray[at1].getAtno();
            int numberOfImplicitHs = atomArray[at1].getImplicitHcount();

            if (atomicNumber == 8) {

                if (actNeighbours > 2) {
                    if (resonanceFlag == false) {
                        chargedAcceptorFlag = true;
                        return false;
                    }
                    return true;
                }

                else if ((cHtab[at1].length == 2) && (numberOfImplicitHs == 0)) {
                    if (resonanceFlag == false) {
                        chargedAcceptorFlag = true;
                        return false;
                    }
                    return true;
                }
            }

            // Positive non-oxygen atoms, and oxygens with one neighbour, qualify without the
            // resonance flag.
            return true;
        }

        return false;
    }

    /**
     * Changes the state of resonanceFlag.
     *
     * @param resonanceFlag boolean value resonanceFlag should serve the task
     */
    public void setResonanceFlag(boolean resonanceFlag) {
        this.resonanceFlag = resonanceFlag;
    }

    /**
     * Method to find out which donor sites are tautomer-able. Every non-zero
     * element of donorSiteCounts will be a donor-able site, since in the first
     * step of the calculation non-donor atoms have been intentionally set to
     * zero. For every donor-able atom this method tests whether it can be
     * donor inside the molecule. Atoms with zero count are tested as
     * additional candidates and marked when accepted.
     * <p>
     * return Indices of tautomer-able donor atoms, null otherwise
     *
     * @return indices of tautomer able donor atoms or null
     */
    public int[] getTautomerAbleDonorAtoms() {
        int[] donorAtoms = null;
        if (donorSiteCounts != null) {
            int counter = 0;
            int mSize = molecule.getAtomCount();
            for (int i = 0; i < mSize; i++) {
                if (donorSiteCounts[i] != 0.0D) {
                    if (isTautomerDonor(i)) {
                        counter++;
                    }
                } else if (isTautomerDonorCandidate(i)) {
                    donorSiteCounts[i] = 1.0D;
                    counter++;
                }
            }

            donorAtoms = new int[counter];
            counter = 0;

            for (int i = 0; i < mSize; i++) {
                if (donorSiteCounts[i] != 0.0D) {
                    donorAtoms[counter] = i;
                    counter++;
                }
            }
        }

        return donorAtoms;
    }

    private boolean isResonanceAcceptor(int at1) {
        int bondOrder = 0;

        for (int i = 0; i < cHtab[at1].length; i++) {
            int at2 = cHtab[at1][i];

            // For an implicit hydrogen bondOrder keeps the value from the previous neighbour, or 0
            // when the first neighbour is implicit. 0 is not 1, so such an atom counts as a
            // resonance acceptor.
            if (at2 < atomCount) {
                bondOrder = getBondType(at1, at2);
            }

            if (bondOrder != 1) {

                return true;
            }

            if (isZwitterionicPartner(at1)) {

                return true;
            }
        }

        // Rejection clears the site so the second pass of the caller leaves it out.
        acceptorSiteCounts[at1] = 0.0D;

        return false;
    }

    private boolean isZwitterionicPartner(int at1) {
        if (atomArray[at1].getCharge() > 0) {
            int atomicNumber = atomArray[at1].getAtno();

            if ((atomicNumber == 7) || (atomicNumber == 15) || (atomicNumber == 16)) {

                for (int i = 0; i < cHtab[at1].length; i++) {
                    int at2 = cHtab[at1][i];

                    // Needs a single bond to a negatively charged neighbour, which is the
                    // zwitterion pattern checked for N, P and S.
                    if ((at2 < atomCount) && (getBondType(at1, at2) == 1) && (atomArray[at2].getCharge() < 0)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isDoubleBondAcceptor(int at1) {
        if (chargedAcceptorFlag) {
            return false;
        }

        int bondOrder = 0;

        for (int i = 0; i < cHtab[at1].length; i++) {
            int at2 = cHtab[at1][i];

            if (at2 < atomCount) {
                bondOrder = getBondType(at1, at2);
            }

            if (bondOrder == 2) {

                return true;
            }
        }

        acceptorSiteCounts[at1] = 0.0D;

        return false;
    }

    private boolean isTautomerDonor(int at1) {
        int bondOrder = 0;

        for (int i = 0; i < cHtab[at1].length; i++) {
            int at2 = cHtab[at1][i];

            if (at2 < atomCount) {
                bondOrder = getBondType(at1, at2);
            }

            // Type 4 is accepted along with single bonds. Any other bond type, or a positive
            // charge, removes the donor site.
            if ((bondOrder != 1) && (bondOrder != 4)) {
                donorSiteCounts[at1] = 0.0D;

                return false;
            }
        }

        if (atomArray[at1].getCharge() > 0) {
            donorSiteCounts[at1] = 0.0D;

            return false;
        }

        return true;
    }

    private boolean isNitrogenSpecialGroup(int at1) {
        if (atomArray[at1].getAtno() == 7) {

            if (specialGroups[at1] == 100) {

                return true;
            }

            if (specialGroups[at1] == 1300) {

                return true;
            }
        }

        return false;
    }


    private boolean isCarbonAcceptorCandidate(int at1) {
        // Any carbon without four connections that is not negatively charged qualifies, so
        // unsaturated carbons count here.
        if ((atomArray[at1].getAtno() == 6) && (cHtab[at1].length != 4)
                && (atomArray[at1].getCharge() >= 0)) {

            return true;
        }

        return false;
    }

    private boolean isTautomerDonorCandidate(int at1) {
        boolean hasSpecialNeighbour = false;
        boolean hasHneighbour = false;
        int atomicNumber = atomArray[at1].getAtno();

        //non-Carbon can be proton donor because of resonance effect
        if ((specialGroups[at1] != -1) && (resonanceFlag) && (atomicNumber != 6)) {

            if (specialGroups[at1] == 1100) {

                return true;
            }

            if (specialGroups[at1] == 1000) {

                return true;
            }

            if (specialGroups[at1] == 3) {

                return true;
            }

            if ((specialGroups[at1] == 2) && (cHtab[at1].length == 2)) {

                return true;
            }
        }

        // Every negatively charged atom is taken as a donor candidate, whatever its element.
        if (atomArray[at1].getCharge() < 0) {

            return true;
        }

        if (atomicNumber == 6) {

            // Only a four-connected carbon is examined; it needs a hydrogen together with either a
            // neighbour in group 1 or 100 or a neighbour carrying a double or triple bond.
            if (cHtab[at1].length == 4) {

                for (int i = 0; i < cHtab[at1].length; i++) {
                    int at2 = cHtab[at1][i];

                    if (at2 < atomCount) {
                        int specGr2 = specialGroups[at2];

                        if ((specGr2 == 1) || (specGr2 == 100)) {
                            hasSpecialNeighbour = true;
                        } else if (atomArray[at2].getAtno() == 1) {
                            hasHneighbour = true;
                        }
                    } else {
                        hasHneighbour = true;
                    }
                }
            }
        } else if (atomicNumber == 15) {

            // Phosphorus with five neighbours, iodine with three, or Se/Te with two qualify as
            // soon as one neighbour is a hydrogen, explicit or implicit.
            if (cHtab[at1].length == 5) {

                for (int i = 0; i < cHtab[at1].length; i++) {
                    int at2 = cHtab[at1][i];

                    if (at2 >= atomCount) {

                        return true;
                    }

                    if (atomArray[at2].getAtno() == 1) {

                        return true;
                    }
                }
            }
        } else if (atomicNumber == 53) {

            if (cHtab[at1].length == 3) {

                for (int i = 0; i < cHtab[at1].length; i++) {
                    int at2 = cHtab[at1][i];

                    if (at2 >= atomCount) {

                        return true;
                    }

                    if (atomArray[at2].getAtno() == 1) {

                        return true;
                    }
                }
            }
        } else if ((atomicNumber == 34) || (atomicNumber == 52)) {

            if (cHtab[at1].length == 2) {

                for (int i = 0; i < cHtab[at1].length; i++) {
                    int at2 = cHtab[at1][i];

                    if (at2 >= atomCount) {

                        return true;
                    }

                    if (atomArray[at2].getAtno() == 1) {

                        return true;
                    }
                }
            }
        }

        if (hasHneighbour && hasSpecialNeighbour) {

            return true;
        }

        if (hasHneighbour && hasAdjacentDoubleBond(at1)) {

            return true;
        }

        return false;
    }


    /**
     * Looks one bond further: true when some heavy neighbour itself has a double or triple bond,
     * including the bond back to at1.
     */
    private boolean hasAdjacentDoubleBond(int at1) {
        int bondOrder = 0;

        for (int i = 0; i < cHtab[at1].length; i++) {
            int at2 = cHtab[at1][i];

            if (at2 < atomCount) {

                for (int j = 0; j < cHtab[at2].length; j++) {
                    int at3 = cHtab[at2][j];

                    if (at3 < atomCount) {
                        bondOrder = getBondType(at3, at2);

                        if ((bondOrder == 2) || (bondOrder == 3)) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private int getBondType(int atom1, int atom2) {
        // Expects a bond between the two atoms. Callers pass only heavy-atom indices that came
        // from the connection table, so the bond exists.
        return molecule.getAtom(atom1).getBondTo(molecule.getAtom(atom2)).getType();
    }
}
