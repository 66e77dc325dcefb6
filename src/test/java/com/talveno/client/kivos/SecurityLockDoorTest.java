package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 16's lock change, checked later at the live view's open-door keypad (a screen that draws video). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecurityLockDoorTest extends SecurityScreens {

	@Test
	public void changedLockOpensTheDoorFromLiveView() throws Exception {
		cam.lockPassword = "1234";
		CreatChangePasActivity menu = security();
		menu.findViewById(R.id.test_pass).performClick();
		ChangeLockActivity change = next(menu, ChangeLockActivity.class);
		type(change, R.id.current_pwd, "1234");
		type(change, R.id.new_pass, "5678");
		type(change, R.id.confirm_pwd, "5678");
		Dialog d = save(change);
		assertEquals(app.getString(R.string.change_pwd_success), text(d));
		assertEquals("5678", cam.lockPassword);
		d.findViewById(R.id.update_yes).performClick();
		assertTrue(change.isFinishing());

		Intent i = new Intent(app, DeviceLiveActivity.class).putExtra("position_of_data", 0);
		DeviceLiveActivity live = Robolectric.buildActivity(DeviceLiveActivity.class, i).setup().get();
		live.findViewById(R.id.open_suo).performClick();
		View pad = live.passwordPopup.getContentView();
		for (int key : new int[] {R.id.enter_5, R.id.enter_6, R.id.enter_7, R.id.enter_8})
			pad.findViewById(key).performClick();
		// The camera opens the door only for its lock password: the new one.
		Await.until("door opened", () -> cam.doorOpenings == 1, 3000);
	}
}
