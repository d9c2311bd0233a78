/*
 * Wraps a Tautomerization engine as a calculator plugin. setParameters turns string properties
 * into settings, forwarding most of them to the engine and keeping the result-form flags in
 * fields. createStandardizedMolecule clones the input, spots protein input, can keep only the
 * largest fragment, and standardizes what remains. setInputMolecule passes the result and the
 * clone to the engine. run then computes one mode, chosen by priority: canonical, standard,
 * generic, major or distribution, else all tautomers. getStructure and getStructureCount read
 * results back by the same priority, and the inner iterator and source turn them into labelled
 * documents.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class TautomerizationPlugin extends CalculatorPlugin {

	private Tautomerization tautomerization = null;
	/**
	 * Copy of the input as it was before standardization, made in createStandardizedMolecule. It
	 * is handed to the engine as row input and returned, cloned again, when the input is a protein
	 * or a critical error occurred.
	 */
	private Molecule originalMolecule = null;

	/**
	 * Each result field is filled by run only when its form is the one selected, so the others
	 * keep their earlier or null values.
	 */
	private Molecule canonicalStructure = null;
	private Molecule standardStructure = null;
	private boolean takeCanonicalForm = false;
	private boolean takeStandardForm = false;

	private Molecule genericStructure = null;
	private boolean takeGenericTautomer = false;

	private Molecule majorStructure = null;
	private boolean takeMajorTautomer = false;

	/**
	 * When set, run computes the distribution, and results carry a percentage as a property and in
	 * their labels; unless major is also set, the count then comes from the engine.
	 */
	private boolean dominantDistribution = false;

	/**
	 * When true, fragment selection rewrites the caller's molecule in place, and canonical and
	 * standard runs ask the engine to conserve the parent.
	 */
	private boolean inputMoleculeModified = false;

	private static final String NO_MULTIPLE_STRUCTURES_REMARK = "No multiple structures.";

	/**
	 * Accepted names for the "type" property; each token is checked against this list before it is
	 * stored in resultTypes.
	 */
	private static String[] validResultTypes = new String[] { "structure", "structures", "count" };
	private Object[] resultTypes = new Object[] { "structure" };

	private boolean singleFragmentOnly = false;

	/**
	 * Copied from the engine after every run; while it is true, run returns false and getStructure
	 * falls back to a copy of the original molecule.
	 */
	private boolean criticalError = false;

	private String distributionTag;

	private boolean partialNeutralization = false;

	/**
	 * Set by createStandardizedMolecule; protein input skips standardization and calculation.
	 */
	private boolean proteinInput = false;

	public TautomerizationPlugin() {
		// Resonant calculation is switched off for every instance before any parameters are read.
		tautomerization = new Tautomerization();
		tautomerization.setResonantCalc(false);
	}

    @Override
	public String getProductName() {
		return "Isomers Plugin Group";
	}

	@Override
	public boolean handlesMultiFragmentMolecules(){
		// The property "single"=true makes this false, so createStandardizedMolecule keeps only
		// the largest fragment.
		return !singleFragmentOnly;
	}

    @Override
	public void setProgressMonitor(MProgressMonitor monitor) {
		tautomerization.setProgressMonitor(monitor);
	}

	@Override
	public void setParameters(Properties p) throws PluginException {

		singleFragmentOnly = "true".equalsIgnoreCase(p.getProperty("single"));

		String onlyEnable;

		onlyEnable = p.getProperty("type");
		if(onlyEnable != null){
			// The comma-separated "type" list replaces the default; for example "structure,count"
			// gives two entries, and an invalid token fails in checkType. Without the property,
			// the default "structure" stays.
			StringTokenizer st = new StringTokenizer(onlyEnable, ",");
			resultTypes = new Object[st.countTokens()];
			for(int idx = 0; st.hasMoreTokens(); idx++){
				onlyEnable = st.nextToken();
				checkType(onlyEnable,validResultTypes);
				resultTypes[idx] = onlyEnable;
			}
		}

		setDoublePrecision(p.getProperty("precision"));

		// Filtering stays on unless the value is literally "false", ignoring case.
		setSymmetryFiltering(!"false".equalsIgnoreCase(p.getProperty("symfilter", "true")));

		double chosen_pH;

		// pH is used unless either spelling, considerpH or considerph, is "false"; the variable is
		// reused to hold the key "pH".
		onlyEnable = (!"false".equalsIgnoreCase(p.getProperty("considerpH")) &&
					  !"false".equalsIgnoreCase(p.getProperty("considerph"))) ?
					  "pH" : null;

		if(onlyEnable == null){//not consider pH
			chosen_pH = Double.NaN;
		}else{
			onlyEnable = p.getProperty(onlyEnable);

			// Falls back from key "pH" to "ph". For example, pH absent and ph="7.4" gives 7.4, and
			// both absent gives NaN, meaning no pH; a non-numeric value throws
			// NumberFormatException.
			if(onlyEnable == null || onlyEnable.length() == 0){
				onlyEnable = p.getProperty("ph");
			}

			if(onlyEnable != null && onlyEnable.length() > 0){
				chosen_pH = Double.valueOf(onlyEnable);
			}else{
				chosen_pH = Double.NaN;//not defined pH

			}
		}

		setpH(chosen_pH);

		// Default 1000; a non-integer value throws NumberFormatException.
		setMaxStructureCount(Integer.parseInt(p.getProperty("max", "1000")));

		// Each mode can come from calctype or from its own boolean key, so several flags may be
		// true at once; run and getStructure settle this by their fixed priority.
		onlyEnable = p.getProperty("calctype", "alltautomers");

		setTakeCanonicalForm("true".equalsIgnoreCase(p.getProperty("canonical")) ||
							onlyEnable.equalsIgnoreCase("canonical"));

		setTakeGenericTautomer("true".equalsIgnoreCase(p.getProperty("generic")) ||
								onlyEnable.equalsIgnoreCase("generic"));

		// "moststable" is folded into the major tautomer flag.
		boolean takeMS = "true".equalsIgnoreCase(p.getProperty("moststable")) ||
							onlyEnable.equalsIgnoreCase("moststable");

		setTakeMajorTautomer("true".equalsIgnoreCase(p.getProperty("major")) ||
							onlyEnable.equalsIgnoreCase("major") || takeMS);

		setRationalTautomerGenerationMode("true".equalsIgnoreCase(p.getProperty("rational")));

		setTakeDominantTautomers("true".equalsIgnoreCase(p.getProperty("dominants")) ||
									onlyEnable.equalsIgnoreCase("dominants"));

		setTakeStandardForm("true".equalsIgnoreCase(p.getProperty("standard")) ||
							onlyEnable.equalsIgnoreCase("standard"));

		setDominantTautomerDistributionCalculation("true".equalsIgnoreCase(p.getProperty("distribution")) ||
													onlyEnable.equalsIgnoreCase("distribution"));

		distributionTag = p.getProperty("tag", "TAUTOMER_DISTRIBUTION");

		setMaximumTautomerizationPathLength(Integer.parseInt(p.getProperty("pathlength", "4")));

		// These default to true, but any value other than "true" turns them off.
		setProtectAromaticity("true".equalsIgnoreCase(p.getProperty("protectaromaticity", "true")));

		setProtectCharge("true".equalsIgnoreCase(p.getProperty("protectcharge", "true")));

		setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(p.getProperty("excludeantiaroma", "true")));
		
		// These default to false and turn on only for "true".
		setProtectDoubleBondStereo("true".equalsIgnoreCase(p.getProperty("protectdoublebondstereo", "false")));
		setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(p.getProperty("protectalltetrahedralcenters", "false")));
		setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(p.getProperty("protectlabeledtetrahedralcenters", "false")));
		
		setProtectEsterGroups("true".equalsIgnoreCase(p.getProperty("protectestergroups", "true")));
		
		setRingChainTautomerizationAllowed("true".equalsIgnoreCase(p.getProperty("ring", "false")));
	}

	@Deprecated
	public void setCleanResultStructures(boolean cleaning){}

	/**
	 * Returns, in ascending order, the atoms of structure 0 that are not in the engine's fixed
	 * list. For example, fixed {3,0} on 5 atoms is sorted to [0,3], giving [1,2,4]. It returns
	 * null if there is no fixed list or every atom is fixed.
	 */
	public int[] getChangedAtomIndexes(){
		int fixedAtomIndexesForPartialClean[] =
			tautomerization.getFixedAtomIndexesForPartialClean();

		if(fixedAtomIndexesForPartialClean == null){
			return null;
		}
		// binarySearch below needs the fixed indexes sorted.
		Arrays.sort(fixedAtomIndexesForPartialClean);
		List changed_atom_indexes = new ArrayList();
		Molecule m = getStructure(0);
		for(int i=0; i<m.getAtomCount(); i++){
			if(Arrays.binarySearch(fixedAtomIndexesForPartialClean, i) < 0){//changed atom
				changed_atom_indexes.add(Integer.valueOf(i));
			}
		}

		int return_value[] = new int[changed_atom_indexes.size()];
		for(int i=0; i<return_value.length; i++){
			return_value[i] = ((Integer)changed_atom_indexes.get(i)).intValue();
		}

		return (return_value.length == 0) ? null : return_value;
	}

	public void setSymmetryFiltering(boolean filtering){
		tautomerization.setSymmetryFiltering(filtering);
	}

	public void setMaxStructureCount(int count){
		tautomerization.setMaxSpeciesCount(count);
	}

	public void setpH(double _pH){
		tautomerization.setpH(_pH);
	}

	public void setMaximumTautomerizationPathLength(int maximumLength){
		tautomerization.setTautomerPathLengthCriteria(maximumLength);
	}

	public void setProtectAromaticity(boolean protection){
		tautomerization.protectAromaticity(protection);
	}

	public void setProtectCharge(boolean protection){
		tautomerization.protectCharge(protection);
	}

	public void setExcludeAntiAromaticCompounds(boolean exclusion){
		tautomerization.excludeAntiAroma(exclusion);
	}

	public void setProtectDoubleBondStereo(boolean protect) {
		tautomerization.setProtectDoubleBondStereo(protect);
	}

	public void setProtectAllTetrahedralStereoCenters(boolean protect) {
		tautomerization.setProtectAllTetrahedralStereoCenters(protect);
	}

	public void setProtectLabeledTetrahedralStereoCenters(boolean protect) {
		tautomerization.setProtectLabeledTetrahedralStereoCenters(protect);
	}

	public void setProtectEsterGroups(boolean protect) {
		tautomerization.setProtectEsterGroups(protect);
	}

	public void setRingChainTautomerizationAllowed(boolean allow) {
		tautomerization.setRingChainTautomerizationAllowed(allow);
	}

	@Deprecated
	public void setInputMoleculeModified(boolean modified){
		inputMoleculeModified = modified;
	}

	@Deprecated
	private boolean isInputMoleculeModified(){
		return inputMoleculeModified;
	}

	public void checkMolecule(Molecule mol) throws PluginException {
		// Protein input skips the superclass checks and the R-group check entirely.
		if(Tautomerization.isProtein(mol)){
			return;
		}
		
		super.checkMolecule(mol);

		if(isRgrouped(mol)){
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
		}
	}

	@Deprecated
	protected Molecule createStandardizedMolecule(Molecule mol, boolean clip_present) throws PluginException {
		return createStandardizedMolecule(mol);
	}

	protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
		// The clone is taken before anything else, because standardize and fragment selection
		// below modify m.
		originalMolecule = mol.cloneMoleculeWithDocument();

		proteinInput = false;
		if(Tautomerization.isProtein(mol)){
			proteinInput = true;
			return mol;
		}

		Molecule m = mol;
		// Picks the fragment with the most atoms; ties keep the earlier one, so sizes 5, 9, 9
		// select the second fragment.
		if(!handlesMultiFragmentMolecules() && m.getFragCount(1) > 1){
			MoleculeGraph fragments[] = m.findFrags(m.getClass(), 1);
			MoleculeGraph largestFragment = fragments[0];
			int largestFragmentSize = largestFragment.getAtomCount();

			for(int i=1; i<fragments.length; i++){
				if(fragments[i].getAtomCount() > largestFragmentSize){
					largestFragment = fragments[i];
					largestFragmentSize = largestFragment.getAtomCount();
				}
			}

			// In modified mode the caller's molecule object is emptied and refilled with the
			// fragment; otherwise the fragment itself becomes m.
			if(isInputMoleculeModified()){
				m.clear();
				m.fuse(largestFragment);
			}else{
				m = (Molecule)largestFragment;
			}
		}

		standardize(m);

		return m;
	}

	@Override
	protected List getExplicitHydrogenData(Molecule m, int dim){
		// Protein input yields no explicit-hydrogen data.
		if(Tautomerization.isProtein(m)){
			return new ArrayList();
		}
		
		return super.getExplicitHydrogenData(m, dim);
	}

	protected void setInputMolecule(Molecule molecule) throws PluginException {
		tautomerization.setMolecule(molecule);
		// originalMolecule is null until createStandardizedMolecule has run; in that case only the
		// molecule itself is passed.
		if(originalMolecule != null){
			tautomerization.setRowInputMolecule(originalMolecule);
		}
	}

	public void setTakePartialNeutralization(boolean takePartialNeutralization){
		partialNeutralization = takePartialNeutralization;
	}

	public void setWigglyBondVisibility(boolean visibility){
		tautomerization.setWigglyBondVisibility(visibility);
	}

	public void setTakeCanonicalForm(boolean takeCanonicalForm){
		this.takeCanonicalForm = takeCanonicalForm;
	}

	public void setTakeStandardForm(boolean takeStandardForm){
		this.takeStandardForm = takeStandardForm;
	}

	public void setRationalTautomerGenerationMode(boolean enabled){
		tautomerization.setRationalTautomerGeneration(enabled);
	}

	public void setTakeGenericTautomer(boolean takeGenericTautomer){
		this.takeGenericTautomer = takeGenericTautomer;
	}

	@Deprecated
	public void setTakeMostStableTautomer(boolean takeMostStableTautomer){
		setTakeMajorTautomer(takeMostStableTautomer);
	}

	public void setTakeMajorTautomer(boolean takeMajorTautomer){
		this.takeMajorTautomer = takeMajorTautomer;
	}

	public void setTakeDominantTautomers(boolean takeDominantTautomers){
		tautomerization.setTakeDominantTautomers(takeDominantTautomers);
	}

	public void setDominantTautomerDistributionCalculation(boolean calculating){
		dominantDistribution = calculating;
	}

	public boolean run() throws PluginException {
		// The license check comes first, even for protein input.
		checkLicense();

		if(proteinInput){
			// Nothing is computed for proteins; getStructure then returns a copy of the original
			// molecule.
			return true;
		}

		if(takeCanonicalForm){
			// Parent conservation follows the modified-input setting only for this call and is
			// reset to false right after, so later runs start from the default.
			tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
			tautomerization.setPartialNeutralization(partialNeutralization);
			canonicalStructure = tautomerization.createCanonicTautomer();
			tautomerization.setParentOfCanonicalStructureConserved(false);//set default value
			criticalError = tautomerization.getCriticalErrorFlag();
		}else if(takeStandardForm){
			tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
			tautomerization.setPartialNeutralization(partialNeutralization);
			standardStructure = tautomerization.createStandardTautomer();
			tautomerization.setParentOfCanonicalStructureConserved(false);//set default value
			criticalError = tautomerization.getCriticalErrorFlag();
		}else if(takeGenericTautomer){
			genericStructure = tautomerization.createGenericTautomer();
			criticalError = tautomerization.getCriticalErrorFlag();
		}else if(takeMajorTautomer || dominantDistribution){
			// Major and distribution modes share one computation; the major tautomer is the
			// engine's first tautomer, index 0.
			tautomerization.calcDominantTautomerDistribution();
			majorStructure = tautomerization.getTMolecule(0);
			criticalError = tautomerization.getCriticalErrorFlag();
		}else{
			// All-tautomer mode clears the engine's five type flags before building donor/acceptor
			// couples.
			tautomerization.resetTauTypeFlags(false, false, false, false, false);
			tautomerization.createDACouples();
			criticalError = tautomerization.getCriticalErrorFlag();
		}

		return !criticalError;
	}

	public double getDominantTautomerDistribution(int i){
		return tautomerization.getTauDistribution(i);
	}

	public int[] getNewOldIndexMap(){
		return tautomerization.getNewOldIndexMap();
	}

	public int[] getOldNewIndexMap(){
		return tautomerization.getOldNewIndexMap();
	}

	public PluginMDocSource getResultSource() throws PluginException {
		return new ResultSource(new ResultIterator(), getStructureCount());
	}

	/**
	 * Single-result modes report 1; distribution-only and all-tautomer modes report the engine's
	 * tautomer count.
	 */
	public int getStructureCount(){
		return proteinInput || takeCanonicalForm ||
				takeStandardForm || takeGenericTautomer ||
				takeMajorTautomer ? 1 : tautomerization.getTCount();
	}

	public Molecule getStructure(int i){
		Molecule m = null;

		if(criticalError || proteinInput){
			// A fresh clone is made on each call so callers can change it; other branches return
			// the stored result object.
			m = originalMolecule.cloneMoleculeWithDocument();
		}else if(takeCanonicalForm){
			m = canonicalStructure;
		}else if(takeStandardForm){
			m = standardStructure;
		}else if(takeGenericTautomer){
			m = genericStructure;
		}else if(takeMajorTautomer){
			m = majorStructure;
		}else{
			m = tautomerization.getTMolecule(i);
		}

		// For results with coordinates, atoms outside the engine's fixed list are re-laid out, but
		// only if at least one atom is not fixed.
		if(m.getDim() > 0){
			int fixedAtomIndexesForPartialClean[] =
				tautomerization.getFixedAtomIndexesForPartialClean();
			if((fixedAtomIndexesForPartialClean != null) &&
					(fixedAtomIndexesForPartialClean.length < m.getAtomCount())){
				Cleaner.partialClean(m, 2, fixedAtomIndexesForPartialClean, null);
			}
		}

		return m;
	}

	@Deprecated
	public Molecule[] getStructures(){
		Molecule[] ms = new Molecule[getStructureCount()];
		for(int i=0; i<ms.length; i++){
			ms[i] = getStructure(i);
		}
		return ms;
	}

    @Override
	public Object[] getResultTypes() {
		return resultTypes;
	}

	public int getResultDomain(Object type) {
		return 4;
	}

	public int getResultCount(Object type) {
		// Only "structure" yields one result per tautomer; "structures" and "count" each yield a
		// single result.
		return "structure".equalsIgnoreCase(type.toString()) ? getStructureCount() : 1;
	}

    @Override
	public Object getResult(Object type, int index) throws PluginException {

		String typeName = type.toString();

		if("structure".equalsIgnoreCase(typeName)){
			return getStructure(index);
		}
		if("structures".equalsIgnoreCase(typeName)){
			return getStructures();
		}
		if("count".equalsIgnoreCase(typeName)){
			return getStructureCount();
		}

		throw new PluginException("Unknown type: " + type);
	}

	public String getResultAsString(Object type, int index, Object obj) throws PluginException {
		String resString;

		// Molecules become SMILES, arrays become one SMILES per line, and Integers (the count)
		// become decimal text; export failures are wrapped in PluginException.
		if(obj instanceof Molecule){
			try{
				resString = MolExporter.exportToFormat((Molecule)obj, "smiles");
			}catch(IOException ex){
				throw new PluginException(ex);
			}
		}else if(obj instanceof Molecule[]){
			Molecule ms[] = (Molecule[])obj;
			StringBuffer sb = new StringBuffer();
			try{
				for(int i=0; i<ms.length; i++){
					// One SMILES line per structure.
					sb.append(i > 0 ? "\n" : "").append(MolExporter.exportToFormat(ms[i], "smiles"));
				}
			}catch(IOException ex){
				throw new PluginException(ex);
			}
			resString = new String(sb);
		}else if(obj instanceof Integer){
			resString = obj.toString();
		}else{
			throw new PluginException("Result should be a molecule or integer object\n" +
									  "instead of: " + obj);
		}

		return resString;
	}

	public String getRemark(){
		// Shown when no structures came out, for example when the all-tautomer mode finds none.
		return (getStructureCount() == 0) ? NO_MULTIPLE_STRUCTURES_REMARK : null;		
	}

	public String getErrorMessage(){
		return criticalError ? "Inconsistent molecular structure." : "";
	}

	/*
	 * @return String "Tautomers" or "Canonical tautomer" or "Generic tautomer"
	 * or "Major tautomer" or "Input molecule"
	 */
	protected String getTitle(){
		// A critical error takes precedence over the chosen mode; standard form has no title of
		// its own and keeps "Tautomers".
		String title = "Tautomers";

		if(criticalError){
			title = "Input molecule";
		}else if(takeCanonicalForm){
			title = "Canonical tautomer";
		}else if(takeGenericTautomer){
			title = "Generic tautomer";
		}else if(takeMajorTautomer){
			title = "Major tautomer";
		}

		return title;
	}

	/**
	 * For molecules with coordinates and Sgroups, atoms outside every Sgroup are recorded before
	 * ungrouping. After ionic standardization and aromatization, they are held fixed in a partial
	 * clean, so only atoms that were in Sgroups are re-laid out.
	 */
	public void standardize(Molecule m){
		int indexesForPartialClean[];
		boolean usePartialClean;
		List nonSgroupAtoms = new ArrayList();

		usePartialClean = false;

		if(m.getDim() > 0 && m.getSgroupCount() > 0){
			for(int i=0; i<m.getAtomCount(); i++){
				// Atom objects rather than indexes are kept, and indexes are looked up again after
				// ungrouping. For example, 10 atoms with a 3-atom Sgroup leave 7 atoms, which are
				// re-indexed below.
				nonSgroupAtoms.add(m.getAtom(i));
			}

			for(int i=0; i<m.getSgroupCount(); i++){
				Sgroup sg = m.getSgroup(i);
				for(int j=0; j<sg.getAtomCount(); j++){
					nonSgroupAtoms.remove(sg.getAtom(j));
				}
			}

			usePartialClean = true;
		}

		m.ungroupSgroups(0);

		standardizeIonicGroups(m);

		m.aromatize(2);

		if(usePartialClean && nonSgroupAtoms.size() < m.getAtomCount()){
			indexesForPartialClean = new int[nonSgroupAtoms.size()];
			for(int i=0; i<nonSgroupAtoms.size(); i++){
				indexesForPartialClean[i] = m.indexOf((MolAtom)nonSgroupAtoms.get(i));
			}
			Cleaner.partialClean(m, m.getDim(), indexesForPartialClean, null);
		}
	}

    @Override
	public boolean isMultiThreadedRunEnabled(){
		// The plugin keeps per-molecule results in instance fields that run and getStructure
		// share.
		return false;
	}

	public String getWarningMessage() {
		return proteinInput ? "PDB format is not supported for tautomerization" : "";
	}

	/**
	 * Walks indexes 0 to getStructureCount()-1 and wraps each structure in its document; past the
	 * end, next returns null rather than throwing.
	 */
	private class ResultIterator implements Iterator {

		private int index = 0;

		public boolean hasNext(){
			return index < getStructureCount();
		}

		public Object next(){
			if(hasNext()){
				Molecule m = getStructure(index);
				MDocument mDoc = CalculatorPlugin.getDocument(m);
				// The distribution percentage is set on the molecule as a property named by
				// distributionTag before the document is returned.
				if(dominantDistribution){
					m.setProperty(distributionTag, format(getDominantTautomerDistribution(index)));
				}
				index++;
				return mDoc;
			}

			return null;
		}

		public void remove() throws UnsupportedOperationException {
			throw new UnsupportedOperationException("Element removal is not supported.");
		}

	}

	private class ResultSource extends PluginMDocSource {

		public ResultSource(Iterator moleculeIterator, int resultCount) {
			super(moleculeIterator, resultCount);
		}

		/**
		 * Labels are 1-based; with a distribution they read as "Tautomer: 2  Distribution: <value>
		 * %".
		 */
		public String getDocLabel(int idx, MDocument mDoc) {
			if(!dominantDistribution){
				return String.valueOf(idx + 1);
			}
			return "Tautomer: " + String.valueOf(idx + 1) +
					"  Distribution: " + format(getDominantTautomerDistribution(idx)) + " %";
		}

	}

}
