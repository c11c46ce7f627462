/*
 * Start screen that picks a layout by NFC state, reads NFC cards and offers login, registration
 * and information entries. TransportHelper.nfcEnabled is the shared static flag that decides the
 * layout and whether nfcReader is set up and has foreground dispatch enabled in onResume and
 * disabled in onPause. onStart re-checks location and NFC on every start and may swap the layout,
 * which is why setStartLayout reattaches the link handler. An NFC tech-discovered intent, from
 * onCreate or onNewIntent, runs checkEnvironment and then starts a StartTicketsTask.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import ru.bm.transport.security.LinkTouchMovementMethod;

public class StartActivity extends Activity {

    /**
     * Set up in onCreate only when NFC is on, or later in onStart when NFC turns on; foreground
     * dispatch is paired across onResume and onPause.
     */
    ru.bm.transport.nfc.ActivityResultHolder nfcReader = new ru.bm.transport.nfc.ActivityResultHolder();
    AlertDialog nfcDialog = null;
    AlertDialog locationDialog = null;

    private BackgroundColorSpan highlightSpan = null;
    /**
     * One handler instance serves every tvRegister that setStartLayout creates.
     */
    private Handler linkHandler = new StartHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (TransportHelper.nfcEnabled)
            setStartLayout(R.layout.activity_start);
        else
            setStartLayout(R.layout.activity_start_no_nfc);

        if (TransportHelper.nfcEnabled)
            nfcReader.setup(this);

        handleIntent(getIntent());
    }

    // Разметка стартового окна и обработчик ссылок "/register" и "/offer" в tvRegister
    // (onStart ставит разметку заново, и новому tvRegister нужен обработчик)
    private void setStartLayout(int layoutId) {
        setContentView(layoutId);
        TextView tvRegister = ((TextView) findViewById(R.id.tvRegister));
        tvRegister.setMovementMethod(LinkTouchMovementMethod.getInstance(linkHandler, URLSpan.class));
    }

    // Проверка окружения: сеть, отладка, root
    private boolean checkEnvironment() {

        boolean networkAvailable = true;

        // Проверка пропускается, если в intent отмечено, что она уже выполнена
        if (!getIntent().getBooleanExtra("ifNetworkConnectionAlreadyTested", false)) {
            networkAvailable = TransportHelper.isNetworkAvailable(this);
            if (!networkAvailable) {
                TransportHelper.showAlertDialogWithCancel(this, "Внимание", "Невозможно запустить приложение. Настройте соединение",
                        "ОК", true);
            }
        }

        boolean debug = false;

        if (!getIntent().getBooleanExtra("ifDebugAlreadyTested", false)) {
            debug = TransportHelper.isDebugBuild();
            if (debug) {
                TransportHelper.showAlertDialogWithCancel(this, "Внимание",
                        "Приложение не может быть выполнено в данном окружении (разрешена отладка)", "ОК", true);
            }
        }

        boolean root = false;

        if (!getIntent().getBooleanExtra("ifRootAlreadyTested", false)) {

            root = TransportHelper.isDeviceRooted();
            if (root) {
                TransportHelper.showAlertDialogWithCancel(this, "Внимание",
                        "Приложение не может быть выполнено в данном окружении (root)", "ОК", true);
            }
        }

        // True only when all three checks pass; onResume ignores the result, while handleIntent
        // reads the card only on true.
        return networkAvailable && !debug && !root;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Проверяем включена ли геолокация
        if (!TransportHelper.isLocationEnabled()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // A dialog left from an earlier start is dismissed before a new one is shown, so
            // repeated starts do not stack dialogs.
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            locationDialog = TransportHelper.showAlertDialogFull(
                    this,
                    "Внимание",
                    "Сервисы геолокации отключены. В целях обеспечения безопасности проведения операций рекомендуется включить геолокацию",
                    "Настройки", false, false, intent, "Продолжить");
        }

        // Если модуль NFC есть в устройстве
        if (TransportHelper.hasNfcFeature(this)) {
            // NFC отключен
            if (!TransportHelper.isNfcEnabled(this)) {
                // Clearing the flag makes onResume and onPause skip foreground dispatch and
                // handleIntent ignore card intents.
                TransportHelper.nfcEnabled = false;
                setStartLayout(R.layout.activity_start_no_nfc);
                Intent intent = TransportHelper.createNfcSettingsIntent();
                // Same reason as for the location dialog: at most one NFC dialog at a time.
                dismissNfcDialog();
                nfcDialog = TransportHelper.showAlertDialogFull(
                        this,
                        "Внимание",
                        "Сервисы NFC выключены. Чтение и запись бесконтактных карт невозможны",
                        "Настройки", false, false, intent, "Продолжить");
            } else {
                // Setup runs only when the flag was false, that is NFC came on since the last
                // check; onCreate already set it up when the flag was true.
                if (!TransportHelper.nfcEnabled) {
                    nfcReader.setup(this);
                }
                TransportHelper.nfcEnabled = true;
                // Auto-submit follows whether the device reports the Mifare feature.
                TransportHelper.setAutoSubmit(TransportHelper.hasMifareFeature(this));
                setStartLayout(R.layout.activity_start);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkEnvironment();
        TransportHelper.setAuthActivityEnabled(this, TransportHelper.modeAuth);

        if (TransportHelper.nfcEnabled)
            nfcReader.enableForeground(this);

        BM_App.onScreenShown();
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
        handleIntent(intent);

    }


    // Все обработчики Intent
    private void handleIntent(Intent intent) {
        // Only tech-discovered intents are acted on, and only while NFC is on; the environment is
        // re-checked here, so a card read is refused even if onResume's checks were shown earlier.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && TransportHelper.nfcEnabled) {

            dismissNfcDialog();

            if (checkEnvironment()) {
                // The intent is stored in BM_App before the task starts.
                BM_App.setPendingIntent(intent);
                new StartTicketsTask(this, this, getString(R.string.card_read_in_progress), intent).execute();
            }
        }
    }

    public void onClickI(View view) {
        // The pending-accounts flag is cleared before the information screen opens.
        TransportHelper.setAccountsPending(false);
        startActivity(new Intent(this, InformationActivity.class));
    }

    public void onClickRegister(View view) {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onClickTransport(View view) {
    }

    public void onClickLoginBank(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onClickLoginFB(View view) {
        loginWithSocialNetwork("FB");
    }

    public void onClickLoginVK(View view) {
        loginWithSocialNetwork("VK");
    }

    private void loginWithSocialNetwork(String socialNetwork) {
        // Фиксируем активность пользователя (как LoginActivity.onClickLogin): иначе таймер сессии,
        // запущенный ответом, сработает через секунду и сбросит сессию входа
        BM_App.getSessionTimer().markActivity();
        String coord = TransportHelper.getLocationCoordinates(this);
        new SocNetStartTask(this, this, getString(R.string.request_in_progress)).execute(socialNetwork, coord);
    }

    final void dismissNfcDialog() {
        if (nfcDialog != null) {
            nfcDialog.dismiss();
            nfcDialog = null;
        }
    }
}
