package beldetia.calculations.clean;

import beldetia.struc.MoleculeGraph;

import javax.vecmath.Point2d;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * 2D cleaning that keeps the coordinates of fixed atoms.
 */
public class Cleaner {

	/**
	 * Lays the molecule out anew, moves the new layout onto the old coordinates of the fixed
	 * atoms (best rotation, reflection and shift), then puts the fixed atoms back where they were.
	 */
	public static void partialClean(MoleculeGraph mol, int dim, int[] fixed, String opts) {
		// Old points are copied so that the new layout cannot change them. Atoms without 2D
		// coordinates stay null; they are neither fitted nor restored.
		IAtomContainer ac = mol.getContainer();
		int n = ac.getAtomCount();
		Point2d[] old = new Point2d[n];
		for (int i = 0; i < n; i++) {
			old[i] = ac.getAtom(i).getPoint2d() == null ? null : new Point2d(ac.getAtom(i).getPoint2d());
		}
		mol.clean(2, opts);
		if (fixed == null || fixed.length == 0) {
			return;
		}
		double ox = 0, oy = 0, nx = 0, ny = 0;
		int m = 0;
		for (int k = 0; k < fixed.length; k++) {
			int i = fixed[k];
			// Out-of-range indices and atoms that had no old point are skipped. They do not steer
			// the fit and are not put back.
			if (i < 0 || i >= n || old[i] == null) {
				continue;
			}
			ox += old[i].x; oy += old[i].y;
			nx += ac.getAtom(i).getPoint2d().x; ny += ac.getAtom(i).getPoint2d().y;
			m++;
		}
		if (m == 0) {
			return;
		}
		// Centroids of the fixed atoms: (ox, oy) before cleaning and (nx, ny) after.
		ox /= m; oy /= m; nx /= m; ny /= m;
		// Best rotation of the new points onto the old ones, with and without reflection.
		double[] best = null;
		for (int flip = 1; flip >= -1; flip -= 2) {
			double sxx = 0, sxy = 0;
			for (int k = 0; k < fixed.length; k++) {
				int i = fixed[k];
				if (i < 0 || i >= n || old[i] == null) {
					continue;
				}
				double px = ac.getAtom(i).getPoint2d().x - nx, py = flip * (ac.getAtom(i).getPoint2d().y - ny);
				double qx = old[i].x - ox, qy = old[i].y - oy;
				// sxx sums dot products and sxy sums cross products. atan2 of the two gives the
				// rotation that best matches the new points to the old ones. With one fixed atom
				// both sums are 0, so the angle is 0 and the layout is only shifted.
				sxx += px * qx + py * qy;
				sxy += px * qy - py * qx;
			}
			double angle = Math.atan2(sxy, sxx);
			double score = Math.hypot(sxx, sxy);
			// Strict > means that on a tie the unreflected fit, tried first, is kept.
			if (best == null || score > best[0]) {
				best = new double[]{score, angle, flip};
			}
		}
		double cos = Math.cos(best[1]), sin = Math.sin(best[1]);
		for (int i = 0; i < n; i++) {
			Point2d p = ac.getAtom(i).getPoint2d();
			double px = p.x - nx, py = best[2] * (p.y - ny);
			ac.getAtom(i).setPoint2d(new Point2d(ox + cos * px - sin * py, oy + sin * px + cos * py));
		}
		// The fit matches the fixed atoms only on average, so each is set back exactly.
		for (int k = 0; k < fixed.length; k++) {
			int i = fixed[k];
			if (i >= 0 && i < n && old[i] != null) {
				ac.getAtom(i).setPoint2d(old[i]);
			}
		}
	}
}
