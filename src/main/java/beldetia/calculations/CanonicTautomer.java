/*
 * Chooses one preferred tautomer of a molecule by scoring each tautomer that a Tautomerization
 * object generates and ranking the scores in a fixed priority order. setMolecule stores the
 * caller's molecule and a clone. calcCanonicalTautomer configures a Tautomerization on the clone
 * with this object's protection flags, generates tautomers, scores each one through a shared
 * Charge object, and keeps the winner of a level when it beats the best found so far, optionally
 * repeating from that winner for up to ten levels. getCanonicalTautomer needs
 * calcCanonicalTautomer to have run and returns either the winner or the input, optionally written
 * into the caller's molecule. calcTautomerScore scores one molecule on its own and folds the parts
 * into a single number, while several helpers pass data through fields rather than parameters.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Holds two kinds of state: configuration flags that are copied into each new Tautomerization, and
 * scratch arrays that are rebuilt for every scoring run, so one instance should not score two
 * molecules at the same time.
 */
public class CanonicTautomer {
    /**
     * Tautomer generation always runs on this copy, never on the caller's object; after a level
     * improves, it is replaced by the winning tautomer so that the next level starts from the
     * winner.
     */
    Molecule moleculeCopy; //molekula masolata
    /**
     * Left untouched by calcCanonicalTautomer; getCanonicalTautomer may dearomatize it or clear
     * and refill it, and calcTautomerScore overwrites it with its argument.
     */
    Molecule molecule; //modositando molekula
    /**
     * Stays null when the first level yields a single tautomer, an error occurs or no level
     * improves, and getCanonicalTautomer branches on that null.
     */
    Molecule canonicMolecule; //kanonikus tautomer
    /**
     * Number of tautomers reported for the current level; it sizes every per-tautomer score array.
     */
    int tautomerCount;

    /**
     * Replaced by a new instance on each configure call, so flags set on an earlier instance do
     * not carry over.
     */
    Tautomerization tautomerization;
    /**
     * Shared by every tautomer in calcTautomerScores, which is why its base-info flag is cleared
     * before each one; calcTautomerScore creates a fresh one instead.
     */
    Charge charge;

    /**
     * Breadth-first queue filled by calcPolarizabilityScore; its first queueSize entries are the
     * atoms reached from the start atom, -1 marks the end, and sumNeighbourLevels reads it
     * afterwards.
     */
    int[] queueBuffer;
    /**
     * Per atom, -1 means no delocalization island containing the atom has been scored yet for the
     * current tautomer, and 1 means one has.
     */
    int[] islandMarks;
    /**
     * Breadth-first distance from the start atom, where 0 means not reached; the start atom itself
     * keeps 0.
     */
    int[] atomLevels;

    //itt taroljuk a tautomerek pontszamait
    double[] delocScores;
    /**
     * Like the other arrays here, indexed by tautomer number and reallocated for each level.
     */
    double[] carboxyScores;
    int[] ringCounts;
    double[] chargeScores;
    double[] sphereScores;
    /**
     * Stored as doubles although filled from getRadCount; findBestTautomer and isBetterTautomer
     * minimise this key.
     */
    double[] radicalCounts;
    int[] neighbourSums;

    /**
     * Scores of the winner within the current level, written by findBestTautomer and compared in
     * isBetterTautomer.
     */
    double bestDelocScore;
    double bestCarboxyScore;
    int bestRingCount;
    double bestChargeScore;
    double bestRadicalCount;
    double bestSphereScore;
    int bestNeighbourSum;

    /**
     * Running best across levels; minRadicalCount and minNeighbourSum are minimised and so start
     * at maxScoreInt, while the others start at zero.
     */
    double maxDelocScore;
    double maxCarboxyScore;
    int maxRingCount;
    double maxChargeScore;
    double minRadicalCount;
    double maxSphereScore;
    int minNeighbourSum;

    /**
     * Passed on to Tautomerization unchanged.
     */
    int pathLengthCriteria = 4;
    boolean wigglyBondVisible = true;
    int queueSize;
    int atomCount;
    final int unitValue = 1;
    /**
     * Sentinel for "no tautomer index" in findBestTautomer, isBetterTautomer and
     * selectedTautomerIndex.
     */
    final int noneValue = -1;
    /**
     * Start value for the minimised keys; any real radical count or level sum below it counts as
     * an improvement.
     */
    final int maxScoreInt = 10000000;

    boolean isInitialized;

    Molecule tautomerMolecules[];

    /**
     * When true, getCanonicalTautomer copies the result into the caller's molecule object instead
     * of returning the internal clone.
     */
    boolean parentConserved = true;

    /**
     * True selects configureDominantTautomerization; false selects configureTautomerization.
     */
    boolean canonicType = false;

    /**
     * When true, the species count is capped at 100 or 200 and calcCanonicalTautomer may run up to
     * ten levels, re-tautomerizing each new winner.
     */
    boolean maxSpeciesLimited = false;

    //explicit H-ka
    boolean explicitHydrogenFlag = false;

    /**
     * This flag and the protection flags below it are only read by the configure methods, so
     * changing one takes effect on the next calcCanonicalTautomer call.
     */
    boolean aromaticAtomCountProtected = true;

    boolean antiAromaticCountProtected = true;

    //charge valtoztatasok tiltasahoz
    boolean chargedAtomsExcluded = true;

    boolean doubleBondStereoProtected = false;

    //atomszintu rendszamozott sztereokozpontokra
    boolean strictChiralExcluded = false;

    //sima sztereokozpont
    boolean chiralCenterExcluded = false;

    boolean amideGroupsProtected = false;
    boolean araDiazaProtected = false;

    boolean sulfurAcidGroupsProtected = false;
    boolean carboxyGroupsProtected = false;

    boolean ketenFormationAllowed = true;

    /**
     * Passed on only by configureTautomerization; the dominant configuration does not set it.
     */
    boolean standardCanonic = false;

    boolean rationalTautomerGeneration = false;
    /**
     * Written by hasNonAromaticDoubleBondNeighbour as a side result; each later call of that
     * method overwrites it.
     */
    int nonAromaticNeighbourIndex;
    /**
     * Index of the winner in the last level that improved, or noneValue when none improved or the
     * winner was the last index; getCanonicalTautomer uses it to restore explicit hydrogens.
     */
    int selectedTautomerIndex;

    /**
     * Reset to null on the first level of calcCanonicalTautomer and filled again only by
     * getCanonicalTautomer when explicit hydrogens are protected.
     */
    int fixedAtomIndexes[];

    boolean partialNeutralization = false;

    /**
     * Formal charge of the atom currently being scored; both score loops set it right before
     * addChargeScore, which reads it instead of taking a parameter.
     */
    int currentAtomCharge;

    public void setParentOfCanonicalStructureConserved(boolean parentOfCanonicalStructure) {
        parentConserved = parentOfCanonicalStructure;
    }

    public boolean isParentOfCanonicalStructureConserved() {
        return parentConserved;
    }

    /**
     * Takes effect at the next calcCanonicalTautomer call, which chooses the configuration method
     * from this value.
     */
    public void setCanonicType(boolean canonicType) {
        this.canonicType = canonicType;
    }

