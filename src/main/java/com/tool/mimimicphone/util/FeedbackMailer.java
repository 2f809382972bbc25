/*
 * Builds a feedback email and opens a chooser of apps that can send it. A process-wide singleton
 * keeps the first Context passed in. sendFeedback collects the app version, the device model and
 * the OS release, builds the subject from string resources, and then hands the address, the
 * subject and a template body to sendEmail.
 */
package com.tool.mimimicphone.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.wodemaikef.ci.R;

public class FeedbackMailer {
    /**
     * Created lazily in getInstance. Calls after the first ignore their Context argument.
     */
    private static FeedbackMailer instance = null;

    private String subject="";
    private String appVersion="";
    private String deviceModel="";
    private String osVersion;
    private Context context;


    private FeedbackMailer(Context context) {
        this.context=context;
    }

    public static FeedbackMailer getInstance(Context context) {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (null == instance) {
            synchronized (FeedbackMailer.class) {
                if (null == instance) {
                    instance = new FeedbackMailer(context);
                }
            }
        }
        return instance;
    }

    private void sendEmail(String[] emailAddresses, String subject, String content, String title) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward email clients.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, title));
    }

    private String getAppVersion(Context mContext) {
        String appVersion = "";
        try {
            // The package name comes from the stored context, while the PackageManager comes from
            // the argument. From sendFeedback both are the same object.
            String pkg = context.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            appVersion = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public void sendFeedback() {

        appVersion = getAppVersion(context);
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        // The subject takes the form label - app name(version)(model, release, SDK), where
        // Build.VERSION.SDK is the API level as a string.
        subject = context.getResources().getString(R.string.setting_group_zero_child_zero)
                + " - "
                + context.getResources().getString(R.string.app_name)
                + "(" + appVersion + ")" +
                "(" + deviceModel + ", " + osVersion + ", " + Build.VERSION.SDK + ")";

        String email[] = {"feedback@mail.example"};
        String title = context.getResources()
                .getString(R.string.choose_client_to_send_message);
        String defaultContent = context.getResources().getString(
                R.string.message_issues_description);
        sendEmail(email, subject, defaultContent, title);
    }
}
