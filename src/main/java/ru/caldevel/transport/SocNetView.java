/*
 * Shows a social network's sign-in page in a WebView and notifies a SocNetCallback when the page
 * reports back. loadAuthPage stores redirectUrl and completeUrl, clears completed and loads the
 * page. The web clients created in init receive this view. Page script calls processHTML through
 * the SocNetJS interface, which posts onPageLoaded to the main thread.
 */
package ru.caldevel.transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Представление для авторизации в соц. сети: открывает страницу авторизации
 * (redirectUrl) и сообщает коллбэку о переходе на "завершающий" адрес (completeUrl).
 */
public class SocNetView extends WebView {

    /** Имя JavaScript-интерфейса, которому страница передает HTML. */
    static final String jsInterfaceName = "SocNetJS";

    /** Коллбэк событий. */
    SocNetCallback callback = null;
    /** Адрес страницы авторизации. */
    String redirectUrl = "";
    /** "Завершающий" адрес авторизации. */
    String completeUrl = "";
    /** Признак того, что "завершающий" адрес уже обработан. */
    boolean completed = false;

    public SocNetView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        // JavaScript must be on for the page to reach the interface added on the next line.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(new SocNetViewHolder(this)), jsInterfaceName);
        setWebViewClient(new SocNetWebViewClient(this));
        setWebChromeClient(new SocNetChromeClient(this));
    }

    /** Установка коллбэка. */
    public final void setCallback(final SocNetCallback callbackArg) {
        callback = callbackArg;
    }

    /** Загрузка страницы авторизации. */
    public final void loadAuthPage(final String redirectUrlArg, final String completeUrlArg) {
        redirectUrl = redirectUrlArg;
        completeUrl = completeUrlArg;
        // Clearing completed lets a repeated sign-in be handled again.
        completed = false;
        loadUrl(redirectUrl);
    }

    /** Отмечает "завершающий" адрес как обработанный. */
    static void markCompleted(final SocNetView view) {
        view.completed = true;
    }

    /**
     * JavaScript-интерфейс: получает HTML страницы, на которой авторизация завершена,
     * и сообщает коллбэку (в потоке интерфейса).
     */
    static final class JsInterface {

        final SocNetViewHolder holder;

        JsInterface(final SocNetViewHolder holderArg) {
            holder = holderArg;
        }

        @JavascriptInterface
        public void processHTML(final String html) {
            final SocNetView view = holder.view;
            // JavascriptInterface methods run on a WebView background thread, so the callback is
            // posted to the main looper. The null check happens when the post runs, so a callback
            // removed in between is skipped.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (view.callback != null) {
                        view.callback.onPageLoaded();
                    }
                }
            });
        }
    }
}