    /**
     * Dereferences tautomerization in every branch, so calcCanonicalTautomer must have been called
     * first.
     */
    public Molecule getCanonicalTautomer() {
        if (canonicMolecule == null) {
            // The neutralized molecule from Tautomerization is returned only when it exists and
            // was either changed or never checked; otherwise the input itself is returned.
            if ((!tautomerization.neutralMolChanged && tautomerization.neutralMolChecked) || tautomerization.getNeutraloMol() == null) {
                // Dearomatizes the caller's molecule in place before returning it.
                molecule.dearomatize();
                return molecule;
            } else {
                return tautomerization.getNeutraloMol();
            }
        } else {
            canonicMolecule.dearomatize();

            // When explicit hydrogens are protected, they are put back onto the result before it
            // is returned.
            if (tautomerization.protectExpH) {
                // Tautomer indexes were counted after symmetry filtering, so the stored index is
                // mapped first; noneValue is passed on unmapped.
                if (selectedTautomerIndex != noneValue) {
                    selectedTautomerIndex = tautomerization.getSymmetriFillteredIndex(selectedTautomerIndex);
                }
                tautomerization.setExplicitHydrogens(canonicMolecule, selectedTautomerIndex);
                tautomerization.setParityandRSFlag(canonicMolecule);
                // Stored so that getcatIndx can hand them to the caller after this call.
                fixedAtomIndexes = tautomerization.getFixedAtomIndexesForPartialClean();
            }
            // Clearing and fusing keeps the caller's object identity while replacing its whole
            // content with the canonical structure.
            if (parentConserved) {
                molecule.removeAll();
                molecule.fuse(canonicMolecule);
                return molecule;
            } else {
                // The caller receives the internal clone; a later calcCanonicalTautomer call
                // replaces the field with a new molecule rather than editing this one.
                return canonicMolecule;
            }
        }
    }

    /**
     * Must be called before calcCanonicalTautomer, since tautomer generation works on the clone
     * made here.
     */
    public void setMolecule(Molecule mol) {
        this.molecule = mol;
        moleculeCopy = mol.cloneMoleculeWithDocument();
    }

    public void setPartialNeutralization(boolean partialNeutralization) {
        this.partialNeutralization = partialNeutralization;
    }

    public Molecule getMolecule() {
        return this.molecule;
    }

    /**
     * Needs tautomerization, so it can only be used after a configure call made inside
     * calcCanonicalTautomer.
     */
    public boolean getCriticalErrorFlag() {
        return tautomerization.getCriticalErrorFlag();
    }


    public void setTautomerPathLengthCriteria(int n) {
        pathLengthCriteria = n;
    }

    public void setRatTauFlag(boolean rationalTautomerFlag) {
        rationalTautomerGeneration = rationalTautomerFlag;
    }

    public void setWigglyBondVisibility(boolean isVisible) {
        wigglyBondVisible = isVisible;
    }

    public void protectAmideGoups(boolean protectAmideGoups) {
        amideGroupsProtected = protectAmideGoups;
    }

    public void protectAraDiaza(boolean isLocked) {
        araDiazaProtected = isLocked;
    }

    public void protectSulfurAcidGroups(boolean protectSEnols) {
        sulfurAcidGroupsProtected = protectSEnols;
    }

    public void protectCOOHGroups(boolean protectCOOH) {
        carboxyGroupsProtected = protectCOOH;
    }

    public void protectAromaticAtomCount(boolean aromaticAtomCountProtected) {
        this.aromaticAtomCountProtected = aromaticAtomCountProtected;
    }

    public void protectAntiAromaticAtomCount(boolean antiAromaticAtomCountProtected) {
        this.antiAromaticCountProtected = antiAromaticAtomCountProtected;
    }

    public void setKetenFormationAllowed(boolean ketenFormationAllowed) {
        this.ketenFormationAllowed = ketenFormationAllowed;
    }

    public void setStdCanonicFlag(boolean std) {
        standardCanonic = std;
    }

    public void protectCT(boolean doubleBondStereoProtected) {
        this.doubleBondStereoProtected = doubleBondStereoProtected;
    }

    public void excludeStrictChiralCenter(boolean strictChiralExcluded) {
        this.strictChiralExcluded = strictChiralExcluded;
    }

    public void excludeChiralCenter(boolean chiralCenterExcluded) {
        this.chiralCenterExcluded = chiralCenterExcluded;
    }

    public void excludeChargedAtoms(boolean chargedAtomsExcluded) {
        this.chargedAtomsExcluded = chargedAtomsExcluded;
    }

    /**
     * Creates a new Tautomerization on mol for the non-dominant mode and copies every protection
     * flag into it; calcCanonicalTautomer calls it once per run, and again per level when
     * maxSpeciesLimited is set.
     */
    private void configureTautomerization(Molecule mol) {
        // Used only when maxSpeciesLimited is true.
        int tautomerCountLimite = 100;

        tautomerization = new Tautomerization();
        tautomerization.setMolecule(mol);

        tautomerization.setTakeDominantTautomers(false);
        tautomerization.setTautomerPathLengthCriteria(pathLengthCriteria);
        tautomerization.setWigglyBondVisibility(wigglyBondVisible);
        tautomerization.setProtectAmideGroups(amideGroupsProtected);
        tautomerization.setProtectAraDiaza(araDiazaProtected);

        tautomerization.setRationalTautomerGeneration(rationalTautomerGeneration);
        tautomerization.setProtectSulfurAcidGroups(sulfurAcidGroupsProtected);
        tautomerization.setProtectCOOHGroups(carboxyGroupsProtected);
        tautomerization.setKetenFormationAllowed(ketenFormationAllowed);
        tautomerization.setStdCanonicFlag(standardCanonic);
        // Symmetry filtering here is why getCanonicalTautomer maps selectedTautomerIndex through
        // getSymmetriFillteredIndex.
        tautomerization.setSymmetryFiltering(true);
        tautomerization.setResChargeCalc(false);
        // resetTautomerizationFlags sets this back to false after the run.
        tautomerization.setCanTaur(true);
        tautomerization.setPartialNeutralization(partialNeutralization);

        tautomerization.protectAromaticity(aromaticAtomCountProtected);
        tautomerization.excludeAntiAroma(antiAromaticCountProtected);
        tautomerization.protectCharge(chargedAtomsExcluded);
        tautomerization.setProtectDoubleBondStereo(doubleBondStereoProtected);
        tautomerization.setProtectLabeledTetrahedralStereoCenters(strictChiralExcluded);
        tautomerization.setProtectAllTetrahedralStereoCenters(chiralCenterExcluded);


        if (maxSpeciesLimited) {
            tautomerization.setMaxSpeciesCount(tautomerCountLimite);
        }

        //charge letrehozasa itt UGYAN AZT FOGJUK MINDIG HASZNALNI!!!
        charge = new Charge();
    }

