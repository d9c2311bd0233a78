/*
 * Exports resonance results with structure cleaning switched on, and formats a molecule's result
 * as a count or as structures.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class ResonancePluginOutput extends MultipleMoleculeOutput {

    protected void exportMolecules(MDocSource mds) throws PluginException{
        ((ResonancePlugin)getPlugin()).setCleanResultStructures(true);
        super.exportMolecules(mds);
    }

    public String getResult(Molecule mol) throws PluginException {
        // Only the first result type is consulted; any value other than "count" selects
        // structures.
        return getResult(mol, "count".equalsIgnoreCase(((String)plugin.getResultTypes()[0])) ? TYPE_COUNT : TYPE_STRUCTURES);
    }

}
