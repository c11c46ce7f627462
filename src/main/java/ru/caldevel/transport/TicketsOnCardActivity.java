/*
 * Shows the tickets stored on a card as pages in a ViewPager with a circle indicator, or a "no
 * tickets" text when there are none. The JSON comes either from the TICKETS_ON_CARD extra or from
 * a TicketsOnCardTask that reads the card from the launching intent. Each new NFC intent starts
 * another read, and cardReadDialog holds the parse-error alert so that the next read can dismiss
 * it.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.androidopentutorials.imageslideshow.utils.CirclePageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketsOnCardActivity extends BaseActivity {

    ViewPager pager;
    CirclePageIndicator pageIndicator;
    ru.bm.transport.adapters.TicketInfoPagerAdapter ticketsAdapter = null;
    ru.bm.transport.nfc.ActivityResultHolder nfcReader = new ru.bm.transport.nfc.ActivityResultHolder();
    AlertDialog cardReadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets_on_card);

        Intent intent = getIntent();

        // Если передан JSON - показываем его
        String tickets = intent.getStringExtra("TICKETS_ON_CARD");
        // When the JSON is passed in, no card read is started.
        if (tickets != null) {
            showTickets(tickets);
        } else { // Иначе читаем карту
            new TicketsOnCardTask(this, this, getString(R.string.card_read_in_progress), intent).execute();
        }
        if (TransportHelper.nfcEnabled)
            nfcReader.setup(this);
    }

    // Отобразим информацию о билетах на карте
    // ViewPager+TicketInfoPagerAdapter+CirclePageIndicator
    final void showTickets(String tickets) {
        // If parsing or building the adapter throws, ticketsAdapter keeps its earlier value and
        // the views stay untouched; the alert is stored so onNewIntent can close it.
        try {
            // Пытаемся распарсить JSON
            JSONObject jsonObject = new JSONObject(tickets);
            ticketsAdapter = new ru.bm.transport.adapters.TicketInfoPagerAdapter(this, jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
            cardReadDialog = TransportHelper.showAlertDialogWithCancel(this, "Внимание", "h:Ошибка обработки данных сервера", "ОК", false);
            return;
        }

        pager = (ViewPager) findViewById(R.id.view_pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        TextView noTickets = (TextView) findViewById(R.id.tvNoTickets);

        // Если количество элементов не 0, виджеты показываем
        if (ticketsAdapter.getCount() != 0) {

            pager.setAdapter(ticketsAdapter);
            pageIndicator.setViewPager(pager);

            pager.invalidate();
            pageIndicator.invalidate();
        } else {
            // Количество элементов 0. Отображаем надпись
            noTickets.setText(R.string.activity_tickets_on_card_textNoTicketsOnCrad);
        }

        pager.setVisibility(ticketsAdapter.getCount() != 0 ? View.VISIBLE : View.INVISIBLE);
        pageIndicator.setVisibility(ticketsAdapter.getCount() != 0 ? View.VISIBLE : View.INVISIBLE);
        noTickets.setVisibility(ticketsAdapter.getCount() != 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public void onClickLoginBank(View view) {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing means back from the login screen does not return here.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (TransportHelper.nfcEnabled)
            nfcReader.enableForeground(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (TransportHelper.nfcEnabled)
            nfcReader.disableForeground(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent's action is not checked; any new intent starts a read while NFC is on.
        if (TransportHelper.nfcEnabled) {
            // An error dialog from a previous read is closed before the next one.
            if (cardReadDialog != null) {
                cardReadDialog.dismiss();
                cardReadDialog = null;
            }

            new TicketsOnCardTask(this, this, getString(R.string.card_read_in_progress), intent).execute();
        }
    }
}
