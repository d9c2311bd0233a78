/*
 * Base of calculators that take one molecule, run, and give results by type and index. setMolecule
 * first rejects null or empty molecules, then passes a standardized copy to the subclass, so the
 * caller's molecule is never changed. Results are formatted as numbers with a shared precision,
 * changed through setDoublePrecision. Licensing asks LicenseHandler for the product name and
 * environment; the other defaults give no messages, no progress and no result molecule or
 * structures unless a subclass overrides them.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;

/**
 * Base of the calculator plugins. The molecule goes through checkMolecule,
 * createStandardizedMolecule and setInputMolecule; run calculates.
 */
public abstract class CalculatorPlugin {

	/** The result of an undefined value. */
	public static final Double NAN = Double.valueOf(Double.NaN);

	/**
	 * Passed with the product name to the license check.
	 */
	protected String licenseEnvironment = "";

	/**
	 * Decimals used by format(double); 2 until setDoublePrecision changes it.
	 */
	private int precision = 2;

	public abstract String getProductName();

	public abstract void setParameters(Properties params) throws PluginException;

	protected abstract void setInputMolecule(Molecule mol) throws PluginException;

	public abstract boolean run() throws PluginException;

	public abstract Object[] getResultTypes();

	public abstract int getResultDomain(Object type);

	public abstract int getResultCount(Object type);

	public abstract Object getResult(Object type, int index) throws PluginException;

	public abstract String getResultAsString(Object type, int index, Object result) throws PluginException;

	/**
	 * The order matters: checkMolecule must pass before the copy is made and handed on.
	 */
	public void setMolecule(Molecule mol) throws PluginException {
		checkMolecule(mol);
		setInputMolecule(createStandardizedMolecule(mol));
	}

	/** Rejects what no calculation can take. */
	public void checkMolecule(Molecule mol) throws PluginException {
		// A molecule with no atoms is rejected like null.
		if (mol == null || mol.getAtomCount() == 0) {
			throw new PluginException("The molecule is empty.");
		}
	}

	/** A standardized copy: S-groups ungrouped, aromatized. */
	protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
		// The copy carries its own document, and the steps below change only the copy.
		Molecule copy = mol.cloneMoleculeWithDocument();
		copy.ungroupSgroups();
		copy.aromatize(2);
		return copy;
	}

	public boolean isRgrouped(Molecule mol) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			// getAtno is 0 for pseudo atoms and atoms without an atomic number, which counts as
			// R-grouped.
			if (mol.getAtom(i).getAtno() == 0) {
				return true;
			}
		}
		return false;
	}

	protected void checkType(String type, String[] validTypes) throws PluginException {
		for (int i = 0; i < validTypes.length; i++) {
			// Matching ignores case, so "PKA" passes for "pKa"; a null type matches nothing and is
			// rejected.
			if (validTypes[i].equalsIgnoreCase(type)) {
				return;
			}
		}
		throw new PluginException("Unknown type: " + type);
	}

	/** Sets the number of decimals; null keeps the current value. */
	public void setDoublePrecision(String precision) {
		if (precision != null) {
			// The text must be an integer after trimming, else Integer.parseInt throws a
			// NumberFormatException.
			this.precision = Integer.parseInt(precision.trim());
		}
	}

	public String format(double value) {
		return format(value, precision);
	}

	private static String format(double value, int digits) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return String.valueOf(value);
		}
		// Rounds half up at the given decimals, then drops trailing zeros: 1.5 with 0 digits gives
		// "2" and 2.50 with 2 gives "2.5".
		BigDecimal d = new BigDecimal(value).setScale(digits, RoundingMode.HALF_UP).stripTrailingZeros();
		// A value that rounds to zero prints as "0": -0.001 with 2 digits rounds to -0.00 and
		// gives "0".
		return d.signum() == 0 ? "0" : d.toPlainString();
	}

	/** Rows separated by semicolons, values by commas, with the given number of decimals. */
	public String format(double[][] values, int digits) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buf.append(';');
			}
			for (int j = 0; j < values[i].length; j++) {
				if (j > 0) {
					buf.append(',');
				}
				// Each value is rounded with the digits argument, not the plugin's precision.
				buf.append(format(values[i][j], digits));
			}
		}
		return new String(buf);
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}

	public void checkLicense() throws PluginException {
		if (!isLicensed()) {
			throw new PluginException(getProductName() + " is not licensed.");
		}
	}

	/** Charge-separates nitro-type groups: N(=O)=O becomes [N+](=O)[O-]. */
	public void standardizeIonicGroups(Molecule mol) {
		for (IAtom n : mol.getContainer().atoms()) {
			// Only nitrogens whose formal charge is 0 or unset are changed.
			if (n.getAtomicNumber() == null || n.getAtomicNumber() != 7 || (n.getFormalCharge() != null && n.getFormalCharge() != 0)) {
				continue;
			}
			IBond first = null;
			for (IBond b : mol.getContainer().getConnectedBondsList(n)) {
				IAtom o = b.getOther(n);
				if (b.getOrder() == IBond.Order.DOUBLE && !b.isAromatic() && o.getAtomicNumber() == 8) {
					// The first non-aromatic N=O double bond stays; the second becomes single,
					// with +1 on N and -1 on that O, and the loop stops so at most one bond per
					// nitrogen changes.
					if (first != null) {
						b.setOrder(IBond.Order.SINGLE);
						n.setFormalCharge(1);
						o.setFormalCharge(-1);
						break;
					}
					first = b;
				}
			}
		}
	}

	public static MDocument getDocument(Molecule mol) {
		return mol.getDocument();
	}

	/** The explicit hydrogen atoms of the molecule. */
	protected List getExplicitHydrogenData(Molecule mol, int dim) {
		List hydrogens = new ArrayList();
		for (int i = 0; i < mol.getAtomCount(); i++) {
			if (mol.getAtom(i).getAtno() == 1) {
				hydrogens.add(mol.getAtom(i));
			}
		}
		return hydrogens;
	}

	public boolean handlesMultiFragmentMolecules() {
		return true;
	}

	/**
	 * The default ignores the monitor.
	 */
	public void setProgressMonitor(MProgressMonitor monitor) {
	}

	public boolean isMultiThreadedRunEnabled() {
		return false;
	}

	public String getErrorMessage() {
		return "";
	}

	public String getWarningMessage() {
		return "";
	}

	public String getRemark() {
		return null;
	}

	public String getTypeString(Object type) {
		return type.toString();
	}

	/** The molecule with the results as atom labels and properties. */
	public Molecule getResultMolecule() throws PluginException {
		// Plugins that give a result molecule override this.
		throw new PluginException(getProductName() + " gives no result molecule.");
	}

	/** The result structures. */
	public PluginMDocSource getResultSource() throws PluginException {
		throw new PluginException(getProductName() + " gives no result structures.");
	}
}
