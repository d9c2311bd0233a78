/*
 * Picks a preferred resonance structure for a charged molecule. setMolecule keeps the input and
 * works on a clone. calcCanonicalResonant has a Tautomerization, set up for resonance, enumerate
 * species, then scores each one with a Charge calculation, polarization sums, a LonePairCounter
 * group count and a rule-based heuristic. selectBestTautomer ranks the species by a fixed order of
 * criteria stored in parallel arrays, and isBetterThanBest keeps the leader only if it beats the
 * starting scores. getCanonicResonant is read afterwards and returns either the kept structure or
 * the input, dearomatized.
 */
package beldetia.calculations;

import beldetia.core.calculations.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * All intermediate state lives in fields, so an instance handles one molecule at a time and each
 * calcCanonicalResonant call overwrites the previous results.
 */
public class CanonicResonant {
	/**
	 * Starts as a clone of the input and is replaced by the winning tautomer, so the input stays
	 * untouched until getCanonicResonant.
	 */
	Molecule workMolecule;
	Molecule inputMolecule;
	/**
	 * Aromatized copy of the winning tautomer, or null when no species beat the starting scores.
	 */
	Molecule canonicMolecule;
	Molecule currentTautomer;
	Tautomerization tautomerization;
	LonePairCounter lonePairCounter;
	Charge chargeCalc;
	/**
	 * Atom count minus explicit hydrogens; the descriptor loops treat indices below it as heavy
	 * atoms and cHtab entries at or above it as hydrogens.
	 */
	int heavyAtomCount;
	/**
	 * Scores of the structure kept so far; they seed the comparison in isBetterThanBest.
	 */
	int bestAromaticCount;
	int bestChargeSum;
	int bestRadicalCount;
	int bestGroupCount;
	double bestHeuristic;
	double bestAnionElectroneg;
	double bestCationElectroneg;
	double bestAnionPenalty;
	double bestCationPenalty;
	/**
	 * Scores of the leader found by selectBestTautomer in the current enumeration.
	 */
	int scanAromaticCount;
	int scanChargeSum;
	int scanRadicalCount;
	int scanGroupCount;
	double scanHeuristic;
	double scanAnionElectroneg;
	double scanCationElectroneg;
	double scanAnionPenalty;
	double scanCationPenalty;
	/**
	 * Per-species descriptors indexed like tautomerization.getTMolecule, reallocated and filled by
	 * computeTautomerDescriptors.
	 */
	double[] anionElectroneg;
	double[] cationElectroneg;
	double[] anionPenalty;
	double[] cationPenalty;
	int[] chargeSums;
	int[] radicalCounts;
	int[] groupCounts;
	double[] heuristicScores;
	int[] aromaticCounts;
	/**
	 * Start value for criteria that are minimised, so any real count beats it; maximised criteria
	 * start at zero instead.
	 */
	final int noSpeciesSentinel = 10000000;
	final int noIndex = -1;
	boolean criticalErrorFlag;
	int tautomerCount;
	/**
	 * Charge of the atom being scored, set in computeTautomerDescriptors just before
	 * addHeuristicScore reads it.
	 */
	int lastAtomCharge;
	boolean parentOfCanonicalStructureConserved = true;
	/**
	 * Index of the kept species, or noIndex when the last enumerated species won.
	 */
	int canonicIndex;
	boolean wigglyBondVisibility = true;
	boolean protectAmideGroups = false;
	boolean protectSulfurAcidGroups = false;
	boolean protectCOOHGroups = false;
	boolean protectAraDiaza = false;
	boolean calcAbleType = false;
	/**
	 * Breadth-first distances written by calcPolarizationSum and read afterwards by
	 * isAdjacentToAcidicAraRing.
	 */
	int[] bfsLevel;
	boolean externalADFlag = false;
	int[] externalADCouples;

	public void setParentOfCanonicalStructureConserved(boolean conserved) {
		this.parentOfCanonicalStructureConserved = conserved;
	}

	public void setWigglyBondVisibility(boolean visible) {
		this.wigglyBondVisibility = visible;
	}

	public void protectAmideGoups(boolean protect) {
		this.protectAmideGroups = protect;
	}

	public void protectAraDiaza(boolean protect) {
		this.protectAraDiaza = protect;
	}

	public void protectSulfurAcidGroups(boolean protect) {
		this.protectSulfurAcidGroups = protect;
	}

	public void protectCOOHGroups(boolean protect) {
		this.protectCOOHGroups = protect;
	}

	public boolean isParentOfCanonicalStructureConserved() {
		return this.parentOfCanonicalStructureConserved;
	}

	public boolean getCriticalErrorFlag() {
		return this.criticalErrorFlag;
	}

	/**
	 * True when nothing was kept or the last species won; in both cases getCanonicResonant hands
	 * back the input.
	 */
	public boolean isThesame() {
		return this.canonicMolecule == null || this.canonicIndex == this.noIndex;
	}

