/*
 * Shows a set of pages in a swipeable pager, with an optional tab strip and navigation drawer, for
 * subclasses that supply the pages through createPages and a title through getDrawerTitle.
 * setupPager must run before the pager, drawer or menu forwarding work; it also sets initialized,
 * which lets menu and activity-result callbacks reach the fragments. Fragments register themselves
 * into the shared fragments list through the FragmentEventListener callbacks, and TabsAdapter
 * broadcasts ticks, updates, refreshes and locations over that list. Page changes from tabs, pager
 * swipes and drawer clicks all go through selectPage, which keeps the pager and drawer in step.
 */
package nl.bribelix.tfnxDroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.adapters.StringArrayAdapter;
import nl.bribelix.tfnxDroid.fragments.CacheBaseFragment;
import nl.bribelix.tfnxDroid.fragments.CacheListFragment;
import nl.bribelix.tfnxDroid.listeners.FragmentEventListener;
import nl.bribelix.tfnxDroid.listeners.LocationReceiver;
import nl.bribelix.tfnxDroid.listeners.SyncCallback;
import nl.bribelix.tfnxDroid.ui.PagerSlidingTabStrip;
import nl.bribelix.tfnxDroid.ui.ToggleViewPager;

public abstract class ImportBaseActivity extends BaseActivity
        implements FragmentEventListener {


	/**
	 * Pairs a page title, shown in the tabs and the drawer, with the fragment class that
	 * TabsAdapter creates for that page; the class needs a public no-argument constructor because
	 * getItem builds it by reflection.
	 */
	public class ImportTab {

		final String title;
		final Class<?> fragmentClass;

		ImportTab(final String title, final Class<?> fragmentClass) {
			this.title = title;
			this.fragmentClass = fragmentClass;
		}
	}

	/**
	 * Assigned in setupPager, so setPagingEnabled and selectPage must not be called before it.
	 */
	ToggleViewPager pager;

	/**
	 * Builds pages from pageInfos by position, but its notify methods walk the outer fragments
	 * list, so they reach every registered fragment, not only the pages this adapter created.
	 */
	public class TabsAdapter extends FragmentPagerAdapter {

		TabsAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			Fragment result = null;
			try {
				result = (Fragment) pageInfos[position].fragmentClass
						.getConstructor().newInstance();
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
			return result;
		}

        /**
         * A SyncCallback fragment gets the tick while it has its view; any other CacheBaseFragment
         * has initLoader called instead, never both.
         */
        public void notifyItemSelected(final int position, final long id) {
            for (int i = 0; i < fragments.size(); i++) {
                final Fragment f = fragments.get(i);
                if (f instanceof SyncCallback && f.getView() != null) ((SyncCallback) f).onTick(position, id);
                else if (f instanceof CacheBaseFragment) {
                    ((CacheBaseFragment) f).initLoader();
                }
            }
        }

        /**
         * Unlike notifyItemSelected, every SyncCallback gets the update whether or not its view
         * exists, and no loader is started.
         */
        public void notifyItemUpdated(final int position, final long id){
            for (int i = 0; i < fragments.size(); i++) {
                final Fragment fragment = fragments.get(i);
                if (fragment instanceof SyncCallback) ((SyncCallback) fragment).onUpdate(position, id);
            }
        }

        @Override
		public int getCount() {
			// The count comes from pageInfos, so setupPager fills it before the adapter is
			// attached to the pager.
			return pageInfos.length;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return pageInfos[position].title;
		}

        /**
         * Calls the refresh method of all the Sync fragments.
         */
        public void notifyRefresh() {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof SyncCallback)
                    ((SyncCallback) fragment).onRefresh();
            }
        }

        /**
         * Each value is sent with its index, so values[2] arrives as onTick(2, values[2]), to the
         * pages that have their views (the pager destroys those of pages out of its window).
         */
        public void notifyValues(long[] values) {
            for (Fragment f : fragments) {
                if (f instanceof SyncCallback && f.getView() != null){
                    for (int i = 0; i < values.length; i++) {
                        ((SyncCallback)f).onTick(i,values[i]);
                    }
                }
            }
        }

        /**
         * Every registered LocationReceiver gets the location, whether or not it is the current
         * page; null entries are skipped.
         */
        public void notifyLocationChanged(Location location) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof LocationReceiver){
                    ((LocationReceiver)f).onLocation(location);
                }
            }
        }
    }


	/**
	 * Fragments that reported themselves through onFragmentAdded and not yet through
	 * onFragmentRemoved; registration order sets the order of every broadcast and of the menu
	 * forwarding below.
	 */
	final ArrayList<Fragment> fragments = new ArrayList<Fragment>();



    private DrawerLayout drawerLayout;
    private ListView drawerList = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private ImportTab[] pageInfos;
	/**
	 * Set at the start of setupPager; until then activity results and item selections are not
	 * passed to fragments, and onPrepareOptionsMenu returns false so no menu shows.
	 */
	boolean initialized = false;
    private ActionBar actionBar;
    private StringArrayAdapter drawerAdapter;

    /**
     * Called when a navigation item is clicked.
     * @param position position of the item.
     */
    private void selectPage(int position) {
        pager.setCurrentItem(position);
        if (drawerLayout!=null) { //Not all import activities have a drawer layout.
            // drawerAdapter exists whenever drawerLayout does, since setupDrawer creates both
            // together, so this needs no own null check.
            drawerAdapter.notifyDataSetChanged();
            drawerLayout.closeDrawers();
        }
    }

    private void setupDrawer() {
        // The layout decides whether there is a drawer: without R.id.drawer_layout, drawerToggle,
        // drawerList and drawerAdapter stay null, and later uses check drawerLayout or
        // drawerToggle first.
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {

            drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,R.string.app_name,R.string.app_name){
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    // While the drawer is open the bar shows a fixed title; invalidating the menu
                    // makes onPrepareOptionsMenu run again for the new state.
                    actionBar.setTitle("Navigation");
                    ImportBaseActivity.this.supportInvalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    // Closing restores the title that the subclass gives through getDrawerTitle.
                    actionBar.setTitle(getDrawerTitle());
                    ImportBaseActivity.this.supportInvalidateOptionsMenu();
                }
            };
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerListener(drawerToggle);
            // A layout with the drawer must also have R.id.navList, and pageInfos must already be
            // set, because setupDrawerList reads both.
            drawerList = findViewById(R.id.navList);
            setupDrawerList();

        }
    }

    private void setupDrawerList() {
        // Entries are the page titles in page order, so a clicked drawer position is also the
        // pager index passed to selectPage.
        String[] drawerItems = new String[pageInfos.length];
        for (int i = 0; i < pageInfos.length; i++) {
            drawerItems[i] = pageInfos[i].title;
        }
        drawerAdapter = new StringArrayAdapter(this,drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                selectPage(position);
            }
        });

    }

    protected abstract ImportTab[] createPages();
    protected abstract String getDrawerTitle();


    /**
     * Removes, in one transaction, every fragment the support manager holds except
     * CacheListFragment instances, and runs it at once so they are gone when the method returns;
     * nothing is done when getFragments gives null.
     */
    void removeFragments(){
        if (getSupportFragmentManager().getFragments()!= null) {
            final FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
            for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && !(fragment instanceof CacheListFragment)){
                    tran.remove(fragment);
                }
            }
            tran.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }


    /**
     * Call after the content view with R.id.pager is set. Order matters: pageInfos must exist
     * before setupDrawer builds the drawer list and before the adapter reports its count, and
     * actionBar must be set before the drawer callbacks use it.
     */
    void setupPager(){
        initialized = true;

        pageInfos = createPages();
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setupDrawer();
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        adapter.notifyDataSetChanged();

        pager = findViewById(R.id.pager);
        assert pager != null;
        pager.setAdapter(adapter);
        PagerSlidingTabStrip tabs = findViewById(R.id.tabs);
        // With a tab strip the page-change listener is set on the strip, which is bound to the
        // pager; without one it is set on the pager directly, so in both cases a swipe ends in
        // selectPage.
        if (tabs!= null){
            // Set listener for pager update.
            tabs.setViewPager(pager);
            tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    selectPage(position);
                }
            });

        } else {
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    selectPage(position);
                }
            });
        }

    }

    @Override
    public void onFragmentAdded(final Fragment fragment) {
        // Fragments call this as they come up; the list order is registration order.
        fragments.add(fragment);
    }

    public void setPagingEnabled(boolean enabled){
        pager.setSwipeable(enabled);
    }

    @Override
    public void onFragmentRemoved(final Fragment fragment) {
        fragments.remove(fragment);
    }


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Before setupPager the result goes only to the superclass. After it, fragments whose menu
		// is visible get it first; a FragmentPagerAdapter marks only its current page
		// menu-visible.
		if (!initialized) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.isMenuVisible()) fragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // The toggle follows configuration changes so its indicator matches the new layout.
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        // Fragments with visible menus add their items before the superclass; this callback does
        // not check initialized, but the list stays empty until fragments register.
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isMenuVisible())
                fragment.onCreateOptionsMenu(menu, inflater);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handling order is visible fragments first, then the drawer toggle, which takes the home
		// tap when a drawer exists; only when neither handles it does home finish the activity.
		if (!initialized) return false;
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isMenuVisible() && fragment.onOptionsItemSelected(item)) return true;
        }
        if (drawerToggle != null) {
            if (drawerToggle.onOptionsItemSelected(item)) return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
		return false;
	}

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the drawer indicator match whether the drawer was left open.
        if (drawerToggle != null) drawerToggle.syncState();
    }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Returning false before setupPager keeps the menu from being shown.
		if (!initialized) return false;
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isMenuVisible()) fragment.onPrepareOptionsMenu(menu);
        }
		return super.onPrepareOptionsMenu(menu);
	}
}
