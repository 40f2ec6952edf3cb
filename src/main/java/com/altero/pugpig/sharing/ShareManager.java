/*
 * Collects a subject and body lines from products and pages, then hands them to Android's share
 * sheet as one plain-text intent. The first title added becomes the subject, and each non-empty
 * body is appended on its own line. share reads this shared state, so addSharingService and
 * addPage calls must come before it.
 */
package com.altero.pugpig.sharing;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.app.Application;

import java.net.URL;

/**
 * Shares a page or a product through Android's share sheet (an ACTION_SEND text intent in a
 * chooser with the title it is given).
 */
public class ShareManager {

    private final String chooserTitle;
    private String subject;
    private final StringBuilder text = new StringBuilder();

    public ShareManager(String chooserTitle) {
        this.chooserTitle = chooserTitle;
    }

    public void addSharingService(ShoppingSharing sharing) {
        add(sharing.title(), sharing.text());
    }

    public void addPage(String title, URL url) {
        add(title, url != null ? url.toString() : null);
    }

    private void add(String title, String body) {
        // Only the first title counts: adding a product and then a page gives the product's title
        // as the subject.
        if (subject == null) {
            subject = title;
        }
        if (body != null && body.length() > 0) {
            // A newline is put only between bodies, so adding "a" and then "b" gives "a\nb" with
            // no leading or trailing break.
            text.append(text.length() > 0 ? "\n" : "").append(body);
        }
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        Context context = Application.topActivity();
        // With no activity in front, the application context starts the chooser, and starting from
        // a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context == null) {
            context = Application.context();
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
