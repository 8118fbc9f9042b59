/*
 * The start (README): MainActivity under Robolectric, the web stand-in serving stubs/site. It waits
 * for the app's work and prints what the screen shows. -Dopen=league gives the "open" extra;
 * -Dpress=cards,next,0 presses views by id name (or an item of the list by its index) in turn and
 * prints the screen after each; -Djob=1 instead runs FeedJobService once as JobScheduler would and
 * prints the notifications posted. Run with: mvn -q test -Dtest=Start
 */
package com.ixtetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        Web.serve("stubs/site");
        Application app = RuntimeEnvironment.getApplication();
        // The user allowed notifications when MainActivity asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (System.getProperty("job") != null) {
            job();
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE)).getAllNotifications())
                System.out.println("🔔 " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            return;
        }
        Intent it = new Intent(app, MainActivity.class).putExtra("open", System.getProperty("open"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        settle();
        print(a);
        for (String p : System.getProperty("press", "").split(",")) {
            if (p.isEmpty()) continue;
            System.out.println("\n> " + p);
            if (p.matches("\\d+")) a.list.getChildAt(Integer.parseInt(p)).performClick();
            else a.findViewById(a.getResources().getIdentifier(p, "id", a.getPackageName())).performClick();
            settle();
            print(a);
        }
    }

    static void print(MainActivity a) {
        System.out.println("[" + a.sec + "] " + a.status.getText());
        for (int i = 0; i < a.list.getChildCount(); i++) {
            View v = a.list.getChildAt(i);
            Drawable d = ((ImageView) v.findViewById(R.id.img)).getDrawable();
            System.out.println(i + ". " + (d == null || d.getIntrinsicWidth() < 0 ? "" : "[صورة " + d.getIntrinsicWidth() + "×"
                    + d.getIntrinsicHeight() + "] ") + text(v, R.id.title) + "\n   " + text(v, R.id.text).replace("\n", "\n   "));
        }
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** Runs the main looper until no other thread runs the app's code three checks in a row. */
    static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 3; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement f : t.getValue())
                    busy |= t.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.ixtetor.app");
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** FeedJobService once, as JobScheduler runs it: onStartJob, then wait for jobFinished. */
    static void job() throws InterruptedException {
        FeedJobService s = Robolectric.setupService(FeedJobService.class);
        s.onStartJob(null);
        for (int i = 0; !shadowOf(s).getIsJobFinished(); i++) {
            if (i == 600) throw new AssertionError("the job did not finish in 60 s");
            Thread.sleep(100);
        }
    }
}
