/*
 * Wraps a Tautomerization engine switched to resonance mode, or a one-off CanonicResonant
 * calculation, as a calculator plugin that yields resonance structures. setParameters and the
 * setters configure the engine. The input molecule is standardized, optionally cloned and cut down
 * to its largest fragment, then handed to the engine by setInputMolecule. run then either computes
 * one canonical structure or enumerates forms. Results are read back by index through getStructure
 * and getStructureCount, which the result accessors and ResultIterator build on. takeCanonicalForm
 * decides both what run does and how many structures are reported, so it must not change between
 * run and reading results.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.Tautomerization;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculator plugin generating resonant forms.
 * <p>
 * Accepted parameters: <br>
 * <table cellspacing="0" border="1">
 * <tr> <th>Name</th>     <th>Accepted invalues</th>  <th>Default</th>  </tr>
 * <tr> <td>type</td>     <td>structure, structures, count</td>  <td>structure</td>  </tr>
 * <tr> <td>max   </td>   <td>integer</td>            <td>1000</td> </tr>
 * <tr> <td>symfilter</td><td>true, false</td>        <td>true</td> </tr>
 * <tr> <td>canonical</td><td>true, false</td>        <td>false</td> </tr>
 * <tr> <td>mcontrib</td><td>true, false</td>        <td>true</td> </tr>
 * </table>
 * </p>
 */

@SuppressWarnings({"UnusedDeclaration", "UnusedAssignment", "UnusedCatchParameter"})
public class ResonancePlugin extends CalculatorPlugin {

    // The single engine instance that every configuration setter and result accessor talks to.
    private Tautomerization tautomerization = null;
    // Filled only by run in canonical mode; stays null until then.
    private Molecule canonicStructure = null;
    private boolean takeCanonicalForm = false;
    // When true, createStandardizedMolecule works on the caller's molecule in place instead of on
    // a clone.
    private boolean inputMoleculeModified = false;

    private Molecule inputMolecule = null;
    private static final String noMultipleStructuresRemark =
        "No multiple structures.";
    // The type tokens that setParameters validates through checkType.
    private static String[] knownTypeNames =
        new String[] {"structure", "structures", "count"};
    // Defaults to a single "structure" result; replaced by the tokens of the "type" parameter.
    private Object[] resultTypes = new Object[] {"structure"};

    // When true, handlesMultiFragmentMolecules returns false, so standardization keeps only the
    // largest fragment.
    private boolean singleStructureOnly = false;
    // Set by run; while true, getStructure returns the input molecule and getErrorMessage reports
    // an inconsistent structure.
    private boolean criticalErrorFlag = false; 
    // Set by the display and output classes before results are stored or exported; makes
    // getStructure clean coordinates in place.
    private boolean cleanResultStructures;

    public ResonancePlugin() {
        super();
        tautomerization = new Tautomerization();
        // Puts the engine into resonance mode before any other setting is applied.
        tautomerization.setResonantCalc(true);
    }

    public String getProductName() {
        return "Free Plugin";
    }

    public boolean handlesMultiFragmentMolecules() {
        return !singleStructureOnly;
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        tautomerization.setProgressMonitor(pm);
    }

    public void setParameters(Properties parameters) throws PluginException {
        // Only a case-insensitive "true" turns single-fragment mode on; a missing parameter leaves
        // it off.
        singleStructureOnly = "true".equalsIgnoreCase(parameters.getProperty("single"));
        String typeStr = parameters.getProperty("type");
        if (typeStr != null) {
            // The "type" value is split on commas, so "structure,count" yields two result types,
            // each checked against knownTypeNames.
            StringTokenizer tk = new StringTokenizer(typeStr, ",");
            resultTypes = new Object[tk.countTokens()];
            // The index advances only when a token is stored, so the array is filled in token
            // order.
            for (int i = 0; tk.hasMoreTokens();) {
                String resultType = tk.nextToken();
                checkType(resultType, knownTypeNames);
                resultTypes[i++] = resultType;
            } 
        }
        // Symmetry filtering stays on unless the value is exactly "false", ignoring case.
        setSymmetryFiltering(!"false".equalsIgnoreCase(parameters.getProperty("symfilter", "true")));  //default: true
        // Integer.parseInt throws NumberFormatException on a non-numeric "max".
        setMaxStructureCount(Integer.parseInt(parameters.getProperty("max", "1000")));  //default: 1000
        setTakeCanonicalForm("true".equalsIgnoreCase(parameters.getProperty("canonical")));
        // An absent "mcontrib" gives null, which never equals "false", so major contributors are
        // taken by default.
        setTakeMajorContributors(!"false".equalsIgnoreCase(parameters.getProperty("mcontrib")));
    }

