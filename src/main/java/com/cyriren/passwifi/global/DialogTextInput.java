/*
 * Shows one text-input alert dialog at a time and passes the trimmed text to a callback when a
 * button is pressed. The dialog, its EditText, the title and the host activity are kept in static
 * fields. Each showNotify cancels any open dialog, builds a new one and shows it on the UI thread
 * with the soft keyboard raised. Both buttons call cancel, which hides the keyboard and dismisses
 * the dialog before the callback runs. cancel uses the activity stored by an earlier showNotify.
 */
package com.cyriren.passwifi.global;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cyriren.passwifi.util.DeviceUtil;
import com.vmb.wifipassword.view2017.R;

public class DialogTextInput {
    /**
     * All callers share these fields; each showNotify replaces them, so button handlers read
     * whichever EditText is current.
     */
    private static EditText editText;
    private static String title = "";
    private static AlertDialog dialog;
    private static Activity activity;

    public interface DialogTextInputCallback {
        void cancelDialog(String text);

        void okDialog(String text);
    }

    /**
     * Resolves the title and button labels from string resources and delegates. textDefault
     * becomes the hint, not pre-filled text.
     */
    public static void showNotify(final Activity activity, int id_title, int id_btnCancel, int id_btnOk,
                                  String textDefault, boolean isNumber,
                                  final DialogTextInputCallback callback) {
        showNotify(activity, activity.getString(id_title), activity.getString(id_btnCancel),
                activity.getString(id_btnOk), textDefault, isNumber, callback);
    }

    public static void showNotify(final Activity activity, String title, String btnCancel, String btnOk,
                                  String text, boolean isNumber,
                                  final DialogTextInputCallback callback) {
        // A null or empty title shows nothing and leaves any earlier dialog open.
        if (title == null || title.length() == 0) {
            return;
        }
        try {
            DialogTextInput.activity = activity;
            DialogTextInput.title = title;
            // Dismisses a dialog still open from an earlier call; cancel runs on the UI thread,
            // ahead of the show posted below.
            cancel();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_text_input, null);
            editText = (EditText) view.findViewById(R.id.dialog_text_input_txt_text);
            if (isNumber) {
                // The number class with the decimal flag accepts digits and a decimal point.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if (text != null) {
                // The text is only a hint, so an untouched field gives the callback an empty
                // string.
                editText.setHint(text);
            }
            builder.setView(view);

            // tao button cancel + ok
            if (btnCancel != null) {
                builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                        try {
                            String t = editText.getText().toString().trim();
                            if (callback != null) {
                                callback.cancelDialog(t);
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            }
            builder.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel hides the keyboard and dismisses the dialog but does not clear the
                    // EditText, so its text can still be read afterwards.
                    cancel();
                    try {
                        String t = editText.getText().toString().trim();
                        if (callback != null) {
                            callback.okDialog(t);
                        }
                    } catch (Exception e) {

                    }

                }
            });

            // Creating and showing the dialog are posted to the UI thread, so showNotify can be
            // called from a background thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog = builder.create();
                        dialog.show();
                        DeviceUtil.showSoftKeyboard(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * If no showNotify has set activity yet, the resulting NullPointerException is swallowed and
     * nothing happens.
     */
    public static void cancel() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (editText != null) {
                            DeviceUtil.hideKeyboard(activity, editText);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }
}
