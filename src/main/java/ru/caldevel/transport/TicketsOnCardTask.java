/*
 * Reads the card again with the tickets screen's own NFC reader and shows its tickets there. An
 * error shows an alert, which is kept in cardReadDialog.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

/**
 * Чтение карты и показ ее билетов.
 */
final class TicketsOnCardTask extends CardReadTask {

    final TicketsOnCardActivity activity;

    /**
     * Конструктор задачи.
     */
    TicketsOnCardTask(final TicketsOnCardActivity activityArg,
            final Context context, final String progressText,
            final Intent intentArg) {
        super(context, progressText, intentArg,
                activityArg.nfcReader);
        activity = activityArg;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        if (resultText.startsWith("h:")) {
            activity.cardReadDialog = TransportHelper.showAlertDialogWithCancel(
                    activity, "Внимание", resultText,
                    "ОК", false);
        } else {
            // A TICKETS_ON_CARD extra on the task's intent, the same extra name StartTicketsTask
            // uses, wins over the fresh read result. Without it, resultText is shown.
            final String ticketsOnCard = intent.getStringExtra("TICKETS_ON_CARD");
            if (ticketsOnCard != null) {
                activity.showTickets(ticketsOnCard);
            } else {
                activity.showTickets(resultText);
            }
        }
    }

}
