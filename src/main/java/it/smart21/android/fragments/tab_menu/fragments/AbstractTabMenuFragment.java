package it.smart21.android.fragments.tab_menu.fragments;

import android.support.v4.app.Fragment;

import it.smart21.android.activities.MainActivity;

/**
 * AbstractTabMenuFragment is a base Fragment
 * It only allows refreshing the tabs of MainActivity
 */
public class AbstractTabMenuFragment extends Fragment {

    /**
     * refreshTabs calls MainActivity to refresh tabs
     */
    public void refreshTabs() {
        ((MainActivity)getActivity()).refreshTabs();
    }
}
