/*
 * Shows or hides, as a pair, the card-name label and its input field in an AlertDialog when a
 * CompoundButton is toggled. TransportHelper.setViewVisibility finds each view in the dialog by
 * its id.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

/**
 * Показ или скрытие названия карты и поля его ввода.
 */
final class CardNameToggleListener implements
        CompoundButton.OnCheckedChangeListener {

    private final AlertDialog dialog;

    final AuthMainActivity activity;

    /**
     * Конструктор обработчика.
     * @param activityArg Активность.
     * @param dialogArg Диалог.
     */
    CardNameToggleListener(final AuthMainActivity activityArg,
            final AlertDialog dialogArg) {
        activity = activityArg;
        dialog = dialogArg;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        // Unchecked uses GONE rather than INVISIBLE, so both views also give up their layout
        // space. The same ternary on the next call keeps the pair in step.
        TransportHelper.setViewVisibility(dialog, R.id.tv_card_name,
                isChecked ? View.VISIBLE : View.GONE);
        TransportHelper.setViewVisibility(dialog, R.id.et_card_name,
                isChecked ? View.VISIBLE : View.GONE);
    }

}