	/**
	 * Both branches dearomatize a molecule in place, so calling this changes the returned
	 * structure even when the input is returned.
	 */
	public Molecule getCanonicResonant() {
		if(this.canonicMolecule != null && this.canonicIndex != this.noIndex) {
			this.canonicMolecule.dearomatize();
			// Refilling the input object lets callers holding a reference to it see the new
			// structure; otherwise the separate clone is returned.
			if(this.parentOfCanonicalStructureConserved) {
				this.inputMolecule.removeAll();
				this.inputMolecule.fuse(this.canonicMolecule);
				return this.inputMolecule;
			} else {
				return this.canonicMolecule;
			}
		} else {
			this.inputMolecule.dearomatize();
			return this.inputMolecule;
		}
	}

	/**
	 * Must be called before calcCanonicalResonant, which reads workMolecule and heavyAtomCount
	 * from this clone.
	 */
	public void setMolecule(Molecule molecule) {
		this.inputMolecule = molecule;
		this.workMolecule = molecule.cloneMoleculeWithDocument();
	}

	public Molecule getMolecule() {
		return this.inputMolecule;
	}

	/**
	 * Creates a fresh Tautomerization and Charge for each run and clears criticalErrorFlag; the
	 * external donor/acceptor couples are passed on only when externalADFlag is set.
	 */
	private void setupTautomerization(Molecule molecule) {
		this.tautomerization = new Tautomerization();
		this.tautomerization.setMolecule(molecule);
		this.tautomerization.setSymmetryFiltering(true);
		this.tautomerization.setResChargeCalc(false);
		this.tautomerization.setResonantCalc(true);
		this.tautomerization.setCanReso(true);
		this.tautomerization.setMaxSpeciesCount(200);
		this.tautomerization.setCanResGenForCanTaur(this.calcAbleType);
		this.tautomerization.setMaxAllowedTauTypeCount(90, 90, 20);
		this.tautomerization.setProtectAllTetrahedralStereoCenters(true);
		this.tautomerization.setWigglyBondVisibility(this.wigglyBondVisibility);
		this.tautomerization.setProtectSulfurAcidGroups(this.protectSulfurAcidGroups);
		this.tautomerization.setProtectAmideGroups(this.protectAmideGroups);
		this.tautomerization.setProtectAraDiaza(this.protectAraDiaza);
		this.tautomerization.setProtectCOOHGroups(this.protectCOOHGroups);
		if(this.externalADFlag) {
			this.tautomerization.setExternalADFlag(true);
			this.tautomerization.setExternalADCouples(this.externalADCouples);
			this.tautomerization.setTautomerPathLengthCriteria(16);
		}

		this.chargeCalc = new Charge();
		this.criticalErrorFlag = false;
	}

	public void setExternalADFlag(boolean flag) {
		this.externalADFlag = flag;
	}

	public void setExternalADCouples(int[] couples) {
		this.externalADCouples = couples;
	}

	/**
	 * Sums absolute charges over every atom, explicit hydrogens included; charges +1, -1 and 0
	 * give 2.
	 */
	private int calcTotalAbsCharge() {
		int total = 0;

		for(int atomIndex = 0; atomIndex < this.workMolecule.getAtomCount(); ++atomIndex) {
			int charge = this.workMolecule.getAtom(atomIndex).getCharge();
			total += charge < 0?-charge:charge;
		}

		return total;
	}

