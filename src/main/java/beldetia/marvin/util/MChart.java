/*
 * Line chart module driven by named calls: setters keep the colours, title, labels, values, range
 * and marker flag, and "getComponent" builds a new JFreeChart panel from them. The chart reads the
 * settings only then, so they must all be set first. Each row of sample values is one series
 * plotted over the sample labels, with "pH" on the category axis.
 */
package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Component;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Line chart module: one series per row of sample values over the sample labels.
 */
public class MChart extends MarvinModule {

	private Color[] colors;
	private String title = "";
	private String[] sampleLabels = new String[0];
	private double[][] sampleValues = new double[0][];
	private double[] range;
	private String[] legendLabels;
	private boolean highlight;

	public Object modfunc(Object[] args) {
		// The function name is the first element and the value the second; a wrong type for either
		// throws a ClassCastException.
		String name = (String)args[0];
		if ("setSeriesColors".equals(name)) {
			colors = (Color[])args[1];
		} else if ("setTitle".equals(name)) {
			title = (String)args[1];
		} else if ("setSampleLabels".equals(name)) {
			sampleLabels = (String[])args[1];
		} else if ("setSampleValues".equals(name)) {
			sampleValues = (double[][])args[1];
		} else if ("setRange".equals(name)) {
			range = (double[])args[1];
		} else if ("setLegendLabels".equals(name)) {
			legendLabels = (String[])args[1];
		} else if ("setSampleHighlightOn".equals(name)) {
			highlight = ((Boolean)args[1]).booleanValue();
		} else if ("getComponent".equals(name)) {
			return new ChartPanel(createChart());
		} else {
			// Unknown names throw rather than being ignored.
			throw new IllegalArgumentException("Unknown chart function: " + name);
		}
		return null;
	}

	JFreeChart createChart() {
		DefaultCategoryDataset data = new DefaultCategoryDataset();
		for (int s = 0; sampleValues != null && s < sampleValues.length; s++) {
			// Series without a legend label are named by their 1-based row number, so row 0
			// becomes "1".
			String series = legendLabels != null && s < legendLabels.length ? legendLabels[s] : String.valueOf(s + 1);
			for (int i = 0; i < sampleValues[s].length; i++) {
				// Value i is placed at sample label i, so sampleLabels must be at least as long as
				// every row.
				data.addValue(sampleValues[s][i], series, sampleLabels[i]);
			}
		}
		// The legend is shown only when legend labels were set.
		JFreeChart chart = ChartFactory.createLineChart(title, "pH", null, data, PlotOrientation.VERTICAL,
				legendLabels != null, true, false);
		CategoryPlot plot = chart.getCategoryPlot();
		LineAndShapeRenderer renderer = (LineAndShapeRenderer)plot.getRenderer();
		// Point markers are drawn only with the highlight flag on.
		renderer.setDefaultShapesVisible(highlight);
		for (int s = 0; colors != null && s < colors.length; s++) {
			renderer.setSeriesPaint(s, colors[s]);
		}
		// an infinite bound is left to the automatic range
		if (range != null && !Double.isInfinite(range[0]) && !Double.isInfinite(range[1])) {
			// Both bounds finite fix the axis; a finite lower bound alone sets only the lower end.
			plot.getRangeAxis().setRange(range[0], range[1]);
		} else if (range != null && !Double.isInfinite(range[0])) {
			plot.getRangeAxis().setLowerBound(range[0]);
		}
		return chart;
	}
}
