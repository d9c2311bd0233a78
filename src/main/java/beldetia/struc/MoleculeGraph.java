package beldetia.struc;

import beldetia.calculations.clean.Cleaner;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.AtomContainer;

/**
 * Molecular graph over a CDK atom container.
 */
public class MoleculeGraph {

	protected IAtomContainer ac;

	public MoleculeGraph() {
		// An empty container.
		this(new AtomContainer());
	}

	public MoleculeGraph(IAtomContainer ac) {
		this.ac = ac;
	}

	/** The CDK container this graph wraps. */
	public IAtomContainer getContainer() {
		return ac;
	}

	public int getAtomCount() {
		return ac.getAtomCount();
	}

	public MolAtom getAtom(int i) {
		return new MolAtom(ac, ac.getAtom(i));
	}

	public MolAtom[] getAtomArray() {
		MolAtom[] atoms = new MolAtom[ac.getAtomCount()];
		for (int i = 0; i < atoms.length; i++) {
			atoms[i] = getAtom(i);
		}
		return atoms;
	}

	/** Index of the atom, negative when it is not in this graph. */
	public int indexOf(MolAtom atom) {
		return ac.indexOf(atom.atom);
	}

	/**
	 * Neighbour table: row i lists the neighbours of atom i, then one fresh index at or above
	 * the atom count for each implicit hydrogen of atom i.
	 */
	public int[][] createCHtab() {
		int n = ac.getAtomCount();
		int[][] tab = new int[n][];
		// Hydrogen indices continue across rows, so each implicit hydrogen gets an index used
		// nowhere else. Example: ethanol C-C-O with 3, 2 and 1 implicit H gives {1,3,4,5},
		// {0,2,6,7}, {1,8}.
		int next = n;
		for (int i = 0; i < n; i++) {
			IAtom a = ac.getAtom(i);
			java.util.List nbs = ac.getConnectedAtomsList(a);
			Integer h = a.getImplicitHydrogenCount();
			// A null implicit count is read as 0.
			int hc = h == null ? 0 : h.intValue();
			tab[i] = new int[nbs.size() + hc];
			for (int j = 0; j < nbs.size(); j++) {
				tab[i][j] = ac.indexOf((IAtom)nbs.get(j));
			}
			for (int j = 0; j < hc; j++) {
				tab[i][nbs.size() + j] = next++;
			}
		}
		return tab;
	}

	public int getExplicitHcount() {
		int count = 0;
		for (int i = 0; i < ac.getAtomCount(); i++) {
			// Only hydrogen atoms in the graph are counted, not implicit hydrogens.
			if (getAtom(i).getAtno() == 1) {
				count++;
			}
		}
		return count;
	}

	public int getFragCount() {
		// The graph is partitioned again on each call. An empty graph gives 0.
		return ConnectivityChecker.partitionIntoMolecules(ac).getAtomContainerCount();
	}

	/** The kind selector has only one value, so it does not change the result. */
	public int getFragCount(int kind) {
		return getFragCount();
	}

	/** The fragments as new graphs of the given class; they share the atoms of this graph. */
	public MoleculeGraph[] findFrags(Class cls) {
		IAtomContainerSet set = ConnectivityChecker.partitionIntoMolecules(ac);
		MoleculeGraph[] frags = new MoleculeGraph[set.getAtomContainerCount()];
		for (int i = 0; i < frags.length; i++) {
			try {
				// cls needs a public constructor taking an IAtomContainer, or the call throws
				// IllegalArgumentException.
				frags[i] = (MoleculeGraph)cls.getConstructor(new Class[]{IAtomContainer.class})
						.newInstance(new Object[]{set.getAtomContainer(i)});
			} catch (ReflectiveOperationException ex) {
				throw new IllegalArgumentException("Cannot create fragment of " + cls.getName(), ex);
			}
		}
		return frags;
	}

	public MoleculeGraph[] findFrags(Class cls, int kind) {
		return findFrags(cls);
	}

	public void fuse(MoleculeGraph graph) {
		ac.add(graph.ac);
	}

	public void clear() {
		ac.removeAllElements();
	}

	public void removeAll() {
		ac.removeAllElements();
	}

	/** 3 for 3D coordinates, 2 for 2D, 0 without coordinates. */
	public int getDim() {
		if (ac.getAtomCount() == 0) {
			// An empty graph has no coordinates.
			return 0;
		}
		boolean all2d = true;
		boolean all3d = true;
		for (int i = 0; i < ac.getAtomCount(); i++) {
			IAtom a = ac.getAtom(i);
			all2d &= a.getPoint2d() != null;
			all3d &= a.getPoint3d() != null;
		}
		// 3D wins when every atom has both kinds of point. One atom without a 2D point gives 0,
		// even if all others have one.
		return all3d ? 3 : all2d ? 2 : 0;
	}

	/** Daylight aromaticity; aromatic bonds then have type 4. */
	public void aromatize(int type) {
		try {
			for (IAtom a : ac.atoms()) {
				// Null hydrogen counts are set to 0 so the electron donation model has a count to
				// read. This changes the atoms of this graph.
				if (a.getImplicitHydrogenCount() == null) {
					a.setImplicitHydrogenCount(0);
				}
			}
			// All cycles are tried first, with relevant cycles as the fallback when the first
			// fails.
			new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.relevant())).apply(ac);
		} catch (CDKException ex) {
			throw new IllegalStateException("Aromaticity perception failed: " + ex.getMessage(), ex);
		}
	}

	/** Kekulé form: bond orders assigned where unset, aromatic flags cleared. */
	public void dearomatize() {
		for (IBond b : ac.bonds()) {
			// Kekulization runs once for the whole graph, and only when some bond lacks an order.
			if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
				try {
					Kekulization.kekulize(ac);
				} catch (CDKException ex) {
					// If kekulization fails, the method returns before the aromatic flags are
					// cleared.
					return;
				}
				break;
			}
		}
		for (IAtom a : ac.atoms()) {
			a.setIsAromatic(false);
		}
		for (IBond b : ac.bonds()) {
			b.setIsAromatic(false);
		}
	}

	/** New 2D layout. */
	public void clean(int dim, String opts) {
		try {
			StructureDiagramGenerator sdg = new StructureDiagramGenerator();
			// Existing coordinates are replaced by a new 2D layout.
			sdg.generateCoordinates(ac);
		} catch (CDKException ex) {
			throw new IllegalStateException("Layout failed: " + ex.getMessage(), ex);
		}
	}

	public void partialClean(int dim, int[] fixed, String opts) {
		Cleaner.partialClean(this, dim, fixed, opts);
	}
}
