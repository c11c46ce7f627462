/*
 * Presents the user's bound payment cards as ViewPager pages: page 0 is a narrow add-card tile,
 * and page i shows bindings[i-1] from the "bindings" array given to a constructor. A long press on
 * a card page, through CardLongClickListener, opens either an action menu or a limits dialog,
 * depending on the mode fixed by the constructor used. Menu buttons go through the small
 * click-listener classes back into methods here, which start BindingRequestTask, DeleteBindingTask
 * or BindingCardTask requests. Those tasks report errors or call the activity, as
 * ProfileCallbacks, to reload cards or open the start screen. The dialog, confirmDialog and
 * selectedIndex fields carry state from a dialog being shown to a later callback.
 */
package ru.bm.transport.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

/**
 * Адаптер ViewPager (привязанные карты)
 */
public final class BindingCardsAdapter extends PagerAdapter 
{
	/**
	 * Used as the context for inflation and dialogs. The tasks and listeners also cast it to
	 * ProfileCallbacks, so it must implement that interface for those casts to succeed.
	 */
	Activity activity;
	
	/**
	 * Режим: 0 - меню действий над привязанной картой, 1 - лимиты права на операции
	 */
	int mode = 0;
	
	/**
	 * Модальное окно
	 */
	AlertDialog dialog = null;

	/**
	 * Признак в ожидании
	 */
	public boolean pending = false;
	
	/**
	 * Отправленный запрос
	 */
	public String query = "";
	
	/**
	 * Expiry values arrive in the full day/month/year time form and are shown on a card page as
	 * month and two-digit year.
	 */
	SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/yy");
	Calendar calendar = new GregorianCalendar();
	
	/**
	 * Привязанные карты
	 */
	JSONArray bindings;
	
	/**
	 * Отредактированные элементы
	 */
	public List<View> editingViews = new ArrayList<View>();

	/**
	 * Индекс выбранной страницы
	 */
	public int selectedIndex = -1;
	
	/**
	 * Окно ввода кода и суммы
	 */
	AlertDialog confirmDialog = null;
	
	/**
	 * Конструктор адаптера (меню действий над картой)
	 * @param activity Активность, в которой показываются карты
	 * @param cardsData Данные с массивом привязанных карт
	 */
	public BindingCardsAdapter(Activity activity, JSONObject cardsData) throws JSONException
	{
		this.activity = activity;
		
		// A null cardsData leaves bindings null, so the pager shows only the add-card page. A
		// non-null object without a "bindings" array throws JSONException to the caller.
		if (cardsData != null)
			this.bindings = cardsData.getJSONArray("bindings");

		this.pending = false;
	}
	
	/**
	 * Конструктор адаптера (показ лимитов)
	 * @param activity Активность, в которой показываются карты
	 * @param cardsData Данные с массивом привязанных карт
	 * @param limitsMarker Признак режима лимитов
	 */
	public BindingCardsAdapter(Activity activity, JSONObject cardsData, byte limitsMarker) throws JSONException
	{
		this.activity = activity;
		
		if (cardsData != null)
			this.bindings = cardsData.getJSONArray("bindings");

		this.pending = false;
		
		// The limitsMarker value is never read. Choosing this overload is what sets mode to 1, so
		// long presses show limits instead of the action menu.
		mode = 1;
	}
	
	@Override
	public final int getCount() 
	{
		// One extra page holds the add-card tile at position 0. For example, three bindings give
		// four pages, and positions 1 to 3 map to array indexes 0 to 2.
		return (this.bindings != null) ? this.bindings.length() + 1 : 1;
	}
	   
