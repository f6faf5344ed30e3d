/*
 * Walks the category tree held by the application one level per screen, with no request to the
 * service. Each new level is this activity again. It receives the children with a "Tutto" entry
 * put first, plus the parent's id and label. The id lets the next screen recognise its "Tutto"
 * row, and the label becomes its title. A leaf or a "Tutto" row goes to startContentsList, which
 * builds the paging parameters and opens ContentsListActivity.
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

import it.smart21.android.R;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Category;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the children of a category ("ChildrenCategories", headed by a "Tutto" entry that carries
 * the parent's own id), under the parent's label. A category with children opens another level;
 * the "Tutto" entry and a category without children open the contents of that category.
 */
public class CategoriesListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "CategoriesListActivity";

	/**
	 * Both come from the intent. When CategoryParentId is missing, categoryParentId is null,
	 * equals(null) is false for every row, and no row is taken as "Tutto".
	 */
	private String categoryParentId;
	private String categoryParentLabel;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_list_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		categoryParentId = getIntent().getStringExtra("CategoryParentId");
		categoryParentLabel = getIntent().getStringExtra("CategoryParentLabel");
		if (categoryParentLabel != null) {
			setTitle(categoryParentLabel);
		}

		ArrayList<Category> childrenCategories = (ArrayList<Category>) getIntent().getSerializableExtra("ChildrenCategories");
		if (childrenCategories == null) {
			childrenCategories = new ArrayList<Category>();
		}

		ListView listView = (ListView) findViewById(R.id.lvCategories);
		listView.setAdapter(new CategoriesListAdapter(this, childrenCategories, R.layout.category_list_row, "CATEGORY_VISIBILITY_SEARCH"));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Category category = (Category) parent.getAdapter().getItem(position);
		Log.d(TAG, "Category Id = " + category.getId());

		// The "Tutto" entry has the parent's id: it stands for the parent category as a whole.
		boolean isCategoryAll = category.getId().equals(categoryParentId);
		// The children come from the tree kept by the application, so a tap makes no network call.
		List<Category> children = ((MyApplication) getApplicationContext()).getCategoriesTree().getCategoryChildren(category.getId());

		// A "Tutto" row never opens another level, even when its category has children, because it
		// stands for the parent already being listed. For example, on the screen for category 12,
		// tapping the row with id 12 lists the contents of 12.
		if (!isCategoryAll && children.size() > 0) {
			// The new "Tutto" entry copies the tapped category's id, which makes isCategoryAll
			// true for it on the next screen.
			Category categoryAll = new Category(category.getId(), "", "Tutto", "", "", "", false, 30);
			children.add(0, categoryAll);
			// Copied into an ArrayList because putExtra needs a Serializable, and List is not.
			ArrayList<Category> categories = new ArrayList<Category>(children);

			Intent intent = new Intent(this, CategoriesListActivity.class);
			intent.putExtra("ChildrenCategories", categories);
			intent.putExtra("CategoryParentId", category.getId());
			intent.putExtra("CategoryParentLabel", category.getLabel());
			startActivity(intent);
		} else {
			// A "Tutto" row takes the parent's label as the title, since its own label is just
			// "Tutto".
			String title = isCategoryAll ? categoryParentLabel : category.getLabel();
			startContentsList(category, title);
		}
	}

	private void startContentsList(Category category, String title) {
		// Paging starts at page 0, with the page size taken from the integer resources.
		int startPage = 0;
		int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
		User userAsking = FUtils.getUserLogged(this);

		// A search location chosen by the user wins over the device's current location.
		Location searchLocation = FUtils.getSearchLocation(this);
		Location location = (searchLocation != null) ? searchLocation : FUtils.getCurrentLocation(this);

		// The parameters carry the category's id and otype with the user and the chosen location,
		// and travel to the contents screen as a Serializable extra.
		LoaderParams loaderParams = new ContentsByCategoryLoaderParams(
				startPage,
				pageSize,
				category.getId(),
				userAsking,
				location,
				category.getOtype());

		Intent intent = new Intent(this, ContentsListActivity.class);
		intent.putExtra("LoaderParams", loaderParams);
		intent.putExtra("ActivityTitle", title);
		startActivity(intent);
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
