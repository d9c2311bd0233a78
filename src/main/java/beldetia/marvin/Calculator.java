/*
 * Command-line entry point: main passes the arguments to run and exits with its status. run picks
 * the plugin by name from PLUGINS, builds parameters from that plugin's defaults and then the
 * name=value arguments, imports every other argument as molecules, and creates the plugin by
 * reflection. In text mode the class named plugin + "Output" formats one line per molecule; with
 * -g the class plugin + "Display" shows Swing windows. Exit codes are 0 for success, 1 for a
 * failure while reading or calculating and 2 for a usage error.
 */
package beldetia.marvin;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MultipleMoleculeOutput;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Command-line calculator:
 * <code>[-g] PLUGIN [name=value ...] MOLECULE...</code>, where a molecule is a SMILES string or a
 * file. With -g the plugin's result window is shown instead of the text output.
 */
public class Calculator {

	/** Plugin name, class, default parameters. */
	private static final String[][] PLUGINS = {
		{"hbda", "beldetia.marvin.calculations.HBDAPlugin", "lower=0", "upper=14", "step=0.5", "precision=2"},
		{"resonance", "beldetia.marvin.calculations.ResonancePlugin"},
		{"tautomers", "beldetia.marvin.calculations.TautomerizationPlugin"},
	};

	private static final String USAGE = "Usage: java -jar calculator.jar [-g] hbda|resonance|tautomers [name=value ...] MOLECULE...";

	public static void main(String[] args) {
		int status = run(args, System.out, System.err);
		// A successful GUI run does not exit, so its windows stay open; every other outcome exits
		// with the status.
		if (status != 0 || args.length == 0 || !"-g".equals(args[0])) {
			System.exit(status);
		}
	}

	/** Runs the calculator; returns the exit code. */
	static int run(String[] args, PrintStream out, PrintStream err) {
		// -g is recognized only as the first argument.
		int first = args.length > 0 && "-g".equals(args[0]) ? 1 : 0;
		boolean gui = first == 1;
		String[] plugin = null;
		// Case-insensitive match of the argument after the optional -g.
		for (int i = 0; first < args.length && i < PLUGINS.length; i++) {
			if (PLUGINS[i][0].equalsIgnoreCase(args[first])) {
				plugin = PLUGINS[i];
			}
		}
		if (plugin == null) {
			// No plugin argument prints the usage and an unknown one prints its name; both return
			// 2.
			err.println(first < args.length ? "Unknown plugin: " + args[first] : USAGE);
			return 2;
		}
		Properties params = new Properties();
		// Defaults start at index 2 of the table row; command-line values are set afterwards and
		// so replace them, e.g. "lower=2" overrides hbda's "lower=0".
		for (int i = 2; i < plugin.length; i++) {
			putParameter(params, plugin[i]);
		}
		List molecules = new ArrayList();
		try {
			for (int i = first + 1; i < args.length; i++) {
				// A lowercase letter, then letters, then '=' marks a parameter, so "pH=7.4" is a
				// parameter while "C=CC" is read as a molecule.
				if (args[i].matches("[a-z][A-Za-z]*=.*")) {
					putParameter(params, args[i]);
				} else {
					// The first argument that cannot be read stops the run with status 1.
					molecules.addAll(MolImporter.importMols(args[i]));
				}
			}
		} catch (IOException ex) {
			err.println(ex.getMessage());
			return 1;
		}
		if (molecules.isEmpty()) {
			err.println(USAGE);
			return 2;
		}
		try {
			CalculatorPlugin calculator = (CalculatorPlugin)create(plugin[1]);
			calculator.setParameters(params);
			if (gui) {
				return show(plugin[1], calculator, params, molecules);
			}
			// The text formatter class is the plugin class name with "Output" appended.
			CalculatorPluginOutput output = (CalculatorPluginOutput)create(plugin[1] + "Output");
			output.setPlugin(calculator);
			output.setParameters(params);
			return print(calculator, output, molecules, out, err);
		} catch (PluginException ex) {
			err.println(ex.getMessage());
			return 1;
		}
	}

	private static void putParameter(Properties params, String arg) {
		int eq = arg.indexOf('=');
		params.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
	}

	private static Object create(String className) throws PluginException {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new PluginException(ex);
		}
	}

	/** The header once, then one line per molecule, or the structures of each. */
	private static int print(CalculatorPlugin plugin, CalculatorPluginOutput output, List molecules,
			PrintStream out, PrintStream err) throws PluginException {
		// Structure output prints each result on its own, with no header or id column.
		boolean structures = output instanceof MultipleMoleculeOutput;
		int status = 0;
		boolean header = false;
		for (int i = 0; i < molecules.size(); i++) {
			Molecule mol = (Molecule)molecules.get(i);
			plugin.setMolecule(mol);
			boolean ok = plugin.run();
			printMessage(err, plugin.getWarningMessage());
			printMessage(err, plugin.getRemark());
			// A failed molecule sets status 1 and the loop continues; its warnings and remarks are
			// still printed.
			if (!ok) {
				printMessage(err, plugin.getErrorMessage());
				status = 1;
				continue;
			}
			if (structures) {
				out.println(output.getResult(mol));
			} else {
				// The header is printed once, before the first successful molecule's line.
				if (!header) {
					out.println("id\t" + output.getHeader());
					header = true;
				}
				// Ids are 1-based positions in the input list, so a failed molecule leaves a gap.
				out.println((i + 1) + "\t" + output.getResult(mol));
			}
		}
		return status;
	}

	private static void printMessage(PrintStream err, String message) {
		if (message != null && message.length() > 0) {
			err.println(message);
		}
	}

	/** Shows the result windows: one for all molecules, or one per molecule. */
	private static int show(String pluginClass, CalculatorPlugin plugin, Properties params, List molecules) {
		try {
			CalculatorPluginDisplay display = null;
			for (int i = 0; i < molecules.size(); i++) {
				// A display is created lazily; a single-molecule display is shown and dropped
				// after each molecule, while a multiple display keeps collecting until the end.
				if (display == null) {
					display = (CalculatorPluginDisplay)create(pluginClass + "Display");
					display.setPlugin(plugin);
					display.setParameters(params);
				}
				plugin.setProgressMonitor(display.getProgressMonitor(null));
				plugin.setMolecule((Molecule)molecules.get(i));
				// The first failing molecule ends the run with an error dialog; windows already
				// shown stay open.
				if (!plugin.run()) {
					throw new PluginException(plugin.getErrorMessage());
				}
				display.store();
				if (!display.isMultipleDisplay()) {
					showWindow(display.getTitle(), display.getResultComponent());
					display = null;
				}
			}
			if (display != null) {
				showWindow(display.getTitle(), display.getResultComponent());
			}
			return 0;
		} catch (PluginException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Calculator", JOptionPane.ERROR_MESSAGE);
			return 1;
		}
	}

	private static void showWindow(String title, Component content) {
		// A display with no results gives a null component and no window.
		if (content == null) {
			return;
		}
		JFrame frame = new JFrame(title);
		// Closing one window disposes only that window.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(content);
		frame.pack();
		frame.setVisible(true);
	}
}
