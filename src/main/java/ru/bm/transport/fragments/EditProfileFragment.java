/*
 * Edits the signed-in user's profile. onCreateView fills the email, name and phone views from
 * BM_App, and the small listener classes in this package call saveProfile,
 * showChangePasswordDialog and the avatar picker through package-private fields. ProfileSaveTask
 * writes changed values back to BM_App only after a successful reply, and the FB and VK switches
 * start link or unlink requests. The avatar image view is looked up in onResume, not onCreateView,
 * so avatarView is set only once the fragment has resumed, and onActivityResult depends on that.
 */
package ru.bm.transport.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ru.bm.transport.security.AvatarPicker;
import ru.bm.transport.security.CyrillicNameFilter;
import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

/**
 * Screen for Edit User Settings
 */
public final class EditProfileFragment extends CardFragment {
    /**
     * Inclusive bounds that PasswordSubmitListener checks for both passwords; they are public,
     * static and non-final, so any code can change them. With these values a 5-character password
     * is rejected and a 6- or 22-character one is accepted.
     */
    public static int minPasswordLength = 6;
    public static int maxPasswordLength = 22;
    EditText emailField, firstNameField, lastNameField;
    TextView  loginView;
    ImageView avatarView;
    CheckBox  showPasswordBox;
    EditText  currentPasswordField, newPasswordField;
    AlertDialog passwordDialog;
    Switch fbSwitch, vkSwitch;
    /**
     * Created in onCreateView with this fragment; AvatarClickListener and onActivityResult use it,
     * and request code 3 stores the returned bitmap in its avatar field.
     */
    AvatarPicker avatarPicker = null;

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        title = getString(R.string.profile_title);
        avatarPicker = new AvatarPicker(getActivity(), this);

        View view;
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // The fragment instance, with these view fields and avatarPicker, survives configuration
        // changes; onCreateView still runs again and rebinds every view.
        setRetainInstance(true);

        emailField = (EditText) view.findViewById(R.id.reg_email);
        firstNameField = (EditText) view.findViewById(R.id.reg_name);
        // Each name field gets a new filter array holding only a CyrillicNameFilter, which
        // replaces any filters set by the layout.
        firstNameField.setFilters(new InputFilter[]{ new CyrillicNameFilter() });
        lastNameField = (EditText) view.findViewById(R.id.reg_family);
        lastNameField.setFilters(new InputFilter[]{ new CyrillicNameFilter() });
        loginView = (TextView) view.findViewById(R.id.reg_login);

        Button btn = (Button) view.findViewById(R.id.save_btn);
        btn.setOnClickListener(new SaveClickListener(this));

        ((TextView) view.findViewById(R.id.tv_change_password)).setOnClickListener(new PasswordClickListener(this));
        applyLayoutInset(view);

        fbSwitch = (Switch) view.findViewById(R.id.switch_fb);
        vkSwitch = (Switch) view.findViewById(R.id.switch_vk);

        emailField.setText(BM_App.getEmail());
        firstNameField.setText(BM_App.getFirstName());
        lastNameField.setText(BM_App.getLastName());
        // The read-only login row shows the phone number stored in BM_App; saveProfile never sends
        // it.
        loginView.setText(BM_App.getPhoneNumber());
        updateSocialSwitches();