	@Override
	public final boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as its key, so an identity comparison is
		// enough.
		return view == object;
	} 
	
	@Override
	public final float getPageWidth(int position)
	{
	   // Кнопка добавления карты уже остальных страниц
	   if (position == 0)
		   return (0.3f);
	   
	   return (1);
	 }
	
	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		return createPage(container, position);
	}
	
    /**
     * Inflates the page and adds it to the container as the last step. If any exception occurs
     * first, such as a missing binding, malformed bindingParams JSON, a colour without three parts
     * or an unparsable expiry, the page is not added and null is returned.
     */
    private View createPage(ViewGroup container, int position) 
    {
        View page = null;
		try 
		{
	        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        // Пустая кнопка для добавления карт
	        if (position == 0)
	        {
		        // The add tile's layout depends on mode: one layout for the action-menu adapter
		        // and another for the limits adapter.
		        if (mode == 0)
		        	page = inflater.inflate(R.layout.my_card_add, container, false);
		        else
		        	page = inflater.inflate(R.layout.my_card_add_payment, container, false);
		        container.addView(page);
	        }
	        else
	        {
		        JSONObject binding = this.bindings.getJSONObject(position - 1);
		        
		        String maskedPan = binding.optString("maskedPan");
		        String mnemonic = binding.optString("mnemonic");
		        String expiryDate = binding.optString("expiry");
		        String defaultBinding = binding.optString("isDefaultBinding");
		        String bindingParams = binding.optString("bindingParams");	
		        
		        boolean unconfirmed = TransportHelper.isBindingUnconfirmed(binding);
		    	
		        // The value -1 means no custom colour. It keeps that value unless bindingParams
		        // holds a non-empty "color" entry.
		        int color = -1;
		        if (!bindingParams.equals(""))
		        {
		        	JSONObject bindingParamsObj = new JSONObject(bindingParams);
		        	String userColor = bindingParamsObj.optString("color");
		        	if (!userColor.equals(""))
		        	{
		        		String[] rgb = userColor.split(",");
		        		// The "color" entry is a comma-separated red,green,blue triple packed into
		        		// 0xRRGGBB. For example, "255,128,0" gives (255<<16)+(128<<8)+0 =
		        		// 0xFF8000.
		        		color = (Integer.parseInt(rgb[0]) << 16) + (Integer.parseInt(rgb[1]) << 8) + (Integer.parseInt(rgb[2]));		        		
		        	}
		        }
		        
		        // An unconfirmed binding gets its own layout even if it is also flagged default.
		        // The default flag is compared case-insensitively with "true".
		        if (unconfirmed)
		        	page = inflater.inflate(R.layout.my_unconfirmed_card, container, false);	
		        else
		        if (defaultBinding.toLowerCase().equals("true"))
		        	page = inflater.inflate(R.layout.my_default_card, container, false);
		        else
		        	page = inflater.inflate(R.layout.my_card, container, false);
		        
		        if (color >= 0)
		        {
		            ImageView ivRectangle = (ImageView)page.findViewById(R.id.my_card); 
		            GradientDrawable drawable = (GradientDrawable)ivRectangle.getDrawable();
		            // mutate() gives this ImageView its own drawable state, so recolouring one
		            // card does not change other cards inflated from the same layout.
		            drawable.mutate();
		            // The OR puts a fixed alpha of 0x8F over the packed RGB, so 0xFF8000 becomes
		            // 0x8FFF8000.
		            drawable.setColor(0x8F000000 | color);
		        }
		        
		        TextView tvMaskedPan = (TextView) page.findViewById(R.id.tv_masked_pan);
		        TextView tvMnemonic = (TextView) page.findViewById(R.id.tv_mnemonic);     
		        TextView tvExpiry = (TextView) page.findViewById(R.id.tv_expiry);
		        
		        // An empty or differently formatted expiry makes parse throw, and then the whole
		        // page comes back null.
		        Date date = fullDateFormat.parse(expiryDate);
		        Calendar.getInstance();    
		        expiryDate = shortDateFormat.format(date);
		        
		        // Text views missing from the chosen layout are skipped rather than dereferenced.
		        if (tvMaskedPan != null)
		        	tvMaskedPan.setText(maskedPan);
		        if (tvMnemonic != null)
		        	tvMnemonic.setText(mnemonic);
		        if (tvExpiry != null)
		        	tvExpiry.setText(expiryDate);		
		        
				// Only card pages get a long-press handler. The add tile gets none, which matches
				// the position-0 guards in showCardMenu and showLimits.
				page.setOnLongClickListener(new CardLongClickListener(this, position, page));
				container.addView(page);	
	        }     
		} 
		catch (Exception e) 
		{ 
			page = null;
		}
		
        return page;
    }	
    
    /**
     * Показать меню привязанной карты
     * @param position - Позиция карты
     */
	final void showCardMenu(final int position, final View view)
	{	
		// Position 0 is the add tile and has no binding behind it, so nothing is shown.
		if (position != 0)
		{
			try
			{
		        final JSONObject binding = this.bindings.getJSONObject(position - 1);
		        
		        boolean expired = TransportHelper.isCardExpired(binding);
		        // A card counts as confirmed only when bindingStatus is exactly "0".
		        boolean defaultBinding = binding.optString("isDefaultBinding").toLowerCase().equals("true") ? true : false;
		        boolean confirmed = binding.optString("bindingStatus").toLowerCase().equals("0") ? true : false;
		    	
		        // This local dialog shadows the dialog field, so dismissDialog cannot close it.
		        // Each button's listener receives it and dismisses it before acting.
		        AlertDialog dialog = new AlertDialog.Builder(activity).create();

		        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.fragment_my_cards_menu, null);
				
				dialog.setView(layout);
			    dialog.setCancelable(true);
				// The buttons are looked up on the dialog after show(), once its content view has
				// been created from the layout set above.
				dialog.show();	
				
				// Кнопка установки по умолчанию
				final Button defaultButton = (Button) dialog.findViewById(R.id.cards_menu_default);
				// Setting the default is offered only for a confirmed, unexpired card that is not
				// already the default. Otherwise the button's whole parent row is hidden.
				if (defaultBinding || !confirmed || expired)
					((LinearLayout)defaultButton.getParent()).setVisibility(View.GONE);
				else
				{			
					defaultButton.setOnClickListener(new SetDefaultClickListener(this, dialog, position));
				}
				
				// Кнопка переименования
				final Button mnemonicButton = (Button) dialog.findViewById(R.id.cards_menu_rename);
				mnemonicButton.setOnClickListener(new RenameClickListener(this, dialog, position, view));
				
				// Кнопка установки цвета
				final Button colorButton = (Button) dialog.findViewById(R.id.cards_menu_color);
				colorButton.setOnClickListener(new ColorClickListener(this, dialog, position));

				// Кнопка подтверждения
				final Button confirmButton = (Button) dialog.findViewById(R.id.cards_menu_confirm);
				// The confirm row appears only for unconfirmed cards and leads to the
				// code-and-amount dialog.
				if (confirmed)
					((LinearLayout)confirmButton.getParent()).setVisibility(View.GONE);
				else
				{			
					confirmButton.setOnClickListener(new ConfirmClickListener(this, dialog, position));
				}
				
				// Кнопка удаления привязки
				final Button deleteButton = (Button) dialog.findViewById(R.id.cards_menu_delete);
				deleteButton.setOnClickListener(new DeleteClickListener(this, dialog, position));
			}
			catch (Exception ex)
			{
				// Any failure, such as a bad position or a missing button, only prints the stack
				// trace and leaves whatever was already shown.
				ex.printStackTrace();
			}
		}
	}
	
	/**
     * Показать лимиты привязанной карты
     * @param position - Позиция карты
     */
	final void showLimits(int position)
	{	
		if (position != 0)
		{			
			try
			{
				// Fields missing from the binding come out as empty strings from optString, so a
				// missing amount shows only the currency suffix.
				JSONObject binding = this.bindings.getJSONObject(position - 1);
				
				AlertDialog dialog = new AlertDialog.Builder(activity).create();

		        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.fragment_my_cards_limits, null);
								
				// Максимальная сумма
				TransportHelper.setViewText(layout, R.id.tv_limits_max_sum, binding.optString("operationAmount") + " руб.");
				
				// Операций по карте осталось за день
				TransportHelper.setViewText(layout, R.id.tv_limits_left_operations_day, binding.optString("dayPaymentsLeft"));

				// Операций по карте осталось за месяц
				TransportHelper.setViewText(layout, R.id.tv_limits_left_operations_month, binding.optString("monthPaymentsLeft"));
				
				// Сумма по карте осталось за месяц
				TransportHelper.setViewText(layout, R.id.tv_limits_left_month_sum, binding.optString("monthAmountLeft") + " руб.");
				
				dialog.setView(layout);
				// A null Message gives a close button that does nothing but dismiss the dialog.
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Закрыть", (Message)null);	
			    dialog.setCancelable(true);
				dialog.show();	
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a change request with the binding id and "true" in the second of four slots. Rename
	 * fills the third slot and colour the fourth. If bindingId is missing, the exception is
	 * swallowed and no request is sent.
	 */
	final void setDefaultBinding(int position)
	{
		try
		{
			JSONObject binding = this.bindings.getJSONObject(position - 1);
			final String defaultId = binding.getString("bindingId");
			BindingRequestTask requestTask = new BindingRequestTask(this, activity, activity.getString(R.string.request_in_progress));
			requestTask.execute(defaultId, "true", null, null);
		}
		catch (JSONException e) 
		{
		}
	}
	
	/**
	 * Turns the card page into an inline editor: the label is hidden, and an edit field preloaded
	 * with the current name is shown, focused and given the forced soft keyboard. The page is
	 * recorded in editingViews. Any exception, for example a layout without the edit field, is
	 * silently ignored.
	 */
	final void startMnemonicEdit(int position, View view)
	{
		try 
		{
			final EditText mnemonicEdit = (EditText) view.findViewById(R.id.et_mnemonic);
			TextView tvMnemonic = (TextView) view.findViewById(R.id.tv_mnemonic);
			editingViews.add(view);
			mnemonicEdit.requestFocus();
			
			mnemonicEdit.setText(tvMnemonic.getText());
			
			tvMnemonic.setVisibility(View.INVISIBLE);
			mnemonicEdit.setBackgroundColor(Color.WHITE);
			mnemonicEdit.setVisibility(View.VISIBLE);
			mnemonicEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mnemonicEdit, InputMethodManager.SHOW_FORCED);
			
		    // The save button is looked up in the activity, not the page, so one button serves
		    // whichever card is being edited. Its listener is replaced on each call.
		    final Button saveMnemonicBtn = (Button)activity.findViewById(R.id.save_btn);
		    saveMnemonicBtn.setVisibility(View.VISIBLE);
		    
		    saveMnemonicBtn.setOnClickListener(new SaveMnemonicClickListener(this, position, tvMnemonic, mnemonicEdit, saveMnemonicBtn));		    
		}
		catch (Exception e) 
		{ 
		}
	}
    
	/**
	 * Closes only the colour-picker dialog held in the field. The card menu and confirm dialogs
	 * are kept elsewhere.
	 */
	public final void dismissDialog()
	{
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}
	
	/**
	 * Relies on selectedIndex, which showColorPicker sets, because only the colour is passed in.
	 * The picker is closed first. Then the colour, converted to JSON, goes out in the fourth slot
	 * of a change request.
	 */
	public final void applyColor(int color)
	{
		// Отключение диалога
		dismissDialog();
		
		try
		{
			JSONObject binding = this.bindings.getJSONObject(selectedIndex - 1);
			final String bindingId = binding.getString("bindingId");	
			
			String bindingParams = TransportHelper.colorToJson(color);	        
			
			BindingRequestTask requestTask = new BindingRequestTask(this, activity, activity.getString(R.string.request_in_progress));
			requestTask.execute(bindingId, null, null, bindingParams);
		}
		catch (JSONException e) 
		{
		}
	}
	
	public final void showColorPicker(final int position)
	{
		// Records which card the picker is for, and keeps the dialog in the field so applyColor
		// can dismiss it.
		selectedIndex = position;
    	dialog = new AlertDialog.Builder(activity).create();

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.fragment_my_cards_color, null);
		
		dialog.setView(layout);
	    dialog.setCancelable(true);
		dialog.show();	
	}
	
	final void startConfirm(final int position)
	{
		showConfirmDialog(position);
	}
	
	final void deleteBinding(int position)
	{
		try
		{
			JSONObject binding = this.bindings.getJSONObject(position - 1);			
	        final String bindingId = binding.getString("bindingId");      

			DeleteBindingTask deleteBindingTask = new DeleteBindingTask(this, activity, activity.getString(R.string.request_in_progress));
			// The second argument is fixed at "1". On completion, DeleteBindingTask shows the
			// outcome and reloads the cards in either case.
			deleteBindingTask.execute(bindingId, "1");
		}
		catch (JSONException e) 
		{
		}
	}
	
	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		// Undoes the addView done in createPage.
		container.removeView((View)object);
	}
	
	final void showConfirmDialog(final int position)
	{
		// Kept in a field so the confirm and cancel listeners, which receive only the adapter, can
		// dismiss it. BindingCardTask calls back here to reopen it when the server returns error
		// code 99.
		confirmDialog = new AlertDialog.Builder(activity).create();
		confirmDialog.setTitle(activity.getString(R.string.cards_accept_title));
			
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View layout = inflater.inflate(R.layout.fragment_my_cards_confirm, null);
		
		final EditText verifyCodeEdit = (EditText) layout.findViewById(R.id.et_confirm_code);
		final EditText sumEdit = (EditText) layout.findViewById(R.id.et_confirm_sum);
		
		// Кнопка подтверждения
		final Button confirmButton = (Button) layout.findViewById(R.id.add_cards_confirm);
		confirmButton.setOnClickListener(new ConfirmAddCardClickListener(this, sumEdit, verifyCodeEdit, position));

		// Кнопка закрытия
		final Button cancelButton = (Button) layout.findViewById(R.id.add_cards_cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		
		confirmDialog.setView(layout);
		// Not cancelable, so back or a tap outside cannot close it; only its two buttons do.
		confirmDialog.setCancelable(false);
		confirmDialog.show();	
	}
}
