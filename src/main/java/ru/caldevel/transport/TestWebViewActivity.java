/*
 * Passes the activity itself and then the acsUrl, MD, PaReq and TermUrl extras to the D3SView from
 * the layout. The two overrides of the implemented interface show the outcome: a() shows a toast
 * chosen by BM_App.getPaymentMode(), and b() shows an alert.
 */
package ru.caldevel.transport;

import android.content.Intent;
import android.os.Bundle;

import eu.livotov.labs.android.d3s.D3SView;

public class TestWebViewActivity extends BaseActivity implements eu.livotov.labs.android.d3s.a_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.activity_test_3ds);
        D3SView webView3ds = (D3SView) findViewById(R.id.authenticator);
        webView3ds.a(this);

        String redirectUrl = intent.getStringExtra("acsUrl");
        String md = intent.getStringExtra("MD");
        String paReq = intent.getStringExtra("PaReq");
        String termUrl = intent.getStringExtra("TermUrl");
        webView3ds.a(redirectUrl, md, paReq, termUrl);
    }

    @Override
    public final void a() {

        // Payment mode 1 selects the first message; any other value selects the second.
        if (BM_App.getPaymentMode() == 1)
            TransportHelper.showToast(this, "Внимание\nПлатёж авторизован.");
        else
            TransportHelper.showToast(this, "Внимание\nКарта успешно привязана.");

    }

    @Override
    public final void b() {
        // Same alert as SocNetViewActivity.onPageFailed.
        TransportHelper.showAlertDialogWithIntent(this, "Внимание", "Ошибка загрузки страницы авторизации", "ОК", false, true, null);
    }
}
