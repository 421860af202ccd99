/*
 * Drives a side navigation drawer: onAttach binds the host activity as the selection callback,
 * onCreate restores the selected position and the learned-drawer flag, onCreateView builds the
 * list and its adapter, and setUp, which the host must call afterwards, ties the fragment to a
 * DrawerLayout and the action bar. Taps go through selectItem, which records the position, may
 * close the drawer and forwards the position to the host. Each time the drawer opens, the adapter
 * is refilled from the application's history list.
 */
package com.torvaren.app.client.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvaren.app.client.adapter.NavDrawerAdapter;
import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.listener.OnPairSelectedListener;
import com.torvaren.rto.R;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the host activity; receives every tapped list position, whether or not the
     * drawer closed for it.
     */
    public interface NavigationCallbacks {
        public void onNavigationItemSelected(int position);
    }

    private NavigationCallbacks callbacks;

    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private ListView drawerListView;
    private View fragmentContainerView;

    private NavDrawerAdapter drawerAdapter;

    /**
     * Selected row, saved in onSaveInstanceState and restored in onCreate so the checked row
     * survives recreation.
     */
    private int currentPosition = 0;
    private boolean fromSavedInstanceState;
    /**
     * Mirrors the "navigation_drawer_learned" preference; once set true on the first opening it is
     * never reset here.
     */
    private boolean userLearnedDrawer;

    private ActionBar getActionBarCompat() {
        return getActivity().getActionBar();
    }

    private void selectItem(int position) {
        currentPosition = position;

        Route city = RutaxiOnlineApplication.getInstance().getCity();
        // A null city counts as having no cards, so position 6 then leaves the drawer open.
        boolean hasCards = (city != null && city.hasCards());

        if (drawerLayout != null) {
            // close the drawer for positions 0 to 5
            if(position == 0 || position == 1 || position == 2 || position == 3 || position == 4 || position == 5){
                drawerLayout.closeDrawer(fragmentContainerView);
            }
        }

        // Position 6 also closes the drawer, but only for the Rutaxi flavor when the current city
        // has cards.
        if (drawerLayout != null && AppConfig.flavor == AppBrand.Flavor.Rutaxi && hasCards) {
            if(position == 6){
                drawerLayout.closeDrawer(fragmentContainerView);
            }
        }

        // Runs for every position, including ones that left the drawer open such as 7, so the
        // checked row always follows the last tap.
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(position);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, null);

        drawerListView = (ListView) view.findViewById(R.id.list_navigation_drawer);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The host activity must also implement OnPairSelectedListener; otherwise this cast throws
        // ClassCastException when the view is created.
        drawerAdapter = new NavDrawerAdapter(getActivity(), (OnPairSelectedListener)getActivity());
        drawerListView.setAdapter(drawerAdapter);

        drawerListView.setItemChecked(currentPosition, true);
        return view;
    }

    /**
     * Must be called after onCreateView and before menu or configuration events, since
     * drawerToggle and drawerLayout are first set here; fragmentId must name the drawer's
     * container view, which every open and close check uses.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        this.drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Drawer events can arrive after the fragment is detached; returning early avoids
                // using a null activity.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // Persists the flag once, the first time the drawer is ever opened, using apply so
                // the write does not block the UI thread.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", userLearnedDrawer)
                            .apply();
                }

                // Refills the adapter with the current history so the drawer shows data as of the
                // moment it opens; refreshItems does the same on demand.
                drawerAdapter.refreshState();

                ArrayList<Station> items = RutaxiOnlineApplication.getInstance().getHistory();
                drawerAdapter.setItems(items);
                drawerAdapter.notifyDataSetChanged();

                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu();
            }
        };

        // Deferred until after layout so the toggle's indicator matches the drawer's restored open
        // or closed state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message if the host does not implement
            // NavigationCallbacks.
            callbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            fromSavedInstanceState = true;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (drawerLayout != null) {
            isDrawerOpen();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerToggle handles the home button tap that opens or closes the drawer; it is only
        // non-null after setUp.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    /**
     * Requires onCreateView to have run, since drawerAdapter is created there.
     */
    public void refreshItems(){
        drawerAdapter.refreshState();

        ArrayList<Station> items = RutaxiOnlineApplication.getInstance().getHistory();
        drawerAdapter.setItems(items);
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle re-read its resources after a configuration change; like
        // onOptionsItemSelected, this needs setUp to have run.
        drawerToggle.onConfigurationChanged(newConfig);
    }

}
