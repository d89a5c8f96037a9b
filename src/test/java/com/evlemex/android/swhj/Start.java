/*
 * Runs the app's start-up outside any device and prints what the user would see. main starts the
 * stub server, passes its port to the test through the stub.port system property and runs the test
 * through JUnitCore. The test then opens the launcher activity and, screen by screen, prints the
 * title and texts, follows the next activity, and stops at MainActivity or when nothing new opens.
 * The process exits with 0 if the test passed and 1 otherwise.
 */
package com.evlemex.android.swhj;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the server stand-in, boots the app under Robolectric as Android does (the manifest's
 * Application, then its launcher activity) and prints each screen that opens until the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobTestBase.RealTabHost.class, JobTestBase.RealTabSpec.class})
public class Start {

    public static void main(String[] args) throws Exception {
        // The port the server actually listens on is read back from server.port(). It travels
        // through a system property because JUnitCore builds the test instance itself and has no
        // way to take arguments.
        StubServer server = StubServer.start(0);
        System.setProperty("stub.port", String.valueOf(server.port()));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The server is stopped only after the run has ended, because the test talks to it the
        // whole time.
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        JobTestBase.pointAppAt(Integer.getInteger("stub.port"));
        JobTestBase.hostServices();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume with the launcher intent, as
        // the home screen would.
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The loop ends in one of two ways: MainActivity is reached, or a screen opens nothing
        // within the wait below, which sets screen to null.
        while (screen != null) {
            print(screen);
            if (screen instanceof MainActivity) {
                return;
            }
            if (screen instanceof GuideActivity) {
                // the user pages to the last guide page and taps its start button
                ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
                // This jumps to the last page with no scroll animation. With four pages, for
                // example, that is index 3.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                shadowOf(Looper.getMainLooper()).idle();
                screen.findViewById(R.id.btn_start).performClick();
            }
            Activity next = null;
            // The wait is up to 100 rounds of 100 ms of main-looper time, so a screen has 10
            // simulated seconds to hand over to the next one.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = JobTestBase.follow(screen);
            }
            screen = next;
        }
    }

    private static void print(Activity screen) throws InterruptedException {
        // lets the server's answers arrive and show
        for (int i = 0; i < 20; i++) {
            // Each round advances the main looper by 50 ms and also sleeps 50 ms of real time.
            // Over the 20 rounds, work on other threads gets about a second of wall-clock time,
            // and the results it posts to the main thread are run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " | " + screen.getTitle());
        System.out.println("   " + JobTestBase.texts(screen.getWindow().getDecorView()));
    }
}
