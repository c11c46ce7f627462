/*
 * Builds the purchase, top-up and card-entry screens and turns the user's choices into payment
 * requests. The constructor's mode picks one of eight branches in onCreateView. Each branch
 * inflates a layout and fills pagers whose page listeners write the chosen ticket type, offer,
 * amount or binding card into the shared BindingInfo from BM_App. Listeners cast the one shared
 * adapter field back to their own adapter type, so each setup method replaces the adapter and its
 * listener together. submitCardPayment and requestPayment later read BindingInfo to start
 * CardPaymentTask or PaymentRequestTask.
 */
package ru.bm.transport.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidopentutorials.imageslideshow.utils.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.security.BindingInfo;
import ru.bm.transport.security.PatternInputFilter;
import ru.bm.transport.adapters.AmountPagerAdapter;
import ru.bm.transport.adapters.BindingCardsAdapter;
import ru.bm.transport.adapters.TicketInfoPagerAdapter;
import ru.bm.transport.adapters.TicketTypePagerAdapter;
import ru.bm.transport.adapters.TicketValuePagerAdapter;

@SuppressLint("ValidFragment")
public final class TicketPurchaseFragment extends CardFragment {
    /**
     * Reassigned by each setup method that finds pages; BalancePageListener reads it to move off
     * page 0.
     */
    ViewPager viewPager;
    /**
     * Holds the adapter of the most recently built pager, or null before any is built; listeners
     * cast it, so it must match the listener currently attached.
     */
    PagerAdapter adapter = null;
    CirclePageIndicator pageIndicator;
    /**
     * Static list of saved ticket numbers, replaced each time the mode 4 view is built and used
     * for the number field's suggestions.
     */
    public static ArrayList<String> recentCardNumbers = new ArrayList<>();

    public TicketPurchaseFragment() { }

    public TicketPurchaseFragment(final int mode) {
        // Keeps the remainder by 8, so 9 becomes 1 and 12 becomes 4; a negative mode stays
        // negative, reaches the final else and yields a null view.
        this.mode = mode % 8;
    }

