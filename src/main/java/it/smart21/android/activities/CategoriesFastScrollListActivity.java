/*
 * Walks a category tree one level per screen, asking the service for the children of each tapped
 * category. onItemClick stores the tapped category in categorySelected and starts a CategoryDAO.
 * categoriesLoaded then reads that field to decide what opens next: another instance of this
 * screen with the children, or a ContentsListActivity for the category itself, paged from page 0.
 * The loader is cancelled in onStop.
 */
package it.smart21.android.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.CategoriesLoaderDelegate;
import it.smart21.android.model.Category;
import it.smart21.android.model.CategoryDAO;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fast-scroll list of the categories given by "ChildrenCategories". Tapping one loads its children
 * through CategoryDAO: with children another level opens, without them the contents of the
 * category.
 */
public class CategoriesFastScrollListActivity extends AppCompatActivity implements CategoriesLoaderDelegate, AdapterView.OnItemClickListener {
	private static final String TAG = "CategoriesFastScrollListActivity";

	/**
	 * Holds only the latest request. A second tap before the first answer replaces it, and
	 * categorySelected then refers to the second category.
	 */
	private CategoryDAO loader = null;
	private Category categorySelected = null;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_list_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A missing extra gives an empty list, so the adapter never gets a null source.
		ArrayList<Category> childrenCategories = (ArrayList<Category>) getIntent().getSerializableExtra("ChildrenCategories");
		if (childrenCategories == null) {
			childrenCategories = new ArrayList<Category>();
		}

		ListView listView = (ListView) findViewById(R.id.lvCategories);
		listView.setFastScrollEnabled(true);
		listView.setAdapter(new CategoriesListAdapter(this, childrenCategories, R.layout.category_list_row, "CATEGORY_VISIBILITY_SEARCH"));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Read from the adapter, so the position maps to the category shown in that row.
		categorySelected = (Category) parent.getAdapter().getItem(position);
		Log.d(TAG, "Category Id = " + categorySelected.getId());

		// The answer arrives in categoriesLoaded.
		loader = new CategoryDAO(this, this);
		loader.getLevelList(categorySelected.getId(), "label");
	}

	@Override
	public void categoriesLoaded(List<Category> categories, String error_message) {
		Log.d(TAG, "categoriesLoaded");

		// An error wins over any list that came with it: only the message is shown and no screen
		// opens.
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else if (categories != null && categories.size() > 0) {
			Intent intent = new Intent(this, CategoriesFastScrollListActivity.class);
			intent.putExtra("ChildrenCategories", new ArrayList<Category>(categories));
			startActivity(intent);
		} else {
			// Paging starts at page 0, with the page size taken from the integer resources.
			int startPage = 0;
			int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
			User userAsking = FUtils.getUserLogged(this);
			// The search location is preferred, and the current location is the fallback.
			Location location = FUtils.getSearchLocation(this);
			if (location == null) {
				location = FUtils.getCurrentLocation(this);
			}

			// The parameters travel as a Serializable extra, and they carry the category's id and
			// otype together with the user and the chosen location.
			LoaderParams loaderParams = new ContentsByCategoryLoaderParams(
					startPage,
					pageSize,
					categorySelected.getId(),
					userAsking,
					location,
					categorySelected.getOtype());

			Intent intent = new Intent(this, ContentsListActivity.class);
			intent.putExtra("LoaderParams", loaderParams);
			intent.putExtra("ActivityTitle", categorySelected.getLabel());
			startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		// Null until the first tap, so leaving the screen before any tap cancels nothing.
		if (loader != null) {
			loader.cancelOperation();
		}
		super.onStop();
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
