/*
 * Validates the confirmation dialog's amount and verification code, then closes the dialog and
 * starts a BindingCardTask with the binding id, code and amount for the card at this position.
 */
package ru.bm.transport.adapters;

import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class ConfirmAddCardClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	private final EditText amountInput;
	private final EditText codeInput;
	private final int position;

	ConfirmAddCardClickListener(final BindingCardsAdapter adapter, final EditText amountInput, final EditText codeInput, final int position) {
		this.adapter = adapter;
		this.amountInput = amountInput;
		this.codeInput = codeInput;
		this.position = position;
	}
	
	@Override
	public final void onClick(View v) {		
		// The amount is normalised to a dot decimal. For example, ",5" becomes ".5" and then
		// "0.5", and "5" becomes "5.00". The field is rewritten to show each fix.
		String amount = amountInput.getText().toString().trim().replace(',', '.');
		if (amount.startsWith("."))
		{
			amount = "0" + amount;
			amountInput.setText(amount);
		}
		
		if (!amount.contains("."))
		{
			amount += ".00";
			amountInput.setText(amount);
		}
		
		// Exactly two digits must follow the first dot. "12.34" passes (the dot is at index 2,
		// which equals 5 - 3), while "0.5" fails.
		if (!amount.contains(".") || amount.indexOf('.') != amount.length() - 3)
		{
			TransportHelper.showToast(adapter.activity, "Сумма должна быть с двумя знаками после запятой");
		}
		else
		{		
			final String verifyCode = codeInput.getText().toString().trim();
			
			if (verifyCode.length() <= 0)
			{
				TransportHelper.showToast(adapter.activity, "Введите верификационный код (*CODE****), полученный от банка-эмитента карты в СМС сообщении или в выписке по операциям с картой!");
			}
			else
			{ 
				if (adapter.confirmDialog != null)
					adapter.confirmDialog.dismiss();
				
				// The accepted amount is sent with a comma, so "12.34" goes out as "12,34".
				final String sum = amount.replace('.', ',');		
				String bindingId = null;
				try 
				{
					final JSONObject bindingObj = adapter.bindings.getJSONObject(position - 1);
					bindingId = bindingObj.getString("bindingId");					
				} 
				catch (JSONException e) 
				{
					// The task still runs, with a null bindingId, if the lookup fails.
					e.printStackTrace();
					bindingId = null;
				}
				
				BindingCardTask bindingTask = new BindingCardTask(adapter, adapter.activity, adapter.activity.getString(R.string.request_in_progress), position);
				bindingTask.execute(null, bindingId, verifyCode, sum);
			}
		}
	}
}
