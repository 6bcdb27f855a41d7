/*
 * Robolectric tests start both request threads directly against the local server. Each waits on
 * the main looper for the answer message, then checks its status and its parsed result.
 */
package com.velviria;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velviria.common.network.request.RequestInitInfo;
import com.velviria.common.network.request.RequestPkgAgList;
import com.velviria.man.data.AdData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AdData adData = new AdData();
	/**
	 * Holds a copy of the delivered message, because the original is recycled once its handler
	 * returns.
	 */
	private final AtomicReference<Message> answer = new AtomicReference<>();

	private Message msg(){
		adData.setId("ad-9");
		// Section 5 is above 0, so /init answers 200 rather than 204.
		adData.setSection(5);
		return Message.obtain(new Handler(Looper.getMainLooper(), m -> {
			answer.set(Message.obtain(m));
			return true;
		}));
	}

	@Test
	public void initInfoDeliversTheAdsJson() throws Exception {
		new RequestInitInfo(context, AdServerStub.url("/init"), msg(), adData).start();
		AdServerStub.await(() -> answer.get() != null);
		assertEquals(200, answer.get().what);
		String src = ((JSONObject) answer.get().obj).getString("src");
		// Publisher and media were never set, so the form sent their default value of 0.
		assertTrue(src, src.contains("ad ad-9 for publisher 0 media 0 section 5"));
	}

	@Test
	public void pkgListDeliversThePackageNames() throws Exception {
		new RequestPkgAgList(context, AdServerStub.url("/pkglist"), msg(), adData).start();
		AdServerStub.await(() -> answer.get() != null);
		assertEquals(200, answer.get().what);
		// The form's pkg field carries the app's own package, which the server echoes back as a
		// one-element array.
		assertEquals(Collections.singletonList(context.getPackageName()), answer.get().obj);
	}
}
