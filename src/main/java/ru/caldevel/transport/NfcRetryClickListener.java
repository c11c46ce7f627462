/*
 * Handles the OK button of the NFC error dialog. It restarts StartActivity as a fresh single-entry
 * stack and closes the current screen without transition animation. It reaches the activity and
 * its dialog through the StartTicketsTask that installed it.
 */
package ru.caldevel.transport;

import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;

/**
 * Обработчик нажатия на кнопку ОК в диалоге ошибки при NFC-тапе.
 * Перезапускает стартовое активити.
 */
final class NfcRetryClickListener implements View.OnClickListener {

    final StartTicketsTask task;

    /** Конструктор класса. */
    NfcRetryClickListener(final StartTicketsTask taskArg) {
        task = taskArg;
    }

    @Override
    public void onClick(final View view) {
        // This listener is set directly on the dialog button and replaces the default dismissal,
        // so the dialog has to be closed here.
        task.activity.dismissNfcDialog();

        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(
                task.activity);

        final Intent startActivityIntent = new Intent(task.activity,
                StartActivity.class);
        startActivityIntent.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
        taskStackBuilder.addNextIntent(startActivityIntent);

        taskStackBuilder.startActivities();

        /*
         * Закрываем предыдущее активити без анимации.
         */
        task.activity.overridePendingTransition(0, 0);
        task.activity.finish();
        task.activity.overridePendingTransition(0, 0);
    }

}
