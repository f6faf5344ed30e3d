/*
 * Declares three no-argument callbacks, one each for ok, cancel and neutral.
 */
package it.smart21.android.model;

public interface CustomNewDialogDelegate {
	
	public void dialogOk();
	
	public void dialogCancel();
	
	public void dialogNeutral();		
	
}
