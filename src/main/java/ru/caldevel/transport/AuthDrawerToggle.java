/*
 * Drawer toggle for AuthMainActivity. It shifts the activity's drawerContent sideways in step with
 * the side menu, so the main content moves as the drawer opens. It also refreshes the options menu
 * once the drawer settles open or closed.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.TranslateAnimation;

final class AuthDrawerToggle extends ActionBarDrawerToggle
{

    final AuthMainActivity activity;

    AuthDrawerToggle(AuthMainActivity owner, Activity activity, DrawerLayout drawerLayout)
    {
        super(activity, drawerLayout, R.drawable.ic_side_menu, R.string.app_name, R.string.app_name);
        this.activity = owner;
    }

    @Override
    public final void onDrawerSlide(View view, float slideOffset)
    {
        // slideOffset runs from 0 to 1, so a 300-pixel menu that is half open moves the content by
        // 150 pixels.
        float moveTo = slideOffset * activity.menuContainer.getWidth();
        // setTranslationX exists from Honeycomb on. Older releases get a zero-length animation
        // that stays applied; drawerTranslationX holds the last offset as its next start point,
        // because such animations leave the view's own position unchanged.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            activity.drawerContent.setTranslationX(moveTo);
        else
        {
            TranslateAnimation animation = new TranslateAnimation(activity.drawerTranslationX, moveTo, 0.0F, 0.0F);
            animation.setDuration(0L);
            animation.setFillAfter(true);
            activity.drawerContent.startAnimation(animation);
            activity.drawerTranslationX = moveTo;
        }
    }

    @Override
    public final void onDrawerClosed(View view)
    {
        activity.invalidateOptionsMenu();
    }

    @Override
    public final void onDrawerOpened(View view)
    {
        activity.invalidateOptionsMenu();
    }
}