	/**
	 * Inflates and wires the layout for the current mode. Most branches replace the default title,
	 * and any exception thrown while building makes the method return null instead of a view.
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Payment mode 1 is set for every mode; PaymentRequestTask tests it before offering a
        // retry.
        BM_App.setPaymentMode(1);
        View inflate;
        try {
            title = getString(R.string.authorized_user_title);
            if (mode == 0) {
                // Mode 0 is the start screen, with a separate layout when TransportHelper reports
                // NFC as unavailable.
                if (TransportHelper.nfcEnabled) {
                    inflate = inflater.inflate(R.layout.fragment_start, container, false);
                } else {
                    inflate = inflater.inflate(R.layout.fragment_start_nonfc, container, false);
                }
            } else if (mode == 1) {
                title = getString(R.string.ticket_purchase_1_title);
                BM_App.createTicket(1);
                inflate = inflater.inflate(R.layout.fragment_start_tickets_on_card, container, false);

                final JSONObject cardStatus = BM_App.getCardStatus();
                adapter = new TicketInfoPagerAdapter(getActivity(), cardStatus);
                viewPager = (ViewPager) inflate.findViewById(R.id.view_pager);
                pageIndicator = (CirclePageIndicator) inflate.findViewById(R.id.indicator);
                final TextView msgText = (TextView) inflate.findViewById(R.id.tvNoTickets);

                // With no tickets the adapter is never attached; the same count then hides the
                // pager and indicator and shows the message instead.
                if (adapter.getCount() != 0) {
                    viewPager.setAdapter(adapter);
                    pageIndicator.setViewPager(viewPager);
                } else {
                    msgText.setText(R.string.activity_tickets_on_card_textNoTicketsOnCrad);
                }

                viewPager.setVisibility((adapter.getCount() == 0) ? View.INVISIBLE : View.VISIBLE);
                pageIndicator.setVisibility((adapter.getCount() == 0) ? View.INVISIBLE : View.VISIBLE);
                msgText.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.INVISIBLE);
            } else if (mode == 2) {
                BM_App.setPaymentMode(1);
                title = getString(R.string.ticket_purchase_1_title);
                // Load mode 1 makes submitCardPayment send buildTicketJson as its extra parameters
                // and makes PaymentRequestTask call writeToCard on a completed payment.
                BM_App.getBindingInfo().setLoadMode(1);

                inflate = inflater.inflate(R.layout.fragment_start_ticket_type, container, false);
                final JSONObject cardStatus = BM_App.getCardStatus();
                adapter = new TicketTypePagerAdapter(cardStatus);
                if (adapter.getCount() != 0) {
                    final TicketTypePagerAdapter ticketTypeAdapter = (TicketTypePagerAdapter) adapter;

                    // Type 0 is stored directly because the page listener is attached only after
                    // the adapter, so it reports only later page changes.
                    BM_App.getBindingInfo().setTicketType(ticketTypeAdapter.types.get(0));
                    viewPager = (ViewPager) inflate.findViewById(R.id.view_pager);
                    pageIndicator = (CirclePageIndicator) inflate.findViewById(R.id.indicator);
                    viewPager.setAdapter(adapter);
                    pageIndicator.setViewPager(viewPager);
                    pageIndicator.setOnPageChangeListener(new TicketTypePageListener(this, ticketTypeAdapter));
                } else {
                    ((TextView)inflate.findViewById(R.id.tvNoTickets)).setText(R.string.activity_tickets_on_card_textNoTicketsToLoad);
                    // With no loadable types the pager stays empty and purchasing is blocked.
                    disablePurchaseButton(inflate);
                }
            } else if (mode == 3) {
                title = getString(R.string.ticket_purchase_1_title);
                // Mode 3 picks the ticket value; getTicketType must be non-null here, since a null
                // throws and the catch returns a null view.
                final String ticketType = BM_App.getBindingInfo().getTicketType();
                if (ticketType.equals("TRK_EK")) {
                    inflate = inflater.inflate(R.layout.fragment_start_ticket_value_ek, container, false);
                }
                else {
                    inflate = inflater.inflate(R.layout.fragment_start_ticket_value, container, false);
                }

                final JSONObject cardStatus = BM_App.getCardStatus();

                // A throwaway adapter for each kind only counts offers: hasTrips and hasDays are
                // true when the TRIPS or DAYS count is non-zero.
                boolean hasTrips;
                if (new TicketValuePagerAdapter(cardStatus, BM_App.getBindingInfo().getTicketType(), "TRIPS").getCount() == 0) {
                    hasTrips = false;
                }
                else {
                    hasTrips = true;
                }

                boolean hasDays;
                if (new TicketValuePagerAdapter(cardStatus, BM_App.getBindingInfo().getTicketType(), "DAYS").getCount() == 0) {
                    hasDays = false;
                }
                else {
                    hasDays = true;
                }

                final RadioButton tripsOption = (RadioButton) inflate.findViewById(R.id.rb_trips);
                final RadioButton daysOption = (RadioButton) inflate.findViewById(R.id.rb_days);
                final RadioGroup chargeType = (RadioGroup) inflate.findViewById(R.id.rg_topup);

                if (tripsOption != null && daysOption != null) {
                    if (!hasTrips) {
                        // Days is checked before the listener is attached, so no callback fires.
                        // With trips missing and days present, the trips option is disabled and
                        // the group is hidden.
                        daysOption.setChecked(true);
                    }

                    tripsOption.setOnCheckedChangeListener(new PeriodToggleListener(this, inflate, cardStatus));
                    tripsOption.setEnabled(hasTrips);
                    daysOption.setEnabled(hasDays);
                    if (hasTrips && hasDays) {
                        chargeType.setVisibility(View.VISIBLE);
                    }
                    else {
                        chargeType.setVisibility(View.INVISIBLE);
                    }
                }

                if (ticketType.equals("TRK_EK")) {
                    // For TRK_EK, the price limits come from the first service of each ticket with
                    // code 3. A code-3 ticket without services ends the loop, and when several
                    // tickets qualify the last one read sets the limits.
                    try {
                        final BindingInfo binding = BM_App.getBindingInfo();
                        final JSONArray tickets = BM_App.getCardStatus().getJSONObject("rpcData")
                                .getJSONArray("tickets");

                        for (int i = 0; i < tickets.length(); ++i) {
                            final JSONObject ticket = tickets.getJSONObject(i);
                            if (ticket.optInt("ticketCode") == 3) {
                                final JSONArray availableServices = ticket.optJSONArray("availableServices");
                                if (availableServices == null || availableServices.length() <= 0) {
                                    break;
                                }

                                final JSONObject service = availableServices.getJSONObject(0);
                                final String priceMin = service.optString("priceMin");

                                final String priceMax = service.optString("priceMax");

                                if (priceMin.length() > 0) {
                                    binding.setMinAmount(TransportHelper.parseMoney(priceMin));
                                }

                                if (priceMax.length() > 0) {
                                    binding.setMaxAmount(TransportHelper.parseMoney(priceMax));
                                }
                            }
                        }
                    } catch (final Exception e) {
                        // A failure here is only printed, so the amount pager is still built with
                        // the limits as they stand.
                        e.printStackTrace();
                    }

                    // Builds the amount pager and stores its first amount; with no amounts it
                    // closes the screen, yet the ticket search below still runs.
                    setupDenominations(inflate);

                    // Parsed again outside the try above, so a card status without rpcData or
                    // tickets throws to the outer catch and the view becomes null.
                    final JSONArray tickets = cardStatus.getJSONObject("rpcData").getJSONArray("tickets");

                    // Select the first ticket that offers a TRK_EK service
                    boolean found = false;
                    // The outer loop stops once found is set, and the inner break stops at the
                    // first TRK_EK service. Its ticket and service fields go into BindingInfo,
                    // with optString giving empty strings for missing keys.
                    for(int i = 0; i < tickets.length() && found == false; i++) {
                        final JSONObject ticket = tickets.getJSONObject(i);
                        final JSONArray availableServices = ticket.optJSONArray("availableServices");
                        if(availableServices != null) {
                            for(int j = 0; j < availableServices.length(); j++) {
                                final JSONObject service = availableServices.getJSONObject(j);
                                if("TRK_EK".equals(service.optString("type"))) {
                                    found = true;

                                    BM_App.getBindingInfo().setTicketNo(ticket.optString("ticketNo"));
                                    BM_App.getBindingInfo().setTicketCode(ticket.optString("ticketCode"));
                                    BM_App.getBindingInfo().setServiceId(service.optString("rpcServiceId"));
                                    BM_App.getBindingInfo().setServiceName(service.optString("name"));
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (hasTrips) {
                    // Other types open on TRIPS when any exist and on DAYS otherwise, matching the
                    // radio state set above.
                    showTickets(inflate, cardStatus, "TRIPS");
                }
                else {
                    showTickets(inflate, cardStatus, "DAYS");
                }
            } else if (mode == 4) {
                title = getString(R.string.ticket_purchase_1_title);
                // Load mode 0 makes submitCardPayment send only the ticket number as extra
                // parameters and makes PaymentRequestTask show the finish dialog on completion.
                BM_App.getBindingInfo().setLoadMode(0);
                inflate = inflater.inflate(R.layout.fragment_start_remote_load, container, false);
                final AutoCompleteTextView ticketNumberField = (AutoCompleteTextView) inflate.findViewById(R.id.et_ticket_number);
                recentCardNumbers = TransportHelper.getSavedAutoCompleteTickets();
                if(recentCardNumbers.size() > 0) {
                    ticketNumberField.setThreshold(1);
                    ticketNumberField.setAdapter(new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_dropdown_item_1line, recentCardNumbers));
                }

                // The watcher inserts spaces after four and seven digits, a press on the right
                // edge clears the field, and Done hides the keyboard.
                ticketNumberField.addTextChangedListener(new CardNumberWatcher(this, ticketNumberField));
                ticketNumberField.setOnTouchListener(new ClearTextTouchListener(this));
                ticketNumberField.setOnEditorActionListener(new HideKeyboardActionListener(this));

                final PatternInputFilter ticketNumberFilter = new PatternInputFilter();
                // The pattern has the same 4-3-3 grouping that the watcher produces, for example
                // 1234 567 890.
                ticketNumberFilter.setPattern("\\d{4} \\d{3} \\d{3}");
                ticketNumberField.setFilters(new InputFilter[] { ticketNumberFilter });
                TransportHelper.showKeyboard(getActivity(), ticketNumberField);
                setupDenominations(inflate);
            } else if (mode == 5) {
                title = getString(R.string.ticket_purchase_1_title);
                // Modes 5 and 7 set payment type 0 and let the user choose a bound card in the
                // binding pager; mode 6 sets type 1 and takes typed card details.
                BM_App.getBindingInfo().setPaymentType(0);
                inflate = inflater.inflate(R.layout.fragment_start_remote_load_cards, container, false);
                setupCardBalance(inflate);
            } else if (mode == 7) {
                title = getString(R.string.ticket_purchase_1_title);
                BM_App.getBindingInfo().setPaymentType(0);
                // The default layout is replaced only for the three ticket types tested below; a
                // null type is treated as empty and keeps the default.
                int layoutId = R.layout.fragment_start_load_card_e;
                final String passesLeft = BM_App.getBindingInfo().getPassesLeft();
                String ticketType = BM_App.getBindingInfo().getTicketType();
                if (ticketType == null)
                    ticketType = "";

                if (ticketType.equals("TRK_90_MIN"))
                    layoutId = R.layout.fragment_start_load_card_90;
                else if (ticketType.equals("TRK_EK"))
                    layoutId = R.layout.fragment_start_load_card_ek;
                else if (ticketType.equals("TAT"))
                    layoutId = R.layout.fragment_start_load_card_tat;

                inflate = inflater.inflate(layoutId, container, false);
                TransportHelper.setViewText(inflate, R.id.tvPassesLeft, passesLeft);
                setupCardBalance(inflate);
            } else if (mode == 6) {
                title = getString(R.string.add_card_requisite_title);
                BM_App.getBindingInfo().setPaymentType(1);
                inflate = inflater.inflate(R.layout.fragment_start_requisites, container, false);
                // Mode 6 is a card entry form whose purchase button calls submitCardPayment
                // through PurchaseClickListener.
                setupCardNumberField(inflate);
                setupExpireField(inflate);
                final Button purchaseButton = (Button) inflate.findViewById(R.id.reg_card);
                purchaseButton.setOnClickListener(new PurchaseClickListener(this));
            } else {
                // Any mode outside 0 to 7 gets no view.
                inflate = null;
            }

            applyLayoutInset(inflate);
        } catch (final Exception e) {
            inflate = null;
        }

        return inflate;
	}

	/**
	 * Rebuilds the value pager for one kind, TRIPS or DAYS, of the current ticket type. The first
	 * offer is applied directly because the listener attached here reports only later page
	 * changes. With no offers it shows the message and disables purchase, and the adapter field
	 * then holds the empty value adapter.
	 */
	protected final void showTickets(final View view, final JSONObject response, final String kind) throws JSONException {
        final TextView msgText = (TextView)view.findViewById(R.id.tvNoTickets);
        msgText.setText("");

        final String ticketType = BM_App.getBindingInfo().getTicketType();
        adapter = new TicketValuePagerAdapter(response, ticketType, kind);
        if (adapter.getCount() != 0) {
            viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
            viewPager.setPageMargin(TransportHelper.getDensityOffset(getActivity()));
            viewPager.setAdapter(adapter);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setOnPageChangeListener(new TicketSelectionPageListener(this));

            applyTicketSelection(((TicketValuePagerAdapter) adapter).ticketOffers.get(0));
        } else {
            msgText.setText(R.string.activity_tickets_on_card_textNoTicketsToLoad);
            disablePurchaseButton(view);
        }
    }

