/*
 * Builds the full view tree for one lookup direction and keeps its navigation history. The top
 * holds a title bar, the search input with a go button, and a thin progress strip. The middle is a
 * ViewFlipper with eight wrapped content panes, and the bottom holds back and forward buttons plus
 * a status line. A Vector of State objects, with historyIndex pointing at the current entry,
 * records navigation. saveDirection and restoreDirection write and read the inbox text, history
 * and web address in a Bundle under keys ending in "1" or "2" depending on reverse, so two
 * instances can share one Bundle without clashing.
 */
package emp.hbu.daka;

import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Vector;

public class BaseDirection {
	public GVerScrollView textScroll1;
	public GHorScrollView textScroll1a;
	public GVerScrollView textScroll2;
	public GHorScrollView textScroll2a;
	public GVerScrollView aboutScroll1;
	public GHorScrollView aboutScroll1a;
	public GVerScrollView aboutScroll2;
	public GHorScrollView aboutScroll2a;
	public TextDisplay aboutDisplay1;
	public TextDisplay aboutDisplay2;
	public ScrollView listScroll1;
	public ScrollView listScroll2;
	public ScrollView listScroll3;
	public TextDisplay textDisplay1, textDisplay2;
	public ListDisplay listDisplay1, listDisplay2, listDisplay3;
	public TextDisplay popupDisplay;
	public WebView webView;
	/**
	 * Supplies resources, bar height, entry lookups and match counts used while building and
	 * restoring.
	 */
	private Main main;
	/**
	 * Never assigned here; it must be set from outside before restoreDirection meets a type-1
	 * state, which reads its entry storage.
	 */
	public Database database;
	public TitleView titleView;
	public GEditText inbox;
	/**
	 * Starts with one type-1 State, so it is never empty after construction.
	 */
	public Vector<State> history;
	public Button backButton, forwardButton;
	public ProgressIndicator progressBar;
	/**
	 * Index of the current State in history; forward is enabled only while it is below size-1, and
	 * back only while it is above 0.
	 */
	public int historyIndex;
	public Button downButton, upButton;
	/**
	 * Address loaded into webView when a type-8 state is restored; it is saved and restored
	 * alongside the history.
	 */
	public String internetAddr;
	public TextView statusView;
	public LinearLayout topLayout, topInboxLayout, bottomLayout; 
	/**
	 * Each wraps exactly one pane, so flipper child index equals State type minus one: 0 to 2 are
	 * the lists, 3 and 4 the texts, 5 and 6 the about texts, 7 the web view.
	 */
	public LinearLayout viewIsolator1, viewIsolator2, viewIsolator3, viewIsolator4, viewIsolator5, viewIsolator6, viewIsolator7, viewIsolator8;
	public LinearLayout mainLayout;
	public ViewFlipper middleFlipper;
	public Button goButton;
	/**
	 * Selects the second part of the "#"-split resource strings and the "2" key suffix; false
	 * selects the first part and "1".
	 */
	private boolean reverse;

