/*
 * Shows bound cards in a swipeable pager (mode 0) or a form for binding a new card (mode 1). In
 * add mode submitCard starts CardBindTask, whose reply leads to 3-D Secure or to
 * showConfirmDialog, and ConfirmClickListener then finishes the binding with CardRegisterTask. The
 * chosen color is kept in selectedColor and applied again on resume. Package-level helper classes
 * read and write fields such as cardsAdapter and confirmDialog.
 */
package ru.bm.transport.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.androidopentutorials.imageslideshow.utils.CirclePageIndicator;

import org.json.JSONObject;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.adapters.BindingCardsAdapter;

@SuppressLint("ValidFragment")
public final class CardsFragment extends CardFragment {
	/**
	 * Stays null unless a bindings list builds it in onCreateView, or AddCardClickListener creates
	 * an empty one in add mode.
	 */
	BindingCardsAdapter cardsAdapter = null;
	CirclePageIndicator pageIndicator;
	AlertDialog confirmDialog = null;
	/**
	 * RGB values with no alpha byte, indexed by a swatch's id offset from R.id.color1, so swatch
	 * ids must follow palette order.
	 */
	int[] colors = { 0xF68228, 0x3E4774, 0x00853E, 0xFFC324,
			0xC3D020, 0x8FCDFF, 0xFFFFFF, 0xB4B4B4 };
	/**
	 * -1 means no color has been chosen, and applySelectedColor then leaves the drawables
	 * untouched.
	 */
	int selectedColor = -1;
	ViewPager viewPager;

	public CardsFragment() {
	}

	public CardsFragment(int mode) {
		this.mode = mode;
	}

