/*
 * Shows resonance results with result structures set to be cleaned before storing, and supplies a
 * dialog progress monitor that appears after very short delays.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;

public class ResonancePluginDisplay extends MultipleMoleculeDisplay {

    public void store() throws PluginException{
        ((ResonancePlugin)getPlugin()).setCleanResultStructures(true);
        super.store();
    }

    public MProgressMonitor getProgressMonitor(Component parent) { 
        MDialogProgressMonitor pm =
            new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
