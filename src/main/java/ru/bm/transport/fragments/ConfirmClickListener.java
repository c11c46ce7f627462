/*
 * Validates and sends the confirm dialog's amount and verification code. The amount is normalised
 * in place in its input and must then have exactly two decimals. The code must be non-empty. Only
 * after both checks does the dialog close and CardRegisterTask run with the stored order id.
 */
package ru.bm.transport.fragments;

import android.view.View;
import android.widget.EditText;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class ConfirmClickListener implements View.OnClickListener {
	final CardsFragment fragment;
	private final EditText sumInput;
	private final EditText codeInput;

	ConfirmClickListener(final CardsFragment fragment,
			final EditText sumInput, final EditText codeInput) {
		this.fragment = fragment;
		this.sumInput = sumInput;
		this.codeInput = codeInput;
	}

	@Override
	public final void onClick(final View view) {
		// Commas become points before checking. For example, ",5" becomes ".5" and then "0.5",
		// which fails the two-decimal test, while "12" becomes "12.00" and passes.
		String sum = this.sumInput.getText().toString().trim()
				.replace(',', '.');
		if (sum.startsWith(".")) {
			sum = "0" + sum;
			this.sumInput.setText(sum);
		}
		if (!sum.contains(".")) {
			sum = sum + ".00";
			this.sumInput.setText(sum);
		}
		// exactly two digits after the decimal point
		if (sum.contains(".")
				&& sum.indexOf('.') == sum.length() - 3) {
			final String code = this.codeInput.getText().toString()
					.trim();
			if (code.length() > 0) {
				if (this.fragment.confirmDialog != null) {
					this.fragment.confirmDialog.dismiss();
				}
				// The server receives the amount with a comma; for example, "1.23" is sent as
				// "1,23".
				final String commaSum = sum.replace('.', ',');
				new CardRegisterTask(this.fragment, this.fragment.getActivity(),
						this.fragment.getString(R.string.request_in_progress)).execute(
						new String[] { BM_App.getMdOrder(), null, code, commaSum });
			} else {
				TransportHelper
						.showToast(
								this.fragment.getActivity(),
								"Введите верификационный код (*CODE****), полученный от банка-эмитента карты в СМС сообщении или в выписке по операциям с картой!");
			}
		} else {
			TransportHelper
					.showToast(this.fragment.getActivity(),
							"Сумма должна быть с двумя знаками после запятой");
		}
	}
}