	public BaseDirection(final Main main, boolean reverse) {
		StringBuffer emptyStringBuffer = new StringBuffer();
		this.main = main;
		this.reverse = reverse;
		titleView = new TitleView(main);
		titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, main.barHeight));
		titleView.setBackgroundDrawable(new InsetDrawable(main.getResources().getDrawable(R.drawable.topslice), 0));
		// With no "#" the split gives one part, so the label is fixed and setDirection gets false.
		// With two parts, for example "a#b" and reverse true, the hint becomes "opslagsord (b)"
		// and setDirection gets true.
		String change_base[] = main.getResources().getString(R.string.change_base).split("#");
		if(change_base.length == 1) {
			inbox = new GEditText(main,"opslagsord");
			String base_direction[] = main.getResources().getString(R.string.base_direction).split("#");
			titleView.setDirection("{j" + base_direction[0] + "}", false);
		} else {
			inbox = new GEditText(main,"opslagsord (" + (reverse?change_base[1]:change_base[0]) + ")");
			String base_direction[] = main.getResources().getString(R.string.base_direction).split("#");
			titleView.setDirection("{j" + (reverse?base_direction[1]:base_direction[0]) + "}", true);
		}

		goButton = new GButton(main, "?", main.getResources().getDrawable(R.drawable.seek_active), main.getResources().getDrawable(R.drawable.seek_activated), main.getResources().getDrawable(R.drawable.seek_disabled));
		topInboxLayout = new LinearLayout(main);
		topInboxLayout.setOrientation(LinearLayout.HORIZONTAL);
		topInboxLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topInboxLayout.setBackgroundColor(0xFF5F8027);
		topInboxLayout.setPadding(0, 4, 0, 0);
		topInboxLayout.addView(inbox);
		topInboxLayout.addView(goButton);
		progressBar = new ProgressIndicator(main);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 5));
		progressBar.setProgress(0);

		topLayout = new LinearLayout(main);
		topInboxLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topLayout.setOrientation(LinearLayout.VERTICAL);
		topLayout.addView(titleView);
		topLayout.addView(topInboxLayout);
		topLayout.addView(progressBar);
		listScroll1 = new GScrollView(main);
		listDisplay1 = new ListDisplay(main, listScroll1, false, 1);
		listDisplay1.setContent(0);
		listScroll1.addView(listDisplay1);
		listScroll2 = new GScrollView(main);
		listDisplay2 = new ListDisplay(main, listScroll2, true, 2);
		listDisplay2.setContent(0);
		listScroll2.addView(listDisplay2);
		listScroll3 = new GScrollView(main);
		listDisplay3 = new ListDisplay(main, listScroll3, true, 2);
		listDisplay3.setTextColor(0xFFFF0000);
		listDisplay3.setContent(0);
		listScroll3.addView(listDisplay3);
		textScroll1 = new GVerScrollView(main);
		textScroll1a = new GHorScrollView(main);
		textDisplay1 = new TextDisplay(main, textScroll1a);
		// All text panes start on the same empty buffer at position 0 with -1 passed as the third
		// argument.
		textDisplay1.setContent(emptyStringBuffer, 0, -1);
		textScroll1.addView(textScroll1a);
		textScroll1a.addView(textDisplay1);
		textScroll2 = new GVerScrollView(main);
		textScroll2a = new GHorScrollView(main);
		textDisplay2 = new TextDisplay(main, textScroll2a);
		textDisplay2.setContent(emptyStringBuffer, 0, -1);
		textScroll2.addView(textScroll2a);
		textScroll2a.addView(textDisplay2);
		aboutScroll1 = new GVerScrollView(main);
		aboutScroll1a = new GHorScrollView(main);
		aboutDisplay1 = new TextDisplay(main, aboutScroll1a);
		aboutDisplay1.setContent(emptyStringBuffer, 0, -1);
		aboutScroll1.addView(aboutScroll1a);
		aboutScroll1a.addView(aboutDisplay1);
		aboutScroll2 = new GVerScrollView(main);
		aboutScroll2a = new GHorScrollView(main);
		aboutDisplay2 = new TextDisplay(main, aboutScroll2a);
		aboutDisplay2.setContent(emptyStringBuffer, 0, -1);
		aboutScroll2.addView(aboutScroll2a);
		aboutScroll2a.addView(aboutDisplay2);
		webView = new WebView(main);
		viewIsolator1 = new LinearLayout(main); viewIsolator1.addView(listScroll1);
		viewIsolator2 = new LinearLayout(main); viewIsolator2.addView(listScroll2);
		viewIsolator3 = new LinearLayout(main); viewIsolator3.addView(listScroll3);
		viewIsolator4 = new LinearLayout(main); viewIsolator4.addView(textScroll1);
		viewIsolator5 = new LinearLayout(main); viewIsolator5.addView(textScroll2);
		viewIsolator6 = new LinearLayout(main); viewIsolator6.addView(aboutScroll1);
		viewIsolator7 = new LinearLayout(main); viewIsolator7.addView(aboutScroll2);
		viewIsolator8 = new LinearLayout(main); viewIsolator8.addView(webView);
		// Catches IllegalArgumentException thrown while the flipper detaches from its window and
		// stops flipping instead, so the exception does not propagate out of detach.
		middleFlipper = new ViewFlipper(main) {
			protected void onDetachedFromWindow() {
				try { 
					super.onDetachedFromWindow();
				} catch (IllegalArgumentException e) {
					stopFlipping();
				}
			}
		};
		// Weight 1 with FILL_PARENT height lets the flipper take all vertical space left between
		// the top and bottom layouts.
		middleFlipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1));
		middleFlipper.setPadding(0, 2, 0, 2);
		middleFlipper.addView(viewIsolator1);
		middleFlipper.addView(viewIsolator2);
		middleFlipper.addView(viewIsolator3);
		middleFlipper.addView(viewIsolator4);
		middleFlipper.addView(viewIsolator5);
		middleFlipper.addView(viewIsolator6);
		middleFlipper.addView(viewIsolator7);
		middleFlipper.addView(viewIsolator8);
		// Shows list pane 1 first, matching the initial type-1 State added to history.
		middleFlipper.setDisplayedChild(0);
		backButton = new GButton(main, "◀", main.getResources().getDrawable(R.drawable.arrow_left_active), main.getResources().getDrawable(R.drawable.arrow_left_activated), main.getResources().getDrawable(R.drawable.arrow_left_disabled));
		// Back and forward start disabled because history holds a single entry.
		backButton.setEnabled(false);
		forwardButton = new GButton(main, "▶", main.getResources().getDrawable(R.drawable.arrow_right_active), main.getResources().getDrawable(R.drawable.arrow_right_activated), main.getResources().getDrawable(R.drawable.arrow_right_disabled));
		forwardButton.setEnabled(false);
		statusView = new TextView(main);
		// 0xFFFFFF has a zero alpha byte, so the background is fully transparent and the bottom
		// slice shows through behind the white text.
		statusView.setBackgroundColor(0xFFFFFF);
		// Weight 500 makes the status line absorb the remaining width beside the buttons.
		statusView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, main.barHeight, 500.0f));
		statusView.setTextColor(0xFFFFFFFF);
		statusView.setTextSize(18);
		statusView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		statusView.setPadding(20, 0, 10, 0);
		statusView.setFocusable(true);
		// Created but not added to bottomLayout here; restoreDirection adds them only when the
		// current State has nonzero button flags.
		downButton = new GButton(main, "▼", main.getResources().getDrawable(R.drawable.arrow_down_active), main.getResources().getDrawable(R.drawable.arrow_down_activated), main.getResources().getDrawable(R.drawable.arrow_down_disabled));
		upButton = new GButton(main, "▲", main.getResources().getDrawable(R.drawable.arrow_up_active), main.getResources().getDrawable(R.drawable.arrow_up_activated), main.getResources().getDrawable(R.drawable.arrow_up_disabled));
		bottomLayout = new LinearLayout(main);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		bottomLayout.setBackgroundDrawable(new InsetDrawable(main.getResources().getDrawable(R.drawable.bottomslice), 0));
		bottomLayout.addView(backButton);
		bottomLayout.addView(forwardButton);
		bottomLayout.addView(statusView);
		// set main layout
		mainLayout = new LinearLayout(main);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(0xFFFFFFFF);
		mainLayout.addView(topLayout);
		mainLayout.addView(middleFlipper);
		mainLayout.addView(bottomLayout);
		// set title entry history
		history = new Vector<State>();
		historyIndex = 0;
		history.add(new State(1, 0, null, 0, 0, 0, -1));
	}

	/**
	 * Removing and re-adding the inbox at index 0 keeps it first in the row, ahead of the go
	 * button, before it takes focus.
	 */
	public void inputFocus() {
		topInboxLayout.removeView(inbox);
		topInboxLayout.addView(inbox, 0);
		inbox.requestFocus();
	}

	/**
	 * Key example: with reverse true and history size 3, this writes "inbox2", "historySize2",
	 * "historyIndex2", "internetAddr2" and "history2-0" through "history2-2".
	 */
	public void saveDirection(Bundle savedInstanceState) {
		savedInstanceState.putString("inbox" + (reverse?"2":"1"), inbox.getText().toString());
		savedInstanceState.putInt("historySize" + (reverse?"2":"1"), history.size());
		savedInstanceState.putInt("historyIndex" + (reverse?"2":"1"), historyIndex);
		savedInstanceState.putString("internetAddr" + (reverse?"2":"1"), internetAddr);
		for(int indx=0; indx < history.size(); indx++) {
			saveState(savedInstanceState, indx);
		}
	}

	// State types 1..8 match the order of the views in middleFlipper
	private void saveState(Bundle savedInstanceState, int indx) {
		// Refreshes cur1 from the live display for types 1 to 7 before serializing; this changes
		// the State stored in history itself, and type 8 is saved unchanged.
		State state = history.elementAt(indx);
		if(state.type == 1)
			state.cur1 = listDisplay1.getCurrentLine();
		else if(state.type == 2)
			state.cur1 = listDisplay2.getCurrentLine();
		else if(state.type == 3)
			state.cur1 = listDisplay3.getCurrentLine();
		else if(state.type == 4)
			state.cur1 = textDisplay1.getCurrentReference();
		else if(state.type == 5)
			state.cur1 = textDisplay2.getCurrentReference();
		else if(state.type == 6)
			state.cur1 = aboutDisplay1.getCurrentReference();
		else if(state.type == 7)
			state.cur1 = aboutDisplay2.getCurrentReference();
		// Key example: reverse false and indx 4 gives "history1-4".
		savedInstanceState.putSerializable("history" + (reverse?"2-":"1-") + indx, state);
	}

	public void restoreDirection(Bundle savedInstanceState) {
		State state;

		inbox.setSensitive(false); // turn off listening to text changes while restoring input
		inbox.setText(savedInstanceState.getString("inbox" + (reverse?"2":"1")));
		inbox.setSensitive(true);
		// Index, size and address are read before the history loop, so restoreState can use
		// internetAddr for type-8 states.
		historyIndex = savedInstanceState.getInt("historyIndex" + (reverse?"2":"1"));
		int historySize = savedInstanceState.getInt("historySize" + (reverse?"2":"1"));
		internetAddr = savedInstanceState.getString("internetAddr" + (reverse?"2":"1"));
		// A fresh Vector is filled in index order, so elementAt(indx) lines up with the saved
		// keys; historyIndex must be below historySize or elementAt below throws.
		history = new Vector<State>();
		for(int indx=0; indx < historySize; indx++)
			restoreState(savedInstanceState, indx);
		// Only the State at historyIndex drives buttons, title and the displayed pane.
		state = history.elementAt(historyIndex);
		// buttons is a bit mask; each arrow is enabled only if its own flag bit is set.
		if(state.buttons != 0) {
			bottomLayout.addView(downButton);
			bottomLayout.addView(upButton);
			downButton.setEnabled((state.buttons & State.ENABLE_DOWN) != 0);
			upButton.setEnabled((state.buttons & State.ENABLE_UP) != 0);
		}
		// List states 2 and 3 show the match count in the title, and text states 4 and 5 show the
		// entry title; other types leave the title unchanged.
		if(state.type == 2 || state.type == 3) {
			titleView.setMessage("{bMatch: " +  main.countMatches(state.match) + "}");
		} else if(state.type == 4 || state.type == 5) {
			titleView.setMessage(main.getTitleEntry(main.getEntry(state.pos1)));
		}
		forwardButton.setEnabled(historyIndex < history.size()-1);
		backButton.setEnabled(historyIndex > 0);
		// Clearing the animations makes the jump to the restored pane immediate.
		middleFlipper.setInAnimation(null); middleFlipper.setOutAnimation(null);
		// Example: a type-8 state shows child 7, the web view.
		middleFlipper.setDisplayedChild(history.elementAt(historyIndex).type-1);
	}

	/**
	 * Every State of a given type loads into the same display, so when history holds several
	 * states of one type, the one with the highest index leaves its content showing.
	 */
	private void restoreState(Bundle savedInstanceState, int indx) {
		State state = (State)savedInstanceState.getSerializable("history" + (reverse?"2-":"1-") + indx);
		history.add(state);
		if(state.type == 1) {
			// Type-1 lists are sized from the document count in the database entry storage.
			listDisplay1.setContent(database.entryStorage.docCount());
			listDisplay1.setPosition(state.pos2,state.cur1);
		} else if(state.type == 2) {
			listDisplay2.setContent(state.match);
			listDisplay2.setPosition(state.pos2,state.cur1);
		} else if(state.type == 3) {
			listDisplay3.setContent(state.match);
			listDisplay3.setPosition(state.pos2,state.cur1);
		} else if(state.type == 4) {
			textDisplay1.setContent(main.getEntry(state.pos1), state.pos2, state.cur1);
			// A cur2 of -1 means no soft line is applied.
			if(state.cur2 != -1)
				textDisplay1.setSoftLine(state.cur2);
		} else if(state.type == 5) {
			textDisplay2.setContent(main.getEntry(state.pos1), state.pos2, state.cur1);
			if(state.cur2 != -1)
				textDisplay2.setSoftLine(state.cur2);
		} else if(state.type == 6) {
			// About panes always open at position 0; pos2 is not used for them.
			aboutDisplay1.setContent(main.getAboutEntry(state.pos1), 0, state.cur1);
			if(state.cur2 != -1)
				aboutDisplay1.setSoftLine(state.cur2);
		} else if(state.type == 7) {
			aboutDisplay2.setContent(main.getAboutEntry(state.pos1), 0, state.cur1);
			if(state.cur2 != -1)
				aboutDisplay2.setSoftLine(state.cur2);
		} else if(state.type == 8) {
			// Uses the single internetAddr read earlier, so every type-8 state reloads the same
			// address.
			webView.loadUrl(internetAddr);
		}
	}
}