    /**
     * Same as configureTautomerization but with dominant tautomers on and a cap of 200; it does
     * not set the standard-canonic, residual-charge or partial-neutralization options.
     */
    private void configureDominantTautomerization(Molecule mol) {
        int tautomerCountLimite = 200;

        tautomerization = new Tautomerization();
        tautomerization.setMolecule(mol);

        tautomerization.setTakeDominantTautomers(true);
        tautomerization.setSymmetryFiltering(true);
        tautomerization.setCanTaur(true);

        tautomerization.setTautomerPathLengthCriteria(pathLengthCriteria);
        tautomerization.setWigglyBondVisibility(wigglyBondVisible);
        tautomerization.protectAromaticity(aromaticAtomCountProtected);
        tautomerization.excludeAntiAroma(antiAromaticCountProtected);
        tautomerization.protectCharge(chargedAtomsExcluded);
        tautomerization.setProtectDoubleBondStereo(doubleBondStereoProtected);
        tautomerization.setProtectLabeledTetrahedralStereoCenters(strictChiralExcluded);
        tautomerization.setProtectAllTetrahedralStereoCenters(chiralCenterExcluded);
        tautomerization.setProtectAmideGroups(amideGroupsProtected);
        tautomerization.setProtectAraDiaza(araDiazaProtected);

        tautomerization.setRationalTautomerGeneration(rationalTautomerGeneration);
        tautomerization.setProtectSulfurAcidGroups(sulfurAcidGroupsProtected);
        tautomerization.setProtectCOOHGroups(carboxyGroupsProtected);
        tautomerization.setKetenFormationAllowed(ketenFormationAllowed);

        if (maxSpeciesLimited) {
            tautomerization.setMaxSpeciesCount(tautomerCountLimite);
        }

        //charge letrehozasa itt UGYAN AZT FOGJUK MINDIG HASZNALNI!!!
        charge = new Charge();

    }

    /**
     * Called on every exit from calcCanonicalTautomer and on the error exit of calcTautomerScores,
     * so the shared Tautomerization is left in its non-canonic mode.
     */
    private void resetTautomerizationFlags() {
        //ezeket a hasznalatuk utan allitjuk vissza!!!
        tautomerization.setResChargeCalc(false);
        tautomerization.setCanTaur(false);
        tautomerization.setTakeDominantTautomers(false);
        // Restores the explicit-hydrogen protection that calcCanonicalTautomer saved and switched
        // off on its first level.
        tautomerization.protectExplicitHydrogens(explicitHydrogenFlag);
    }

    /**
     * Returns null until getCanonicalTautomer has run with explicit-hydrogen protection after the
     * last calcCanonicalTautomer call.
     */
    public int[] getcatIndx() {
        return fixedAtomIndexes;
    }

    /**
     * Runs up to levelCount levels; each level generates tautomers of moleculeCopy, scores them,
     * picks the level winner and keeps it only when it strictly beats the running best, and the
     * loop stops as soon as a level brings no improvement.
     */
    public void calcCanonicalTautomer() {
        boolean isChanged = true;

        // Resets the running best so that each call is independent of earlier calls.
        maxDelocScore = 0.0;
        maxCarboxyScore = 0.0;
        maxRingCount = 0;
        maxChargeScore = 0.0;
        minRadicalCount = maxScoreInt;
        maxSphereScore = 0.0;
        minNeighbourSum = maxScoreInt;

        int i = 0, levelCount = 0;
        // Cleared so that getCanonicalTautomer sees null unless a level improves.
        canonicMolecule = null;

        // Both branches choose the level count the same way, ten when species are limited and one
        // otherwise; they differ only in which configuration they build.
        if (canonicType) {
            configureDominantTautomerization(moleculeCopy);
            if (maxSpeciesLimited) {
                levelCount = 10;
            } else {
                levelCount = 1; //always 1 if !maxSpeciesLimited
            }
        } else {
            configureTautomerization(moleculeCopy);
            if (maxSpeciesLimited) {
                levelCount = 10;
            } else {
                levelCount = 1; //always 1 if !maxSpeciesLimited
            }
        }
        selectedTautomerIndex = noneValue;

        // isChanged starts true, so the first level always runs.
        while (isChanged && i < levelCount) {
            // Generates the tautomers; getTCount and getTMolecule read from this generation.
            tautomerization.createDACouples();
            tautomerCount = tautomerization.getTCount();
            // A single tautomer on the first level means nothing to choose, so the method returns
            // with canonicMolecule still null and getCanonicalTautomer falls back to the input.
            if (i == 0 && tautomerCount == 1) {
                resetTautomerizationFlags();
                return;
            }

            // Done only once per run: the explicit-hydrogen setting is saved for
            // resetTautomerizationFlags and then switched off for scoring.
            if (i == 0) {
                explicitHydrogenFlag = tautomerization.getExplicitHFlag();
                tautomerization.protectExplicitHydrogens(false);
                // Bounds every per-atom loop in this class; neighbour indexes at or above it are
                // skipped by the neighbour loops, except that calcPolarizabilityScore counts them
                // as extra paths.
                atomCount = tautomerization.getImplicitizedAtomCount();
                fixedAtomIndexes = null;
            }

            if (tautomerization.getCriticalErrorFlag()) {
                resetTautomerizationFlags();
                return;
            }

            // Read again after the error check, since it decides whether scoring runs.
            tautomerCount = tautomerization.getTCount();
            isChanged = false;

            // A later level with one tautomer leaves isChanged false, which ends the loop.
            if (tautomerCount > 1) {
                int bestTautomerIndex = noneValue;
                calcTautomerScores();
                // calcTautomerScores reports its failures only through this flag, so it is checked
                // before any score is read.
                if (tautomerization.getCriticalErrorFlag()) {
                    resetTautomerizationFlags();
                    return;
                }

                bestTautomerIndex = findBestTautomer();

                // The running best is passed in as the baseline, and the method compares it with
                // the best* fields that findBestTautomer just set.
                if (isBetterTautomer(maxCarboxyScore, maxDelocScore, maxChargeScore, maxSphereScore, minNeighbourSum, maxRingCount, minRadicalCount, bestTautomerIndex)) {
                    maxDelocScore = bestDelocScore;
                    maxCarboxyScore = bestCarboxyScore;
                    maxRingCount = bestRingCount;
                    maxChargeScore = bestChargeScore;
                    minRadicalCount = bestRadicalCount;
                    maxSphereScore = bestSphereScore;
                    minNeighbourSum = bestNeighbourSum;

                    // The winner becomes the base for the next level and is aromatized with type
                    // 2, the same type used when scoring.
                    moleculeCopy = tautomerization.getTMolecule(bestTautomerIndex);
                    moleculeCopy.aromatize(2);
                    // Cloned so that later levels, which work on moleculeCopy, cannot change the
                    // stored result.
                    canonicMolecule = moleculeCopy.cloneMoleculeWithDocument();

                    isChanged = true;

                    // Rebuilding the Tautomerization on the winner matters only when more than one
                    // level can run; with one level the loop ends anyway.
                    if (!canonicType) {
                        if (maxSpeciesLimited) {
                            configureTautomerization(moleculeCopy);
                        }
                    } else {
                        if (maxSpeciesLimited) {
                            configureDominantTautomerization(moleculeCopy);
                        }
                    }

                    // Example: with 5 tautomers, a winner at index 4 is stored as noneValue, while
                    // a winner at index 2 is stored as 2.
                    if (bestTautomerIndex == (tautomerCount - 1))
                    {
                        selectedTautomerIndex = noneValue;
                    } else {
                        selectedTautomerIndex = bestTautomerIndex; //ebben lesz a tautomerre mutato pointer
                    }

                }
            }
            i++;
        }
        resetTautomerizationFlags();
    }

