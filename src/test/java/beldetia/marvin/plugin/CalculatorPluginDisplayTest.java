/*
 * Checks that getTableText adds one row per pH label, where each inner array of values is a
 * column: row 7 takes values[0][0]=1 for Don and values[1][0]=2 for Acc.
 */
package beldetia.marvin.plugin;

import static org.junit.Assert.assertEquals;

import beldetia.marvin.calculations.HBDAPlugin;

import java.util.Properties;

import org.junit.Test;

public class CalculatorPluginDisplayTest {

	@Test
	public void tableTextHasOneRowPerLabel() throws Exception {
		CalculatorPluginDisplay display = new CalculatorPluginDisplay();
		HBDAPlugin plugin = new HBDAPlugin();
		plugin.setParameters(new Properties());
		display.setPlugin(plugin);
		double[][] values = {{1, 0.5}, {2, 2.25}};
		assertEquals("| pH| Don| Acc\n| 7| 1| 2\n| 8| 0.5| 2.25",
				display.getTableText("| pH| Don| Acc", display.getLabels(new double[]{7, 8}), values));
	}
}
