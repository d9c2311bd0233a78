/*
 * Shows one molecule as a CDK depiction in a white panel, with its caption under it. The picture
 * is made from a copy, so the labels, colours and any new layout never reach the caller's
 * molecule. Atoms with an extra label get it as an annotation, drawn in blue, and a highlight in
 * the colour taken from the label colour.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;

/**
 * A panel showing one molecule, its atom labels and a caption.
 */
public class MolPanel extends JPanel {

	/**
	 * Pixel size of every depiction, width 300 and height 240.
	 */
	private static final Dimension SIZE = new Dimension(300, 240);

	public MolPanel(Molecule mol, String caption) {
		super(new BorderLayout());
		setBackground(Color.white);
		// The picture is made once here, so later changes to the molecule do not show.
		add(new JLabel(new ImageIcon(depict(mol))), BorderLayout.CENTER);
		if (caption != null && caption.length() > 0) {
			// The label shows HTML, so each newline in the caption becomes a line break.
			add(new JLabel("<html>" + caption.replace("\n", "<br>") + "</html>", SwingConstants.CENTER), BorderLayout.SOUTH);
		}
	}

	/** The picture of the molecule, atom extra labels as annotations, labelled atoms in the first label's colour. */
	private static Image depict(Molecule mol) {
		// Works on a copy because the loop below sets properties on its atoms and clean may
		// replace coordinates.
		Molecule copy = mol.cloneMoleculeWithDocument();
		// The depiction needs coordinates; a molecule without 2D or 3D coordinates for all atoms
		// gets a new 2D layout.
		if (copy.getDim() == 0) {
			copy.clean(2, null);
		}
		IAtomContainer ac = copy.getContainer();
		// Index i names the same atom in the copy and in its container, since getAtom(i) wraps the
		// container's atom i.
		for (int i = 0; i < copy.getAtomCount(); i++) {
			MolAtom atom = copy.getAtom(i);
			String label = atom.getExtraLabel();
			if (label != null && label.length() > 0) {
				ac.getAtom(i).setProperty(StandardGenerator.ANNOTATION_LABEL, label);
				// The cast keeps the low 32 bits, the first label's colour; Color(int) reads only
				// the RGB part, so 0xFF0000 gives an opaque red.
				ac.getAtom(i).setProperty(StandardGenerator.HIGHLIGHT_COLOR, new Color((int)atom.getExtraLabelColor()));
			}
		}
		try {
			return new DepictionGenerator().withSize(SIZE.width, SIZE.height).withAnnotationColor(Color.blue)
					.withAnnotationScale(0.7).depict(ac).toImg();
		} catch (CDKException ex) {
			// A layout failure becomes an unchecked exception, which escapes the constructor.
			throw new IllegalStateException("Cannot depict molecule: " + ex.getMessage(), ex);
		}
	}
}
