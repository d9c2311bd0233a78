package beldetia.marvin.calculations;

import beldetia.calculations.Interaction;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Calculation of H bond donor/acceptor counts at a given pH.
 */
public class HBDAPlugin extends MajorMicrospeciesAccessorPlugin {

	private static final String noDonorAcceptorMessage = "No H bond donor/acceptor atoms found.";
	/**
	 * Microspecies with counts below this limit will be treated as negligible.
	 */
	public static final double EPSILON = .1;
	private static final double defaultPhLower = 0;
	private static final double defaultPhUpper = 14;
	private static final double defaultPhStep = .5;

	/**
	 * Labeling for acceptors.
	 */
	public static final String ACCEPTOR_SIGN = "A";
	/**
	 * Labeling for donors.
	 */
	public static final String DONOR_SIGN = "D";


	private static String[] validTypes = {
		"don",
		"acc",
		"donsitecount",
		"accsitecount",
		"donorcount",
		"acceptorcount",
		"msdon",
		"msacc"
	}
	;
	private Object[] resultTypes = {
		"don", "acc", "donsitecount", "accsitecount", "donorcount", "acceptorcount"};

	private double pHLower = defaultPhLower;
	private double pHUpper = defaultPhUpper;
	private double pHStep = defaultPhStep;
	private boolean msCalc = false;
	private double[] pHs = null;
	private double[] msAcceptorCounts = null;
	private double[] msDonorCounts = null;

	private Interaction interaction = null;


