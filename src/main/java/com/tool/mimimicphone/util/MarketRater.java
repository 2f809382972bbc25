package com.tool.mimimicphone.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tool.mimimicphone.MyApplication;
import com.wodemaikef.ci.R;

import java.util.List;

public class MarketRater {

    public static void openStorePage() {
        // When no activity resolves market URIs, the call does nothing.
        if (hasMarketApp()) {
            Uri uri = Uri.parse("market://details?id=" + MyApplication.getAppContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            // NEW_TASK is needed because the intent is started from the application context rather
            // than from an Activity.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getAppContext().startActivity(goToMarket);
        }
    }

    public static void showRateDialog(Context context) {
        // The builder uses the context passed in, which has to be able to show a window. The
        // application context only supplies the strings.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle("☺☺☺☺☺");
        dlgAlert.setMessage(MyApplication.getAppContext().getString(R.string.score_app));
        dlgAlert.setPositiveButton(
                MyApplication.getAppContext().getString(R.string.rate_it),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage();
                    }
                });
        dlgAlert.setNegativeButton(MyApplication.getAppContext().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dlgAlert.show();
    }

    private static boolean hasMarketApp() {
        Intent i = new Intent();
        // Checks with a fixed listing URI. Only whether any default activity resolves it matters.
        i.setData(Uri.parse("market://details?id=android.browser"));
        PackageManager packageManager = MyApplication.getAppContext().getPackageManager();
        List act = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        return (act.size() != 0);
    }
}