	/**
	 * A molecule whose total absolute charge is zero is left alone: setup is skipped,
	 * canonicMolecule stays null and criticalErrorFlag keeps its earlier value.
	 */
	public void calcCanonicalResonant() {
		this.canonicMolecule = null;
		this.heavyAtomCount = this.workMolecule.getAtomCount() - this.workMolecule.getExplicitHcount();
		// The input's own charge sum is the bar a species must not exceed to replace it.
		this.bestChargeSum = calcTotalAbsCharge();
		if(this.bestChargeSum != 0) {
			this.setupTautomerization(this.workMolecule);
			this.tautomerCount = 0;
			this.bestAromaticCount = 0;
			this.bestRadicalCount = this.noSpeciesSentinel;
			this.bestGroupCount = this.noSpeciesSentinel;
			this.bestAnionElectroneg = 0.0D;
			this.bestCationElectroneg = this.noSpeciesSentinel;
			this.bestAnionPenalty = this.noSpeciesSentinel;
			this.bestCationPenalty = 0.0D;
			this.bestHeuristic = 0.0D;
			boolean improved = true;

			// The bound admits one round, so improved only decides whether this single pass keeps
			// a result.
			for(int round = 0; improved && round < 1; ++round) {
				// Enumeration must succeed before getTCount and getTMolecule are read.
				this.tautomerization.createDACouples();
				if(this.tautomerization.getCriticalErrorFlag()) {
					this.criticalErrorFlag = true;
					this.cleanupTautomerization();
					return;
				}

				this.tautomerCount = this.tautomerization.getTCount();
				improved = false;
				// With one species or fewer there is nothing to choose between and no result is
				// kept.
				if(this.tautomerCount > 1) {
					this.computeTautomerDescriptors();
					if(this.tautomerization.getCriticalErrorFlag() || this.criticalErrorFlag) {
						this.criticalErrorFlag = true;
						this.cleanupTautomerization();
						return;
					}

					int bestIndex = this.selectBestTautomer();
					// Example: input charge sum 2 and a species with charge sum 0 and aromatic
					// count 0 wins on the first criterion, because bestAromaticCount starts at 0.
					if(this.isBetterThanBest(this.bestChargeSum, this.bestRadicalCount, this.bestAnionElectroneg, this.bestCationElectroneg, this.bestAnionPenalty, this.bestCationPenalty, this.bestGroupCount, this.bestHeuristic, this.bestAromaticCount, bestIndex)) {
						this.bestAromaticCount = this.scanAromaticCount;
						this.bestChargeSum = this.scanChargeSum;
						this.bestRadicalCount = this.scanRadicalCount;
						this.bestGroupCount = this.scanGroupCount;
						this.bestAnionElectroneg = this.scanAnionElectroneg;
						this.bestCationElectroneg = this.scanCationElectroneg;
						this.bestAnionPenalty = this.scanAnionPenalty;
						this.bestCationPenalty = this.scanCationPenalty;
						this.bestHeuristic = this.scanHeuristic;
						// The winner becomes the new work molecule; the clone keeps an independent
						// copy for getCanonicalResonant.
						this.workMolecule = this.tautomerization.getTMolecule(bestIndex);
						this.workMolecule.aromatize(2);
						this.canonicMolecule = this.workMolecule.cloneMoleculeWithDocument();
						improved = true;
						// The last species winning is recorded as noIndex, which isThesame and
						// getCanonicResonant treat like no change.
						if(bestIndex == this.tautomerCount - 1) {
							this.canonicIndex = this.noIndex;
						} else {
							this.canonicIndex = bestIndex;
						}

						// A structure with every criterion at zero cannot be improved, so the run
						// ends here with the same cleanup.
						if(this.isZeroScore()) {
							this.cleanupTautomerization();
							return;
						}
					}
				}
			}

			this.cleanupTautomerization();
		}
	}

	/**
	 * Turns the resonance-specific options back off on the shared Tautomerization after every exit
	 * path.
	 */
	private void cleanupTautomerization() {
		this.tautomerization.setResonantCalc(false);
		this.tautomerization.setCanReso(false);
		this.tautomerization.setProtectAllTetrahedralStereoCenters(false);
		this.tautomerization.setExternalADFlag(false);
	}

	private boolean isZeroScore() {
		return this.bestChargeSum == 0 && this.bestRadicalCount == 0 && this.bestHeuristic == 0.0D && this.bestAnionElectroneg == 0.0D && this.bestCationElectroneg == 0.0D && this.bestAnionPenalty == 0.0D && this.bestCationPenalty == 0.0D && this.bestGroupCount == 0;
	}

