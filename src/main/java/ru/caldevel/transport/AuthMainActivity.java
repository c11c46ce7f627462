/*
 * Hosts the screens shown while BM_App holds a binding. It wraps the inflated layout in a
 * side-menu drawer, then swaps fragments into main_content whenever menu items, click handlers or
 * ProfileCallbacks methods call openScreen with a position and a mode. The purchase, profile and
 * card fragments are cached in fields and looked up again from main_content, and currentFragment
 * stops a screen that is already shown from being re-added. Dialogs are kept in fields so that a
 * new dialog first closes the previous one. NFC tag intents start a card write when BM_App holds
 * write data and a card read otherwise; a missing binding sends the user back to StartActivity.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bm.transport.security.BindingInfo;
import ru.bm.transport.adapters.SideMenuAdapter;
import ru.bm.transport.fragments.CardsFragment;
import ru.bm.transport.fragments.EditProfileFragment;
import ru.bm.transport.fragments.HistoryFragment;
import ru.bm.transport.fragments.ProfileCallbacks;
import ru.bm.transport.fragments.TicketPurchaseFragment;
import ru.bm.transport.fragments.ThreeDsFragment;
import ru.bm.transport.nfc.ActivityResultHolder;
import ru.bm.transport.result.SideMenuItem;

public class AuthMainActivity extends BaseActivity implements ProfileCallbacks{

	private DrawerLayout drawerLayout;
	private ListView menuList;
	private ActionBarDrawerToggle drawerToggle;
	private CharSequence currentTitle;
	private CharSequence originalTitle;
	private String[] menuItems;
	private TypedArray menuIcons;
	private ArrayList<SideMenuItem> menuEntries;
	private SideMenuAdapter menuAdapter;
	ViewGroup drawerContent;
	ViewGroup menuContainer;
	private FrameLayout mainContent;
	
	static int screenCount = 5;
	/**
	 * Set up in onCreate only when NFC is enabled. Foreground dispatch is enabled in onResume and
	 * disabled in onPause and on logout, and CardWriteRequest also receives this holder.
	 */
	ActivityResultHolder cardReader = new ActivityResultHolder(); 
    /**
     * sessionDialog and cardDialog are closed separately; dismissDialogs handles only activeDialog
     * and startupDialog.
     */
    AlertDialog sessionDialog = null;
    AlertDialog activeDialog = null;
    AlertDialog startupDialog = null;
    AlertDialog cardDialog = null;
    float drawerTranslationX = 0;
	/**
	 * Stays true only for onCreate's first openScreen call, which makes that call replace the
	 * content without adding a back-stack entry.
	 */
	boolean firstLaunch=true;
	/**
	 * May point to a fragment that has been removed; getMainFragment checks isAdded and refreshes
	 * it from main_content.
	 */
	TicketPurchaseFragment cardFragment = null;
	EditProfileFragment profileFragment = null;
	CardsFragment cardsFragment = null;
	/**
	 * The last fragment placed by openScreen or openThreeDs. It is cleared on back so that
	 * reopening the same fragment after a pop is not skipped.
	 */
	Fragment currentFragment=null;
	
	private class ItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position,
				long id) {
			// The list position is passed straight to openScreen with mode 0, so the menu order
			// must match cases 0 to 5 there.
			openScreen(position, 0);
		}
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer only closes. Otherwise the stack is popped, and if the screen now in
		// main_content is a mode-0 purchase screen, the order is reset.
		if (drawerLayout.isDrawerVisible(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
		{
			currentFragment=null;
			super.onBackPressed();
			TicketPurchaseFragment tpf=getMainFragment();
			if (tpf!=null && tpf.getMode()==0)
				BM_App.resetOrder();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			// When this activity is the task root, the same intent is handed to StartActivity and
			// this instance finishes without building any UI.
			if (isTaskRoot())
			{
				Intent intent = getIntent();
		        intent.setClass(this, StartActivity.class);
		        startActivity(intent);
		        finish();
			}
			else
			{
				setContentView(R.layout.activity_auth_main);
				// The decor view's first child is moved into the helper's drawer_content, and the
				// helper is then attached to the decor view, so the drawer is laid over the whole
				// decor content.
				ViewGroup contentView = ((ViewGroup) getWindow().getDecorView());
				DrawerLayout helperView = (DrawerLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.side_menu_helper, null);
				drawerContent = (LinearLayout) helperView.findViewById(R.id.drawer_content);
				View realContentView = contentView.getChildAt(0);

				contentView.removeView(realContentView);
				drawerContent.addView(realContentView, 0);
				View menu_container=helperView.findViewById(R.id.menu_container);
				// The status bar height is looked up by resource name and falls back to 0 when
				// absent; it pads the menu so its items start below the bar.
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
				menu_container.setPadding(0, statusBarHeight, 0, 0);
				contentView.addView(helperView);
				// A value of 0 means not yet measured, so the screen size is computed once and
				// cached in BM_App.
				if (BM_App.screenSize==0)
					BM_App.screenSize=BaseActivity.getScreenSize(this);
				currentTitle = originalTitle = getTitle();
				menuItems = getResources().getStringArray(R.array.sidemenu_items);
				// The first menu entry shows the user's name instead of its resource string.
				menuItems[0]=BM_App.getFirstName()+" "+BM_App.getLastName();
				menuIcons = getResources().obtainTypedArray(R.array.sidemenu_icons);
				drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				menuList = (ListView) findViewById(R.id.list_slidermenu);
				menuContainer = (ViewGroup) findViewById(R.id.menu_container);
				mainContent = (FrameLayout) findViewById(R.id.main_content);
				ImageView btnF = (ImageView) findViewById(R.id.sidemenu_btn_f);
				ImageView btnV = (ImageView) findViewById(R.id.sidemenu_btn_v);
				ImageView btnTwitter = (ImageView) findViewById(R.id.sidemenu_btn_twitter);
				btnF.setOnClickListener(new AuthorizedUrlClickListener(this));
				btnV.setOnClickListener(new OpenVUrlClickListener(this));
				btnTwitter.setOnClickListener(new OpenTwitterClickListener(this));

				menuEntries = new ArrayList<SideMenuItem>();
				// Exactly six entries are built from indexes 0 to 5, so both resource arrays need
				// at least six items; a missing icon yields -1.
				menuEntries.add(new SideMenuItem(menuItems[0], menuIcons.getResourceId(0, -1)));
				menuEntries.add(new SideMenuItem(menuItems[1], menuIcons.getResourceId(1, -1)));
				menuEntries.add(new SideMenuItem(menuItems[2], menuIcons.getResourceId(2, -1)));
				menuEntries.add(new SideMenuItem(menuItems[3], menuIcons.getResourceId(3, -1)));
				menuEntries.add(new SideMenuItem(menuItems[4], menuIcons.getResourceId(4, -1)));
				menuEntries.add(new SideMenuItem(menuItems[5], menuIcons.getResourceId(5, -1)));
				// Recycled after the last read, so menuIcons must not be read again.
				menuIcons.recycle();
				menuList.setOnItemClickListener(new ItemClickListener());
				menuAdapter = new SideMenuAdapter(getApplicationContext(), menuEntries);
				menuList.setAdapter(menuAdapter);

				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);

				drawerToggle = new AuthDrawerToggle(this, this, drawerLayout);
				drawerLayout.setDrawerListener(drawerToggle);

				// Only a fresh start opens the first screen, and it does so while firstLaunch is
				// still true, so the screen replaces the content without a back-stack entry. A
				// restored instance keeps its fragments, and later screens are added to the back
				// stack as after a fresh start.
				if (savedInstanceState==null)
				{
					openScreen(0, 0);
				}
				firstLaunch=false;
				if (TransportHelper.nfcEnabled)
					cardReader.setup(this);
				try
				{
					// Failures while showing the startup dialogs are only logged and do not stop
					// the activity.
					if (!BM_App.isRemotePurchaseEnabled())
						showRemoteDisabledDialog();
					startupDialog = BM_App.showBindingsWarning(this);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Thread intentThread = new Thread(new NfcIntentCheckRunnable(this));
				// Daemon thread, so it does not keep the process alive.
				intentThread.setDaemon(true);
				intentThread.start();
			}
		}
		catch (Exception e)
		{
			// Any failure during setup finishes the activity.
			e.printStackTrace();
			finish();
		}
	}
	
	private void showRemoteDisabledDialog() {
		setActiveDialog(TransportHelper.showAlertDialog(this, "Внимание", getString(R.string.ticket_purchase_remote_disabled), "OK"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId())
		{
		case R.id.action_settings:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Returns the cached fragment while it is still added. Otherwise it takes whatever sits in
	 * main_content, or null when that is another fragment type.
	 */
	private TicketPurchaseFragment getMainFragment()
	{
		if (cardFragment==null || !cardFragment.isAdded())
		{
			Fragment f = getFragmentManager().findFragmentById(R.id.main_content);
			if (f!=null && f instanceof TicketPurchaseFragment)
				cardFragment=(TicketPurchaseFragment)f;
			else
				cardFragment=null;
		}
		return cardFragment;
	}

	/**
	 * Same lookup as getMainFragment, for the cards screen.
	 */
	private CardsFragment getCardsFragment()
	{
		if (cardsFragment==null || !cardsFragment.isAdded())
		{
			Fragment f = getFragmentManager().findFragmentById(R.id.main_content);
			if (f!=null && f instanceof CardsFragment)
				cardsFragment=(CardsFragment)f;
			else
				cardsFragment=null;
		}
		return cardsFragment;
	}
	/**
	 * Diplaying fragment view for the selected menu item.
	 * */
	void openScreen(int position, int type)
	{
		// Position 0 is a purchase screen in mode type, 1 a new base purchase screen, 2 the
		// profile, 3 cards in mode type, 4 history and 5 logout. For example, openScreen(0, 2)
		// while a mode-0 purchase screen is shown creates a mode-2 fragment and pushes it onto the
		// back stack.
		boolean addToStack=true;
		Fragment fragment = null;
		switch (position)
		{
		case 0:
			// openStartScreen re-enters openScreen with position 1, so with type 1 the stack is first
			// reset to a fresh purchase screen. The type-1 fragment is then always created new.
			if (type==1)
				openStartScreen(true);
			// A fragment in the same mode is reused, except in mode 1.
			if (getMainFragment()==null || getMainFragment().getMode()!=type || type==1)
				cardFragment = new TicketPurchaseFragment(type);
			fragment=cardFragment;
			break;
		case 1:
			// Always new, and addToStack is false, so the back stack is cleared and this screen
			// becomes the root.
			cardFragment=new TicketPurchaseFragment(type);
			fragment=cardFragment;
			addToStack=false;
			break;
		case 2:
			// Created once and reused for the life of the activity.
			if (profileFragment==null)
				profileFragment=new EditProfileFragment();
			fragment = profileFragment;
			break;
		case 3:
			if (getCardsFragment()==null || getCardsFragment().getMode()!=type)
				cardsFragment=new CardsFragment(type);
			fragment=cardsFragment;
			break;
		case 4:
			// A new history fragment is made on each visit.
			fragment = new HistoryFragment();
			break;
		case 5:
			// Failures in the cleanup steps are logged, so the process is still killed. The return
			// skips the drawer close below.
			BM_App.clearSession();
			try
			{
				TransportHelper.setAuthActivityEnabled(this, TransportHelper.modeAuth);
				if (TransportHelper.nfcEnabled)
					cardReader.disableForeground(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			moveTaskToBack(true);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
			return;
		default:
			break;
		}
		
		// No transaction runs when the position has no fragment or its fragment is already shown,
		// but the drawer still closes.
		if (fragment!=null && fragment!=currentFragment)
		{
			FragmentManager fragmentManager = getFragmentManager();
			if (!firstLaunch && addToStack)
				fragmentManager.beginTransaction().replace(R.id.main_content, fragment).addToBackStack("tag").commit();
			else
			{
				// Pops every back-stack entry before replacing, so the new screen sits alone at
				// the bottom.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fragmentManager.beginTransaction().replace(R.id.main_content, fragment).commit();
			}
			// The transaction runs now, so that getMainFragment and getCardsFragment, which look
			// up main_content, find the new fragment straight away.
			fragmentManager.executePendingTransactions();
			// Marks the menu row for the opened position.
			menuList.setItemChecked(position, true);
			menuList.setSelection(position);
			currentFragment=fragment;
		}
		drawerLayout.closeDrawer(menuContainer);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// The title is stored in currentTitle before it is shown in the action bar.
		currentTitle = title;
		getActionBar().setTitle(currentTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after the activity state is restored, so the toggle icon matches the drawer's open
		// state.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	//ONCLICK

	
	public void onClickTransport(View view)
	{
	}
	
	public void onClickAddCard(View view)
	{
		openScreen(3, 1);
	}

	public void onClickEnterRequisites(View view)
	{
		// Mode 6 of the purchase screen.
		openScreen(0, 6);
	}

	public void onClickPurchase_List(View view)
	{
		openScreen(0, 2);
	}
	
	public void onClickPurchase_TicketType(View view)
	{
		openScreen(0, 3);
	}

	public void onClickPurchase_TicketValue(View view)
	{
		JSONObject ticketData;
		try
		{
			// If the ticket JSON can't be built, the error is shown as a toast and no request is
			// sent.
			ticketData = BM_App.buildTicketJson();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			TransportHelper.showToast(this, e.toString());
			return;
		}
		String prePrice = ""+BM_App.getBindingInfo().getAmount();
		try
		{
			// With at least one linked card, OrderStatusRequest is sent with the service id, the
			// amount and the ticket JSON. Without one, a dialog leads the user to requisite entry.
			if (BM_App.getLinkedCardCount()>0)
				new OrderStatusRequest(this, this, getString(R.string.request_in_progress)).execute(null, ""+BM_App.getBindingInfo().getServiceId(), prePrice, "643", null, null, null, null, ticketData.toString());
			else
				showNoLinkedCardsDialog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public void onClickPurchase_Remote(View view)
	{
		if (!BM_App.isRemotePurchaseEnabled())
			showRemoteDisabledDialog();
		else
		{
			// Payment mode 0 is set before the mode-4 purchase screen opens.
			BM_App.setPaymentMode(0);
			openScreen(0, 4);
		}
	}
	
	public void onClickPurchase_Remote1(View view)
	{
		EditText ticketNumberField = (EditText)findViewById(R.id.et_ticket_number);
		// Spaces are stripped before the length check, so "1234 567 890" becomes "1234567890" and
		// passes with 10 characters.
		String ticketNumber = ticketNumberField.getText().toString().replace(" ", "");
		if (ticketNumber.length()!=10)
			setActiveDialog(TransportHelper.showAlertDialogWithCancel(this, "Внимание", "Введите 10 цифр номера транспортной карты.", "ОК", false));
		else
		{
			// The recent list stores the raw field text, spaces included, at the front when it is
			// not already present, and the whole list is then saved.
			if (!TicketPurchaseFragment.recentCardNumbers.contains(ticketNumberField.getText().toString()))
				TicketPurchaseFragment.recentCardNumbers.add(0, ticketNumberField.getText().toString());
			TransportHelper.setSavedAutoCompleteTickets(TicketPurchaseFragment.recentCardNumbers);
			BM_App.getBindingInfo().setTicketNo(ticketNumber);
			// The JSON body is built by concatenating the stripped number into a string.
			String ticketData = "{\"Ticket\":\""+ticketNumber+"\"}";
			String prePrice = ""+BM_App.getBindingInfo().getAmount();
			try
			{
				if (BM_App.getLinkedCardCount()>0)
					new OrderStatusRequest(this, this, getString(R.string.request_in_progress)).execute(null, ""+BM_App.getBindingInfo().getServiceId(), prePrice, "643", null, null, null, null, ticketData);
				else
					showNoLinkedCardsDialog();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void showNoLinkedCardsDialog()
	{
		AlertDialog dialog = TransportHelper.showAlertDialogWithCancel(this, "Внимание", "Отсутствуют привязанные карты\nПриготовьте карту для ввода реквизитов.", "ОК", false);
		setActiveDialog(dialog);
		// getButton is called on the returned dialog, so the helper must already have shown it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new EnterRequisitesClickListener(this, dialog));
	}
	
	public void onClickPurchase_Remote2(View view)
	{
		try
		{
			// The CVC is cleared before each attempt. Without a CVC requirement, payment is
			// requested at once.
			BM_App.getBindingInfo().setCvc("");
			if (BM_App.getBindingInfo().isCvcRequired())
			{
				activeDialog = new AlertDialog.Builder(this).create();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View editView = inflater.inflate(R.layout.dialog_cvv, null);
				activeDialog.setTitle("Введите код CVV2/CVC2");
				final EditText cvv = (EditText) editView.findViewById(R.id.cvc_code);
				activeDialog.setView(editView);
				// Both buttons start with no action. The positive button gets a View listener
				// after show, which replaces the default click handling, so the dialog stays open
				// until that listener acts.
				activeDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Далее", (Message) null);
				activeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Назад", (Message) null);
				activeDialog.show();
				TransportHelper.showKeyboard(this, cvv);
				activeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CvcConfirmClickListener(this, cvv, activeDialog));
				cvv.setOnEditorActionListener(new ImeDoneListener(this, activeDialog));
			}
			else
				refreshMainFragment();
		}
		catch (Exception e)
		{
		}
	}
	
	public final void refreshMainFragment()
	{
		try
		{
			// Asks the purchase fragment in main_content to request payment. When no such fragment
			// is shown, the exception is caught and nothing happens.
			getMainFragment().requestPayment();
		}
		catch (Exception e)
		{
		}
	}
	
	public void onClickColor(View view)
	{
		// Requires a cards fragment to be present in main_content.
		getCardsFragment().onClickColor(view);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Foreground NFC dispatch is active only between onResume and onPause. A missing binding
		// on resume shows the session-expired dialog.
		TransportHelper.setAuthActivityEnabled(this, TransportHelper.modeStart);
		if (TransportHelper.nfcEnabled)
			cardReader.enableForeground(this);
		if (BM_App.getBindingInfo()==null)
			showSessionExpired();
	}
	
	private void dismissSessionDialog()
	{
		if (sessionDialog!=null)
		{
			sessionDialog.dismiss();
			sessionDialog=null;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (TransportHelper.nfcEnabled)
			cardReader.disableForeground(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// Only tech-discovered intents are handled, and only when NFC is enabled.
		if ((NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) && TransportHelper.nfcEnabled)
		{
			dismissSessionDialog();
			// Without a binding, the tag intent is passed on to StartActivity and this activity
			// finishes.
			if (BM_App.getBindingInfo()==null)
			{
				dismissDialogs();
				intent.setClass(this, StartActivity.class);
				finish();
				startActivity(intent);
			}
			else
			{
				JSONObject writeData = BM_App.getCardWriteData();
				if (writeData==null)
				{
					// When no write is pending, a read starts unless one is already running, so
					// repeated taps during a read are ignored.
					if (!BM_App.isCardReadInProgress())
					{
						dismissDialogs();
						new FinishAttachRequest(this, this, getString(R.string.card_read_in_progress), intent).execute();
					}
				}
				else
				{
					if (cardDialog!=null)
						cardDialog.dismiss();
					cardDialog=null;
					new CardWriteRequest(this, this, getString(R.string.card_write_in_progress), intent, writeData, cardReader).execute();
				}
			}
		}
	}
	
	void setActiveDialog(AlertDialog dialog)
	{
		// Closes the previous tracked dialogs before the new one is stored.
		dismissDialogs();
		activeDialog=dialog;
	}
	
	private void dismissDialogs()
	{
		if (activeDialog!=null)
		{
			activeDialog.dismiss();
			activeDialog=null;
		}
		if (startupDialog!=null)
		{
			startupDialog.dismiss();
			startupDialog=null;
		}
	}
	
	protected final void showFinishDialog(String result)
	{
		AlertDialog dialog = null;
		// The layout is chosen by payment mode 0, card type 2 and a non-zero payment type. For
		// example, payment mode 1, card type 1 and payment type 0 give the non-3DS layout with a
		// requisite link.
		boolean fictive = (BM_App.getBindingInfo().getPaymentMode()==0);
		boolean isEk = (BM_App.getBindingInfo().getCardType()==2);
		boolean used3ds = BM_App.getBindingInfo().getPaymentType()!=0;
		if (fictive)
		{
			if (isEk)
				TransportHelper.showAlertDialogWithLayout(this, null, result, "ОК", R.layout.dialog_finish_ek_attached);
			else
				dialog = TransportHelper.showAlertDialogWithLayout(this, null, result, "ОК", R.layout.dialog_finish_e_tat_90_attached);
		}
		else
		{
			if (isEk && used3ds)
				createCardDialog(result, R.layout.dialog_finish_ek_3ds);
			else if (isEk && !used3ds)
			{
				bindRequisiteLink(TransportHelper.showAlertDialogWithLayout(this, null, result, "ОК", R.layout.dialog_finish_ek_non3ds));
			}
			else if (!used3ds)
			{
				dialog = TransportHelper.showAlertDialogWithLayout(this, null, result, "ОК", R.layout.dialog_finish_e_tat_90_non3ds);
				bindRequisiteLink(dialog);
			}
			else
				dialog = createCardDialog(result, R.layout.dialog_finish_e_tat_90_3ds);
		}
		// setCardIcon runs only for the branches that store their dialog in this local.
		if (dialog!=null)
			setCardIcon(dialog, BM_App.getBindingInfo().getCardType());
	}
	
	private void bindRequisiteLink(AlertDialog dialog)
	{
		// The dialog layout must contain tv_card_requisite_link.
		TextView req = (TextView) (dialog).findViewById(R.id.tv_card_requisite_link);
		req.setClickable(true);
		req.setOnClickListener(new DialogDismissClickListener(this, dialog));
	}
	
	static void setCardIcon(AlertDialog dialog, int type)
	{
		// Card type 2 uses its own image. Otherwise TAT, TRK_ED and TRK_90_MIN each pick a picture
		// and any other code keeps the default, so the product code must not be null.
		int resid = R.drawable.select_e_big;
		if (type==2)
			resid = R.drawable.select_ek_big;
		else
		{
			String productCode=BM_App.getBindingInfo().getProductCode();
			resid = productCode.equals("TAT") ? R.drawable.select_tat_big : R.drawable.select_e_big;
			resid = productCode.equals("TRK_ED") ? R.drawable.select_e_big : resid;
			resid = productCode.equals("TRK_90_MIN") ? R.drawable.select_90_big : resid;
		}
		TransportHelper.setEkImage(dialog, resid);
	}
	
	private AlertDialog createCardDialog(String result, int layout)
	{
		AlertDialog dialog = TransportHelper.showAlertDialogWithLayout(this, null, result, "ОК", layout);
		try
		{
			// If the masked PAN fails to parse, the name field stays unset but the checkbox and
			// button are still wired.
			TransportHelper.setDialogText(dialog, R.id.et_card_name, TransportHelper.maskCardNumber(BM_App.getBindingInfo().getMaskedPan()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		((CheckBox)dialog.findViewById(R.id.cb_attach_card)).setOnCheckedChangeListener(new CardNameToggleListener(this, dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new AuthCardSaveListener(this, dialog));
		return dialog;
	}

	@Override
	public final void openStartScreen(boolean resetOrder)
	{
		try
		{
			// Clearing the cache makes openScreen build a new fragment. Position 1 then clears the
			// back stack, and the order is reset only when asked.
			cardFragment = null;
			if (resetOrder)
				BM_App.resetOrder();
			openScreen(1, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void openThreeDs()
	{
		try
		{
			// Marks the binding verified and then pushes the 3-D Secure fragment directly, always
			// onto the back stack, while still updating the menu selection and currentFragment.
			BindingInfo b = BM_App.getBindingInfo();
			if (b!=null)
				b.setVerified();
			ThreeDsFragment tf = new ThreeDsFragment();
			getFragmentManager().beginTransaction().replace(R.id.main_content, tf).addToBackStack("tag").commit();
			menuList.setItemChecked(0, true);
			menuList.setSelection(0);
			currentFragment=tf;
			drawerLayout.closeDrawer(menuContainer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void openCardList()
	{
		// The cached card fragment is dropped so that position 3 builds a new one, stacked on top
		// of the fresh purchase screen from openStartScreen.
		try
		{
			cardsFragment = null;
			openStartScreen(true);
			openScreen(3, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void reloadCards()
	{
		// Starts a request that reloads the card bindings and shows the request_in_progress text
		// while it runs.
		new GetBindingsRequest(this, this, getString(R.string.request_in_progress)).execute();
	}

	@Override
	public final void openAddCard()
	{
		try
		{
			// Same flow as openCardList, but opens the cards screen in mode 1.
			cardsFragment = null;
			openStartScreen(true);
			openScreen(3, 1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void writeToCard()
	{
		// The base screen is restored without resetting the order before the attach-flow request
		// runs.
		openStartScreen(false);
		new AttachCardFlowRequest(this, this, getString(R.string.request_in_progress)).execute();
	}

	@Override
	public final void openRemotePurchase()
	{
		try
		{
			// Same as onClickPurchase_Remote but without the remote-enabled check, and on a
			// freshly reset stack.
			openStartScreen(true);
			BM_App.setPaymentMode(0);
			openScreen(0, 4);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void closeScreen()
	{
		try
		{
			// Pops one back-stack entry.
			getFragmentManager().popBackStack();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void showSessionExpired()
	{
		try
		{
			// Closes every tracked dialog first. The new one is skipped while finishing, and it is
			// kept in sessionDialog so an NFC tap can close it.
			dismissSessionDialog();
			dismissDialogs();
			if (!isFinishing())
				sessionDialog = TransportHelper.showAlertDialogWithIntent(this, "Внимание", "Tекущая сессия истекла, для продолжения работы нужна авторизация", "ОК", false, true, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