    public void setCleanResultStructures(boolean flag) {
        cleanResultStructures = flag;
    }

    public void setSymmetryFiltering(boolean filtering) {
        tautomerization.setSymmetryFiltering(filtering);
    }

    public void setMaxStructureCount(int max) {
        tautomerization.setMaxSpeciesCount(max);   
    }

    public void setpH(double pH) { }

    /**
     * If the parameter <code>modified</code> is <code>true</code>,
     * <br/>then <code>createStandardizedMolecule(mol)</code> does not perform cloning of <code>mol</code>,
     * <br/>Otherwise - performs cloning of <code>mol</code>. 
     *
     * @param modified If <code>true</code>  then the molecule given to <code>createStandardizedMolecule</code> may be modified during calculation.
     * @see #createStandardizedMolecule(Molecule)
     */
    public void setInputMoleculeModified(boolean modified) {
        inputMoleculeModified = modified;
    }

    private boolean isInputMoleculeModified() {
        return inputMoleculeModified;
    }
    
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // Runs after the superclass checks; molecules with R-groups are rejected outright.
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }
    
    protected Molecule createStandardizedMolecule(Molecule mol, boolean input) throws PluginException {
        // The input flag plays no part; both overloads standardize in the same way.
        return createStandardizedMolecule(mol);
    }
    
    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        boolean modify = isInputMoleculeModified();
        // Without permission to modify, all later steps work on a clone, so the caller's molecule
        // is left untouched.
        if (!modify) {
            mol = mol.cloneMoleculeWithDocument();
        }
        //Keeping only the largest fragment
        if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            MoleculeGraph[] mgs = mol.findFrags(mol.getClass());
            MoleculeGraph molGraphToCalculate = mgs[0];
            int maxAtomCount = molGraphToCalculate.getAtomCount();
            // Only a strictly larger atom count replaces the current pick, so ties keep the
            // earliest fragment; fragments of 6, 9 and 9 atoms select the first 9-atom one.
            for (int i = 1; i < mgs.length; i++) {
                if (mgs[i].getAtomCount() > maxAtomCount) {
                    molGraphToCalculate = mgs[i];
                    maxAtomCount = molGraphToCalculate.getAtomCount();
                }
            }
            // In modify mode the caller's object is emptied and refilled with the chosen fragment,
            // so the same reference holds the result; otherwise the fragment itself is returned.
            if (modify) {
                mol.clear();
                mol.fuse(molGraphToCalculate);
            } else {
                mol = (Molecule) molGraphToCalculate;
            }
        }

        // S-groups are ungrouped before aromatization and ionic-group standardization.
        standardize(mol);
        return mol;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMolecule = mol;
        // The same molecule object serves as both the working molecule and the raw input of the
        // engine.
        tautomerization.setMolecule(inputMolecule);
        tautomerization.setRowInputMolecule(inputMolecule);
    }

    public void setTakeCanonicalForm(boolean take) {
        takeCanonicalForm = take;
    }

    public void setTakeMajorContributors(boolean takeMajorContributors) {
        tautomerization.setMajorResonantCalc(takeMajorContributors);
    }

    public boolean run() throws PluginException {
        // In canonical mode the tautomer enumeration is skipped, and no critical error is set.
        if (takeCanonicalForm) {
            // Canonical mode resets the flag, so an error left by an earlier enumeration run does
            // not carry over.
            criticalErrorFlag = false;
            canonicStructure = calcCanonicStructure(inputMolecule, isInputMoleculeModified());
        } else {
            // Enumerates the forms; their number is read later through getTCount.
            tautomerization.createDACouples();
            criticalErrorFlag = tautomerization.getCriticalErrorFlag();
        }
        return !criticalErrorFlag;
    }

    private Molecule calcCanonicStructure(Molecule mol, boolean modifiable) {
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(mol);
        cr.setParentOfCanonicalStructureConserved(modifiable);
        cr.calcCanonicalResonant();
        return cr.getCanonicResonant();
    }

    // Walks indices from zero up to getStructureCount() and wraps each structure in a document;
    // next returns null instead of throwing once it is exhausted.
    private class ResultIterator implements Iterator {
        private int position = 0;
        public boolean hasNext() {
            return position < getStructureCount();
        }
        public Object next() {
            return hasNext()? getDocument(getStructure(position++)):null;
        }
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    public PluginMDocSource getResultSource() throws PluginException {
        // The count is evaluated here, so it reflects the state left by the last run.
        return new PluginMDocSource(new ResultIterator(), getStructureCount()); // number of calculated structures
    }

    public int getStructureCount() {
        // Canonical mode always reports exactly one structure.
        return takeCanonicalForm?1:tautomerization.getTCount();
    }

    public Molecule getStructure(int index) {
        Molecule r = null;
        // After a critical error the input molecule is returned for every index.
        if (this.criticalErrorFlag) {
            r = inputMolecule;
        } else if (takeCanonicalForm) {
            r = canonicStructure;
        } else {
            r = tautomerization.getTMolecule(index);
        }
        // Structures without coordinates get a full 2D clean; ones with coordinates are partially
        // cleaned only when the engine supplies fixed atom indexes, and are otherwise returned
        // unchanged.
        if (cleanResultStructures){
            if(r.getDim() == 0){
                r.clean(2, null);
            }else{
                if(tautomerization.getFixedAtomIndexesForPartialClean() != null){
                    r.partialClean(2, tautomerization.getFixedAtomIndexesForPartialClean(), null);                    
                }                 
            }
        }
        return r;
    }

    public Molecule[] getStructures() {
        // Each element goes through getStructure, so the error fallback and cleaning apply to
        // every entry.
        Molecule[] output = new Molecule[getStructureCount()];
        for (int i=0; i<output.length; i++) {
            output[i] = getStructure(i);
        }
        return output;
    }

    public Object[] getResultTypes() {
        return resultTypes;
    }

    public int getResultDomain(Object resultType) {
        // Every result type reports the same domain value.
        return 4;
    }

    public int getResultCount(Object type) {
        // Only "structure" has one result per form; with five forms it gives five results, while
        // "structures" and "count" give one each.
        return type.toString().equalsIgnoreCase("structure") ? getStructureCount() : 1;
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Types match ignoring case, and the index is used only for "structure".
        String tS = type.toString();
        if (tS.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (tS.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (tS.equalsIgnoreCase("count")) {
            // The count is boxed so that getResultAsString formats it through its Integer branch.
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: "+type);
        }
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("smiles");
        } else if (result instanceof Molecule[]) {
            Molecule[] ml = (Molecule[]) result;
            StringBuffer sb = new StringBuffer();
            // Three structures give three SMILES lines joined by two newlines.
            for (int i=0; i<ml.length; i++) {
                // One SMILES line per structure.
                sb.append(i > 0 ? "\n" : "").append(ml[i].toFormat("smiles"));
            }
            return new String(sb);
        } else if (result instanceof Integer) {
            return result.toString();
        } else{
            throw new PluginException("Result should be a molecule or integer object\n"+
                                      "instead of: "+result);
        }
    }

    public String getRemark() {
        // Canonical mode never produces this remark, because its count is always one.
        return getStructureCount() == 0 ? noMultipleStructuresRemark : null;
    }

    public String getErrorMessage() {
        // Returns an empty string rather than null when there is no error.
        return this.criticalErrorFlag ? "Inconsistent molecular structure." : "";
    }

    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.aromatize(2);
        standardizeIonicGroups(mol);
    }

    /**
     * Multithreaded runs are not enabled for this plugin.
     *
     * @return false
     */
    public boolean isMultiThreadedRunEnabled() {
        return false;
    }
}
