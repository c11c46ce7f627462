/*
 * Reads a transport card through StartActivity's NFC reader. On success it replaces the start
 * screen with a fresh stack of StartActivity under TicketsOnCardActivity, handing the read result
 * over as the TICKETS_ON_CARD extra. On error it swaps the current NFC dialog for an alert. When
 * the start screen was launched by an NFC tag, that alert's OK button restarts StartActivity
 * through NfcRetryClickListener.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.support.v4.app.TaskStackBuilder;

/**
 * Чтение карты и запуск показа ее билетов.
 */
final class StartTicketsTask extends CardReadTask {

    final StartActivity activity;

    /**
     * Конструктор задачи.
     */
    StartTicketsTask(final StartActivity activityArg,
            final Context context, final String progressText, final Intent intentArg) {
        super(context, progressText, intentArg,
                activityArg.nfcReader);
        activity = activityArg;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        if (resultText.startsWith("h:")) {

            /*
             * Вывод сообщения об ошибке действия и отмена предыдущего
             * диалога.
             */
            activity.dismissNfcDialog();
            activity.nfcDialog = TransportHelper.showAlertDialogWithCancel(
                    activity, "Внимание", resultText,
                    "ОК", false);

            /*
             * Если ошибка возникла при NFC-тапе, нажатие на кнопку ОК
             * перезапускает стартовое активити.
             */
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(
                    activity.getIntent().getAction())) {
                // AlertDialog.getButton returns null until the dialog is created, so this relies
                // on the helper having shown it. The listener set here replaces the button's
                // default dismissal.
                activity.nfcDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new NfcRetryClickListener(this));
            }

        } else {
            final Intent intent = new Intent(activity,
                    TicketsOnCardActivity.class);
            intent.putExtra("TICKETS_ON_CARD", resultText);

            /*
             * Переход без анимации.
             */
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Back from the tickets screen reaches the StartActivity built here, since the current
            // one is finished below.
            final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(
                    activity);

            /*
             * Стартовое активити помещается в стек перед активити билетов.
             */
            final Intent startActivityIntent = new Intent(activity,
                    StartActivity.class);
            startActivityIntent.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            taskStackBuilder.addNextIntent(startActivityIntent);

            taskStackBuilder.addNextIntent(intent);
            taskStackBuilder.startActivities();
            /*
             * Закрываем предыдущее активити без анимации.
             */
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);

        }
    }

}