    /**
     * Scores every tautomer of the current level into the per-tautomer arrays; on a Charge or
     * Tautomerization error it sets the Tautomerization error flag and returns early, leaving
     * later entries at zero.
     */
    private void calcTautomerScores() {
        int i = 0, j = 0, k = 0;

        delocScores = new double[tautomerCount];
        chargeScores = new double[tautomerCount];
        sphereScores = new double[tautomerCount];
        neighbourSums = new int[tautomerCount];
        carboxyScores = new double[tautomerCount];
        ringCounts = new int[tautomerCount];
        radicalCounts = new double[tautomerCount];
        // One mark per atom, refilled with -1 for each tautomer below.
        islandMarks = new int[atomCount];

        Molecule tempMolecule;
        for (i = 0; i < tautomerCount; i++) {
            tempMolecule = tautomerization.getTMolecule(i);
            // The array is freshly zeroed, so this equals the radical count of tautomer i.
            radicalCounts[i] += tautomerization.getRadCount(i);
            // Aromatization type 2 matches the type given to Charge on the next lines, so the
            // aromaticity tests agree with the bonds.
            tempMolecule.aromatize(2);
            // The same Charge object is reused for every tautomer, so this flag is cleared before
            // each new molecule is set.
            charge.baseInfoAvailable = false;
            charge.setAromatizationType(2);

            charge.setMolecule(tempMolecule);
            charge.calcCharges();
            // Must follow calcCharges, since it reads hconj and overwrites delocAble entries that
            // calcCharges fills.
            markNonDelocalizable();

            if (tautomerization.getCriticalErrorFlag() || charge.getCriticalErrorFlag()) {
                resetTautomerizationFlags();
                // Reported through Tautomerization so that the caller's single check after this
                // method catches a Charge error as well.
                tautomerization.setCriticalErrorFlag(true);
                return;
            }

            delocScores[i] = 0.0;
            sphereScores[i] = 0.0;
            ringCounts[i] = 0;
            chargeScores[i] = 0.0;
            neighbourSums[i] = 0;

            //islandMark tombben (levels helyett) megjeloljuk az uj sziget-atomokat
            //sphere score szamitashoz kell...
            for (k = 0; k < atomCount; k++) {
                // Island marks are reset for every tautomer, so each tautomer's islands are scored
                // afresh.
                islandMarks[k] = -1;
            }

            for (j = 0; j < atomCount; j++) {
                if (charge.delocAble[j] == 1) {
                    // calcPolarizabilityScore must run before sumNeighbourLevels on the next line,
                    // because it fills the queue and levels that sumNeighbourLevels reads for atom
                    // j.
                    delocScores[i] += calcPolarizabilityScore(j, atomCount, 0.75);
                    neighbourSums[i] += sumNeighbourLevels(j);
                    updateSphereScore(tempMolecule, j, atomCount, i);
                    // Counts ring atoms that are delocalizable and carry at least one double bond.
                    if (charge.isInRing()[j] && hasDoubleBondNeighbour(tempMolecule, j)) {
                        ringCounts[i]++;
                    }
                }
                // Charge scoring covers every atom, not only the delocalizable ones, and it needs
                // currentAtomCharge set first.
                currentAtomCharge = tempMolecule.getAtom(j).getCharge();
                addChargeScore(tempMolecule, j, i);
            }

            calcCarboxyScore(tempMolecule, i);
        }
    }


