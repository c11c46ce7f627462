package ru.caldevel.transport;

import android.widget.CompoundButton;

/**
 * Only stores the setting; the activity field is not read.
 */
final class DemoCheckListener implements CompoundButton.OnCheckedChangeListener {
    final DemoActivity activity;

    DemoCheckListener(DemoActivity a) {
        activity = a;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // hide the demo screen at app start once the box is checked
        TransportHelper.setShowDemoScreen(!isChecked);
    }

}
