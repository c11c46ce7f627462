/*
 * Turns clicks on links in StartActivity's text into navigation. A click message carries a
 * SpanClickInfo whose getSpan result is an array of spans. A URLSpan pointing at "/register" opens
 * RegisterActivity, and one pointing at "/offer" opens OfferActivity.
 */
package ru.caldevel.transport;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.style.URLSpan;

import ru.bm.transport.security.LinkTouchMovementMethod;
import ru.bm.transport.security.SpanClickInfo;

/**
 * Only messages with what == MSG_SPAN_CLICK are handled: a link click carrying SpanClickInfo. All other
 * messages are dropped.
 */
final class StartHandler extends Handler {

    final StartActivity activity;

    /** Конструктор переопределенного обработчика сообщений событий Handler-а. */
    StartHandler(final StartActivity activityArg) {
        activity = activityArg;
    }

    @Override
    public void handleMessage(final Message inputMessage) {
        /*
         * Обработка нажатий на ссылки (URLSpan).
         */
        if (inputMessage.what == LinkTouchMovementMethod.MSG_SPAN_CLICK) {
            final SpanClickInfo info =
                (SpanClickInfo) inputMessage.obj;
            // getSpan must return an Object array here; any other type makes this cast throw
            // ClassCastException.
            final Object[] spans = (Object[]) info.getSpan();
            // Every URLSpan in the array is handled, so two matching links would start two
            // activities. Other span types and other paths are skipped.
            for (final Object span : spans) {
                if (span instanceof URLSpan) {
                    // Each URLSpan's URL is also printed to standard output.
                    System.out.println(((URLSpan) span).getURL());
                    final String url = ((URLSpan) span).getURL();
                    if (url.equals("/register")) {
                        /*
                         * Регистрация.
                         */
                        final Intent intent = new Intent(activity,
                                RegisterActivity.class);
                        activity.startActivity(intent);
                    } else if (url.equals("/offer")) {
                        /*
                         * Оферта.
                         */
                        final Intent intent = new Intent(activity,
                                OfferActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }
            return;
        }
    }

}
