/*
 * Keeps the demo screen's title in step with the pager by showing the title of the current page
 * whenever a page is selected. The scroll callbacks do nothing.
 */
package ru.caldevel.transport;

import android.support.v4.view.ViewPager;

final class DemoPageListener implements ViewPager.OnPageChangeListener {
    final DemoActivity activity;


    DemoPageListener(DemoActivity a) {
        activity = a;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // Uses getCurrentItem, not position. titles needs an entry for every page.
        activity.titleView.setText(activity.pagerAdapter.titles[activity.viewPager.getCurrentItem()]);
    }

}
