/*
 * Base fragment for card entry screens: it wires the card number and expiry fields to watchers and
 * focus listeners and validates what they contain. The number check combines a 16 to 19 digit
 * length rule with the Luhn checksum; the expiry check parses MM/YY and rejects past or far-future
 * dates. manualEntry and updatingNumber are shared with CardNameWatcher and
 * CardNumberFocusListener to decide whether the card name may be auto-filled. Subclasses call the
 * setup methods after inflating their views and validateCardFields before submitting.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.security.EmptyHolder;
import ru.bm.transport.security.PatternInputFilter;

public class CardFragment extends Fragment {
	protected int mode = 0;
	protected EmptyHolder cardChecker = new EmptyHolder();
	/**
	 * Message from the last validator call; each validator resets it on entry, so it never carries
	 * an older error.
	 */
	String errorMessage = "";
	public String title = "";
	/**
	 * Set once the user types a card name, which stops the number field from overwriting that name
	 * with the masked number.
	 */
	boolean manualEntry = false;
	/**
	 * Raised while the name field is filled by code, so CardNameWatcher does not count that change
	 * as typing.
	 */
	boolean updatingNumber = false;

	public final int getMode() { return mode; }

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(title);
	}

	/**
	 * Shifts the root up by the action bar height and pads it by the same amount, so the root
	 * reaches behind the action bar while its children stay in place. The layout params must be
	 * FrameLayout params; a layout without fragment_layout is left unchanged.
	 */
	protected static void applyLayoutInset(View v) {
		RelativeLayout layout_root = (RelativeLayout)v.findViewById(R.id.fragment_layout);
		if (layout_root != null) {
			FrameLayout.LayoutParams lm = (FrameLayout.LayoutParams)layout_root.getLayoutParams();
			lm.setMargins(0, -BM_App.actionBarSize, 0, 0);
			layout_root.setPadding(0, BM_App.actionBarSize, 0, 0);
		}
	}

	protected final void setupCardNumberField(View v) {
		// A newly set up form allows auto-filling the name again.
		manualEntry = false;
		final EditText etCardNumber = (EditText)v.findViewById(R.id.et_card_number);
		final EditText etCardName = (EditText)v.findViewById(R.id.et_card_name);
		etCardNumber.addTextChangedListener(new BankCardNumberWatcher(this, etCardNumber));
		etCardNumber.setOnFocusChangeListener(new CardNumberFocusListener(this, etCardNumber, etCardName));
		PatternInputFilter filter = new PatternInputFilter();
		// Four groups of four digits plus a group of three: 19 digits, the upper bound
		// validateCardNumber accepts.
		filter.setPattern("\\d{4} \\d{4} \\d{4} \\d{4} \\d{3}");
		etCardNumber.setFilters(new InputFilter[] { filter });
		// Some layouts have no name field; CardNumberFocusListener also skips auto-fill when it is
		// null.
		if (etCardName != null) etCardName.addTextChangedListener(new CardNameWatcher(this));
		TransportHelper.showKeyboard(getActivity(), etCardNumber);
	}

	protected final void setupExpireField(View v) {
		final EditText etExpireDate = (EditText)v.findViewById(R.id.et_expire_date);
		etExpireDate.addTextChangedListener(new ExpireDateWatcher(this, etExpireDate));
		etExpireDate.setOnFocusChangeListener(new ExpireFocusListener(this, etExpireDate));
	}

	protected final boolean validateCardFields(String cardNumber, String cardExpireDate, String cardHolderName) {
		boolean result = false;
		if (cardNumber.length() > 0) {
			if (validateCardNumber(cardNumber, true) && validateExpireDate(cardExpireDate)) {
				// This check is needed because validateExpireDate returns true for an empty date.
				if (cardExpireDate.length() > 0) {
					if (cardHolderName.length() > 0) {
						result = true;
					} else {
						TransportHelper.showToast(getActivity(), "Внимание!\nВведите имя владельца карты латинскими буквами.");
					}
				} else {
					TransportHelper.showToast(getActivity(), "Внимание!\nВведите срок действия карты.");
				}
			}
		} else {
			TransportHelper.showToast(getActivity(), "Введён некорректный номер карты!");
		}
		return result;
	}

	/**
	 * Returns true for empty input without a message. Later checks overwrite errorMessage, so a
	 * Luhn failure message replaces a length message. The result is false when either the Luhn
	 * check or one of the other checks fails.
	 */
	public final boolean validateCardNumber(String CardNumber, boolean showAlert) {
		boolean result, mask_result = true;
		errorMessage = "";
		if (CardNumber.length() > 0) {
			CardNumber = CardNumber.replace(" ", "");
			if (CardNumber.startsWith("0") || CardNumber.startsWith("1111111111111111")) {
				mask_result = false;
				errorMessage = "Введён некорректный номер карты!";
			}
			if (CardNumber.length() < 16 || CardNumber.length() > 19) {
				mask_result = false;
				errorMessage = "Номер карты должен содержать от 16 до 19 цифр";
			}
			// Luhn checksum
			int length = CardNumber.length();
			int sum = 0;
			// Walks from the rightmost digit, adding even positions as they are and doubling odd
			// ones. For 4111111111111111 this gives eight 1s, seven doubled 1s (14) and the
			// doubled 4 (8): 30, which is divisible by 10.
			for (int i = 0; i < CardNumber.length(); i++) {
				if (i % 2 == 0) {
					sum += CardNumber.charAt(length - i - 1) - '0';
				} else {
					int doubled = (CardNumber.charAt(length - i - 1) - '0') * 2;
					// Adds the digits of the doubled value, for example 8 doubled is 16, which
					// adds 1 + 6 = 7.
					sum += doubled / 10 + doubled % 10;
				}
			}
			result = sum % 10 == 0;
			if (!result) {
				errorMessage = "Введён некорректный номер карты!";
			} else {
				result = mask_result;
			}
			if (showAlert && !errorMessage.equals("")) TransportHelper.showAlertDialog(getActivity(), "Внимание", errorMessage, "OK");
			return result;
		}
		return true;
	}

	/**
	 * Strips every non-digit, reads the first two digits as the month and prefixes the rest with
	 * "20" as the year, so "08/27" becomes month 8 of 2027. Empty input returns true; the caller
	 * checks for emptiness.
	 */
	public final boolean validateExpireDate(String cardExpireDate) {
		boolean result = false;
		errorMessage = "";
		if (cardExpireDate.length() > 0) {
			StringBuffer strBuf = new StringBuffer(cardExpireDate.trim());
			// keep digits only
			int i = 0;
			while (i < strBuf.length()) {
				if (!Character.isDigit(strBuf.charAt(i))) {
					strBuf.deleteCharAt(i);
				} else {
					i++;
				}
			}
			if (strBuf.length() >= 4) {
				int nYear = Integer.parseInt("20" + strBuf.substring(2));
				int nMonth = Integer.parseInt(strBuf.substring(0, 2));
				int nCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
				if (nMonth >= 1 && nMonth <= 12) {
					// Rejects dates before 2015, past dates, and dates more than five years ahead.
					// It clears all card fields, resets manualEntry and returns false with an
					// alert instead of a toast. Calendar.MONTH counts from 0, hence the +1.
					if (nYear < 2015 || nYear > nCurrentYear + 5 || nYear < nCurrentYear || (nYear == nCurrentYear && nMonth < Calendar.getInstance().get(Calendar.MONTH) + 1)) {
						TransportHelper.setActivityText(getActivity(), R.id.et_expire_date, "");
						TransportHelper.setActivityText(getActivity(), R.id.et_card_holder, "");
						TransportHelper.setActivityText(getActivity(), R.id.et_cvv2, "");
						TransportHelper.setActivityText(getActivity(), R.id.et_card_name, "");
						TransportHelper.setActivityText(getActivity(), R.id.et_card_number, "");
						manualEntry = false;
						errorMessage = "Карта с указанным сроком действия просрочена!";
						final AlertDialog messageDialog = TransportHelper.showAlertDialog(getActivity(), "Внимание", errorMessage, "OK");
						Button okButton = messageDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						okButton.setOnClickListener(new ExpiredCardDialogListener(this, messageDialog));
						return result;
					}
					// An expiry in the current month still passes, with a warning toast.
					if (nYear == nCurrentYear && nMonth == Calendar.getInstance().get(Calendar.MONTH) + 1) {
						errorMessage = "Внимание!\nСрок действия карты истекает в текущем месяце!";
					}
					result = true;
				} else {
					errorMessage = "Внимание!\nВведите месяц от '01' до '12'";
				}
			} else {
				errorMessage = "Внимание!\nВведите срок действия карты.";
			}
			if (!errorMessage.equals("")) TransportHelper.showToast(getActivity(), errorMessage);
			return result;
		}
		return true;
	}
}
