/*
 * Turns the CDK container of a molecule into text, and only for format names starting with
 * "smiles". If any bond carries the single-or-double property, the whole molecule is written as
 * SMARTS from a query built by toQuery; otherwise it is written as isomeric SMILES, using aromatic
 * symbols when at least one bond is aromatic.
 */
package beldetia.formats;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Writes molecules as SMILES; a molecule with "single or double" bonds is written as SMARTS.
 */
public class MolExporter {

	public static String exportToFormat(Molecule mol, String format) throws IOException {
		// Case-insensitive prefix test, so "smiles" and "SMILES" both pass, as does any name that
		// continues after the prefix.
		if (!format.toLowerCase().startsWith("smiles")) {
			throw new IOException("Unsupported format: " + format);
		}
		IAtomContainer ac = mol.getContainer();
		boolean aromatic = false;
		for (IBond b : ac.bonds()) {
			if (b.getProperty(MolBond.SINGLE_OR_DOUBLE_PROPERTY) != null) {
				// Returns on the first marked bond, before the aromatic scan ends; the SMARTS path
				// does not need that flag.
				return Smarts.generate(toQuery(ac));
			}
			aromatic |= b.isAromatic();
		}
		try {
			int flavor = SmiFlavor.Isomeric | (aromatic ? SmiFlavor.UseAromaticSymbols : 0);
			return new SmilesGenerator(flavor).create(ac);
		} catch (CDKException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/** Query with element, charge and H count per atom; marked bonds match single or double. */
	private static QueryAtomContainer toQuery(IAtomContainer ac) {
		QueryAtomContainer query = new QueryAtomContainer(ac.getBuilder());
		// Source atom to query atom, so that each bond can be rebuilt between the matching query
		// atoms.
		java.util.Map map = new java.util.HashMap();
		for (IAtom a : ac.atoms()) {
			// An atom without an atomic number becomes element 0.
			Expr expr = new Expr(Expr.Type.ELEMENT, a.getAtomicNumber() == null ? 0 : a.getAtomicNumber());
			int charge = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
			if (charge != 0) {
				expr.and(new Expr(Expr.Type.FORMAL_CHARGE, charge));
			}
			// Charge and H count are constrained only when non-zero; an atom with no H or no
			// charge leaves that property open in the query.
			if (a.getImplicitHydrogenCount() != null && a.getImplicitHydrogenCount() > 0) {
				expr.and(new Expr(Expr.Type.IMPL_H_COUNT, a.getImplicitHydrogenCount()));
			}
			QueryAtom qa = new QueryAtom(expr);
			map.put(a, qa);
			query.addAtom(qa);
		}
		for (IBond b : ac.bonds()) {
			Expr expr;
			if (b.getProperty(MolBond.SINGLE_OR_DOUBLE_PROPERTY) != null) {
				expr = new Expr(Expr.Type.SINGLE_OR_DOUBLE);
			} else if (b.isAromatic()) {
				expr = new Expr(Expr.Type.IS_AROMATIC);
			} else {
				// Any other bond must match its exact numeric order as a non-aromatic bond.
				expr = new Expr(Expr.Type.ALIPHATIC_ORDER, b.getOrder().numeric());
			}
			query.addBond(new QueryBond((IAtom)map.get(b.getBegin()), (IAtom)map.get(b.getEnd()), expr));
		}
		return query;
	}
}