    /**
     * Scans the neighbours from Charge's connection table in order and stops at the first bond of
     * type 2; the molecule argument is not read.
     */
    private boolean hasDoubleBondNeighbour(Molecule m, int atIdx) {
        int i, nIndx;
        for (i = 0; i < charge.cHtab[atIdx].length; i++) {
            nIndx = charge.cHtab[atIdx][i];
            if (nIndx < atomCount) {
                if (getBondType(atIdx, nIndx) == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    //(nem delokalizalhato) szerkezeti elem atomjait beirjuk!!!
    private void markNonDelocalizable() {
        int i = 0;
        for (i = 0; i < atomCount; i++) {
            // A missing hconj array is reported through Charge's error flag, which
            // calcTautomerScores checks right after this call.
            if (charge.hconj == null) {
                charge.setCriticalErrorFlag(true);
                return;
            }

            if (charge.hconj[i] == 1) {
                charge.delocAble[i] = -1;
            }
        }
    }


    /**
     * Only atoms with an aromatic bond add to the score; for example, such an atom with no group
     * code, no non-aromatic double-bonded neighbour and a protonatable but not tautomerisable
     * nitrogen adds 0.5.
     */
    private void calcCarboxyScore(Molecule m, int index) {
        int i = 0;
        // Aromatized again with type 2 so that hasAromaticBond reflects the same aromaticity as
        // the Charge data.
        m.aromatize(2);
        carboxyScores[index] = 0;
        for (i = 0; i < atomCount; i++) {
            if (m.getAtom(i).hasAromaticBond()) {
                if (charge.getPolarGroups().carboxy[i] == 1) {
                    carboxyScores[index] += 0.5;
                } else if (charge.getPolarGroups().carboxy[i] == 2) {
                    carboxyScores[index] += 1.5;
                } else if ((charge.getPolarGroups().carboxy[i] == 200) || (charge.getPolarGroups().carboxy[i] == 500)) {
                    carboxyScores[index] += 1.5;
                } else {
                    // A non-aromatic double-bonded neighbour that is oxygen (atomic number 8) adds
                    // 0.5, and any other element adds 0.25.
                    if (hasNonAromaticDoubleBondNeighbour(m, i)) {
                        // nonAromaticNeighbourIndex is set as a side effect of the
                        // hasNonAromaticDoubleBondNeighbour call just above.
                        if (charge.atomArray[nonAromaticNeighbourIndex].getAtno() == 8) {
                            carboxyScores[index] += 0.5;
                        } else {
                            carboxyScores[index] += 0.25;
                        }
                    } else {
                        // Nitrogen that is protonatable but not tautomerisable adds 0.5; every
                        // other atom reaching this point adds 1.
                        if (isProtonatableNitrogen(i)) {
                            if (!isTautomerisableNitrogen(i)) {
                                carboxyScores[index] += 0.5;
                            } else {
                                carboxyScores[index] += 1;
                            }
                        } else {
                            carboxyScores[index] += 1;
                        }
                    }
                }
            }
        }
    }


    /**
     * Picks the tautomer with the best scores in a strict priority order: carboxy score (higher),
     * charge score (higher), radical count (lower), ring count (higher), neighbour level sum
     * (lower), sphere score (higher), delocalization score (higher). Ties on every key keep the
     * earlier index.
     */
    private int findBestTautomer() {
        int i = 0, ix = noneValue;

        // Because the charge key starts at 0.0, a tautomer with carboxy score 0 and a negative
        // charge score cannot be picked first; if all tautomers are like that, noneValue is
        // returned and the level changes nothing.
        bestCarboxyScore = 0.0;
        bestChargeScore = 0.0;
        bestRadicalCount = maxScoreInt;
        bestDelocScore = 0.0;
        bestSphereScore = 0.0;
        bestNeighbourSum = maxScoreInt;

        // Each branch updates only the keys from its own level down, because the keys above it are
        // already equal.
        for (i = 0; i < tautomerCount; i++) {
            if (carboxyScores[i] > bestCarboxyScore) {
                bestCarboxyScore = carboxyScores[i];
                bestRingCount = ringCounts[i];
                bestChargeScore = chargeScores[i];
                bestRadicalCount = radicalCounts[i];
                bestSphereScore = sphereScores[i];
                bestNeighbourSum = neighbourSums[i];
                bestDelocScore = delocScores[i];
                ix = i;
            } else if (carboxyScores[i] == bestCarboxyScore) {

                // Example: two tautomers with carboxy score 2.0 and charge scores 1.0 and 1.5; the
                // second wins whatever its later keys are.
                if (chargeScores[i] > bestChargeScore) {
                    bestChargeScore = chargeScores[i];
                    bestRadicalCount = radicalCounts[i];
                    bestRingCount = ringCounts[i];
                    bestSphereScore = sphereScores[i];
                    bestNeighbourSum = neighbourSums[i];
                    bestDelocScore = delocScores[i];
                    ix = i;
                } else if (chargeScores[i] == bestChargeScore) {

                    if (radicalCounts[i] < bestRadicalCount) {

                        bestRadicalCount = radicalCounts[i];
                        bestRingCount = ringCounts[i];
                        bestSphereScore = sphereScores[i];
                        bestNeighbourSum = neighbourSums[i];
                        bestDelocScore = delocScores[i];
                        ix = i;
                    } else if (radicalCounts[i] == bestRadicalCount) {

                        if (ringCounts[i] > bestRingCount) {

                            bestRingCount = ringCounts[i];
                            bestSphereScore = sphereScores[i];
                            bestNeighbourSum = neighbourSums[i];
                            bestDelocScore = delocScores[i];
                            ix = i;
                        } else if (ringCounts[i] == bestRingCount) {

                            if (neighbourSums[i] < bestNeighbourSum) {
                                bestSphereScore = sphereScores[i];
                                bestNeighbourSum = neighbourSums[i];
                                bestDelocScore = delocScores[i];
                                ix = i;
                            } else if (neighbourSums[i] == bestNeighbourSum) {

                                if (sphereScores[i] > bestSphereScore) {
                                    bestSphereScore = sphereScores[i];
                                    bestDelocScore = delocScores[i];
                                    ix = i;
                                } else if (sphereScores[i] == bestSphereScore) {
                                    if (delocScores[i] > bestDelocScore) {
                                        bestDelocScore = delocScores[i];
                                        ix = i;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        return ix;
    }

    //vizsgalat, hogy jobb-e
    private boolean isBetterTautomer(double carboxyScore, double delocScore, double chargeScore, double sphereScore, int summLevel, int ringCount, double radCount, int index) {
        // No level winner, so nothing can replace the running best.
        if (index == noneValue) {
            return false;
        } else if (bestCarboxyScore > carboxyScore) {
            return true;
        } else if (bestCarboxyScore == carboxyScore) {

            if (bestChargeScore > chargeScore) {
                return true;
            } else if (bestChargeScore == chargeScore) {

                // Radical count is minimised, so a smaller new value is better; the caller starts
                // minRadicalCount at maxScoreInt so the first candidate always passes this test when
                // earlier keys tie.
                if (bestRadicalCount < radCount) {
                    return true;
                } else if (bestRadicalCount == radCount) {

                    if (bestRingCount > ringCount) {
                        return true;
                    } else if (bestRingCount == ringCount) {

                        // The neighbour level sum is minimised as well, and it also starts at
                        // maxScoreInt in the caller.
                        if (bestNeighbourSum < summLevel) {
                            return true;
                        } else if (bestNeighbourSum == summLevel) {

                            if (bestSphereScore > sphereScore) {
                                return true;
                            } else if (bestSphereScore == sphereScore) {
                                // Equal on every key returns false, which ends the level loop in
                                // calcCanonicalTautomer.
                                if (bestDelocScore > delocScore) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * Runs a breadth-first walk from atom id over Charge's connection table, then returns 4 *
     * numerator squared / denominator. The numerator adds each reached atom's first polarizability
     * parameter weighted by att to the power (level - 1); the denominator adds their second
     * parameter. Neighbours with index at or above atomCount add a weighted 0.314 to the numerator
     * and 1 to the denominator.
     */
    private double calcPolarizabilityScore(int id, int aCount, double att) {
        int queuePos = 0, prevId, currId, y = 0, k = 0, neighbourCount = 0, neighbourIndex;
        // The level assigned to newly found neighbours of currId; it is 1 for the start atom's
        // neighbours.
        int currentLevel = 1;
        boolean isGoing = true;
        double scoreDelocPartInf = 0.0;

        currId = id;

        queueSize = 0;
        int pathPossibilityCount = 0;

        // Allocated for each call; sumNeighbourLevels reads what the last call leaves here.
        atomLevels = new int[atomCount];
        queueBuffer = new int[atomCount];
        for (k = 0; k < atomCount; k++) {
            queueBuffer[k] = -1;
        }

        // position of the next atom to be taken from the queue
        int queueIndex = 0;

        while (isGoing & (currentLevel < (aCount + 1))) {
            neighbourCount = 0;
            if (currId != -1) {
                for (y = 0; y < charge.cHtab[currId].length; y++) {
                    neighbourIndex = charge.cHtab[currId][y];
                    if (neighbourIndex < atomCount) {
                        // The start atom is excluded explicitly because its level stays 0, the
                        // value that marks unvisited atoms.
                        if (atomLevels[neighbourIndex] == 0 && neighbourIndex != id)
                        {
                            atomLevels[neighbourIndex] = currentLevel;
                            queueBuffer[queueSize] = neighbourIndex;
                            queueSize++;
                        }
                    } else {
                        pathPossibilityCount++;
                        // Example with att 0.75: such a neighbour of the start atom adds 0.314,
                        // and one of a level-1 atom adds 0.314 * 0.75 = 0.2355.
                        scoreDelocPartInf += 0.314 * Math.pow(att, currentLevel - 1);
                    }
                }

            }
            // A -1 entry means the queue is exhausted.
            if (queueBuffer[queueIndex] != -1) {
                currId = queueBuffer[queueIndex];
                // Neighbours of the dequeued atom lie one level further out.
                currentLevel = atomLevels[currId] + 1;
                isGoing = true;
            } else {
                isGoing = false;
            }
            queueIndex++;

            // At most atomCount - 1 atoms can be queued, since the start atom is not, so this
            // stops the walk before reading past the queue.
            if (queueIndex == atomCount) {
                isGoing = false;
            }
        }

        //polarizabilitas szamitas
        double scoreDelocNom = 0.0, scoreDelocDenom = 0.0;

        double localPolValue[] = {0.0, 0.0, 0.0};
        // Built from the same Charge object, so its parameters refer to the current tautomer.
        AtomPolarizabilityTautomter apt = new AtomPolarizabilityTautomter(charge);

        for (queuePos = 0; queuePos < queueSize; queuePos++) {
            prevId = queueBuffer[queuePos];

            currentLevel = atomLevels[prevId];
            localPolValue = apt.getPolarizabilityParameter(prevId);
            // Example with att 0.75: an atom at level 3 contributes 0.5625 times its first
            // parameter.
            scoreDelocNom += Math.pow(att, currentLevel - 1) * localPolValue[0];
            scoreDelocDenom += localPolValue[1];
        }

        scoreDelocNom += (scoreDelocPartInf);
        scoreDelocDenom += pathPossibilityCount;

        // A zero denominator gives a non-finite double here instead of an exception.
        return (4 * Math.pow((scoreDelocNom), 2)) / (scoreDelocDenom);
    }


    /**
     * Scores the delocalization island containing centerAtom unless an earlier centre in the same
     * tautomer already covered it; every island atom is then marked, and the tautomer keeps the
     * largest island score.
     */
    private void updateSphereScore(Molecule tautomerMolecule, int centerAtom, int atomCount, int index) {
        int atIdx = 0, sphereSize = 0, delocCount = 0;

        if (islandMarks[centerAtom] == -1) {
            // Fills Charge's island atom list, which getSphereSize and sAtoms expose on the next
            // lines.
            charge.getDelocalizationIsland(centerAtom, atomCount);

            double sphereScore = 0.0;

            sphereSize = charge.getSphereSize();

            for (int i = 0; i < sphereSize; i++) {
                atIdx = charge.sAtoms[i];

                delocCount = countDelocalizedNeighbours(tautomerMolecule, atIdx);
                // Ring atoms add 1.1 when delocCount is 3; otherwise, with three ring neighbours,
                // 2.0 for a ring delocalized double bond, else 1.2 when delocCount is 2 and 1.5
                // for other counts; ring atoms without three ring neighbours add 1.2 for an
                // exocyclic delocalized double bond, else 2.0.
                if (charge.isInRing()[atIdx]) {

                    if (delocCount == 3) {
                        sphereScore += 1.1;
                    } else if (hasThreeRingNeighbours(atIdx)) {
                        if (hasRingDelocalizedDoubleBond(tautomerMolecule, atIdx)) {
                            sphereScore += 1.5 + 0.5;  //0.5-os bonus
                        } else {
                            if (delocCount == 2) {
                                sphereScore += 1.2;
                            } else {
                                sphereScore += 1.5;
                            }
                        }
                    } else {
                        if (hasExocyclicDelocDoubleBond(tautomerMolecule, atIdx)) {
                            sphereScore += 1.2;
                        } else {
                            sphereScore += 2.0;
                        }
                    }
                } else
                {
                    // Non-ring atoms add 0 when delocCount is 3 and 1 otherwise; for example, an
                    // island of three non-ring atoms with no three-neighbour centres scores 3.0.
                    if (delocCount == 3) {
                        sphereScore += 0;
                    } else {
                        sphereScore += 1;
                    }
                }
                islandMarks[atIdx] = 1;
            }

            // The sphere score of a tautomer is its largest island score, not the sum over
            // islands.
            if (sphereScores[index] < sphereScore) {
                sphereScores[index] = sphereScore;
            }
        }
    }

    // 3 for three delocalizable neighbours bound by two single and one double bond,
    // otherwise the number of delocalizable neighbours
    private int countDelocalizedNeighbours(Molecule tautomerMolecule, int centerAtom) {
        int atIdx = 0, delocNeighbourCount = 0, singleCount = 0;
        // Atoms without exactly three connection-table entries return 0, so updateSphereScore
        // sends them to its non-3 branches.
        if (charge.cHtab[centerAtom].length != 3) {
            return 0;
        }

        for (int j = 0; j < charge.cHtab[centerAtom].length; j++) {
            atIdx = charge.cHtab[centerAtom][j];
            if (atIdx < atomCount) {
                if (charge.delocAble[atIdx] == 1) {
                    delocNeighbourCount++;
                }
            }
        }

        if (delocNeighbourCount == 3) {
            singleCount = 0;
            int doubleCount = 0;
            for (int j = 0; j < charge.cHtab[centerAtom].length; j++) {
                atIdx = charge.cHtab[centerAtom][j];
                // No atomCount bound is needed here, because delocNeighbourCount == 3 already
                // proved that all three neighbours are stored atoms.
                if (getBondType(centerAtom, atIdx) == 1) {
                    singleCount++;
                } else if (getBondType(centerAtom, atIdx) == 2) {
                    doubleCount++;
                }
            }
            if (singleCount == 2 && doubleCount == 1) {
                return 3;
            }
        }
        return delocNeighbourCount;
    }


    /**
     * True only for exactly three in-ring neighbours within atomCount; neighbours at or above
     * atomCount are not counted.
     */
    private boolean hasThreeRingNeighbours(int centerAtom) {
        int count = 0, atIdx = -1;

        for (int j = 0; j < charge.cHtab[centerAtom].length; j++) {
            atIdx = charge.cHtab[centerAtom][j];
            if (atIdx < atomCount) {
                if (charge.isInRing()[atIdx]) {
                    count++;
                }
            }
        }

        if (count == 3) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Looks for a double bond to a delocalizable ring atom that itself has three ring neighbours.
     */
    private boolean hasRingDelocalizedDoubleBond(Molecule tautomerMolecule, int centerAtom) {
        int atIdx = 0;
        for (int j = 0; j < charge.cHtab[centerAtom].length; j++) {
            atIdx = charge.cHtab[centerAtom][j];
            if (atIdx < atomCount) {
                if ((charge.delocAble[atIdx] == 1) && charge.isInRing()[atIdx] && (getBondType(centerAtom, atIdx) == 2) && hasThreeRingNeighbours(atIdx)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Looks for a double bond to a delocalizable atom outside any ring.
     */
    private boolean hasExocyclicDelocDoubleBond(Molecule tautomerMolecule, int an) {
        int atIdx = 0;
        for (int j = 0; j < charge.cHtab[an].length; j++) {
            atIdx = charge.cHtab[an][j];
            if (atIdx < atomCount) {
                if ((charge.delocAble[atIdx] == 1) && (charge.isInRing()[atIdx] == false) && (getBondType(an, atIdx) == 2)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Records the non-aromatic double-bonded neighbour in nonAromaticNeighbourIndex, or -1 if
     * there is none; callers read it right after this returns true.
     */
    private boolean hasNonAromaticDoubleBondNeighbour(Molecule m, int atIdx) {
        int i, nIndx;
        nonAromaticNeighbourIndex = -1;
        for (i = 0; i < charge.cHtab[atIdx].length; i++) {
            nIndx = charge.cHtab[atIdx][i];
            if (nIndx < atomCount) {
                // The first qualifying neighbour in connection-table order is the one recorded.
                if (charge.isArA(nIndx) == false) {
                    if (getBondType(atIdx, nIndx) == 2) {
                        nonAromaticNeighbourIndex = nIndx;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adjusts the charge score of tautomer tautomerIndex for a single atom. Known polar group
     * codes mostly add 1, and cumulated carbon centres subtract 0.5.
     */
    private void addChargeScore(Molecule m, int index, int tautomerIndex) {
        // A non-aromatic carbon with two neighbours that are both double-bonded gets -0.5, and no
        // other rule is applied to it.
        if (isExocyclicDoubleBondedCarbon(m, index)) {
            chargeScores[tautomerIndex] -= 0.5;
        } else {
            // A group code of -1 means no polar group, which leads to the aromatic, semi-aromatic
            // and positive-charge rules at the bottom.
            if (charge.getPolarGroups().carboxy[index] != -1) {

                int carboxyType = charge.getPolarGroups().carboxy[index];
                int groupProperty = charge.getPolarGroups().groupProperty[index];
                int groupType = charge.getPolarGroups().groupType[index];

                // This bonus stacks with the group-code bonus below, so one atom can add 2.
                if (isTautomerisableNitrogen(index)) {
                    chargeScores[tautomerIndex] += 1;
                }

                // The chain is first-match: only the first matching code applies. Example: code
                // 300 with group type 870 gives -0.5, with property 600 or 800 gives nothing, and
                // otherwise +1.
                if (carboxyType == 2) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 1830) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 100) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 1300) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 600) {
                    if (groupProperty != 3500) {
                        chargeScores[tautomerIndex] += 1;
                    }
                } else if (carboxyType == 700) {
                    if (groupProperty != 3500) {
                        chargeScores[tautomerIndex] += 1;
                    }
                } else if (carboxyType == 300) {
                    if (groupType == 870) {
                        chargeScores[tautomerIndex] -= 0.5;
                    } else {
                        if (groupProperty == 600) {
                        } else if (groupProperty == 800) {
                        } else {
                            chargeScores[tautomerIndex] += 1;
                        }
                    }
                } else if (groupType == 850) {

                    chargeScores[tautomerIndex] += 1.5;
                } else if (carboxyType == 1000) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 400) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 800) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 1700 && groupProperty == 3200) {
                    chargeScores[tautomerIndex] -= 1;
                } else if (carboxyType == 1700 && groupProperty == -1) {
                    chargeScores[tautomerIndex] += 0.5;
                } else if (carboxyType == 200 && groupProperty == 409) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 500 && groupProperty == 409) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 200 && groupProperty == 410) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 500 && groupProperty == 410) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 200 && groupProperty == 411) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 500 && groupProperty == 411) {
                    chargeScores[tautomerIndex] += 1;
                } else if (groupProperty == 700) {
                    chargeScores[tautomerIndex] += 1;
                } else if ((carboxyType == 1 && groupProperty != 1100) || (groupProperty == 422)) {
                    chargeScores[tautomerIndex] += 1;
                }
                else if (carboxyType == 1600) {
                    chargeScores[tautomerIndex] += 1;
                } else if (carboxyType == 1500) {
                    chargeScores[tautomerIndex] += 1;
                }
                else if (carboxyType == 1200) {
                    chargeScores[tautomerIndex] += 0.45;
                }
                else if (carboxyType == 900) {
                    // Code 900 is penalised only when hasCarbonylPattern finds its pattern;
                    // otherwise it adds nothing.
                    if (hasCarbonylPattern(m, index)) {
                        chargeScores[tautomerIndex] -= 0.5;
                    }
                }
            } else {
                // Aromatic atoms without a group code: neutral ones add 1, or 0.5 with a
                // non-aromatic double-bonded neighbour; charged carbon adds 0.5 and other charged
                // atoms add 0.85.
                if (charge.isArA(index)) {

                    // currentAtomCharge is set per atom by both callers just before this call.
                    // The final else is never reached, since zero and non-zero cover every case.
                    if (currentAtomCharge == 0) {
                        if (hasNonAromaticDoubleBondNeighbour(m, index)) {
                            chargeScores[tautomerIndex] += 0.5;
                        } else {
                            chargeScores[tautomerIndex] += 1;
                        }

                    } else if (currentAtomCharge != 0) {

                        if (charge.getSymbol(index).equals("C")) {

                            chargeScores[tautomerIndex] += 0.5;
                        } else {
                            chargeScores[tautomerIndex] += 0.85;
                        }
                    } else {
                        chargeScores[tautomerIndex] += 0.85;
                    }
                } else if (charge.sAra[index] == 1) {
                    if (currentAtomCharge == 0) {
                        if (hasNonAromaticDoubleBondNeighbour(m, index)) {

                            chargeScores[tautomerIndex] += 0.5;
                        } else {
                            chargeScores[tautomerIndex] += 1;
                        }

                    } else if (currentAtomCharge != 0) {
                        if (charge.getSymbol(index).equals("C")) {
                            chargeScores[tautomerIndex] += 0.5;
                        } else {
                            chargeScores[tautomerIndex] += 0.85;
                        }
                    } else {
                        chargeScores[tautomerIndex] += 0.85;
                    }
                } else if (currentAtomCharge > 0)
                {
                    if (charge.getSymbol(index).equals("N")) {

                        if (hasAcceptorNeighbour(index, m)) {
                            chargeScores[tautomerIndex] -= 0.5;
                        }
                    } else {

                        if (!charge.getSymbol(index).equals("C")) {
                            if (hasDoubleBondNeighbour(m, index)) {

                                if (hasMetalNeighbour(index, m)) {
                                    chargeScores[tautomerIndex] += 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the atoms from the molecule argument rather than from Charge's atom array, and uses
     * CriticalErrorCalculation's metal test.
     */
    private boolean hasMetalNeighbour(int index, Molecule m) {
        int i = 0, ix = 0;
        MolAtom ma = null;

        for (i = 0; i < charge.cHtab[index].length; i++) {
            ix = charge.cHtab[index][i];
            if (ix < atomCount) {
                ma = m.getAtom(ix);
                if (CriticalErrorCalculation.isMetal(ma.getAtno(), ma)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when a double-bonded neighbour has a non-aromatic double-bonded neighbour of its own;
     * the inner call overwrites nonAromaticNeighbourIndex.
     */
    private boolean hasAcceptorNeighbour(int index, Molecule m) {
        int i = 0, ix = 0;

        for (i = 0; i < charge.cHtab[index].length; i++) {
            ix = charge.cHtab[index][i];
            if (ix < atomCount) {
                if (getBondType(index, ix) == 2) {
                    if (hasNonAromaticDoubleBondNeighbour(m, ix)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks two steps through aromatic atoms from index, counting neutral carbons with three
     * neighbours and neutral nitrogens with two, and separately neutral atoms of atomic number 8,
     * 16, 34 or 52; it matches only when each count is exactly 1.
     */
    private boolean hasCarbonylPattern(Molecule m, int index) {
        int i, j, l, ix, ix2, carbonylKO, others;
        carbonylKO = 0;
        others = 0;

        for (i = 0; i < charge.cHtab[index].length; i++) {
            ix = charge.cHtab[index][i];
            if (ix < atomCount) {
                if (charge.isArA(ix)) {
                    // An atom reachable through two different aromatic neighbours is counted once
                    // for each path.
                    for (j = 0; j < charge.cHtab[ix].length; j++) {
                        ix2 = charge.cHtab[ix][j];
                        if (ix2 < atomCount) {
                            if (charge.isArA(ix2)) {
                                l = charge.atomArray[ix2].getAtno();
                                int fCharge = charge.atomArray[ix2].getCharge();
                                int connectivity = charge.cHtab[ix2].length;
                                if (fCharge == 0) {
                                    if (l == 6 && connectivity == 3)
                                    {
                                        carbonylKO++;
                                    } else if (l == 7 && connectivity == 2) {
                                        carbonylKO++;
                                    } else if (l == 8 || l == 16 || l == 34 || l == 52) {
                                        others++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (carbonylKO == 1 && others == 1) {
            return true;
        }
        return false;
    }

    /**
     * Matches a non-aromatic carbon with exactly two neighbours, both joined by double bonds, as
     * in a cumulated C=C=C centre.
     */
    private boolean isExocyclicDoubleBondedCarbon(Molecule m, int index) {
        int i, ix, hasDouble;

        if (charge.cHtab[index].length == 2 && charge.atomArray[index].getAtno() == 6) {
            if (!charge.isArA(index)) {
                hasDouble = 0;

                for (i = 0; i < charge.cHtab[index].length; i++) {
                    ix = charge.cHtab[index][i];
                    if (ix < atomCount) {
                        if (getBondType(index, ix) == 2) {
                            hasDouble++;
                        }
                    }
                }

                if (hasDouble == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts only ring or aromatic nitrogens, after rejecting the neutral two-connected and the
     * cationic three-connected forms.
     */
    private boolean isTautomerisableNitrogen(int index) {
        int sra = -1, pathLength = 0;

        // An atom that is neither in a ring nor aromatic is rejected at once.
        if (!charge.isInRing()[index] && !charge.isArA(index)) {
            return false;
        }

        if (charge.getSymbol(index).equals("N")) {
            if (charge.cHtab[index].length == 2 && charge.atomArray[index].getCharge() == 0) {
                return false;
            } else if (charge.cHtab[index].length == 3 && charge.atomArray[index].getCharge() == 1) {
                return false;
            }
        } else {
            return false;
        }

        //gyuruargumentum
        if (charge.isArA(index)) {
            sra = charge.findSmallestAraRing(index);
            if (sra != -1) {
                pathLength = charge.aAtoms[sra].length;
                if ((pathLength & (1)) == 1) {
                    return true;
                }
            }
        }

        // For non-aromatic rings, only ring types 100 or 200 of odd size qualify, with the
        // nitrogen neutral and three-connected or anionic and two-connected.
        int ringIndex = charge.getNonARingIndex(index);
        if (ringIndex != -1) {
            int ringType = charge.isSemiAromaticRing(ringIndex);
            if ((ringType == 100 || ringType == 200) && ((charge.nonAring[ringIndex].length & (1)) == 1)) {
                if ((charge.cHtab[index].length == 3) && (charge.atomArray[index].getCharge() == 0)) {
                    return true;
                } else if ((charge.cHtab[index].length == 2) && (charge.atomArray[index].getCharge() == -1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for a nitrogen with two connections and charge -1, or three connections and charge 0;
     * every other atom gives false.
     */
    private boolean isProtonatableNitrogen(int index) {

        if (charge.getSymbol(index).equals("N")) {
            if (charge.cHtab[index].length == 2) {
                if (charge.atomArray[index].getCharge() == -1) {
                    return true;
                }
                return false;

            } else if (charge.cHtab[index].length == 3 && charge.atomArray[index].getCharge() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the breadth-first levels of delocalizable atoms reached by the last
     * calcPolarizabilityScore call, so it must run right after that call for the same atom; for
     * example, reached delocalizable atoms at levels 1 and 2 give 3.
     */
    private int sumNeighbourLevels(int currentAtomIndex) {
        int i, sumLevels = 0, currId;

        for (i = 0; i < queueSize; i++) {
            currId = queueBuffer[i];
            if (charge.delocAble[currId] == 1 && currId != currentAtomIndex) {
                sumLevels += atomLevels[currId];
            }
        }
        return sumLevels;
    }

    /**
     * Scores one molecule without generating tautomers and returns 0.25 * (delocalization + sphere
     * + ring count) + charge + carboxy; radical count and neighbour level sum are computed or
     * skipped but do not enter the result.
     */
    public double calcTautomerScore(Molecule singleMolecule) {

        molecule = singleMolecule;
        // The clone is aromatized and scored, so the argument's own bonds are left as they are.
        Molecule tempMolecule = molecule.cloneMoleculeWithDocument();

        tautomerCount = 1;
        delocScores = new double[1];
        chargeScores = new double[1];
        sphereScores = new double[1];
        neighbourSums = new int[1];
        carboxyScores = new double[1];
        ringCounts = new int[1];

        //nincs letretve tautomerization obj.
        atomCount = tempMolecule.getAtomCount();
        int i = 0;
        double tautomerScore = 0.0;

        islandMarks = new int[atomCount];

        //charge letrehozasa itt MINDEN ALKALOMMAL KELL
        charge = new Charge();

        tempMolecule.aromatize(2);

        charge.setMolecule(tempMolecule);
        charge.baseInfoAvailable = false;
        charge.setAromatizationType(2);
        charge.setChargeCalcType(true);
        charge.calcCharges();

        for (int j = 0; j < atomCount; j++) {
            // A missing hconj array makes the method return 0.0 before any scoring.
            if (charge.hconj == null) {
                return tautomerScore;
            }
            if (charge.hconj[j] == 1) {
                charge.delocAble[j] = -1;
            }
        }

        delocScores[0] = 0.0;
        sphereScores[0] = 0.0;
        ringCounts[0] = 0;
        chargeScores[0] = 0.0;
        neighbourSums[0] = 0;

        //islandMark tombben (levels helyett) megjeloljuk az uj sziget-atomokat
        //sphere score szamitashoz kell...
        for (i = 0; i < atomCount; i++) {
            islandMarks[i] = -1;
        }

        for (int j = 0; j < atomCount; j++) {
            if (charge.delocAble[j] == 1) {
                delocScores[0] += calcPolarizabilityScore(j, atomCount, 0.75);
                neighbourSums[0] += sumNeighbourLevels(j);
                updateSphereScore(tempMolecule, j, atomCount, 0);
                if (charge.isInRing()[j] && hasDoubleBondNeighbour(tempMolecule, j)) {
                    ringCounts[0]++;
                }
            }
            currentAtomCharge = tempMolecule.getAtom(j).getCharge();
            addChargeScore(tempMolecule, j, 0);
        }
        calcCarboxyScore(tempMolecule, 0);
        // Example: delocalization 4.0, sphere 3.0, ring count 1, charge 2.0 and carboxy 1.5 give
        // 0.25 * 8.0 + 3.5 = 5.5.
        tautomerScore = 0.25 * (delocScores[0] + sphereScores[0] + ringCounts[0]) + chargeScores[0] + carboxyScores[0];

        return (tautomerScore);
    }

    /**
     * Reads bonds from the current Charge object, so it is valid only after calcCharges has run
     * for the molecule being scored.
     */
    private int getBondType(int ix, int jx) {
        return charge.getBondType(ix, jx);
    }

}
