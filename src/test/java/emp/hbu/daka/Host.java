package emp.hbu.daka;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

// The host's part of a run: starting Main in Robolectric, waiting for its threads, tapping, reading its state
class Host {

	static Main start(Intent intent) {
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	// Writes the sample file and starts Main; without extras the splash is tapped away
	static Main startOnSample(Intent intent) throws Exception {
		SampleExpansionFile.write(RuntimeEnvironment.getApplication());
		Main main = start(intent);
		if (intent.getExtras() == null) {
			splash(main).getChildAt(0).performClick();
		}
		waitUntil(() -> splash(main) == null && (Boolean) field(main, "ready"));
		return main;
	}

	// Main's work runs on its own threads and posts back: idle the main looper until it is done
	static void waitUntil(BooleanSupplier done) {
		// Ten seconds, then the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever the worker threads posted before the check reads it.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The short sleep lets the worker threads go on between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	// Waits for Main's latest thread and what it posted, until that starts no other
	static void settle(Main main) {
		waitUntil(() -> {
			Thread t = (Thread) field(main, "latestThread");
			// A live thread is still working, so nothing it will post can be checked yet.
			if (t != null && t.isAlive()) {
				return false;
			}
			// Once the thread has ended, what it posted runs here and may start another thread.
			shadowOf(Looper.getMainLooper()).idle();
			// A changed latestThread means the posted work started a new thread, so the wait goes
			// on.
			return field(main, "latestThread") == t;
		});
	}

	// Types the text into the inbox and waits for the look-up
	static void type(Main main, String text) {
		direction(main).inbox.setText(text);
		settle(main);
	}

	// Clicks a button as a tap does and waits for what it starts
	static void click(Main main, android.view.View button) {
		button.performClick();
		settle(main);
	}

	// A tap on the title's flip icon
	static void flip(Main main) {
		tap(direction(main).titleView, 5, 5);
		settle(main);
	}

	// The splash layout while it shows, else null
	static ViewGroup splash(Main main) {
		View root = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The splash is known by a SplashStatus as the second child of the content root.
		return ((ViewGroup) root).getChildAt(1) instanceof SplashStatus ? (ViewGroup) root : null;
	}

	static Object field(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) {
				try {
					java.lang.reflect.Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(o);
				} catch (NoSuchFieldException e) {
					// The walk up the superclasses finds fields that Main declares while the
					// object is a subclass such as RecordingMain.
					c = c.getSuperclass();
					if (c == null) throw e;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static BaseDirection direction(Main main) {
		return (BaseDirection) field(main, "baseDirection");
	}

	static State state(Main main) {
		BaseDirection d = direction(main);
		return d.history.elementAt(d.historyIndex);
	}

	static String title(Main main) {
		return (String) field(direction(main).titleView, "message");
	}

	static String content(TextDisplay display) {
		return String.valueOf(field(display, "content"));
	}

	// The first word of a text display that reads str, or null
	static Word word(TextDisplay display, String str) {
		for (Word w : ((Paragraph) field(display, "par")).words) {
			if (w.str.equals(str)) return w;
		}
		return null;
	}

	static void tapWord(Main main, TextDisplay display, String str) {
		Word w = word(display, str);
		// The word's y is the top of its line; the tap lands halfway down.
		tap(display, w.x, w.y + (Integer) field(display, "lineHeight") / 2);
		settle(main);
	}

	// A swipe across a view: right goes back, left forward
	static void swipe(Main main, View view, boolean right) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right ? 20 : 250, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, right ? 250 : 20, 30, 0));
		settle(main);
	}

	// Answers the "Luk ordbogen?" question with the button
	static void answerClose(Main main, int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Luk ordbogen?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		settle(main);
	}

	// A tap: down and up at (x, y) of the view
	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	// A tap on line y of a list
	static void tapLine(ListDisplay list, int y) {
		int entryHeight = (Integer) field(list, "entryHeight");
		tap(list, 10, y * entryHeight + entryHeight / 2);
	}
}
