/*
 * Serves a fixed list of layouts as ViewPager pages, one page per id, and records each page's
 * title text when the page is created. Titles are kept in the public titles array, which is filled
 * lazily. An entry stays null until its page has been instantiated, and becomes "" when the layout
 * has no title view.
 */
package ru.bm.transport.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.caldevel.transport.R;

/**
 * Адаптер ViewPager 
 */
public final class LayoutPagerAdapter extends PagerAdapter 
{
	Activity activity;
	List<Integer> layoutIds = new ArrayList<Integer>();
	
	/**
	 * Массив заколовков страниц по позиции
	 */
	public String[] titles = {};
	
	/**
	 * Конструктор адаптера 
	 * @param activity Активность, в которой показываются страницы
	 * @param layoutIds Идентификаторы layout для каждой страницы
	 */
	public LayoutPagerAdapter(Activity activity, List<Integer> layoutIds)
	{
		this.activity = activity;
		this.layoutIds = layoutIds;
		// titles is sized from the list once, here. The list itself is kept, not copied, so it
		// must not change size afterwards.
		this.titles = new String[this.layoutIds.size()];
	}
	
	@Override
	public final int getCount() 
	{
		return this.layoutIds.size();
	}
	   
	@Override
	public final boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	} 
	   
	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		return inflatePage(container, position);
	}
	
	private View inflatePage(ViewGroup container, int position) 
	{
        View page = null;
		try 
		{
	        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        page = inflater.inflate(this.layoutIds.get(position), container, false);
	        
	        TextView title = (TextView) page.findViewById(R.id.title);
	        if (title != null)
	        	this.titles[position] = title.getText().toString();
	        else
	        	this.titles[position] = "";

	        container.addView(page);
		} 
		catch (Exception e) 
		{ 
			// Any failure, such as an out-of-range position, returns null without adding a page.
			page = null;
		}
		
        return page;
    }
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}
}
