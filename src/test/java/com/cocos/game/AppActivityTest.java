/*
 * Robolectric tests for AppActivity, plus two helpers that the other test classes reuse: launch
 * builds the activity from the package's launcher intent through a full setup, and lastEvent reads
 * the newest message logged under the "JsbBridgeWrapper" tag, which is where JsbBridgeWrapper
 * writes each event sent to script.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	// Starts the app as Android's launcher does.
	public static AppActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quavifen.youngjoy");
		// setup() runs create, start and resume, so onCreate has filled the static fields before
		// the activity is returned.
		return Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
	}

	// What script received last, as the engine's stand-in logs it.
	public static String lastEvent() {
		// reduce keeps only the last entry; with no log under the tag it yields null, which lets
		// tests assert that nothing reached script.
		return ShadowLog.getLogsForTag("JsbBridgeWrapper").stream().reduce((a, b) -> b).map(l -> l.msg).orElse(null);
	}

	@Test
	public void launchSetsActivityContextAndApi() {
		AppActivity activity = launch();
		// onCreate overwrites the statics on every launch, so they must point at this newest
		// instance.
		assertSame(activity, AppActivity.activity);
		assertSame(activity.getApplicationContext(), AppActivity.context);
		assertNotNull(activity.api);
	}

	@Test
	public void resultReachesTheHandlerOfItsRequest() {
		AppActivity activity = launch();
		int[] got = new int[2];
		Intent request = new Intent(Intent.ACTION_PICK);
		activity.requestIntent(request, 7, (requestCode, resultCode, data) -> {
			got[0] = requestCode;
			got[1] = resultCode;
		});
		// receiveResult looks the request up by the intent passed in, so the same request object
		// must be used; the handler should then see code 7 unchanged.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
		assertEquals(7, got[0]);
		assertEquals(Activity.RESULT_OK, got[1]);
	}
}