	@Override
	public final View onCreateView(final LayoutInflater layoutInflater,
			final ViewGroup viewGroup, final Bundle savedInstanceState) {
		View view;
		// Mode 0 marks card binding; ThreeDsFragment reads it to pick its title.
		BM_App.setPaymentMode(0);
		int layoutId = 0;
		if (mode == 0) {
			this.title = getString(R.string.cards_title);
			layoutId = R.layout.fragment_my_cards;
		} else if (mode == 1) {
			this.title = getString(R.string.cards_register_title);
			layoutId = R.layout.fragment_my_cards_add;
		} else {
			layoutId = R.layout.fragment_my_cards;
		}
		view = layoutInflater.inflate(layoutId, viewGroup, false);
		JSONObject cardsJson = BM_App.getBindings();
		if (mode == 1) {
			BM_App.createTicket(0);
			((ImageButton) view.findViewById(R.id.ib_color))
					.setOnClickListener(new AddCardClickListener(this));
			setupCardNumberField(view);
			setupExpireField(view);		
			((Button) view.findViewById(R.id.reg_card))
					.setOnClickListener(new RegisterCardClickListener(this));
			// The add form shows no existing cards, so the pager setup below is skipped.
			cardsJson = null;
		}
		if (cardsJson != null) {
			try {
				this.cardsAdapter = new BindingCardsAdapter(this.getActivity(),
						cardsJson);
				// With zero cards the pager is never wired, leaving viewPager and pageIndicator
				// null.
				if (this.cardsAdapter.getCount() != 0) {
					this.viewPager = ((ViewPager) view
							.findViewById(R.id.view_pager));
					this.pageIndicator = ((CirclePageIndicator) view
							.findViewById(R.id.indicator));
					this.viewPager.setAdapter(this.cardsAdapter);
					if (this.pageIndicator != null && this.viewPager != null) {
						this.pageIndicator.setViewPager(this.viewPager);
					}
					this.viewPager.setPageMargin(TransportHelper
							.getDensityOffset(getActivity()));
					this.viewPager.setCurrentItem(1);
					this.viewPager
							.setOnPageChangeListener(new CardPageChangeListener(
									this));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		applyLayoutInset(view);
		return view;
	}

	final void submitCard() {
		boolean isFixedCard = false;
		CheckBox checkBox = (CheckBox) getActivity().findViewById(
				R.id.cards_register_default);
		String mnemonic = TransportHelper.getActivityText(getActivity(),
				R.id.et_card_name).trim();
		if (checkBox.isChecked()) {
			isFixedCard = true;
		}
		String cardNumber = TransportHelper.getActivityText(getActivity(),
				R.id.et_card_number);
		// Spaces from the formatted field are stripped; for example, "1234 5678" becomes
		// "12345678".
		String pan = cardNumber.replace(" ", "");
		String expiry = TransportHelper.getActivityText(getActivity(),
				R.id.et_expire_date);
		expiry = expiry.replace("/", "");
		String holder = TransportHelper.getActivityText(getActivity(),
				R.id.et_card_holder).trim();
		String cvv = TransportHelper.getActivityText(getActivity(),
				R.id.et_cvv2).toString();
		if (validateCardFields(pan, expiry, holder)) {
			if (mnemonic.length() <= 0) {
				TransportHelper
						.showToast(
								this.getActivity(),
								"Внимание!\nВведите название карты.");
			} else {
				// MMYY -> YYYYMM
				String expiryDate = "20" + expiry.substring(2) + expiry.substring(0, 2);
				// Clears 3-D Secure data from any earlier attempt, since CardBindTask sets it
				// again only when the reply has an acsUrl.
				BM_App.setAcsData(null);
				String color = TransportHelper.colorToJson(this.selectedColor);
				// Argument order: pan, YYYYMM expiry, holder, CVV, card name, "true" or null from
				// the default checkbox, color JSON, then null.
				new CardBindTask(this, this.getActivity(),
						this.getString(R.string.request_in_progress))
						.execute(new String[] { pan, expiryDate, holder, cvv, mnemonic,
								isFixedCard ? "true" : null, color, null });
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		this.applySelectedColor();
	}

	/**
	 * Back presses and outside taps cannot close the dialog, so only its two buttons close it,
	 * each through the confirmDialog field.
	 */
	final void showConfirmDialog() {
		this.confirmDialog = new AlertDialog.Builder(
				getActivity()).create();
		this.confirmDialog.setTitle(this
				.getString(R.string.cards_accept_title));
		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(
				R.layout.fragment_my_cards_confirm, null);
		final EditText codeInput = (EditText) dialogView
				.findViewById(R.id.et_confirm_code);
		final EditText sumInput = (EditText) dialogView
				.findViewById(R.id.et_confirm_sum);
		((Button) dialogView.findViewById(R.id.add_cards_confirm))
				.setOnClickListener(new ConfirmClickListener(this,
						sumInput, codeInput));
		((Button) dialogView.findViewById(R.id.add_cards_cancel))
				.setOnClickListener(new ConfirmCancelListener(this));
		this.confirmDialog.setView(dialogView);
		this.confirmDialog.setCancelable(false);
		this.confirmDialog.show();
	}

	public final void onClickColor(final View view) {
		// A swatch with id R.id.color1 + 2 picks colors[2], which is 0x00853E.
		this.selectedColor = this.colors[view.getId() - R.id.color1];
		// List mode hands the color to the adapter's applyColor. Add mode tints the form and calls
		// the adapter's dismissDialog.
		if (mode == 0) {
			this.cardsAdapter.applyColor(this.selectedColor);
		} else {
			this.applySelectedColor();
			this.cardsAdapter.dismissDialog();
		}
	}

	// Tints the color button and the card preview with a semi-transparent selected color.
	private void applySelectedColor() {
		if (this.selectedColor >= 0) {
			// Each drawable is mutated before tinting so other views that share its state keep
			// their color. ORing 0x8F000000 sets alpha to 0x8F (143 of 255); for example, 0x00853E
			// becomes 0x8F00853E.
			Drawable drawable = ((ImageButton) getActivity().findViewById(
					R.id.ib_color)).getDrawable();
			((GradientDrawable) drawable).mutate();
			((GradientDrawable) drawable).setColor(0x8F000000 | this.selectedColor);
			Drawable background = ((LinearLayout) getActivity().findViewById(
					R.id.my_card)).getBackground();
			((GradientDrawable) background).mutate();
			((GradientDrawable) background).setColor(0x8F000000 | this.selectedColor);
		}
	}

	
}