        return view;
    }

    private void updateSocialSwitches() {
        // Listeners are removed before setChecked so that loading the linked state from BM_App
        // does not fire FbSwitchListener or VkSwitchListener and start a login or logout request;
        // they are attached again afterwards.
        fbSwitch.setOnCheckedChangeListener(null);
        vkSwitch.setOnCheckedChangeListener(null);
        fbSwitch.setChecked(BM_App.isFacebookLinked());
        vkSwitch.setChecked(BM_App.isVkLinked());
        fbSwitch.setOnCheckedChangeListener(new FbSwitchListener(this));
        vkSwitch.setOnCheckedChangeListener(new VkSwitchListener(this));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up on the activity, not on this fragment's view, so reg_avatar must be findable
        // from the activity at resume time; the second view, avatar, may be absent and is
        // null-checked.
        avatarView = (ImageView) getActivity().findViewById(R.id.reg_avatar);
        ImageView profileAvatar = (ImageView) getActivity().findViewById(R.id.avatar);
        String savedAvatar = BM_App.getAvatar();
        // A null or empty avatar skips decoding, and a bitmap that fails to decode leaves both views
        // unchanged.
        if (savedAvatar != null && savedAvatar.length() > 0) {
            Bitmap avatar = AvatarPicker.decodeBitmap(savedAvatar);
            if (avatar != null) {
                avatarView.setImageBitmap(avatar);
                if (profileAvatar != null) {
                    profileAvatar.setImageBitmap(avatar);
                }
            }
        }
        // A new listener is attached on every resume and replaces the previous one.
        avatarView.setOnClickListener(new AvatarClickListener(this));

        // Runs again on each resume so the switches show the link state BM_App holds at that
        // moment, such as after returning from the screen SocialLoginTask starts.
        updateSocialSwitches();

    }

    public void saveProfile() {
        String email;
        String firstName;
        String lastName;
        String avatar;
        email = emailField.getText().toString().trim();
        firstName = firstNameField.getText().toString().trim();
        lastName = lastNameField.getText().toString().trim();
        avatar = BM_App.getAvatar();
        // An empty stored avatar is sent as null, so ProfileSaveTask leaves BM_App's avatar
        // unchanged.
        if ("".equals(avatar)) avatar = null;


        // The first name is checked before the last name, so when both are empty only the
        // first-name toast shows and that field takes focus.
        if (firstName.length() > 0) {
            if (lastName.length() > 0) {
                // Only changed values are sent; unchanged ones become null. Example: a stored
                // first name "abc" and a field holding " abc " trim to equal strings, so firstName
                // becomes null. An empty email field also becomes null, so it does not clear the
                // stored email.
                email = (email.length() == 0 || email.compareTo(BM_App.getEmail()) == 0) ? null : email;
                firstName = (firstName.compareTo(BM_App.getFirstName()) == 0) ? null : firstName;
                lastName = (lastName.compareTo(BM_App.getLastName()) == 0) ? null : lastName;

                // The argument order email, firstName, lastName, avatar matches the args indexes
                // that ProfileSaveTask.runRequest reads.
                new ProfileSaveTask(this, getActivity(), getString(R.string.request_in_progress)).execute(email, firstName, lastName, avatar);
            } else {
                TransportHelper.showToast(getActivity(), "Внимание!\nВведите фамилию");
                lastNameField.requestFocus();
            }
        } else {
            TransportHelper.showToast(getActivity(), "Внимание!\nВведите имя");
            firstNameField.requestFocus();
        }
    }

    public void showChangePasswordDialog() {
        // Every call builds a new dialog and new field references, so ShowPasswordListener and
        // PasswordSubmitListener always act on the latest dialog's fields.
        passwordDialog = new AlertDialog.Builder(getActivity()).create();
        passwordDialog.setTitle(getActivity().getString(R.string.title_activity_change_psw));
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_change_password, null);
        currentPasswordField = (EditText) view.findViewById(R.id.current_password);
        newPasswordField = (EditText) view.findViewById(R.id.new_password);
        showPasswordBox = (CheckBox) view.findViewById(R.id.cbShowPassword);
        showPasswordBox.setOnCheckedChangeListener(new ShowPasswordListener(this));

        currentPasswordField.setText("");
        // Set up the input
        passwordDialog.setView(view);
        passwordDialog.setCancelable(false);
        // Set up the buttons
        passwordDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Применить", new DialogCancelListener(this));
        passwordDialog.setCancelable(true);
        passwordDialog.show();
        // The button listener is replaced after show(), when getButton returns the button. A click
        // then no longer closes the dialog by itself, so failed checks keep it open and
        // PasswordSubmitListener dismisses it only after starting the request.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new PasswordSubmitListener(this));
    }

    /**
     * Обработка выбора или получения фотографии пользователя
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, including a cancelled pick, shows the image error toast and skips
        // every request code.
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(getActivity(), "Ошибка при работе с картинкой.", Toast.LENGTH_LONG).show();
            return;
        }
        switch (requestCode) {
            // Codes 1 and 2 both load from the returned intent into avatarView and differ only in
            // the boolean passed to loadAvatar; other codes do nothing.
            case 1:
                avatarPicker.loadAvatar(data, avatarView, true);
                break;
            case 2:
                avatarPicker.loadAvatar(data, avatarView, false);
                break;
            case 3:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The bitmap from the "data" extra is shown and its encoded form is passed to
                    // BM_App.setAvatar. With no extras nothing changes.
                    avatarPicker.avatar = (Bitmap) extras.getParcelable("data");
                    avatarView.setImageBitmap(avatarPicker.avatar);
                    BM_App.setAvatar(AvatarPicker.encodeBitmap(avatarPicker.avatar));
                }
                break;
        }
    }


}
