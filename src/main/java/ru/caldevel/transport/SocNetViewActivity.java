/*
 * Hosts a SocNetView that loads a social-network page from the redirectUrl and completeUrl extras,
 * with this activity registered as its callback. When the view reports the page loaded, a
 * SocNetProfileTask is started for the network named in the socialNetwork extra; on failure an
 * alert is shown.
 */
package ru.caldevel.transport;

import android.content.Intent;
import android.os.Bundle;

public class SocNetViewActivity extends BaseActivity implements ru.caldevel.transport.SocNetCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.activity_socnet);
        SocNetView socNetView = (SocNetView) findViewById(R.id.authenticator);
        socNetView.setCallback(this);

        String redirectUrl = intent.getStringExtra("redirectUrl");
        String completeUrl = intent.getStringExtra("completeUrl");
        socNetView.loadAuthPage(redirectUrl, completeUrl);

    }

    @Override
    public final void onPageLoaded() {
        String socialNetwork = getIntent().getStringExtra("socialNetwork");
        // The network name is read from the launching intent each time, not cached.
        new SocNetProfileTask(this, this, getString(R.string.request_in_progress)).execute(socialNetwork);
    }

    @Override
    public final void onPageFailed() {
        TransportHelper.showAlertDialogWithIntent(this, "Внимание", "Ошибка загрузки страницы авторизации", "ОК", false, true, null);
    }
}