    /**
     * Builds the amount pager and stores its first amount; with no amounts it shows an alert and
     * asks the activity, which must implement ProfileCallbacks, to close the screen.
     */
    private void setupDenominations(final View view) {
        adapter = new AmountPagerAdapter(getActivity());
        if(adapter.getCount() != 0) {
            viewPager = (ViewPager) view.findViewById(R.id.view_pager);
            pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
            viewPager.setPageMargin(TransportHelper.getDensityOffset(getActivity()));
            viewPager.setAdapter(adapter);
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setOnPageChangeListener(new DenominationPageListener(this));
            BM_App.getBindingInfo().setAmount(((AmountPagerAdapter)adapter).amounts.get(0).intValue());
        }
        else {
            TransportHelper.showAlertDialog(getActivity(), "Внимание", "Нет доступных номиналов для выполнения операции", "OK");
            final ProfileCallbacks callbacks = (ProfileCallbacks) getActivity();
            callbacks.closeScreen();
        }
    }

	/**
	 * Writes BindingInfo's commission into tv_comission with ,00 removed, so 35,00 shows as 35
	 * with the currency suffix while 12,50 stays as it is. The field is cleared first, so a
	 * JSONException from getCommission leaves it empty rather than showing an old value.
	 */
	static void updateCommission(final View view) {
        try {
            TransportHelper.setViewText(view, R.id.tv_comission, "");
            TransportHelper.setViewText(view, R.id.tv_comission, BM_App.getBindingInfo().getCommission().replace(",00","") + " руб");
        } catch (final JSONException e) {
        	e.printStackTrace();
        }

    }

