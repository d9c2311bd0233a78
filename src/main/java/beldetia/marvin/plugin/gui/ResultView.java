/*
 * Result panel that puts a molecule picture and a chart side by side above a read-only monospaced
 * text table, with an optional menu. The setters only keep the parts; build lays out what has been
 * set and must be called after them. Each build removes the earlier layout first, so it can be
 * called again after a change.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Result view: the molecule on top, a chart in the middle, a text table at the bottom.
 */
public class ResultView extends JPanel {

	private Component top;
	private Component chart;
	/**
	 * Made once, so text set before or after build shows in the same area.
	 */
	private final JTextArea bottom = new JTextArea();
	private JMenuBar menuBar;

	public ResultView(String title) {
		super(new BorderLayout());
		setName(title);
		bottom.setEditable(false);
		bottom.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
	}

	public void setTopMolViewer(Molecule mol, String text) {
		top = new MolPanel(mol, text);
	}

	/** A menu to copy the table text. */
	public void setMenu() {
		menuBar = new JMenuBar();
		JMenu edit = new JMenu("Edit");
		JMenuItem copy = new JMenuItem("Copy table");
		// The table text is read when the item is chosen, not when the menu is made.
		copy.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(bottom.getText()), null));
		edit.add(copy);
		menuBar.add(edit);
	}

	public void setChart(MarvinModule module) {
		// The module builds its component at this call, so its settings must be made before
		// setChart.
		chart = (Component)module.modfunc(new Object[] {"getComponent"});
	}

	public void setBottomTextArea(String text) {
		bottom.setText(text);
	}

	/** Lays out the parts that were set. */
	public void build() {
		// Clears the earlier layout so a second build does not add the parts twice.
		removeAll();
		if (menuBar != null) {
			add(menuBar, BorderLayout.NORTH);
		}
		JPanel upper = new JPanel(new BorderLayout());
		if (top != null) {
			upper.add(top, BorderLayout.WEST);
		}
		if (chart != null) {
			upper.add(chart, BorderLayout.CENTER);
		}
		// The split pane puts the molecule and chart above the scrollable table.
		add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, upper, new JScrollPane(bottom)), BorderLayout.CENTER);
	}
}
