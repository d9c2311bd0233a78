/*
 * Reads molecules from a command-line argument: anything that is not an existing regular file is
 * parsed as one SMILES string. A file is read whole as UTF-8 and its kind is guessed from its
 * content: MDL markers mean mol/SDF records, PDB record names mean a PDB structure, and anything
 * else means one SMILES string per non-blank line. Every parse failure surfaces as an IOException.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.PDBReader;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.ChemFile;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

/**
 * Reads molecules from a SMILES string or from a file of SMILES lines, MDL mol/SDF or PDB.
 */
public class MolImporter {

	/** Molecule property set on PDB input. */
	public static final String PDB_PROPERTY = "beldetia.pdb";

	/** The molecules of a file, or of the argument itself as a SMILES string. */
	public static List importMols(String arg) throws IOException {
		File file = new File(arg);
		// A mistyped path falls through here as well and then fails as SMILES.
		if (!file.isFile()) {
			List mols = new ArrayList();
			mols.add(parseSmiles(arg));
			return mols;
		}
		return importMols(new String(Files.readAllBytes(file.toPath()), "UTF-8"), true);
	}

	private static List importMols(String content, boolean fromFile) throws IOException {
		List mols = new ArrayList();
		// MDL markers are checked before PDB markers, so a text holding both is read as SDF.
		if (content.contains("M  END") || content.contains("V2000") || content.contains("V3000")) {
			IteratingSDFReader reader = new IteratingSDFReader(new StringReader(content), SilentChemObjectBuilder.getInstance());
			while (reader.hasNext()) {
				// One Molecule per record of the file.
				mols.add(new Molecule(reader.next()));
			}
			reader.close();
		} else if (content.startsWith("HEADER") || content.contains("\nATOM  ") || content.startsWith("ATOM  ")
				|| content.contains("\nHETATM")) {
			mols.add(readPdb(content));
		} else {
			// Splits on LF or CRLF; lines are trimmed and blank ones are skipped.
			String[] lines = content.split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.length() > 0) {
					mols.add(parseSmiles(line));
				}
			}
		}
		return mols;
	}

	private static Molecule readPdb(String content) throws IOException {
		try {
			PDBReader reader = new PDBReader(new StringReader(content));
			// bonds from atom distances where the file gives none
			reader.getSetting("UseRebondTool").setSetting("true");
			ChemFile file = reader.read(new ChemFile());
			reader.close();
			// Only the first container of the PDB file is used.
			IAtomContainer ac = (IAtomContainer)ChemFileManipulator.getAllAtomContainers(file).get(0);
			for (IAtom a : ac.atoms()) {
				// Atoms left without an implicit hydrogen count get 0, so code reading H counts
				// later gets a number.
				if (a.getImplicitHydrogenCount() == null) {
					a.setImplicitHydrogenCount(0);
				}
			}
			Molecule mol = new Molecule(ac);
			mol.setProperty(PDB_PROPERTY, "true");
			return mol;
		} catch (CDKException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	public static Molecule parseSmiles(String smiles) throws IOException {
		try {
			SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
			return new Molecule(parser.parseSmiles(smiles));
		} catch (CDKException ex) {
			throw new IOException("Cannot read molecule: " + smiles + " (" + ex.getMessage() + ")", ex);
		}
	}
}