    /**
     * Prepares the bound-card payment screen: clears the selected card, shows the amount and the
     * ticket number, and fills the binding pager.
     */
    private void setupCardBalance(final View view) throws JSONException {
        BM_App.getBindingInfo().setSelectedCard("");
        ((TextView) view.findViewById(R.id.tv_sum)).setText(BM_App.getBindingInfo().getAmount() + " руб");
        final String cardNumber = BM_App.getBindingInfo().getTicketNo();
        if (cardNumber != null) {
            try {
                // Groups a ten-digit number as 4-3-3, so 1234567890 becomes 1234 567 890; a number
                // shorter than ten characters throws, is printed, and leaves the title as
                // inflated.
                final String groupedNumber = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 7) + " " + cardNumber.substring(7, 10);
                TransportHelper.setViewText(view, R.id.title, String.format(getActivity().getString(R.string.ticket_purchase_remote_balance), groupedNumber));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // A JSONException from the bindings is swallowed, leaving the pager without an
            // adapter.
            final JSONObject bindings = BM_App.getBindingInfo().getBindings();
            adapter = new BindingCardsAdapter(getActivity(), bindings, (byte)0);
            if(adapter.getCount() != 0) {
                viewPager = (ViewPager) view.findViewById(R.id.view_pager);
                viewPager.setPageMargin(TransportHelper.getDensityOffset(getActivity()));
                viewPager.setAdapter(adapter);
                // The listener is attached before setCurrentItem(1), so the move to page 1 goes
                // through it and stores binding index 0 with its commission.
                viewPager.setOnPageChangeListener(new BalancePageListener(this, view));
                viewPager.setCurrentItem(1);
            }
        }
        catch(final JSONException e) { }
    }

