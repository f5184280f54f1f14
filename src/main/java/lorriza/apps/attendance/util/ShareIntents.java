/*
 * Starts Android share flows through the system chooser. It sends a file as a spreadsheet
 * attachment through a FileProvider URI, an email with recipients, subject and body, and a text
 * message to several numbers. The email and SMS paths catch ActivityNotFoundException and show a
 * short toast instead of failing.
 */
package lorriza.apps.attendance.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import com.dorvarex.defaults.logging.Logger;

import lorriza.apps.attendance.R;

public class ShareIntents {

    public static void shareFile(Context ctx, File file) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.ms-excel");

        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under its configured paths, or getUriForFile throws IllegalArgumentException. The
        // read-permission flag lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(ctx, "lorriza.apps.attendance.provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.title_share_file)));
    }

    private static Intent buildEmailIntent(String subject, String[] mailTo, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, mailTo);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static void sendEmail(Context ctx, String subject, String[] mailTo, String text) {
        Intent intent = buildEmailIntent(subject, mailTo, text);
        try {
            String txt = ctx.getString(R.string.title_select_mail_application);
            ctx.startActivity(Intent.createChooser(intent, txt));
        } catch (ActivityNotFoundException nf) {
            Logger.error("Could not send mail - no email client available");
            Toast.makeText(ctx, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void sendSms(Context ctx, String body, List<String> toNrs) {

        String delimiter;

        String manufacturer = Build.MANUFACTURER;
        Logger.debug("Manufacturer: " + manufacturer);

        if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {

            String display = Build.DISPLAY;
            Logger.debug("OS display: " + display);

            //Samsung builds whose display id does not start with "cm_" (CyanogenMod) get a comma delimiter
            if (!display.startsWith("cm_")) {
                delimiter = ", ";
            } else {
                delimiter = "; ";
            }
        } else {
            delimiter = "; ";
        }

        //Generate string with formatted number list
        String formattedNrList = "";
        // Numbers are joined with the delimiter, with none after the last. For example, ["1", "2"]
        // with "; " as the delimiter gives "1; 2" and the URI "smsto:1; 2", while an empty list
        // gives "smsto:".
        for (int i = 0; i < toNrs.size(); i++) {
            String nr = toNrs.get(i);
            if (i == toNrs.size()-1)
                formattedNrList += nr;
            else
                formattedNrList += nr + delimiter;
        }

        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + formattedNrList));
        // "sms_body" is the extra that messaging apps read as the prefilled message text.
        smsIntent.putExtra("sms_body", body);

        try {
            // The chooser gets an empty title here, unlike the email path, which uses a string
            // resource.
            ctx.startActivity(Intent.createChooser(smsIntent,""));
        } catch (ActivityNotFoundException nf) {
            Logger.error("Could not send text message");
            Toast.makeText(ctx, "Failed to send text message.", Toast.LENGTH_SHORT).show();
        }
    }
}
