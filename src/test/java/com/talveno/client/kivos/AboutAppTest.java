/*
 * Opens the About screen from menu item 12 of the devices list and builds AboutAppActivity from
 * the intent the list started. It then checks the title, name and version texts, and that btn1
 * finishes the screen. Host is started inside the test before the list is built and stopped after
 * each test.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.talveno.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutAppTest {

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	static String text(AboutAppActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listMenuOpensAboutWithTheAppsNameAndVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.start(app);
		DevicesListActivity list = Robolectric.buildActivity(DevicesListActivity.class).setup().get();
		// The started intent is used unchanged to build the About screen, so if the menu click
		// opens the wrong screen, the text checks below fail.
		shadowOf(list).clickMenuItem(12);
		Intent intent = shadowOf(list).getNextStartedActivity();
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.about_app), text(about, R.id.title));
		assertEquals("Kivos", text(about, R.id.app_name));
		assertEquals("1.0", text(about, R.id.app_ver));
		about.findViewById(R.id.btn1).performClick();
		assertTrue(about.isFinishing());
	}
}
