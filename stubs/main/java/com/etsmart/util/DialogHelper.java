package com.etsmart.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Stand-in for the etsmart utility library's DialogHelper (not served by any registry): message,
 * item and number-picker dialogs built on android.app.AlertDialog.
 */
public class DialogHelper {

    public interface OnNumberSelectedListener {
        void onNumberSelected(int value);
    }

    protected final Context context;

    protected DialogHelper(Context context) {
        this.context = context;
    }

    public static DialogHelper create(Context context) {
        return new DialogHelper(context);
    }

    public void showMessage(int msgRes) {
        new AlertDialog.Builder(context).setMessage(msgRes).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showMessage(int titleRes, int msgRes, DialogInterface.OnClickListener onOk, boolean withCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, onOk);
        if (withCancel) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    public void showItemsDialog(String[] items, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setItems(items, listener).show();
    }

    /**
     * Picks a number from min to max, shown by labels[number - min] when labels are given. A value
     * outside that range starts the picker at defaultValue. OK reports the number.
     */
    public void showNumberPicker(int titleRes, int value, int defaultValue, int min, int max, String[] labels,
                                 String message, final OnNumberSelectedListener listener,
                                 DialogInterface.OnClickListener onCancel) {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(labels);
        picker.setValue(value < min || value > max ? defaultValue : value);
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(message).setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNumberSelected(picker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }
}
