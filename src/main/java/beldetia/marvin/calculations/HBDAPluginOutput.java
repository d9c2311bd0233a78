package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Outputter for H bond donor/acceptor calculation.
 * It is intended to be used only internally by cxcalc.
 */
public class HBDAPluginOutput extends CalculatorPluginOutput {

	public String getHeader() {

		Object[] types = plugin.getResultTypes();

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < types.length; i++) {

			if (i > 0) {
				buf.append(separator);
			}

			String typestr = types[i].toString().toLowerCase();

			if (typestr.startsWith("ms")) {

				// The header is rebuilt from the parameters as the plugin reads them: a reversed range
				// is swapped and a negative step taken as its absolute value. With a single pH the
				// step is taken as 1 and the count as 0, giving exactly one column.
				double singlePH = params.containsKey("pH") ? Double.parseDouble(params.getProperty("pH")) : Double.NaN;
				boolean isSinglepHSet = !Double.isNaN(singlePH);
				double step = isSinglepHSet ? 1 : Math.abs(Double.parseDouble(params.getProperty("step")));
				double lower = isSinglepHSet ? singlePH : Double.parseDouble(params.getProperty("lower"));
				double upper = isSinglepHSet ? singlePH : Double.parseDouble(params.getProperty("upper"));
				double pHlower = Math.min(lower, upper);
				// For example, 0 to 14 by 0.5 gives round(28) = 28, and the loop below runs from 0
				// to 28 inclusive, giving 29 columns. This matches the 29 points computed in run.
				int pHcount = (int)Math.round((Math.max(lower, upper) - pHlower) / step);
				double pH = pHlower;

				for (int j = 0; j <= pHcount; j++) {

					if (j > 0) {
						buf.append(separator);
					}
					buf.append("pH=" + plugin.format(pH));
					pH += step;
				}

			} else {
				buf.append(typestr);
			}
		}
		return new String(buf);
	}

	public String getResult(Molecule mol)
	throws PluginException {

		Object[] types = plugin.getResultTypes();

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < types.length; i++) {
			if (i > 0) {
				buf.append(separator);
			}
			Object type = types[i];

			if (type.toString().toLowerCase().startsWith("ms")) {
				// Each profile type expands into one column per pH point, in the same order as the
				// header.
				double[][] resultArray = (double[][])plugin.getResult(type, 0);
				double[] counts = resultArray[1];
				for (int j = 0; j < counts.length; j++) {
					if (j > 0) {
						buf.append(separator);
					}
					buf.append(plugin.format(counts[j]));
				}
			} else {
				buf.append(getResults(type));
			}
		}

		return new String(buf);
	}

}
