/*
 * Molecule that adds a document link, string properties, format export and S-group access to the
 * CDK container it wraps. Properties live on the container, so copies made by
 * cloneMoleculeWithDocument carry them. The document is linked by MDocument's constructor through
 * setDocument, and getDocument makes one the first time none is linked.
 */
package beldetia.struc;

import beldetia.formats.MolExporter;

import java.io.IOException;
import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.sgroup.Sgroup;

/**
 * A molecule with its properties and document.
 */
public class Molecule extends MoleculeGraph {

	private MDocument document;

	public Molecule() {
		super();
	}

	public Molecule(IAtomContainer ac) {
		super(ac);
	}

	public Molecule cloneMoleculeWithDocument() {
		try {
			// Clones the CDK container; the new MDocument links itself to the copy through
			// setDocument.
			Molecule copy = new Molecule(ac.clone());
			new MDocument(copy);
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The document of this molecule, made on first use. */
	public MDocument getDocument() {
		// The new MDocument's constructor stores itself here, so later calls return that same
		// document.
		return document != null ? document : new MDocument(this);
	}

	void setDocument(MDocument document) {
		this.document = document;
	}

	public void setProperty(String name, String value) {
		ac.setProperty(name, value);
	}

	public String getProperty(String name) {
		Object value = ac.getProperty(name);
		// Values of any type are returned as their toString text.
		return value == null ? null : value.toString();
	}

	public String toFormat(String format) {
		try {
			return MolExporter.exportToFormat(this, format);
		} catch (IOException ex) {
			// A failed export surfaces as an unchecked exception with the same message.
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	private List sgroups() {
		// S-groups are the list CDK keeps in the container's CTAB_SGROUPS property, null when
		// absent.
		return (List)ac.getProperty(CDKConstants.CTAB_SGROUPS);
	}

	public int getSgroupCount() {
		List list = sgroups();
		return list == null ? 0 : list.size();
	}

	public beldetia.struc.Sgroup getSgroup(int i) {
		return new beldetia.struc.Sgroup(ac, (Sgroup)sgroups().get(i));
	}

	/** Drops the S-groups; their atoms stay in the molecule. */
	public void ungroupSgroups() {
		// Removing the property drops every S-group at once; atoms and bonds stay.
		ac.removeProperty(CDKConstants.CTAB_SGROUPS);
	}

	public void ungroupSgroups(int kind) {
		ungroupSgroups();
	}
}
