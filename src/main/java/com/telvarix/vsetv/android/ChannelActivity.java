/*
 * Main channel browser: a swipeable pager with three tabs, favorites, my package and all channels,
 * named by a title strip. The options menu adds a search item on top of the inflated menu, which
 * opens SearchActivity for a result.
 */
package com.telvarix.vsetv.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;
import java.util.Vector;

public class ChannelActivity extends FragmentBaseActivity {
	private FragmentTabsAdapter pagerAdapter;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		super.setContentView( R.layout.main2 );

		List<Fragment> fragments = new Vector<Fragment>();

		// Fragment order must match the titles array below, because the adapter pairs them by
		// position.
		fragments.add( Fragment.instantiate( this, FavoritesFragment.class.getName() ) );
		fragments.add( Fragment.instantiate( this, MyPackFragment.class.getName() ) );
		fragments.add( Fragment.instantiate( this, ChannelListFragment.class.getName() ) );

		String[] titles = new String[] { getString( R.string.pa_favorites ), getString( R.string.pa_mypack ), getString( R.string.pa_all ) };

		this.pagerAdapter = new FragmentTabsAdapter( super.getSupportFragmentManager(), fragments, titles );
		ViewPager pager = (ViewPager) super.findViewById( R.id.viewpager );

		TitlePageIndicator indicator = (TitlePageIndicator) findViewById( R.id.indicator );

		pager.setAdapter( this.pagerAdapter );
		// The indicator is attached after the pager has its adapter, since it reads page titles
		// from that adapter.
		indicator.setViewPager( pager );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.now_menu, menu );
		menu.add( getString( R.string.search ) ).
				setIcon( R.drawable.search ).
				setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick( MenuItem item ) {
						Intent intent = new Intent( ChannelActivity.this, SearchActivity.class );
						// 4917 is the request code, so a result handler can tell this search
						// apart.
						startActivityForResult( intent, 4917 );
						return true;
					}
				} );
		// Returning true makes the menu show.
		return true;
	}
}
