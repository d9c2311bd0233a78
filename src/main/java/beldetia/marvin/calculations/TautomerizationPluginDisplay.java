/*
 * Shows tautomerization results as multiple molecules, using the plugin's mode-based title (for
 * example "Major tautomer") for the display and its progress dialog. The dialog is set to decide
 * and pop up after 5 milliseconds.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;
import java.util.Properties;

public class TautomerizationPluginDisplay extends MultipleMoleculeDisplay {
	
	@Override
	public void setParameters(Properties p) {
		super.setParameters(p);
		
		((TautomerizationPlugin)getPlugin()).setCleanResultStructures(true);
	}
	
	@Override
	public MProgressMonitor getProgressMonitor(Component parentComp){
		MDialogProgressMonitor mpm = new MDialogProgressMonitor(parentComp, getTitle());
		mpm.setMillisToDecideToPopup(5);
		mpm.setMillisToPopup(5);
		return mpm;
	}
	
	@Override
	public String getTitle(){
		return (((TautomerizationPlugin)getPlugin()).getTitle());
	}
	
}
