/*
 * Launches stubs/AdServer.java as a separate Java process on the first url() call and gives tests
 * its address on loopback. await polls a condition while idling the main looper, so handler
 * messages get delivered.
 */
package com.velviria;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts stubs/AdServer.java once, on a free loopback port, and waits on the main looper. */
public class AdServerStub {
	private static int port;

	public static synchronized String url(String path) throws Exception {
		if(port == 0){
			// Port 0 lets the system pick a free port; it is closed again before the server binds
			// it.
			try(ServerSocket free = new ServerSocket(0)){
				port = free.getLocalPort();
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process server = new ProcessBuilder(java, "stubs/AdServer.java", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Kills the server process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Returns only once a connection succeeds, so the first request cannot race the
			// server's start.
			await(() -> {
				try(Socket s = new Socket("127.0.0.1", port)){
					return true;
				}catch(Exception e){
					return false;
				}
			});
		}
		return "http://127.0.0.1:" + port + path;
	}

	/** Runs the main looper until the condition holds, for 20 seconds at most. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Sleeps 20 ms between tries, so 1000 tries make the 20-second limit.
		for(int tries = 0; !condition.getAsBoolean(); tries++, Thread.sleep(20)){
			assertTrue("timed out", tries < 1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