    /**
     * Copies one offer's code, number, service id, name and type into BindingInfo and takes the
     * amount from priceMin, so 150.00 becomes 150. A missing key stops the copy part-way, leaving
     * the earlier fields already set. A price with other decimals, such as 150.50, makes parseInt
     * throw NumberFormatException, which this catch does not handle.
     */
    protected static void applyTicketSelection(final JSONObject response) {
        try {
            BM_App.getBindingInfo().setTicketCode(response.getString("ticketCode"));
            BM_App.getBindingInfo().setTicketNo(response.getString("ticketNo"));
            BM_App.getBindingInfo().setServiceId(response.getString("rpcServiceId"));
            BM_App.getBindingInfo().setServiceName(response.getString("name"));
            BM_App.getBindingInfo().setTicketType(response.getString("type"));
            BM_App.getBindingInfo().setAmount(Integer.parseInt(response.getString("priceMin").replace(".00", "")));
        } catch (final JSONException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Reads the card form from the activity and strips the spaces and slash the fields show. It
     * starts CardPaymentTask only when validateCardFields accepts the number, date and holder; the
     * CVV is not part of that check. Any exception is only printed, and nothing is sent.
     */
    final void submitCardPayment() {
        try {
            final String cardNumber = TransportHelper.getActivityText(this.getActivity(), R.id.et_card_number).replace(" ", "");
            final String expirationDate =  TransportHelper.getActivityText(this.getActivity(), R.id.et_expire_date).replace( "/", "");
            final String cardHolder = TransportHelper.getActivityText(this.getActivity(), R.id.et_card_holder).trim();
            final String cvv = TransportHelper.getActivityText(this.getActivity(), R.id.et_cvv2).toString();
            if(this.validateCardFields(cardNumber, expirationDate, cardHolder) == true) {
                // MMYY -> 20YYMM
                final String normalExpirationDate = "20" + expirationDate.substring(2) + expirationDate.substring(0, 2);
                // Load mode 0 sends only the ticket number as a small JSON object; other load
                // modes send buildTicketJson.
                final String additParams = (BM_App.getBindingInfo().getLoadMode() == 0) ? "{\"Ticket\":\"" + BM_App.getBindingInfo().getTicketNo() + "\"}" : BM_App.buildTicketJson().toString();
                final String paymentAmount = "" + BM_App.getBindingInfo().getAmount();
                final CardPaymentTask task = new CardPaymentTask(this, this.getActivity(), this.getString(R.string.request_in_progress));
                // CardPaymentTask receives ten positional strings: service id, amount, the fixed
                // 643, card number, normalized date, holder, extra parameters and CVV, with the
                // first and eighth entries null.
                task.execute(new String[] { null, "" + BM_App.getBindingInfo().getServiceId(), paymentAmount, "643", cardNumber, normalExpirationDate, cardHolder, null, additParams, cvv });
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }

    }

    private static void disablePurchaseButton(final View view) {
        final Button button = (Button) view.findViewById(R.id.purchase_btn);
        if (button != null) {
            button.setEnabled(false);
        }
    }

    /**
     * Sends the stored order and binding id through PaymentRequestTask, adding the CVC as a third
     * argument only when BindingInfo has one. PaymentRequestTask.onResult then decides the next
     * screen, and JSON errors from BindingInfo are only printed.
     */
    public final void requestPayment() {
        try {
            final String mdOrder = BM_App.getBindingInfo().getMdOrder();
            final String bindingId = BM_App.getBindingInfo().getBindingId();
            if (BM_App.getBindingInfo().hasCvc()) {
                final PaymentRequestTask task = new PaymentRequestTask(this, getActivity(), getString(R.string.request_in_progress));
                task.execute(new String[] { mdOrder, bindingId, BM_App.getBindingInfo().getCvc() });
            }
            else {
                final PaymentRequestTask task = new PaymentRequestTask(this, getActivity(), getString(R.string.request_in_progress));
                task.execute(new String[] { mdOrder, bindingId });
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }
}
