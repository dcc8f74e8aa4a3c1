/*
 * Runs the app from its launcher intent and follows each activity it goes on to start. Each screen
 * gets 3000 ms to settle, is saved as a PNG under target/screens, and is printed with its class,
 * plus the current fragment on the home screen. Native graphics mode lets Robolectric really draw
 * the views for those screenshots.
 */
package ru.beltabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.beltabex.ui.SplashActivity;
import ru.beltabex.ui.UserHomeActivity;

/**
 * The start command: the server stand-in, then the app from its launcher activity, following
 * every activity it starts; each screen reached is printed and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity activity = host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The loop ends when no activity starts within the 15000 wait: await throws AssertionError
		// and activity stays null. Files are numbered in order, for example
		// 03-UserHomeActivity.png for the third screen.
		for (int screen = 1; activity != null; screen++) {
			Host.settle(3000);
			String fragment = activity instanceof UserHomeActivity && UserHomeActivity.fragment != null
					? " / " + UserHomeActivity.fragment.getClass().getSimpleName() : "";
			String name = String.format("%02d-%s", screen, activity.getClass().getSimpleName());
			Host.screenshot(activity, new File("target/screens/" + name + ".png"));
			System.out.println("Shown: " + activity.getClass().getName() + fragment + "  -> target/screens/" + name + ".png");
			activity = null;
			try {
				Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
				activity = host.follow(1000);
			} catch (AssertionError noMoreActivities) {
				System.out.println("No further activity started.");
			}
		}
		host.finishAll();
	}
}
