/*
 * Three parameterless callbacks that a caller implements to handle the photo choose, take and
 * delete actions.
 */
package it.smart21.android.model;

public interface ChangeUserProfileImageDialogDelegate {
	public void choosePhoto();
	public void takePhoto();
	public void deletePhoto();
}