	/**
	 * Creates a <code>HBDAPlugin</code> object.
	 */
	public HBDAPlugin() {
		interaction = new Interaction();
	}

	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}

	@Override
	public String getProductName() {
		return "HBDA Plugin";
	}

	@Override
	public void setParameters(Properties params) throws PluginException {

		super.setParameters(params);

		// The mscalc flag is read before the type list, so "accAll" and "donAll" add "msacc" or
		// "msdon" only when mscalc is true.
		msCalc = "true".equalsIgnoreCase(params.getProperty("mscalc"));

		String paramType = params.getProperty("type");

		if (paramType != null) {

			String[] types = paramType.split(",");
			List v = new ArrayList();

			for (int i = 0; i < types.length; i++) {

				String type = types[i];
				// Empty tokens, as from "acc,,don" or a trailing comma, are skipped.
				if (type.length() == 0) {
					continue;
				}

				if ("acceptor".equalsIgnoreCase(type)) {

					v.add("acc");

				} else if ("donor".equalsIgnoreCase(type)) {

					v.add("don");

				} else if ("accAll".equalsIgnoreCase(type)) {

					v.add("acc");
					v.add("acceptorcount");
					v.add("accsitecount");
					if (msCalc) {
						v.add("msacc");
					}
				} else if ("donAll".equalsIgnoreCase(type)) {

					v.add("don");
					v.add("donorcount");
					v.add("donsitecount");
					if (msCalc) {
						v.add("msdon");
					}
				} else {
					// Any other token must be one of validTypes. A token starting with "ms"
					// switches the pH profile on by itself, even without mscalc.
					checkType(type, validTypes);
					if (type.startsWith("ms")) {
						msCalc = true;
					}
					v.add(type);
				}
			}

			// The result types are replaced only when a type parameter is given. A value made only
			// of commas leaves an empty result list.
			resultTypes = v.toArray();
		}

		setDoublePrecision(params.getProperty("precision"));

		if (msCalc) {

			// With no single pH set (NaN), the profile spans lower to upper. With a single pH set,
			// lower and upper equal it and the step is 0, giving a one-point profile.
			if (Double.isNaN(getpH())) {

				String lower = params.getProperty("lower");
				if (lower != null && lower.length() > 0) {
					pHLower = Double.valueOf(lower).doubleValue();
				} else {
					pHLower = defaultPhLower;
				}

				String upper = params.getProperty("upper");
				if (upper != null && upper.length() > 0) {
					pHUpper = Double.valueOf(upper).doubleValue();
				} else {
					pHUpper = defaultPhUpper;
				}

				// A reversed range is swapped instead of rejected.
				if (pHUpper < pHLower) {
					double temp = pHLower; pHLower = pHUpper; pHUpper = temp;
				}

				String step = params.getProperty("step");
				if (step != null && step.length() > 0) {
					pHStep = Double.valueOf(step).doubleValue();
					// A negative step is used as its absolute value. A zero step is accepted only
					// for a one-point range.
					if (pHStep < 0) pHStep = -pHStep;
					else if (pHStep == 0 && pHLower != pHUpper) {
						throw new PluginException("Step size is zero.");
					}
				} else {
					pHStep = defaultPhStep;
				}
			} else {
				pHLower = getpH();
				pHUpper = getpH();
				pHStep = 0;
			}
		}

		// Sulfur and halogen exclusion default to true when the parameter is absent.
		setExcludeSulfur("true".equalsIgnoreCase(params.getProperty("excludesulfur", "true")));
		setExcludeHalogens("true".equalsIgnoreCase(params.getProperty("excludehalogens", "true")));

	}

	/**
	 * Setter for lower pH.
	 * @param pH the lower limit of pH scale
	 */
	public void setpHLower(double pH) {
		this.pHLower = pH;
		// Each pH setter also switches the profile on, which resets the result types to the full
		// list and drops any earlier type selection.
		this.setMsCalc(true);
	}

	/**
	 * Setter for upper pH.
	 * @param pH the upper limit of pH scale
	 */
	public void setpHUpper(double pH) {
		this.pHUpper = pH;
		this.setMsCalc(true);
	}

	/**
	 * Setter for pH step.
	 * @param pH the pH step to be used
	 */
	public void setpHStep(double pH) {
		this.pHStep = pH;
		this.setMsCalc(true);
	}

	/**
	 * Setter for the microspecies calculation flag. Resets the result types accordingly.
	 * @param msCalc whether to calculate MajorMicrospecies H bond donor/acceptor profile
	 */
	public void setMsCalc(boolean msCalc) {

		// Overwrites resultTypes, so call this before choosing types, not after.
		this.msCalc = msCalc;
		if (msCalc) {
			resultTypes = new Object[]{
					"don", "acc", "donsitecount", "accsitecount", "donorcount", "acceptorcount", "msdon", "msacc"
			};
		} else {
			resultTypes = new Object[]{
					"don", "acc", "donsitecount", "accsitecount", "donorcount", "acceptorcount"
			};
		}
	}

	/**
	 * Getter for H bond donor/acceptor flag.
	 * @return true if H bond donor/acceptor profile is calculated
	 */
	protected boolean isMsCalc() {
		return msCalc;
	}


	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);

		if (isRgrouped(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}


	@Override
	protected void setInputMolecule(Molecule mol) throws PluginException {

		interaction.setMolecule(mol);
	}

	/**
	 * If it is set then sulfur atoms will not be treated as donors/acceptors.
	 * @param excludeSulfur whether to exclude sulfur atoms
	 */
	public void setExcludeSulfur(boolean excludeSulfur) {
		interaction.setExcludeSulfur(excludeSulfur);
	}

	/**
	 * If it is set then halogen atoms will not be treated as donors/acceptors.
	 * @param excludeHalogens whether to exclude halogen atoms
	 */
	public void setExcludeHalogens(boolean excludeHalogens) {
		interaction.setExcludeHalogens(excludeHalogens);
	}

	public boolean run()
	throws PluginException {

		checkLicense();
		if (msCalc) {

			// Number of profile points, for example 0 to 14 by 0.5 gives floor(28) + 1 = 29. For a
			// single pH the 0/0 gives NaN, which casts to 0, so there is 1 point.
			int steps = (int)Math.floor((pHUpper - pHLower) / pHStep) + 1;
			// The arrays are reused when the point count is unchanged, so the same arrays are
			// refilled in later runs.
			if (pHs == null || pHs.length != steps) {
				pHs = new double[steps];
				msAcceptorCounts = new double[steps];
				msDonorCounts = new double[steps];
			}

			// Each point adds the step to a running sum, so pH values carry floating point drift
			// instead of being exact multiples.
			double pH = pHLower;
			for (int i = 0; i < msAcceptorCounts.length; i++) {

				interaction.calcAcceptorDonorCount(pH);
				pHs[i] = pH;
				msAcceptorCounts[i] = interaction.getAcceptorSiteCountOfMacroState();
				msDonorCounts[i] = interaction.getDonorSiteCountOfMacroState();

				pH += pHStep;
			}
		}

		// This runs whether or not a profile was computed, and its critical error flag alone
		// decides the return value.
		interaction.calcAcceptorDonorCount();
		return !interaction.getCriticalErrorFlag();
	}

	public String getErrorMessage() {
		if (interaction.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	public String getWarningMessage() {

		int totalCount = 0;

		// Each result type adds its atom counts again, so the sum can count atoms twice. Only
		// whether it is zero matters.
		for (int i = 0; i < resultTypes.length; i++) {

			String resultType = resultTypes[i].toString().toLowerCase();

			if (resultType.indexOf("acc") != -1) {
				totalCount += getAcceptorAtomCount();
			}
			if (resultType.indexOf("don") != -1) {
				totalCount += getDonorAtomCount();
			}
		}

		return totalCount == 0 ? noDonorAcceptorMessage : "";
	}

	/**
	 * Getter for the calculated pH values.
	 * @return the array of the calculated pH values
	 */
	public double[] getpHs() {
		// Returns a copy so callers cannot alter the stored profile.
		double[] pHsCopy = new double[pHs.length];
		for (int i = 0; i < pHs.length; i++) {
			pHsCopy[i] = pHs[i];
		}
		return pHsCopy;
	}

	/**
	 * Getter for the total count of acceptors for each pH value.
	 * @return the array of the acceptor counts
	 */
	public double[] getMsAcceptorCounts() {
		double[] counts = new double[msAcceptorCounts.length];
		for (int i = 0; i < msAcceptorCounts.length; i++) {
			counts[i] = msAcceptorCounts[i];
		}
		return counts;
	}

	/**
	 * Getter for the total count of donors for each pH value.
	 * @return the array of the donor counts
	 */
	public double[] getMsDonorCounts() {
		double[] counts = new double[msDonorCounts.length];
		for (int i = 0; i < msDonorCounts.length; i++) {
			counts[i] = msDonorCounts[i];
		}
		return counts;
	}

	/**
	 * Getter for acceptor count.
	 * @param i index of the atom
	 * @return the acceptor count of the ith atom
	 */
	public int getAcceptorCount(int i) {
		int atomIdx = getAtomIndex(i);
		// An index without a matching atom gives -1, which getResult turns into NAN.
		if (atomIdx == -1) {
			return -1;
		}
		return interaction.getAcceptorSiteCountListOfMicrospecies()[atomIdx];
	}

	/**
	 * Getter for donor count.
	 * @param i index of the atom
	 * @return the donor count of the ith atom
	 */
	public int getDonorCount(int i) {
		int atomIdx = getAtomIndex(i);
		if (atomIdx == -1) {
			return -1;
		}
		return interaction.getDonorSiteCountListOfMicrospecies()[atomIdx];
	}

	/**
	 * Getter for acceptor site count.
	 * @return the number of the acceptors
	 */
	public int getAcceptorCount() {
		return interaction.getAcceptorSiteCountOfMicrospecies();
	}

	/**
	 * Getter for donor site count.
	 * @return the number of the donors
	 */
	public int getDonorCount() {
		return interaction.getDonorSiteCountOfMicrospecies();
	}

	/**
	 * Getter for acceptor atom count.
	 * @return the number of the acceptor atoms
	 */
	public int getAcceptorAtomCount() {
		return interaction.getAcceptorAtomCountOfMicrospecies();
	}

	/**
	 * Getter for donor atom count.
	 * @return the number of the donor atoms
	 */
	public int getDonorAtomCount() {
		return interaction.getDonorAtomCountOfMicrospecies();
	}

	/**
	 * Getter for result types.
	 * @return the object for the result types
	 */
	public Object[] getResultTypes() {
		return resultTypes;
	}

	/**
	 * This method does nothing.
	 * @param guiMode whether to run in GUI mode
	 */
	@Deprecated protected void setGUIMode(boolean guiMode) {
	}

	public int getResultDomain(Object type) {

		String typeStr = type.toString().toLowerCase();

		// Profile ("ms") and "...count" types are per molecule (2). The rest are per atom (1).
		if (typeStr.startsWith("ms") || typeStr.endsWith("count")) {
			// molecule domain
			return 2;
		} else {
			// atom domain
			return 1;
		}
	}

	public int getResultCount(Object type) {

		String typeStr = type.toString().toLowerCase();

		// Only per-atom types yield one value per atom. Every other type yields a single value.
		if (typeStr.equals("acc") || typeStr.equals("don") || typeStr.equals("accdon")) {
			return getAtomCount();
		} else {
			return 1;
		}
	}

	public Object getResult(Object type, int index)
	throws PluginException {

		String typeStr = type.toString().toLowerCase();

		if (typeStr.equals("msacc")) {

			return new double[][]{getpHs(), getMsAcceptorCounts()};

		} else if (typeStr.equals("msdon")) {

			return new double[][]{getpHs(), getMsDonorCounts()};

		} else if (typeStr.equals("accsitecount")) {

			return new Integer(getAcceptorCount());

		} else if (typeStr.equals("donsitecount")) {

			return new Integer(getDonorCount());

		} else if (typeStr.equals("acceptorcount")) {

			return new Integer(getAcceptorAtomCount());

		} else if (typeStr.equals("donorcount")) {

			return new Integer(getDonorAtomCount());

		} else if (typeStr.equals("acc")) {

			int count = getAcceptorCount(index);
			if (count == -1) {
				return NAN;
			}
			return new Integer(count);

		} else if (typeStr.equals("don")) {

			int count = getDonorCount(index);
			if (count == -1) {
				return NAN;
			}
			return new Integer(count);

		} else if (typeStr.equals("accdon")) {

			int accCount = getAcceptorCount(index);
			int donCount = getDonorCount(index);

			if (accCount == -1 && donCount == -1) {
				return NAN;
			}
			// If only one of the two counts is -1, the other, non-negative count wins the max.
			return new Integer(Math.max(accCount, donCount));

		} else {
			throw new PluginException("Unknown type: " + type);
		}
	}

	public String getResultAsString(Object type, int index, Object result)
	throws PluginException {

		if (result instanceof Double) {
			return format(((Double)result).doubleValue());

		} else if (result instanceof Integer) {
			return String.valueOf(((Integer)result).intValue());

		} else if (result instanceof double[][]) {
			return format((double[][])result, 3);

		} else {
			throw new PluginException("Result is not a double[][] or a numerical object: " + result);
		}
	}

	public int getResultAsRGB(Object type, int index, Object result)
	throws PluginException {

		// Red for any acceptor type, blue otherwise.
		return type.toString().toLowerCase().indexOf("acc") != -1 ? 0x00FF0000 : 0x000000FF;
	}

	public long getResultsAsRGB(Object type, int index, Object result)
	throws PluginException {

		String typeStr = type.toString().toLowerCase();

		if (typeStr.equals("accdon")) {

			// getAcceptorCount and getDonorCount map the display index themselves.
			if (getAtomIndex(index) == -1) {
				return 0;
			}
			int accCount = getAcceptorCount(index);
			int donCount = getDonorCount(index);

			if (accCount == 0 && donCount == 0) {
				return 0;
			} else if (accCount == 0 || donCount == 0) {
				// With a single role present, only the low 32 bits carry a color: blue for donor,
				// red for acceptor.
				return accCount == 0 ? 0x00000000000000FFL : 0x0000000000FF0000L;
			} else {
				// With both roles present, two colors are packed in one long. The low 32 bits hold
				// the color of the first label, which is the larger count, and the high bits hold
				// the second. This matches the "A|D" or "D|A" order in getResultsAsString.
				return accCount > donCount ? 0x000000FF00FF0000L : 0x00FF0000000000FFL;
			}
		}
		return getResultAsRGB(type, index, result);
	}

	public String getResultsAsString(Object type, int index, Object result)
	throws PluginException {

		String typeStr = type.toString().toLowerCase();

		if (typeStr.equals("accdon")) {

			if (getAtomIndex(index) == -1) {
				return "";
			}
			int accCount = getAcceptorCount(index);
			int donCount = getDonorCount(index);

			if (accCount == 0 && donCount == 0) {
				return "";
			} else if (accCount == 0 || donCount == 0) {
				return accCount == 0 ? DONOR_SIGN : ACCEPTOR_SIGN;
			} else {
				return accCount > donCount ? (ACCEPTOR_SIGN + "|" + DONOR_SIGN) : (DONOR_SIGN + "|" + ACCEPTOR_SIGN);
			}

		} else if (typeStr.equals("acc") && result instanceof Integer) {
			return ((Integer)result).intValue() == 0 ? "" : ACCEPTOR_SIGN;

		} else if (typeStr.equals("don") && result instanceof Integer) {
			return ((Integer)result).intValue() == 0 ? "" : DONOR_SIGN;

		} else {
			return getResultAsString(type, index, result);
		}
	}

	public String getTypeString(Object type) {

		String typestr = type.toString().toLowerCase();

		if (typestr.equals("accsitecount")) {
			return "Acceptor sites";
		} else if (typestr.equals("acceptorcount")) {
			return "Acceptor count";
		} else if (typestr.equals("msacc")) {
			return "Acc";
		} else if (typestr.equals("donsitecount")) {
			return "Donor sites";
		} else if (typestr.equals("donorcount")) {
			return "Donor count";
		} else if (typestr.equals("msdon")) {
			return "Don";
		}
		return "H bond donor/acceptor sites";
	}

	public boolean isNegligibleResult(Object type, int index, Object result)
	throws PluginException {

		String typeStr = type.toString().toLowerCase();

		// Only profile results can be negligible.
		if (!typeStr.startsWith("ms")) {
			return false;
		}

		if (result instanceof double[][]) {

			double[] counts = ((double[][])result)[1];

			for (int i = 0; i < counts.length; i++) {
				// A profile is negligible only if every point is below EPSILON (0.1).
				if (counts[i] >= EPSILON) {
					return false;
				}
			}

		} else {
			throw new PluginException("Result is not a double[][] object: " + result);
		}
		return true;
	}

	public Molecule getResultMolecule()
	throws PluginException {

		List v = new ArrayList();

		Molecule mol = getDisplayMolecule();

		for (int i = 0; i < resultTypes.length; i++) {

			Object type = resultTypes[i];
			int domain = getResultDomain(type);

			// atom domain types are collected for the atom labels
			if (domain == 1) {

				// Per-atom types are merged into one atom-label type.
				v.add(type.toString());

			} else if (!type.toString().toLowerCase().startsWith("ms")) {

				// Per-molecule counts become molecule properties. Profiles are not stored on the
				// molecule.
				Object result = getResult(type, 0);
				mol.setProperty(type.toString(), getResultAsString(type, 0, result));
			}
		}

		// The atom-label type is "acc", "don" or "accdon", for example "accdon" when both were
		// requested.
		String resultsType = "";

		if (v.indexOf("acc") > -1) {
			resultsType = "acc";
		}

		if (v.indexOf("don") > -1) {
			resultsType += "don";
		}

		// Without a per-atom type the atoms get no labels.
		for (int i = mol.getAtomCount() - 1; i >= 0 && resultsType.length() > 0; i--) {

			Object result = getResult(resultsType, i);
			String resultAsString = getResultsAsString(resultsType, i, result);
			long resultAsRGB = getResultsAsRGB(resultsType, i, result);

			String extraLabel = mol.getAtom(i).getExtraLabel();

			if (extraLabel != null && extraLabel.length() > 0) {
				resultAsString = extraLabel + "|" + resultAsString;
				// An existing label is kept in front. Its color stays in the low 32 bits and the
				// new color shifts into the high bits, matching the label order.
				resultAsRGB = mol.getAtom(i).getExtraLabelColor() + (resultAsRGB << 32);
			}
			mol.getAtom(i).setExtraLabel(resultAsString);
			mol.getAtom(i).setExtraLabelColor(resultAsRGB);
		}

		return mol;
	}

}
