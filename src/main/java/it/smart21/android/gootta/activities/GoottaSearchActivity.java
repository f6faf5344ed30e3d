/*
 * Shows a toolbar with an up arrow above a SearchFragment, plus a search box that opens
 * SearchActivity when tapped. onCreate sets the layout, adds the fragment, finds the views,
 * installs the toolbar and attaches the click listener, in that order.
 */
package it.smart21.android.gootta.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import it.smart21.android.activities.SearchActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.fragments.SearchFragment;
import it.smart21.android.gootta.utils.MyApp;

public class GoottaSearchActivity extends AppCompatActivity {

  //--------------------------------------------------------------------------------------------------------------------------------------------------//
  // Costants
  //--------------------------------------------------------------------------------------------------------------------------------------------------//

  private static final String TAG = GoottaSearchActivity.class.getName();

  //---------------------------------------------------------------------------------------------------------------------------------------------------//
  //  Variables
  //---------------------------------------------------------------------------------------------------------------------------------------------------//

  private Toolbar mToolbar;
  /**
   * The tappable search box. It only launches SearchActivity and does not search by itself.
   */
  private LinearLayout mBoxSearch;

  //---------------------------------------------------------------------------------------------------------------------------------------------------//
  //  Activity lifecycle
  //---------------------------------------------------------------------------------------------------------------------------------------------------//

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_search);

    // Must follow setContentView, because the fragment goes into R.id.container from that layout.
    setCustomContentView(savedInstanceState);

    registerViews();
    initViews();
    setListeners();
  }

  private void registerViews() {
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mBoxSearch = (LinearLayout) findViewById(R.id.box_search);
  }

  private void initViews() {
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void setListeners() {
    mBoxSearch.setOnClickListener(onSearchClickListeners);
  }

  private void setCustomContentView(Bundle savedInstanceState) {
    // On recreation the fragment manager restores the existing fragment itself. Adding it again
    // only on a null bundle avoids a second SearchFragment in the container.
    if (savedInstanceState == null) {
      SearchFragment mSearchFragment = new SearchFragment();
      getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.container, mSearchFragment)
          .commit();
    }
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------//
  //  Listeners
  //---------------------------------------------------------------------------------------------------------------------------------------------------//

  private View.OnClickListener onSearchClickListeners = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The intent is built from the application context rather than this activity. Each tap
      // starts a new SearchActivity.
      Intent intent = new Intent(MyApp.getInstance(), SearchActivity.class);
      startActivity(intent);
    }
  };

  //--------------------------------------------------------------------------------------------------------------------------------------------------//
  // Options menu
  //--------------------------------------------------------------------------------------------------------------------------------------------------//

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar up arrow is handled as a back press, so it returns to the previous screen
      // instead of following a parent declaration.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

}
