/*
 * Shows a dialog with the intro title, the intro text and an OK button.
 */
package de.dravitra.nerdalarm;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class HintFirstRunFragment extends DialogFragment {

    public HintFirstRunFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener, the positive button only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.intro_title)
                .setMessage(R.string.intro_text)
                .setPositiveButton("OK", null)
                .create();
    }
}
