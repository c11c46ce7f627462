/*
 * Collects the registration fields, pre-fills empty ones from values held by BM_App and shows a
 * saved avatar, then starts a RegisterTask when the user taps register. photoPicker is the shared
 * state for the avatar: onClick opens its picker, onActivityResult stores the chosen bitmap in it,
 * and onClickRegister encodes that bitmap into the request. The two social switches show linked
 * state from BM_App, and their listener classes call the static linkSocialNetwork and
 * unlinkSocialNetwork helpers, which start network tasks. showSmsDialog builds a dialog for a
 * six-digit code whose two buttons are handled by separate listener classes.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ru.bm.transport.security.AvatarPicker;
import ru.bm.transport.fragments.EditProfileFragment;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    EditText loginField;
    EditText passwordField;
    EditText emailField;
    EditText nameField;
    EditText familyField;
    ImageView avatarView;
    TextView offerText;
    EditText smsCodeInput;
    AlertDialog smsDialog;
    Switch facebookSwitch;
    Switch vkSwitch;

    /**
     * Created during field initialisation with this activity, before onCreate runs; its avatar
     * field is filled only by onActivityResult and read by onClickRegister.
     */
    AvatarPicker photoPicker = new AvatarPicker(this);
    /**
     * showSmsDialog resets this to false each time it builds the dialog.
     */
    boolean smsDialogOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        loginField = (EditText) findViewById(R.id.reg_login);
        passwordField = (EditText) findViewById(R.id.reg_password);
        emailField = (EditText) findViewById(R.id.reg_email);
        nameField =  (EditText) findViewById(R.id.reg_name);
        // setFilters replaces the whole filter array, so any filters from the layout are dropped;
        // name and family get the same Cyrillic filter.
        nameField.setFilters(new InputFilter[] { new ru.bm.transport.security.CyrillicNameFilter() });
        familyField =  (EditText) findViewById(R.id.reg_family);
        familyField.setFilters(new InputFilter[] { new ru.bm.transport.security.CyrillicNameFilter() });

        avatarView = (ImageView) findViewById(R.id.reg_avatar);
        avatarView.setOnClickListener(this);

        offerText = (TextView) findViewById(R.id.tvOffer);

        // делаем кликабельными только ссылки
        offerText.setMovementMethod(ru.bm.transport.security.LinkTouchMovementMethod.getInstance(null, URLSpan.class));

        OnCheckedChangeListener showPassword = new RegisterPasswordVisibilityListener(this);
        ((CheckBox) findViewById(R.id.cbShowPassword)).setOnCheckedChangeListener(showPassword);

        BaseActivity.applyActionBarOffset(this);
        facebookSwitch = (Switch) findViewById(R.id.switch_fb);
        vkSwitch = (Switch) findViewById(R.id.switch_vk);

        // Заполняем пустые поля логина, имени, фамилии и почты сохранёнными значениями
        String login = BM_App.getPhoneNumber();
        // Each saved value is written only when it is non-null and the field is still empty, so
        // text already present in the field is kept.
        if (login != null && loginField.getText().toString().contentEquals("")) {
            loginField.setText(login);
        }

        String name = BM_App.getFirstName();
        if (name != null && nameField.getText().toString().contentEquals("")) {
            nameField.setText(name);
        }

        String family = BM_App.getLastName();
        if (family != null && familyField.getText().toString().contentEquals("")) {
            familyField.setText(family);
        }

        String email = BM_App.getEmail();
        if (email != null && emailField.getText().toString().contentEquals("")) {
            emailField.setText(email);
        }

        // Устанавливаем состояние и слушатели переключателей соцсетей
        bindSwitches();

        // показываем сохранённый аватар, если он есть
        String avatar64 = BM_App.getAvatar();
        // Null and empty strings both skip decoding; if decoding returns null, the layout's
        // default image stays.
        if(avatar64 != null && avatar64.length() > 0) {
            Bitmap avBitmap = AvatarPicker.decodeBitmap(avatar64);
            if(avBitmap != null)
                avatarView.setImageBitmap(avBitmap);
        }

        BM_App.onScreenShown();
    }


    // Утсанавливает слушатели нажатий на переключатели
    private void bindSwitches() {

        // Listeners are detached first because setChecked fires the change listener, and restoring
        // the saved state must not start a link or unlink request; they are attached again after
        // the state is set.
        facebookSwitch.setOnCheckedChangeListener(null);
        vkSwitch.setOnCheckedChangeListener(null);

        facebookSwitch.setChecked(BM_App.isFacebookLinked());
        vkSwitch.setChecked(BM_App.isVkLinked());

        facebookSwitch.setOnCheckedChangeListener(new FacebookToggleListener(this));
        vkSwitch.setOnCheckedChangeListener(new VkToggleListener(this));
    }

    // Запрос по соцсети с передачей координат
    static void linkSocialNetwork(RegisterActivity activity, String socialNetwork) {
        // The current coordinates travel with the network code as the task's second parameter.
        String coord = TransportHelper.getLocationCoordinates(activity);
        new SocialNetworkRedirectTask(activity, activity, activity.getString(R.string.request_in_progress)).execute(socialNetwork, coord);
    }

    // Соцсеть передается JSON-массивом из одного элемента
    static void unlinkSocialNetwork(RegisterActivity activity, String socialNetwork) {
        // For example "VK" is sent as ["VK"].
        new RegisterErrorTask(activity, activity, activity.getString(R.string.request_in_progress))
                .execute(String.format("[\"%s\"]", socialNetwork));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switches are rebound on every resume so they match the linked state BM_App holds now,
        // which may have changed while this screen was paused.
        bindSwitches();
        TransportHelper.setAuthActivityEnabled(this, TransportHelper.modeAuth);
    }

    public void onClickRegister(View v) {

        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();
        String email = emailField.getText().toString().trim();
        String name = nameField.getText().toString().trim();
        String family = familyField.getText().toString().trim();
        String avatar64 = null;

        // Checks run in order name, family, password and only the first failure is reported; login
        // and email are not checked here. Name and family are trimmed, so an all-space entry
        // counts as empty, while the password is untrimmed and its spaces count toward the length.
        if (name.length() <= 0) {
            TransportHelper.showToast(this, "Внимание!\nВведите имя");
            nameField.requestFocus();
        } else if (family.length() <= 0) {
            TransportHelper.showToast(this, "Внимание!\nВведите фамилию");
            familyField.requestFocus();
        } else if (password.length() < EditProfileFragment.minPasswordLength) {
            // Unlike the name checks, focus is not moved to the password field.
            TransportHelper.showToast(this, getString(R.string.profile_password_warning));
        } else {

            // Only a bitmap picked on this screen is sent; the avatar shown from BM_App in
            // onCreate is never copied into photoPicker. If encoding yields null the five-argument
            // request without an avatar is used.
            if (photoPicker.avatar != null) {
                avatar64 = AvatarPicker.encodeBitmap(photoPicker.avatar);
            }
            if (avatar64 == null) {
                new RegisterTask(this, this,
                        getString(R.string.request_in_progress)).execute(
                        login, password, email, name, family);
            } else {
                new RegisterTask(this, this,
                        getString(R.string.request_in_progress)).execute(
                        login, password, email, name, family, avatar64);
            }

        }
    }

    // Диалог ввода кода подтверждения из SMS
    final void showSmsDialog() {

        // The dialog is rebuilt from scratch on every call, with a fresh input field.
        smsDialogOpen = false;
        smsDialog = new AlertDialog.Builder(this).create();
        smsDialog.setTitle(getString(R.string.title_activity_register));

        smsCodeInput = new EditText(this);
        // Input is capped at six characters; setRawInputType only chooses the numeric keyboard.
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        smsCodeInput.setFilters(filters);
        smsCodeInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        smsCodeInput.setTextColor(getResources().getColor(R.color.dark));
        smsCodeInput.setTextSize(19);
        smsCodeInput.setHint("Введите 6 цифр кода");
        smsCodeInput.setText("");
        smsDialog.setView(smsCodeInput);
        // Not cancelable, so back and outside taps do not close it; only the two buttons act.
        smsDialog.setCancelable(false);

        // Задаем обработчики нажатий
        smsDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Подтвердить", new VerifyCodeClickListener(this));
        smsDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Отменить", new RegistrationCancelListener(this));

        // Устанавливаем иконку
        smsDialog.setIcon(R.drawable.icon);
        smsDialog.setMessage("Не закрывая экран, дождитесь SMS с кодом подтверждения:");
        smsDialog.show();

        // Красим разделитель и заголовок диалога
        int dividerId = smsDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = smsDialog.findViewById(dividerId);
        if (divider != null)
            divider.setBackgroundColor(getResources().getColor(R.color.bm_color_text_header));

        int textViewId = smsDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) smsDialog.findViewById(textViewId);
        if (tv != null)
            tv.setTextColor(getResources().getColor(R.color.bm_color_text_header));

        smsDialog.setCancelable(false);

    }

    /**
     * Нажатие на аватар открывает выбор картинки
     **/
    @Override
    public void onClick(View view) {
        // Only the avatar view is registered with this listener in onCreate; other ids fall
        // through.
        switch (view.getId()) {
            case R.id.reg_avatar:
                photoPicker.showPickerDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Получаем картинку для аватара,
     * загружаем ее в imageView
     * и сохраняем в виде bitmap
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Any result other than OK, including the user backing out, shows the error toast and
        // returns before the intent is touched.
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, "Ошибка при работе с картинкой.", Toast.LENGTH_LONG).show();
            return;
        }

        // Code 3 takes the bitmap from the "data" extra directly; codes 2 and 1 both go through
        // loadAvatar, differing only in the boolean argument. Unknown codes do nothing.
        switch (requestCode) {
            case 3:
                // If there are no extras, the previous avatar and image are left unchanged.
                Bundle extras = imageReturnedIntent.getExtras();
                if (extras != null) {
                    photoPicker.avatar = extras.getParcelable("data");
                    avatarView.setImageBitmap(photoPicker.avatar);
                }
                break;
            case 2:
                photoPicker.loadAvatar(imageReturnedIntent, avatarView, false);
                break;
            case 1:
                photoPicker.loadAvatar(imageReturnedIntent, avatarView, true);
                break;
        }
    }
}
