/*
 * Saves an inline card-name edit. A changed name is sent as a change request with the name in the
 * third slot; an unchanged one only restores the label and hides the editor and save button.
 */
package ru.bm.transport.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;

final class SaveMnemonicClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	private final int position;
	private final TextView label;
	private final EditText input;
	private final Button saveButton;

	SaveMnemonicClickListener(final BindingCardsAdapter adapter, final int position, final TextView label, final EditText input, final Button saveButton) {
		this.adapter = adapter;
		this.position = position;
		this.label = label;
		this.input = input;
		this.saveButton = saveButton;
	}
	
	@Override
	public final void onClick(View v)
	{
		try
		{
			JSONObject binding = adapter.bindings.getJSONObject(position - 1);			
	        final String defaultId = binding.getString("bindingId");      

	        String oldValue = label.getText().toString();
		    String value = input.getText().toString();
		    
			// Only a real change goes to the server. BindingRequestTask then reloads the cards on
			// success or shows the error.
			if (!oldValue.equals(value))
			{
				BindingRequestTask requestTask = new BindingRequestTask(adapter, adapter.activity, adapter.activity.getString(R.string.request_in_progress));
				requestTask.execute(defaultId, null, value, null);
			}
			else
			{
				label.setVisibility(View.VISIBLE);
				input.setVisibility(View.INVISIBLE);
				saveButton.setVisibility(View.INVISIBLE);
			}
		}
		catch (JSONException e) 
		{
			// A missing bindingId leaves the editor open and sends nothing.
			e.printStackTrace();
		}
	}
}
