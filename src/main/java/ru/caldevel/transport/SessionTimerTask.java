/*
 * Runs when SessionTimer's delay ends and sends a local broadcast saying whether the session
 * expired or can be renewed.
 */
package ru.caldevel.transport;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.TimerTask;

/**
 * Таск генератора.
 */
final class SessionTimerTask extends TimerTask {

    final SessionTimer owner;

    /**
     * Конструктор таска.
     */
    SessionTimerTask(final SessionTimer ownerArg) {
        owner = ownerArg;
    }

    @Override
    public void run() {
        final Intent intent = new Intent("ru.bm.transport.SESSION_TIMER");

        // More than 480000 ms (8 minutes) means expired. SessionTimer adds 1 s to its delay, so
        // without a new markActivity call the elapsed time exceeds this limit.
        if (owner.elapsedSinceLastActivity() > 1000L * 60 * 8) {
            intent.putExtra("param", "SESSION_EXPIRED");
        } else {
            intent.putExtra("param", "SESSION_RENEW");
        }

        LocalBroadcastManager.getInstance(BM_App.getAppContext())
            .sendBroadcast(intent);
    }

}
