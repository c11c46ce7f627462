package ru.caldevel.transport;

import java.util.Calendar;
import java.util.Timer;

/**
 * Генератор сигналов таймаута сессии.
 */
public final class SessionTimer {

    private long lastActivityMillis;

    Timer timer;
    SessionTimerTask timerTask;

    /**
     * Создание таймера, задачи и установка таймера на ожидание сигнала.
     */
    public void start() {
        timer = new Timer();
        timerTask = new SessionTimerTask(this);

        /*
         * Интервал таймаута сессии.
         */
        final long sessionLength = 8 * 60 * 1000;

        /*
         * Вычисление интервала от последней активности мобильного приложения
         * до момента таймаута сессии.
         */
        long trigger = sessionLength - elapsedSinceLastActivity();

        // The trigger is clamped to the range 0..sessionLength. For example, 3 minutes after the
        // last activity it is 300000 ms.
        trigger = (trigger > 0) ? trigger : 0;
        trigger = (trigger <= sessionLength) ? trigger : sessionLength;

        /*
         * Дополнительная задержка на 1 секунду.
         */
        timer.schedule(timerTask, trigger + 1000L);
    }

    /**
     * Возвращает время, прошедшее от последней регистрации активности
     * пользователя в приложении.
     */
    long elapsedSinceLastActivity() {
        long diff = Calendar.getInstance().getTimeInMillis()
            - lastActivityMillis;
        // A negative difference, such as after a clock change, counts as zero. If markActivity was
        // never called, the difference is huge and start fires after 1 s.
        diff = (diff > 0) ? diff : 0;
        return diff;
    }

    /**
     * Регистрация активности пользователя в приложении.
     */
    public void markActivity() {
        lastActivityMillis = Calendar.getInstance().getTimeInMillis();
    }

}
