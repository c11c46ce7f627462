package com.imbryk.viewPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the LoopViewPager library, written from the app's callers (only what they call):
 * a ViewPager whose pages wrap around. a() starts the looping: the adapter set before is wrapped
 * with one extra page at each end (a copy of the last page before the first, of the first after
 * the last); when the pager comes to rest on a copy it jumps to the page itself. getCurrentItem()
 * and getAdapter() give the app's own page number and adapter.
 */
public class LoopViewPager extends ViewPager
{
	private LoopAdapter loopAdapter;

	public LoopViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void a()
	{
		PagerAdapter pages = super.getAdapter();
		if (loopAdapter != null || pages == null || pages.getCount() < 2)
			return;
		int current = super.getCurrentItem();
		loopAdapter = new LoopAdapter(pages);
		super.setAdapter(loopAdapter);
		super.setCurrentItem(current + 1, false);
		addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state)
			{
				int n = loopAdapter.pages.getCount();
				int position = LoopViewPager.super.getCurrentItem();
				if (state == SCROLL_STATE_IDLE && (position == 0 || position == n + 1))
					LoopViewPager.super.setCurrentItem(position == 0 ? n : 1, false);
			}
		});
	}

	@Override
	public int getCurrentItem()
	{
		int position = super.getCurrentItem();
		return loopAdapter == null ? position : loopAdapter.toPage(position);
	}

	@Override
	public PagerAdapter getAdapter()
	{
		return loopAdapter == null ? super.getAdapter() : loopAdapter.pages;
	}

	static final class LoopAdapter extends PagerAdapter
	{
		final PagerAdapter pages;

		LoopAdapter(PagerAdapter pages)
		{
			this.pages = pages;
		}

		int toPage(int position)
		{
			int n = pages.getCount();
			return (position - 1 + n) % n;
		}

		@Override
		public int getCount()
		{
			return pages.getCount() + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return pages.isViewFromObject(view, object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			return pages.instantiateItem(container, toPage(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			pages.destroyItem(container, toPage(position), object);
		}
	}
}
