/*
 * Shows a cancelable alert with the given message; its Done button opens the system Wi-Fi settings
 * screen and then dismisses the dialog. Any failure while building or showing the alert is logged
 * instead of thrown.
 */
package com.ralnetor.pg.sdk.g;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class DialogHelper {
  public static void showWifiDialog(final Context context, String message) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(message);
      builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
          context.startActivity(intent);
          dialog.dismiss();
        }
      });
      AlertDialog dialog = builder.create();
      // The back button can close the dialog, but a tap outside it cannot.
      dialog.setCancelable(true);
      dialog.setCanceledOnTouchOutside(false);
      // The context must be an Activity; any other context throws ClassCastException here, and the
      // catch below logs it, so no dialog appears. Skipping show() on a finishing activity avoids
      // showing a dialog on an activity that is closing.
      if (!((Activity) context).isFinishing()) {
        dialog.show();
      }
    } catch (Exception e) {
      Logger.error("ralnetor", e.toString());
    }
  }
}
