package it.smart21.android.activities;

/**
 * "Add an item" screen of the menus: the first level of the add-content category chooser. It
 * answers RESULT_OK with the "Content" and "ContentId" the wizard returns for the new content.
 */
public class AddItemActivity extends SelectCategoryWizardActivity {

}
