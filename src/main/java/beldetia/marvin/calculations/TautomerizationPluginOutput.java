/*
 * Exports tautomerization results. A one-argument getResult asks for the count form when the first
 * configured result type is "count", otherwise the structures form.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class TautomerizationPluginOutput extends MultipleMoleculeOutput {

	@Override
	protected void exportMolecules(MDocSource docSource) throws PluginException {
		((TautomerizationPlugin)getPlugin()).setCleanResultStructures(true);
		
		super.exportMolecules(docSource);
	}
	
	public String getResult(Molecule m) throws PluginException {
		return getResult(m, "count".equalsIgnoreCase((String)plugin.getResultTypes()[0])
						 ? TYPE_COUNT : TYPE_STRUCTURES);
	}
	
}
