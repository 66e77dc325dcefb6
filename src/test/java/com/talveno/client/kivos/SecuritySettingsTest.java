/*
 * Drives the three password screens reached from the security menu: the lock password (create and
 * change), the camera password, and the access-point password. Success cases check that the camera
 * received the new value and that the stored copy changes only when the dialog is confirmed. The
 * camera case also reconnects with the new password. Failure cases check two things: a mismatched
 * repeat or a short PIN gets a toast and nothing is sent, and a wrong current password is refused
 * by the camera, leaving both camera and store unchanged.
 */
package com.talveno.client.kivos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.talveno.host.ShadowDCamAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The security menu, the lock password and the camera and access-point passwords. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsTest extends SecurityScreens {

	@Test
	public void createLockReachesCameraAndMenuThenRoutesToChange() throws Exception {
		CreatChangePasActivity menu = security();
		menu.findViewById(R.id.test_pass).performClick();
		// Peeking leaves the intent for next() to take, and the request is kept so the result can
		// be passed back to the menu later.
		Intent request = shadowOf(menu).peekNextStartedActivityForResult().intent;
		// The camera has no lock password, so the lock entry opens the create screen.
		CreateLockActivity create = next(menu, CreateLockActivity.class);
		type(create, R.id.new_passwd, "1234");
		type(create, R.id.confirm_new_passwd, "1234");
		Dialog d = save(create);
		// The success text appears only after the camera accepts.
		assertEquals(app.getString(R.string.change_pwd_success), text(d));
		assertEquals("1234", cam.lockPassword);
		// Confirming the dialog finishes the create screen.
		d.findViewById(R.id.update_yes).performClick();
		assertTrue(create.isFinishing());
		// Once the create screen's result is passed back, the menu treats the lock as set.
		shadowOf(menu).receiveResult(request, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		menu.findViewById(R.id.test_pass).performClick();
		// The same entry now opens the change screen, which next() asserts.
		next(menu, ChangeLockActivity.class);
	}

	@Test
	public void cameraPasswordChangeIsStoredOnConfirmAndReconnects() throws Exception {
		CreatChangePasActivity menu = security();
		menu.findViewById(R.id.change_pass).performClick();
		ChangeContentActivity screen = next(menu, ChangeContentActivity.class);
		fill(screen, "12345678", "87654321", "87654321");
		Dialog d = save(screen);
		assertEquals(app.getString(R.string.change_pwd_success), text(d));
		assertEquals("87654321", cam.password);
		// The camera already has the new password, while the store keeps the old one until the
		// dialog is confirmed.
		assertEquals("12345678", stored("dev_pwd"));
		d.findViewById(R.id.update_yes).performClick();
		assertTrue(screen.isFinishing());
		// After the confirm, the store holds the new password.
		assertEquals("87654321", stored("dev_pwd"));
		// The link drops; the app's next refresh connects with the stored, new password.
		ShadowDCamAPI.dropSession(ID);
		// Once the session ends, getHandle turns negative.
		Await.until("dropped", () -> manager.getHandle(ID) < 0, 3000);
		manager.refreshDevices(true);
		// The reconnect succeeds only because the stored password now matches the camera's.
		Await.until("reconnected", () -> manager.getHandle(ID) >= 0, 5000);
	}

	@Test
	public void accessPointPasswordChangeIsStoredOnConfirm() throws Exception {
		CreatChangePasActivity menu = security();
		menu.findViewById(R.id.create_pass).performClick();
		UnlockPasswordActivity screen = next(menu, UnlockPasswordActivity.class);
		fill(screen, "12345678", "abcdefgh", "abcdefgh");
		Dialog d = save(screen);
		assertEquals(app.getString(R.string.change_pwd_success), text(d));
		assertEquals("abcdefgh", cam.apPassword);
		// wifi_pwd starts null because the set-up stored null, and it stays null until the
		// confirm.
		assertNull(stored("wifi_pwd"));
		d.findViewById(R.id.update_yes).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("abcdefgh", stored("wifi_pwd"));
	}

	/** A lock already set routes to the change screen, which sends the new lock password. */
	@Test
	public void lockQueryRoutesToChangeWhichReachesTheCamera() throws Exception {
		// Setting the camera's lock before security() makes the lock query report a lock, so the
		// menu routes to the change screen.
		cam.lockPassword = "1234";
		CreatChangePasActivity menu = security();
		menu.findViewById(R.id.test_pass).performClick();
		ChangeLockActivity change = next(menu, ChangeLockActivity.class);
		fill(change, "1234", "5678", "5678");
		Dialog d = save(change);
		assertEquals(app.getString(R.string.change_pwd_success), text(d));
		assertEquals("5678", cam.lockPassword);
		d.findViewById(R.id.update_yes).performClick();
		assertTrue(change.isFinishing());
	}

	@Test
	public void mismatchedRepeatOrShortPinIsRefusedBeforeSending() throws Exception {
		cam.lockPassword = "1234";
		CreatChangePasActivity menu = security();

		menu.findViewById(R.id.test_pass).performClick();
		ChangeLockActivity lock = next(menu, ChangeLockActivity.class);
		// The repeat differs in its last digit.
		fill(lock, "1234", "5678", "5679");
		ImageView mark = (ImageView) lock.findViewById(R.id.confirm_newpass_ok);
		// The repeat's mark shows the wrong drawable as soon as the text is typed.
		assertEquals(R.drawable.wrong, shadowOf(mark.getDrawable()).getCreatedFromResId());
		lock.findViewById(R.id.btn2).performClick();
		// Save with a mismatched repeat shows this toast and sends nothing.
		assertEquals(app.getString(R.string.new_confirm_Password_len), ShadowToast.getTextOfLatestToast());
		type(lock, R.id.new_pass, "567");
		lock.findViewById(R.id.btn2).performClick();
		// With the three-digit PIN 567 the toast switches to new_Password_len, although the repeat
		// still differs.
		assertEquals(app.getString(R.string.new_Password_len), ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.change_pass).performClick();
		ChangeContentActivity content = next(menu, ChangeContentActivity.class);
		fill(content, "12345678", "87654321", "87654320");
		content.findViewById(R.id.btn2).performClick();
		// The camera password screen refuses a mismatched repeat with the same toast.
		assertEquals(app.getString(R.string.new_confirm_Password_len), ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.create_pass).performClick();
		UnlockPasswordActivity ap = next(menu, UnlockPasswordActivity.class);
		fill(ap, "12345678", "abcdefgh", "abcdefgX");
		ap.findViewById(R.id.btn2).performClick();
		assertEquals(app.getString(R.string.new_confirm_Password_len), ShadowToast.getTextOfLatestToast());

		// The 400 ms wait gives any request that had been sent time to reach the camera; all three
		// passwords must be unchanged.
		Await.idle(400);
		assertEquals("1234", cam.lockPassword);
		assertEquals("12345678", cam.password);
		assertEquals("12345678", cam.apPassword);
	}

	@Test
	public void wrongOldPasswordIsRefusedByCameraAndNothingIsStored() throws Exception {
		cam.lockPassword = "1234";
		CreatChangePasActivity menu = security();

		menu.findViewById(R.id.test_pass).performClick();
		ChangeLockActivity lock = next(menu, ChangeLockActivity.class);
		// 9999 is not the camera's lock 1234.
		fill(lock, "9999", "5678", "5678");
		// The refusal comes back in the same answer dialog as updata_failed.
		assertEquals(app.getString(R.string.updata_failed), text(save(lock)));
		assertEquals("1234", cam.lockPassword);

		menu.findViewById(R.id.change_pass).performClick();
		ChangeContentActivity content = next(menu, ChangeContentActivity.class);
		fill(content, "00000000", "87654321", "87654321");
		Dialog d = save(content);
		assertEquals(app.getString(R.string.updata_failed), text(d));
		d.findViewById(R.id.update_yes).performClick();
		// Confirming a failure leaves the screen open for another try.
		assertFalse(content.isFinishing());
		assertEquals("12345678", cam.password);
		// Neither the camera nor the store changes.
		assertEquals("12345678", stored("dev_pwd"));

		menu.findViewById(R.id.create_pass).performClick();
		UnlockPasswordActivity ap = next(menu, UnlockPasswordActivity.class);
		fill(ap, "00000000", "abcdefgh", "abcdefgh");
		d = save(ap);
		assertEquals(app.getString(R.string.updata_failed), text(d));
		d.findViewById(R.id.update_yes).performClick();
		assertFalse(ap.isFinishing());
		assertEquals("12345678", cam.apPassword);
		// wifi_pwd stays null after the refused change.
		assertNull(stored("wifi_pwd"));
	}
}
