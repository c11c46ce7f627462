package ru.bm.transport.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.bm.transport.result.SideMenuItem;
import ru.bm.transport.security.AvatarPicker;

/**
 * A side menu whose row 0 is a header with the avatar and whose other rows are menu items.
 */
public final class SideMenuAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SideMenuItem> items;

	public SideMenuAdapter(Context context, ArrayList<SideMenuItem> items) {
		this.context = context;
		this.items = items;
	}

	/* Возвращает количество нашего списка */
	@Override
	public final int getCount() {
		return items.size();
	}

	//* Возвращает производный Item */
	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	/* Возвращает идентификатор позиции */
	@Override
	public final long getItemId(int position) {
		return position;
	}

	// Row 0 (the header) and the menu rows have their own layouts, so a list recycles each only
	// for its own kind.
	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Row 0 is disabled and has no click listener. It shows the stored avatar only when one
			// is stored and decodes to a bitmap.
			if (position == 0) {
				view = inflater.inflate(R.layout.sidemenu_list_item_top, null);
				view.setEnabled(false);
				view.setOnClickListener(null);
				
				ImageView ivIcon = (ImageView) view.findViewById(R.id.avatar);
				String savedAvatar = BM_App.getAvatar();
				if (savedAvatar!=null&&savedAvatar.length()>0) {
					Bitmap bmp = AvatarPicker.decodeBitmap(savedAvatar);
					if (bmp!=null) { ivIcon.setImageBitmap(bmp); }
				}
				
			} else {
				view = inflater.inflate(R.layout.sidemenu_list_item, null);
			}
		}

		ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		
		// A layout without a title view uses profile_title instead.
		if (tvTitle==null) {
			tvTitle = (TextView) view.findViewById(R.id.profile_title);
		}
		// A view missing from the current layout is skipped, so both layouts share the binding
		// code below.
		TextView tvCounter = (TextView) view.findViewById(R.id.counter);

		if (ivIcon!=null) {
			ivIcon.setImageResource(items.get(position).getIcon());
		}
		if (tvTitle!=null) {
			tvTitle.setText(items.get(position).getTitle());
		}
		if (tvCounter!=null) {
			if (items.get(position).isCounterVisible()) {
				tvCounter.setText(items.get(position).getCounter());
				tvCounter.setVisibility(View.VISIBLE);
			} else {
				tvCounter.setVisibility(View.GONE);
				
			}
		}

		return view;

	}
}
