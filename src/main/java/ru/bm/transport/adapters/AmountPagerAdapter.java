/*
 * Offers a few fixed top-up amounts as pages of a swipeable pager. The constructor keeps only
 * those candidates that lie within the binding's minimum and maximum amount, both bounds
 * inclusive. Each page is created on demand from the kept list by position, shows one amount with
 * a rouble suffix, and is added to and removed from the container by the adapter itself. The page
 * view doubles as the page key.
 */
package ru.bm.transport.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;

public final class AmountPagerAdapter extends PagerAdapter {
	
	/**
	 * Page position indexes this list, which keeps the candidates' ascending order; it is public
	 * and mutable.
	 */
	public List<Integer> amounts = new ArrayList<Integer>();
	
	Activity activity;
	
	
	@Override
    public final Object instantiateItem(ViewGroup container, int position) {
        return createAmountView(container, position);
    }

	public AmountPagerAdapter(Activity act) {
		activity=act;
		// Example: with min 400 and max 2000, only 500 and 1500 are kept; an empty result gives a
		// pager with no pages.
		int[] values = new int[]{300,500,1500,2500};
		BigDecimal min = BM_App.getBindingInfo().getMinAmount();
		BigDecimal max = BM_App.getBindingInfo().getMaxAmount();
		for (int b=0;b<values.length;b++) {
			BigDecimal amnt = BigDecimal.valueOf(values[b]);
			if (amnt.compareTo(min)>=0 && max.compareTo(amnt)>=0) {
				amounts.add(amnt.intValue());
			}
		}
	}
	
	@Override
    public final int getCount() {
        return amounts.size();
    }
    
    private View createAmountView(ViewGroup container, int position) {

    	View layout = null;
        
    	try{
	        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        String text = amounts.get(position)+" руб";
	        layout = inflater.inflate(R.layout.ticket_ek_value, container, false);
	        TextView tv = (TextView)layout.findViewById(R.id.tvPassesLeft);
	        if (tv!=null) {tv.setText(text);}
	        // The pager expects instantiateItem to attach the view itself; destroyItem detaches it
	        // again.
	        container.addView(layout);
        }
        catch (Exception exception) {
        	// Any failure yields a null page, which isViewFromObject never matches.
        	layout = null;
        }
    	
        return layout;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
    	container.removeView((View) object);
    }

    @Override
    public final  boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