	/**
	 * Ranks the scan leader against the given scores in this order: charge sum lower, radicals
	 * lower, heuristic higher, group count lower, anion electronegativity higher, cation
	 * electronegativity lower, anion penalty lower, cation penalty higher. The aromatic count must
	 * not drop at the first two levels, and a full tie returns false.
	 */
	private boolean isBetterThanBest(int chargeSum, int radicalCount, double anionEneg, double cationEneg, double anionPen, double cationPen, int groupCount, double heuristic, int aromaticCount, int index) {
		if(index == this.noIndex) {
			return false;
		} else if(this.scanChargeSum < chargeSum && this.scanAromaticCount >= aromaticCount) {
			return true;
		} else if(this.scanChargeSum == chargeSum && this.scanAromaticCount >= aromaticCount) {
			if(this.scanRadicalCount < radicalCount) {
				return true;
			} else if(this.scanRadicalCount == radicalCount) {
				if(this.scanHeuristic > heuristic) {
					return true;
				} else if(this.scanHeuristic == heuristic) {
					if(this.scanGroupCount < groupCount) {
						return true;
					} else if(this.scanGroupCount == groupCount) {
						if(this.scanAnionElectroneg > anionEneg) {
							return true;
						} else if(this.scanAnionElectroneg == anionEneg) {
							if(this.scanCationElectroneg < cationEneg) {
								return true;
							} else if(this.scanCationElectroneg == cationEneg) {
								if(this.scanAnionPenalty < anionPen) {
									return true;
								} else if(this.scanAnionPenalty == anionPen && this.scanCationPenalty > cationPen) {
									return true;
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	protected void setCalcAbleType(boolean calcAble) {
		this.calcAbleType = calcAble;
	}

	/**
	 * Walks the species in index order with strict comparisons, so a full tie keeps the earlier
	 * index. Only the charge-sum branch updates scanAromaticCount.
	 */
	private int selectBestTautomer() {
		// Sentinel start values make the first tautomer whose aromatic count is at least zero win
		// on charge sum, because no real charge sum reaches noSpeciesSentinel.
		this.scanAromaticCount = 0;
		this.scanChargeSum = this.noSpeciesSentinel;
		this.scanRadicalCount = this.noSpeciesSentinel;
		this.scanGroupCount = this.noSpeciesSentinel;
		this.scanAnionElectroneg = 0.0D;
		this.scanCationElectroneg = this.noSpeciesSentinel;
		this.scanAnionPenalty = this.noSpeciesSentinel;
		this.scanCationPenalty = 0.0D;
		this.scanHeuristic = 0.0D;
		int bestIndex = this.noIndex;

		for(int index = 0; index < this.tautomerCount; ++index) {
			// A lower charge sum replaces every stored criterion; the tie branches below replace
			// only the criteria from the deciding one onward.
			if(this.chargeSums[index] < this.scanChargeSum && this.aromaticCounts[index] >= this.scanAromaticCount) {
				this.scanChargeSum = this.chargeSums[index];
				this.scanAromaticCount = this.aromaticCounts[index];
				this.scanRadicalCount = this.radicalCounts[index];
				this.scanHeuristic = this.heuristicScores[index];
				this.scanGroupCount = this.groupCounts[index];
				this.scanAnionElectroneg = this.anionElectroneg[index];
				this.scanCationElectroneg = this.cationElectroneg[index];
				this.scanAnionPenalty = this.anionPenalty[index];
				this.scanCationPenalty = this.cationPenalty[index];
				bestIndex = index;
			} else if(this.chargeSums[index] == this.scanChargeSum && this.aromaticCounts[index] >= this.scanAromaticCount) {
				if(this.radicalCounts[index] < this.scanRadicalCount) {
					this.scanRadicalCount = this.radicalCounts[index];
					this.scanHeuristic = this.heuristicScores[index];
					this.scanGroupCount = this.groupCounts[index];
					this.scanAnionElectroneg = this.anionElectroneg[index];
					this.scanCationElectroneg = this.cationElectroneg[index];
					this.scanAnionPenalty = this.anionPenalty[index];
					this.scanCationPenalty = this.cationPenalty[index];
					bestIndex = index;
				} else if(this.radicalCounts[index] == this.scanRadicalCount) {
					if(this.heuristicScores[index] > this.scanHeuristic) {
						this.scanHeuristic = this.heuristicScores[index];
						this.scanGroupCount = this.groupCounts[index];
						this.scanAnionElectroneg = this.anionElectroneg[index];
						this.scanCationElectroneg = this.cationElectroneg[index];
						this.scanAnionPenalty = this.anionPenalty[index];
						this.scanCationPenalty = this.cationPenalty[index];
						bestIndex = index;
					} else if(this.heuristicScores[index] == this.scanHeuristic) {
						if(this.groupCounts[index] < this.scanGroupCount) {
							this.scanGroupCount = this.groupCounts[index];
							this.scanAnionElectroneg = this.anionElectroneg[index];
							this.scanCationElectroneg = this.cationElectroneg[index];
							this.scanAnionPenalty = this.anionPenalty[index];
							this.scanCationPenalty = this.cationPenalty[index];
							bestIndex = index;
						} else if(this.groupCounts[index] == this.scanGroupCount) {
							if(this.anionElectroneg[index] > this.scanAnionElectroneg) {
								this.scanAnionElectroneg = this.anionElectroneg[index];
								this.scanCationElectroneg = this.cationElectroneg[index];
								this.scanAnionPenalty = this.anionPenalty[index];
								this.scanCationPenalty = this.cationPenalty[index];
								bestIndex = index;
							} else if(this.anionElectroneg[index] == this.scanAnionElectroneg) {
								if(this.cationElectroneg[index] < this.scanCationElectroneg) {
									this.scanCationElectroneg = this.cationElectroneg[index];
									this.scanAnionPenalty = this.anionPenalty[index];
									this.scanCationPenalty = this.cationPenalty[index];
									bestIndex = index;
								} else if(this.cationElectroneg[index] == this.scanCationElectroneg) {
									if(this.anionPenalty[index] < this.scanAnionPenalty) {
										this.scanAnionPenalty = this.anionPenalty[index];
										this.scanCationPenalty = this.cationPenalty[index];
										bestIndex = index;
									} else if(this.anionPenalty[index] == this.scanAnionPenalty && this.cationPenalty[index] > this.scanCationPenalty) {
										this.scanCationPenalty = this.cationPenalty[index];
										bestIndex = index;
									}
								}
							}
						}
					}
				}
			}
		}

		return bestIndex;
	}

	/**
	 * Each species is aromatized and charged by chargeCalc before its heavy atoms are scanned,
	 * because isArA, cHtab, getBondType and the polar groups all read that calculation. On a
	 * charge error, the flag is set and the remaining entries stay zero.
	 */
	private void computeTautomerDescriptors() {
		this.anionElectroneg = new double[this.tautomerCount];
		this.cationElectroneg = new double[this.tautomerCount];
		this.chargeSums = new int[this.tautomerCount];
		this.radicalCounts = new int[this.tautomerCount];
		this.groupCounts = new int[this.tautomerCount];
		this.anionPenalty = new double[this.tautomerCount];
		this.cationPenalty = new double[this.tautomerCount];
		this.heuristicScores = new double[this.tautomerCount];
		this.aromaticCounts = new int[this.tautomerCount];

		for(int index = 0; index < this.tautomerCount; ++index) {
			Molecule tautomer = this.tautomerization.getTMolecule(index);
			tautomer.aromatize(2);
			this.chargeCalc.setMolecule(tautomer);
			this.chargeCalc.baseInfoAvailable = false;
			this.chargeCalc.setAromatizationType(2);
			this.chargeCalc.setChargeCalcType(true);
			this.chargeCalc.calcCharges();
			if(this.chargeCalc.getCriticalErrorFlag()) {
				this.criticalErrorFlag = true;
				return;
			}

			// hasPolarNeighbour reads this field, so it is only meaningful while this species is
			// being scored.
			this.currentTautomer = tautomer;

			for(int atomIndex = 0; atomIndex < this.heavyAtomCount; ++atomIndex) {
				MolAtom atom = tautomer.getAtom(atomIndex);
				int charge = atom.getCharge();
				this.chargeSums[index] += charge < 0?-charge:charge;
				int radicalCount = atom.getRadicalCount();
				this.radicalCounts[index] += radicalCount;
				this.lastAtomCharge = charge;
				// Charged atoms add their electronegativity and a polarization penalty with decay
				// 0.75 to the anion or cation totals.
				if(charge != 0) {
					int electroneg = MolAtom.electronegOf(atom.getAtno());
					if(charge < 0) {
						this.anionElectroneg[index] += electroneg;
						this.anionPenalty[index] += this.calcPolarizationSum(atomIndex, this.heavyAtomCount, 0.75D);
					} else if(charge > 0) {
						this.cationElectroneg[index] += electroneg;
						this.cationPenalty[index] += this.calcPolarizationSum(atomIndex, this.heavyAtomCount, 0.75D);
					}
				}

				if(this.chargeCalc.isArA(atomIndex)) {
					this.aromaticCounts[index]++;
				}

				// Must follow the lastAtomCharge assignment above, since the heuristic branches on
				// it.
				this.addHeuristicScore(tautomer, atomIndex, index);
			}

			// Needs the finished species and runs a separate lone-pair count on it.
			this.calcGroupCount(tautomer, index);
		}

	}

	// Breadth-first walk from the atom, summing polarizability damped by bond distance.
	private double calcPolarizationSum(int atomIndex, int maxDepth, double decay) {
		// Atoms with level L contribute decay^(L-1) times parameter 0, and a hydrogen counts one
		// level beyond its heavy atom. Example: a single heavy neighbour with parameters {2.0,
		// 1.0} and no hydrogens gives 4 * 2.0^2 / 1.0 = 16.
		int current = atomIndex;
		int queued = 0;
		int hydrogenCount = 0;
		// bfsLevel is rebuilt on every call. The start atom keeps level 0 and is never queued.
		this.bfsLevel = new int[this.heavyAtomCount];
		int[] queue = new int[this.heavyAtomCount];

		// -1 marks the end of the filled queue, which stops the walk.
		for(int k = 0; k < this.heavyAtomCount; ++k) {
			queue[k] = -1;
		}

		int level = 1;
		boolean searching = true;
		double hydrogenSum = 0.0D;
		int readIndex = 0;

		// maxDepth is passed as heavyAtomCount, so in practice the walk ends when the queue runs
		// out or readIndex reaches heavyAtomCount.
		while(level < maxDepth + 1 & searching) {
			if(current != -1) {
				int length = this.chargeCalc.cHtab[current].length;

				for(int k = 0; k < length; ++k) {
					int neighbour = this.chargeCalc.cHtab[current][k];
					if(neighbour < this.heavyAtomCount) {
						if(this.bfsLevel[neighbour] == 0 && neighbour != atomIndex) {
							this.bfsLevel[neighbour] = level;
							queue[queued] = neighbour;
							++queued;
						}
					} else {
						++hydrogenCount;
						// The start atom expands at level 1, so its own hydrogens add 0.314 and
						// hydrogens on first-shell atoms add 0.314 * 0.75.
						hydrogenSum += 0.314D * Math.pow(decay, level - 1);
					}
				}
			}

			if(queue[readIndex] != -1) {
				current = queue[readIndex];
				// The next expansion happens one level deeper than the atom being expanded.
				level = this.bfsLevel[current] + 1;
				searching = true;
			} else {
				searching = false;
			}

			++readIndex;
			if(readIndex == this.heavyAtomCount) {
				searching = false;
			}
		}

		double weightedSum = 0.0D;
		double volumeSum = 0.0D;
		// Built per call from chargeCalc, so its parameters describe the species currently
		// charged.
		AtomPolarizabilityTautomter polarizability = new AtomPolarizabilityTautomter(this.chargeCalc);

		for(int k = 0; k < queued; ++k) {
			int neighbour = queue[k];
			int neighbourLevel = this.bfsLevel[neighbour];
			double[] parameters = polarizability.getPolarizabilityParameter(neighbour);
			weightedSum += Math.pow(decay, neighbourLevel - 1) * parameters[0];
			volumeSum += parameters[1];
		}

		// An atom with no neighbours, such as a counter-ion, adds nothing.
		return queued + hydrogenCount == 0 ? 0.0D : 4.0D * Math.pow(weightedSum + hydrogenSum, 2.0D) / (volumeSum + hydrogenCount);
	}

	/**
	 * Counts charged atoms with a nonzero group number whose electron count fails a rule: at
	 * atomic number up to 10, any count other than 8; above that with a group number over 5, an
	 * odd count up to 12; with a group number up to 5, an odd count up to 10 or any count above
	 * 10.
	 */
	private void calcGroupCount(Molecule molecule, int index) {
		this.lonePairCounter = new LonePairCounter();
		this.lonePairCounter.setMolecule(molecule);
		this.lonePairCounter.calcLonePairCount();
		int[] electronCounts = this.lonePairCounter.getAllEC();

		for(int atomIndex = 0; atomIndex < this.heavyAtomCount; ++atomIndex) {
			MolAtom atom = molecule.getAtom(atomIndex);
			int atno = atom.getAtno();
			int groupNumber = this.tautomerization.getGroupNumber(atno);
			int charge = atom.getCharge();
			if(groupNumber != 0 && charge != 0) {
				if(atno <= 10) {
					// Example: a charged atom of atomic number 7 with electron count 6 adds one.
					if(electronCounts[atomIndex] != 8) {
						++this.groupCounts[index];
					}
				} else if(groupNumber > 5) {
					if(electronCounts[atomIndex] <= 12 && this.tautomerization.isOddNumber(electronCounts[atomIndex])) {
						++this.groupCounts[index];
					}
				} else if(groupNumber <= 5) {
					if(electronCounts[atomIndex] <= 10) {
						if(this.tautomerization.isOddNumber(electronCounts[atomIndex])) {
							++this.groupCounts[index];
						}
					} else {
						++this.groupCounts[index];
					}
				}
			}
		}

	}

	/**
	 * Only heavy neighbours that are not aromatic and joined by bond type exactly 2 count.
	 */
	private boolean hasDoubleBondedNonAromaticNeighbour(Molecule molecule, int atomIndex) {
		for(int k = 0; k < this.chargeCalc.cHtab[atomIndex].length; ++k) {
			int neighbour = this.chargeCalc.cHtab[atomIndex][k];
			if(neighbour < this.heavyAtomCount && !this.chargeCalc.isArA(neighbour) && this.getBondType(atomIndex, neighbour) == 2) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds this atom's share to the species heuristic. Atoms with a polar-group code are scored by
	 * that code, otherwise by aromatic state, then sAra, then positive charge; uncharged atoms
	 * outside these cases add nothing.
	 */
	private void addHeuristicScore(Molecule molecule, int atomIndex, int index) {
		if(this.chargeCalc.getPolarGroups().carboxy[atomIndex] != -1) {
			int carboxyType = this.chargeCalc.getPolarGroups().carboxy[atomIndex];
			int groupProperty = this.chargeCalc.getPolarGroups().groupProperty[atomIndex];
			int groupType = this.chargeCalc.getPolarGroups().groupType[atomIndex];
			// Code 2 adds 1, taken back when the atom is positive, has a bond of type 2 or more
			// and no implicit hydrogens.
			if(carboxyType == 2) {
				this.heuristicScores[index] += 1.0D;
				if(this.lastAtomCharge > 0 && this.hasDoubleBondNeighbour(atomIndex, molecule) && !this.hasImplicitHydrogen(atomIndex, molecule)) {
					this.heuristicScores[index] -= 1.0D;
				}
			} else if(groupProperty == 6000 && carboxyType == 1700) {
				this.heuristicScores[index] += 1.0D;
			} else if(carboxyType != 100 && carboxyType != 1300) {
				if(carboxyType == 300) {
					if(groupType == 870) {
						this.heuristicScores[index] += -0.5D;
					} else if(groupProperty != 600 && groupProperty != 800) {
						this.heuristicScores[index] += 1.0D;
					}
				} else if(groupType == 850) {
					this.heuristicScores[index] += 1.5D;
				} else if(carboxyType != 1000 && carboxyType != 400 && carboxyType != 800) {
					if(carboxyType == 200 && groupProperty == 409) {
						this.heuristicScores[index] += 1.0D;
					} else if(carboxyType != 600 && carboxyType != 700) {
						if(carboxyType == 500 && groupProperty == 409) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 200 && groupProperty == 410) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 500 && groupProperty == 410) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 200 && groupProperty == 411) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 500 && groupProperty == 411) {
							this.heuristicScores[index] += 1.0D;
						} else if(groupProperty == 700) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 1 && groupProperty != 1100) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 1 && groupProperty == 1100) {
							this.heuristicScores[index] += 0.0D;
						} else if(groupProperty == 422) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 1600) {
							this.heuristicScores[index] += 1.0D;
						} else if(carboxyType == 1500) {
							this.heuristicScores[index] += 1.0D;
							if(this.lastAtomCharge > 0 && !this.hasImplicitHydrogen(atomIndex, molecule) && this.hasDoubleBondNeighbour(atomIndex, molecule)) {
								this.heuristicScores[index] += -0.5D;
							}
						} else if(carboxyType == 1700) {
							// Code 1700 gains when the atom is aromatic or marked by sAra, and
							// loses 0.5 when it has a bond of type 2 to a neighbour that has its
							// own such bond to a non-aromatic atom.
							if(this.chargeCalc.sAra[atomIndex] == 1 || this.chargeCalc.isArA(atomIndex)) {
								this.heuristicScores[index] += 1.0D;
							} else if(this.hasDoubleBondToPolarNeighbour(atomIndex, molecule)) {
								this.heuristicScores[index] += -0.5D;
							}
						} else if(carboxyType == 1200) {
							this.heuristicScores[index] += 1.0D;
							if(this.chargeCalc.isArA(atomIndex)) {
								this.heuristicScores[index] += 1.0D;
							}
						} else if(carboxyType == 1870 && groupProperty == 5000) {
							if(this.isAdjacentToAcidicAraRing(atomIndex)) {
								this.heuristicScores[index] -= 1.0D;
							} else {
								this.heuristicScores[index] += 1.0D;
							}
						} else if(this.chargeCalc.isArA(atomIndex)) {
							this.heuristicScores[index] += 1.0D;
						}
					} else {
						this.heuristicScores[index] += 1.0D;
					}
				} else {
					this.heuristicScores[index] += 1.0D;
				}
			} else {
				this.heuristicScores[index] += 1.0D;
			}
		} else if(this.chargeCalc.isArA(atomIndex)) {
			// An uncharged aromatic atom scores 1, or 0.5 when it has a bond of type 2 to a
			// non-aromatic heavy neighbour.
			if(this.lastAtomCharge == 0) {
				if(this.hasDoubleBondedNonAromaticNeighbour(molecule, atomIndex)) {
					this.heuristicScores[index] += 0.5D;
				} else {
					this.heuristicScores[index] += 1.0D;
				}
			} else if(this.lastAtomCharge != 0) {
				// Example: aromatic carbon with charge +1 scores -1 and with charge -1 scores 0.5;
				// a positive aromatic nitrogen scores 1 and other positive aromatic atoms score
				// -1.
				if(this.chargeCalc.getSymbol(atomIndex).equals("C")) {
					if(this.lastAtomCharge > 0) {
						this.heuristicScores[index] += -1.0D;
					} else {
						this.heuristicScores[index] += 0.5D;
					}
				} else if(this.lastAtomCharge > 0) {
					if(!this.chargeCalc.getSymbol(atomIndex).equals("N")) {
						this.heuristicScores[index] += -1.0D;
					} else {
						this.heuristicScores[index] += 1.0D;
					}
				} else {
					this.heuristicScores[index] += 0.85D;
				}
			}
		} else if(this.chargeCalc.sAra[atomIndex] == 1) {
			if(this.lastAtomCharge == 0) {
				if(this.hasDoubleBondedNonAromaticNeighbour(molecule, atomIndex)) {
					this.heuristicScores[index] += 0.5D;
				} else {
					this.heuristicScores[index] += 1.0D;
				}
			} else if(this.lastAtomCharge != 0) {
				if(this.chargeCalc.getSymbol(atomIndex).equals("C")) {
					if(this.lastAtomCharge > 0) {
						this.heuristicScores[index] += -0.5D;
					} else {
						this.heuristicScores[index] += 0.5D;
					}
				} else {
					this.heuristicScores[index] += 0.85D;
				}
			} else {
				this.heuristicScores[index] += 0.85D;
			}
		} else if(this.lastAtomCharge > 0) {
			// A positive non-aromatic nitrogen loses 0.5 when it has a bond of type 2 to a
			// neighbour with its own such bond, or when it has no implicit hydrogens and a bond of
			// type 2 or more.
			if(this.chargeCalc.getSymbol(atomIndex).equals("N")) {
				if(this.hasDoubleBondToPolarNeighbour(atomIndex, molecule)) {
					this.heuristicScores[index] += -0.5D;
				} else if(!this.hasImplicitHydrogen(atomIndex, molecule) && this.hasDoubleBondNeighbour(atomIndex, molecule)) {
					this.heuristicScores[index] += -0.5D;
				}
			} else if(!this.chargeCalc.getSymbol(atomIndex).equals("C")) {
				if(this.hasDoubleBondNeighbour(atomIndex, molecule) && this.hasMetalNeighbour(atomIndex, molecule)) {
					this.heuristicScores[index] += 1.0D;
				}
			} else if(this.chargeCalc.cHtab[atomIndex].length == 3) {
				this.heuristicScores[index] += -1.0D;
			}
		}

	}

	/**
	 * Takes the largest aromatic ring holding the atom and reports whether any ring atom at an odd
	 * distance from it carries a polar neighbour.
	 */
	private boolean isAdjacentToAcidicAraRing(int atomIndex) {
		int ringIndex = this.chargeCalc.getLargestAraRingIndex(atomIndex);
		if(ringIndex != -1) {
			// Rebuilds bfsLevel as the distances from this atom.
			this.calcPolarizationSum(atomIndex, this.heavyAtomCount, 0.75D);
			for(int k = 0; k < this.chargeCalc.aAtoms[ringIndex].length; ++k) {
				int ringAtom = this.chargeCalc.aAtoms[ringIndex][k];
				// Only ring atoms at an odd distance from this atom are tested.
				if(this.bfsLevel[ringAtom] % 2 == 1 && this.hasPolarNeighbour(ringAtom)) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * A heavy neighbour qualifies if its carboxy code is 880, or if it is not carbon, has no bond
	 * of type 2 or more to a heavy atom, and carries implicit hydrogens or a negative charge.
	 */
	private boolean hasPolarNeighbour(int atomIndex) {
		for(int k = 0; k < this.chargeCalc.cHtab[atomIndex].length; ++k) {
			int neighbour = this.chargeCalc.cHtab[atomIndex][k];
			if(neighbour < this.heavyAtomCount) {
				if(this.chargeCalc.getPolarGroups().carboxy[neighbour] == 880) {
					return true;
				}

				if(!this.chargeCalc.getSymbol(neighbour).equals("C") && !this.hasDoubleBondNeighbour(neighbour, this.currentTautomer) && (this.hasImplicitHydrogen(neighbour, this.currentTautomer) || this.getAtomCharge(neighbour, this.currentTautomer) < 0)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Walks the molecule's own bonds rather than cHtab, so every bonded atom is checked, hydrogens
	 * included.
	 */
	private boolean hasMetalNeighbour(int atomIndex, Molecule molecule) {
		int bondCount = molecule.getAtom(atomIndex).getBondCount();
		MolAtom atom = molecule.getAtom(atomIndex);

		for(int k = 0; k < bondCount; ++k) {
			MolAtom otherAtom = atom.getBond(k).getOtherAtom(atom);
			if(CriticalErrorCalculation.isMetal(otherAtom.getAtno(), otherAtom)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any bond type of 2 or more to a heavy neighbour counts.
	 */
	private boolean hasDoubleBondNeighbour(int atomIndex, Molecule molecule) {
		int length = this.chargeCalc.cHtab[atomIndex].length;

		for(int k = 0; k < length; ++k) {
			int neighbour = this.chargeCalc.cHtab[atomIndex][k];
			if(neighbour < this.heavyAtomCount && this.getBondType(atomIndex, neighbour) >= 2) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The neighbour must be joined by bond type exactly 2 and itself have such a bond to a
	 * non-aromatic heavy atom.
	 */
	private boolean hasDoubleBondToPolarNeighbour(int atomIndex, Molecule molecule) {
		int length = this.chargeCalc.cHtab[atomIndex].length;

		for(int k = 0; k < length; ++k) {
			int neighbour = this.chargeCalc.cHtab[atomIndex][k];
			if(neighbour < this.heavyAtomCount && this.getBondType(atomIndex, neighbour) == 2 && this.hasDoubleBondedNonAromaticNeighbour(molecule, neighbour)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasImplicitHydrogen(int atomIndex, Molecule molecule) {
		return molecule.getAtom(atomIndex).getImplicitHcount() != 0;
	}

	private int getAtomCharge(int atomIndex, Molecule molecule) {
		return molecule.getAtom(atomIndex).getCharge();
	}

	/**
	 * Reads chargeCalc's tables, so it describes the species most recently passed to calcCharges.
	 */
	private int getBondType(int atomIndex, int otherIndex) {
		return this.chargeCalc.getBondType(atomIndex, otherIndex);
	}
}
