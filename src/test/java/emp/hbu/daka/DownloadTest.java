/*
 * Checks how Main gets its expansion file when it is missing, with the downloader service built in
 * Robolectric and bound to Main. Each test starts Main without writing the sample file and waits
 * until Main holds the remote service. It then reads the splash and the service's private fields,
 * or feeds Main progress and state messages through its client stub's messenger, as the service
 * would. RecordingMain keeps every state Main is told, so a test can wait for one to arrive.
 */
package emp.hbu.daka;

import static emp.hbu.daka.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	// Main, with the download states it is told recorded
	public static class RecordingMain extends Main {
		/**
		 * Every state in the order received; a state counts as reached once it is in this list.
		 */
		final List<Integer> states = new ArrayList<Integer>();

		@Override
		public void onDownloadStateChanged(int newState) {
			states.add(newState);
			super.onDownloadStateChanged(newState);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<GDownloaderService> service;

	// The host's part: a bound connection gets the service's binder
	@Before
	public void registerTheService() {
		// The service is created before each test so that Main's bindService connects to this
		// instance's binder, and its fields can be read through service.get().
		service = Robolectric.buildService(GDownloaderService.class, new Intent()).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, GDownloaderService.class), service.get().onBind(null));
	}

	private RecordingMain startWithoutTheFile() {
		RecordingMain main = Robolectric.buildActivity(RecordingMain.class).setup().get();
		// Waiting for mRemoteService makes sure Main's connection to the service is made before a
		// test reads the service's client or flags.
		waitUntil(() -> field(main, "mRemoteService") != null);
		return main;
	}

	private static void report(Main main, int what, Bundle data) throws Exception {
		// The message has no target; the stub's messenger delivers it to the stub's handler as a
		// service report.
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		((IStub) field(main, "mDownloaderClientStub")).getMessenger().send(msg);
	}

	private static Bundle progress(long done, long total) {
		Bundle b = new Bundle();
		b.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, done);
		b.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, total);
		return b;
	}

	@Test
	public void startsWithoutTheFileOnTheSplashAndTheServiceRefusesUnlicensed() {
		RecordingMain main = startWithoutTheFile();
		// Child 1 of the splash is its status line, and no TEST>> log entry may be written on this
		// path.
		assertEquals("Ordbog: henter databaser", ((SplashStatus) splash(main).getChildAt(1)).getText().toString());
		assertTrue(ShadowLog.getLogsForTag("TEST>>").isEmpty());
		assertNotNull("Main registered as the client", field(service.get(), "client"));
		// Main asked for download over cellular, and the service keeps that flag.
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, field(service.get(), "flags"));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GDownloaderService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT) instanceof PendingIntent);
		// After the start command runs, the test expects the unlicensed failure to reach Main,
		// with the splash still shown.
		service.startCommand(0, 1);
		waitUntil(() -> main.states.contains(IDownloaderClient.STATE_FAILED_UNLICENSED));
		assertNotNull(splash(main));
	}

	@Test
	public void progressMovesTheSplashBarAndCompletionShowsTheLookUpScreen() throws Exception {
		RecordingMain main = startWithoutTheFile();
		report(main, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress(30, 120));
		// The bar shows a percentage: 30 of 120 gives 30 * 100 / 120 = 25.
		waitUntil(() -> (Integer) field(splash(main).getChildAt(1), "progress") == 25);

		// The sample file is written before completion is reported, so Main can open it; five
		// entries and the list screen must follow.
		SampleExpansionFile.write(app);
		Bundle completed = new Bundle();
		completed.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, IDownloaderClient.STATE_COMPLETED);
		report(main, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, completed);
		waitUntil(() -> splash(main) == null);
		assertEquals(5, direction(main).database.entryStorage.docCount());
		assertEquals(1, state(main).type);
	}

	@Test
	public void backWhileLoadingAsksAndJaAbortsTheDownloadAtTheNextProgress() throws Exception {
		RecordingMain main = startWithoutTheFile();
		main.onBackPressed();
		// Answering no keeps the download: the next progress only moves the bar to 10, and no
		// cancel state comes.
		answerClose(main, DialogInterface.BUTTON_NEGATIVE);
		report(main, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress(10, 100));
		waitUntil(() -> (Integer) field(splash(main).getChildAt(1), "progress") == 10);
		assertFalse(main.states.contains(IDownloaderClient.STATE_FAILED_CANCELED));

		main.onBackPressed();
		// A yes answer takes effect at the next progress message, after which both Main and the
		// service must hold the cancelled state.
		answerClose(main, DialogInterface.BUTTON_POSITIVE);
		report(main, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress(20, 100));
		waitUntil(() -> main.states.contains(IDownloaderClient.STATE_FAILED_CANCELED));
		assertEquals(IDownloaderClient.STATE_FAILED_CANCELED, field(service.get(), "state"));
	}

	@Test
	public void aWrongSizedFileCountsAsMissingAndIsDeleted() throws Exception {
		File f = SampleExpansionFile.write(app);
		// Appending one byte keeps the file's name but changes its size, which makes Main delete
		// it and start the download.
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write(0);
		}
		Main main = startWithoutTheFile();
		assertFalse(f.exists());
		assertNotNull(splash(main));
		assertEquals(GDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void anAlarmStartsTheDownloadService() {
		PendingIntent pending = PendingIntent.getActivity(app, 0, new Intent(app, Main.class), PendingIntent.FLAG_IMMUTABLE);
		// The alarm receiver must pass this same pending intent on to the service it starts.
		new GAlarmReceiver().onReceive(app, new Intent().putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, pending));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GDownloaderService.class.getName(), started.getComponent().getClassName());
		assertEquals(pending, started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
	}
}
