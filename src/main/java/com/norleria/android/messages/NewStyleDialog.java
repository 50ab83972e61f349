/*
 * Builds the alert dialog that this dialog fragment shows: a custom layout holding one image view,
 * filled from loadPromo's bitmap when one is returned, and a single OK button that dismisses the
 * dialog. The fragment framework calls onCreateDialog, which must return a dialog even when no
 * image is available.
 */
package com.norleria.android.messages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norleria.android.R;

public class NewStyleDialog extends DialogFragment {

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent view; the builder's setView attaches it to the dialog
        // afterwards.
        View dlgView = layoutInflater.inflate(R.layout.new_style_dlg_view, null);

        ImageView imageView = (ImageView) dlgView.findViewById(R.id.new_style_dlg_view);

        Bitmap promo = loadPromo();
        // The image is set only when a promo bitmap was loaded; the dialog and its button are
        // built either way, since the fragment needs a dialog to show.
        if (promo != null) {
            imageView.setImageBitmap(promo);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setView(dlgView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The OK button only dismisses the dialog, and the id argument is not
                        // consulted.
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    private Bitmap loadPromo() {
        return null;
    }

}
