package it.smart21.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.smart21.android.R;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.model.Category;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Next level of the category chooser of the add-content wizard: lists the "ChildrenCategories"
 * (the first wizard level when the extra is missing). A category with children opens another
 * level, a leaf starts the wizard. When the wizard or a deeper level ends with RESULT_OK, this
 * level closes with the same result and data, so the whole chain unwinds.
 */
public class SelectCategoryWizardActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "SelectCategoryWizardActivity";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_list_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		List<Category> categories = (ArrayList<Category>) getIntent().getSerializableExtra("ChildrenCategories");
		if (categories == null) {
			categories = ((MyApplication) getApplicationContext()).getCategoriesTree().getCategoryWizard(1, null);
		}

		ListView listView = (ListView) findViewById(R.id.lvCategories);
		listView.setAdapter(new CategoriesListAdapter(this, categories, R.layout.category_list_row, "CATEGORY_VISIBILITY_WIZARD"));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A user who is not logged in is sent to the access screen first.
		if (!FUtils.isUserLogged(this)) {
			Intent accessAppActivityIntent = new Intent(this, AccessAppActivity.class);
			startActivity(accessAppActivityIntent);
			return;
		}

		Category categoryWizard = (Category) parent.getAdapter().getItem(position);
		Log.d(TAG, "categoryWizardSelected: " + categoryWizard.getId());

		List<Category> children = ((MyApplication) getApplicationContext()).getCategoriesTree().getCategoryChildren(categoryWizard.getId());
		if (children.size() > 0) {
			Intent intent = new Intent(this, SelectCategoryWizardActivity.class);
			intent.putExtra("ChildrenCategories", new ArrayList<Category>(children));
			startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else {
			// The wizard is started from this activity with request code 50.
			FUtils.startWizard(categoryWizard, this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case FUtils.ADD_A_NEW_ITEM_REQUEST:
				if (resultCode == RESULT_OK) {
					// The data carries the "Content" and "ContentId" of the new content.
					setResult(RESULT_OK, data);
					finish();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
