/*
 * Runs a two-direction lookup screen on Android. onCreate shows a splash, checks or downloads the
 * expansion file through the Play downloader library, opens Database objects on that file, and
 * then swaps in the main layout. Typing, clicks, swipes and link taps each start a worker thread
 * through establishThread. canStart and canFinish use dbState and wait/notify on the activity so
 * that only the newest worker proceeds. Results reach the UI thread through gotoState, which saves
 * the position of the view being left, fills and flips to the target view, and updates the history
 * of the BaseDirection currently held in baseDirection.
 */
package emp.hbu.daka;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.CustomPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Vector;

public class Main extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, IDownloaderClient {

    // Strings
    private String [] parameters = null;
    /**
     * Tapping this image during the splash sets splashOver, which ends the splash wait in onCreate
     * early.
     */
    private ImageView splashMain;
    /**
     * Decoded once at the end of buildGUI from drawable resources.
     */
    public Bitmap logoIcon, flipIcon, flipIconDown, searchCross, searchCrossDown, searchCrossDisabled;
    public Typeface phoneticFont;
    // Media playing
    public MediaPlayer mediaPlayer;
    /**
     * Set only when the base_sound string is non-empty; getSoundFile reads from it.
     */
    public Database soundbase;
    // Message posting
    private Handler postHandler = new Handler();
    // Debug options
    public boolean simulator = false;
    /**
     * Read when buildGUI runs, which decides whether debugScroll is added above the flipper;
     * debug() and resetDebug() do nothing while it is false.
     */
    public boolean debug = false;
    private ScrollView debugScroll;
    private TextView debugView;
    /**
     * Time of the previous timing() call, in milliseconds; it starts at zero, so the first
     * timing() reports the full clock value.
     */
    private long lastTime;
    // Menu buttons
    private MenuItem sizeItem1, sizeItem2, sizeItem3, aboutItem, exitItem;
    /**
     * baseDirection is whichever of the two directions is on screen; baseDirection2 stays null
     * when the change_base string is empty.
     */
    private BaseDirection baseDirection, baseDirection1, baseDirection2;
    private InputMethodManager inputMethodManager;
    public ClipboardManager clipboardManager;
    // Database state
    private int dbState;
    /**
     * The values of dbState; it is read and changed only inside blocks synchronized on the
     * activity, and the same monitor carries the wait/notify between workers.
     */
    private static final int DB_STOPPED = 0, DB_STOPPING = 1, DB_RUNNING = 2;
    /**
     * The worker most recently started by establishThread; canStart lets only this thread run and
     * makes older ones give way.
     */
    private Thread latestThread;
    /**
     * Becomes true once the main interface is shown; until then there is no options menu and back
     * always asks to close.
     */
    private boolean ready = false;
    /**
     * databaseOk marks that the databases were opened, either at start or after the download
     * completed; splashOver marks that the splash may give way to the main layout.
     */
    private boolean databaseOk = false, splashOver = false;
    /**
     * licenseViolation is set by the license callback and makes the next establishThread call
     * finish the activity; terminateLoad makes setSplashProgress return false and aborts a running
     * download.
     */
    private boolean licenseViolation = false, terminateLoad = false;
    // Animations
    private FlipAnimation flipInAnimation, flipOutAnimation;
    private Animation inFromRightAnimation, inFromLeftAnimation, outToRightAnimation, outToLeftAnimation;
    // Layout stuff
    public ViewFlipper baseFlipper;
    private LinearLayout totalLayout;
    /**
     * Text-size level 0, 1 or 2 last passed to setSizes; it is saved with the instance state.
     */
    private int currentSize;
    /**
     * barHeight is the status bar height in pixels chosen from the screen density in onCreate.
     */
    public int densityDpi, barHeight;
    private LinearLayout splashLayout;
    private SplashStatus splashStatus;
    /**
     * One read-only handle on the expansion file, shared by every Database built in
     * initialiseDatabases and closed in onDestroy.
     */
    private RandomAccessFile dataRaf;
    private IDownloaderService mRemoteService;
    /**
     * Non-null only after getExpansionFile found that a download is needed; onResume and onStop
     * use it to connect and disconnect from the download service.
     */
    private IStub mDownloaderClientStub;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout stuff
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
        // Low density gets 24, medium gets 32, and every other density gets 48. A 240 dpi screen,
        // for example, gets 48.
        barHeight = (densityDpi == DisplayMetrics.DENSITY_LOW ? 24 : (densityDpi == DisplayMetrics.DENSITY_MEDIUM ? 32 : 48));

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Android requires window features to be requested before any content view is set, so this
        // must stay ahead of the setContentView calls further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        splashMain = new ImageView(this);
        // The image has weight 10 against the status bar's weight 1 and fixed barHeight, so the
        // image takes all the remaining height.
        splashMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 10));
        splashMain.setImageDrawable(getResources().getDrawable(R.drawable.splash));
        splashMain.setScaleType(ImageView.ScaleType.FIT_END);
        splashMain.setBackgroundColor(0xFFD0DDAF);
        splashMain.setOnClickListener(this);

        splashStatus = new SplashStatus(this);
        splashStatus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, barHeight, 1));
        splashStatus.setPadding(0, 0, 0, 0);
        splashStatus.setText(getResources().getString(R.string.app_name));
        splashStatus.setFocusable(false);

        splashLayout = new LinearLayout(this);
        splashLayout.setOrientation(LinearLayout.VERTICAL);
        splashLayout.addView(splashMain);
        splashLayout.addView(splashStatus);

        // Gui stuff
        buildGUI();

        dbState = DB_STOPPED;
        // No worker exists yet, so canStart has nothing to compare against until establishThread
        // runs.
        latestThread = null;

        // Licence check
        new LicenseChecker(this, new CustomPolicy(this, new AESObfuscator(GDownloaderService.SALT, getPackageName(),
        		Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))), GDownloaderService.BASE64_PUBLIC_KEY).checkAccess(new LicenseCheckerCallback(){
        	public void allow(int reason){}
        	public void dontAllow(int reason){
        		synchronized(Main.this){
        			licenseViolation = true;
        		}
        	}
        });

        // Set interface without database
        getParameters();

        // base1 is a '#'-separated string in which field 1 is the expansion file version and field
        // 2 its expected size. For a string of the form X#3#5000#0#2000 this gives version 3 and
        // size 5000; fields 3 and 4 are read later as the offset and size inside the file.
        String[] parts = getApplicationContext().getString(R.string.base1).split("#");
        int version = Integer.parseInt(parts[1]);
        int fileSize = Integer.parseInt(parts[2]);

        // Does the file exist?
        boolean expFileOK = expansionFileDelivered(version, fileSize);

        if (! expFileOK){
        	// Returns true only when the downloader reports that no download is needed; otherwise
        	// the databases are opened later from onDownloadStateChanged.
        	expFileOK = getExpansionFile();
        }

        if (expFileOK == true){
        	initialiseDatabases();

        	synchronized(this){
        		databaseOk = true;
        	}
        }
        
        synchronized(this){
        	// The splash is skipped when the app was launched with a word to look up, or when it
        	// is being recreated after the splash had already ended.
        	if ( (parameters != null) || ( (savedInstanceState != null) && savedInstanceState.getBoolean("splashOver") ) ){
        		splashOver = true;
        	}
        	else{
        		setContentView(splashLayout);
        	}
        }

        // When the databases are not ready yet, nothing starts here; the STATE_COMPLETED branch of
        // onDownloadStateChanged calls startProperInterface instead.
        if (databaseOk){
        	if (splashOver == true){
        		startProperInterface();
        		ready = true;
        	}
        	else{
        		// The waiting thread gives the splash at most 50 rounds of 100 ms, which is 5
        		// seconds, and then switches to the main interface on the UI thread.
        		Thread thread = new Thread(){
        			public void run()
        			{
        				synchronized(Main.this){
        					try{
        						for(int i = 0; i < 50; i++){
        							// wait releases the monitor, so the splash click in onClick
        							// can set splashOver meanwhile. No notify is sent, so the flag
        							// is polled every 100 ms.
        							Main.this.wait(100); // Max 5 sec.
        							if (splashOver){
        								break;
        							}
        						}
        						splashOver = true;
        					}
        					catch(Exception ex){}
        				}

        				runOnUiThread(new Runnable(){
        					public void run(){
        						startProperInterface();    			
        					}
        				});				
        			}
        		};
        		thread.start();
        	}
        }
    }

    /**
     * Fills each direction's first list with its entry count, shows the main layout and puts focus
     * on the input box. When launched with extras, it switches to the second direction if the
     * language is "da" and then types the given word with the caret at its end.
     */
    private void startProperInterface(){
    	// With database
    	baseDirection1.listDisplay1.setContent(baseDirection1.database.entryStorage.docCount());
    	if (baseDirection2 != null){
    		baseDirection2.listDisplay1.setContent(baseDirection2.database.entryStorage.docCount());
    	}
    	setContentView(totalLayout);
    	// Focus must go to the input box after setContentView, once the box is attached to the
    	// window.
    	baseDirection.inbox.requestFocus();
    	totalLayout.requestLayout();
    	setProgressBarVisibility(false);

    	synchronized(this){
    		if (parameters != null){
    			if (parameters[0].equals("da")){
    				switchBase();
    			}
    			baseDirection.inbox.setText(parameters[1]);
    			baseDirection.inbox.setSelection(parameters[1].length());
    		}
    		// Set under the lock together with the parameter handling, so the menu and back key
    		// only see a ready interface.
    		ready = true;
    	}
    }

    private void getParameters(){
    	// Any extras at all make parameters non-null; the lang and word values are taken as they
    	// are.
    	Bundle extras = getIntent().getExtras();

    	if (extras != null){
    		parameters = new String[2];
    		parameters[0] = extras.getString("lang");
    		parameters[1] = extras.getString("word");
    	}
    }
    
    private boolean expansionFileDelivered(int v, int fileSize){
        // The true argument selects the main expansion file. The last argument of doesFileExist
        // asks the helper to delete a file whose size differs from fileSize.
        String fileName = Helpers.getExpansionAPKFileName(this, true, v);
        return Helpers.doesFileExist(this, fileName, fileSize, true);
    }
    
    private boolean getExpansionFile(){
    	boolean expFileOK = false;
        try {

            // The pending intent lets the download notification bring this activity back to the
            // front of its task.
            Intent launchIntent = new Intent(this, Main.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, GDownloaderService.class);
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            	expFileOK = true;
            } 
            else {
            	initMessage(getResources().getString(R.string.app_name)+": henter databaser");
                // The stub is created here but only connects in onResume, which follows onCreate.
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
            }
        }catch (Exception e){
        	// Any failure leaves expFileOK false, so the activity waits for download callbacks
        	// that may never come.
        	Log.i("TEST>>", "exception: " + exception(e));
        }
        
        return expFileOK;
    }
    
    @Override
    public void onServiceConnected(Messenger m) {
        // Registers this activity's messenger with the service so progress and state callbacks
        // arrive here, and permits downloading over a mobile connection.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
    }
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Converts byte counts to a percentage; for example, 30,000,000 of 120,000,000 bytes shows
		// 25.
		setSplashProgress((int) (100.0 * progress.mOverallProgress / progress.mOverallTotal));

		// terminateLoad is set when the user confirms closing or the state is saved before the
		// databases are open, so the next progress report stops the download.
		if (terminateLoad){
			mRemoteService.requestAbortDownload();
		}
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Helpers.getDownloaderStringResourceIDFromState(newState);

		switch(newState){
			case IDownloaderClient.STATE_COMPLETED:
				// Under the lock, databaseOk makes sure the databases are opened and the interface
				// started only once, even if the completed state is reported again.
				synchronized(this){
					if (! databaseOk){

						initialiseDatabases();
						
						databaseOk = true;
						startProperInterface();
					}
				}
				break;
		}
	}
	
	@Override
	protected void onResume() {
		// Reconnect to the service
		if (null != mDownloaderClientStub) {
			// Connecting here, and disconnecting in onStop, keeps the download callbacks tied to
			// the visible activity.
			mDownloaderClientStub.connect(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Disconnect from the service
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}
	
   @Override
    protected void onDestroy() {
    	// All Database objects share dataRaf, so closing it here ends their access to the file; a
    	// failing close is ignored.
    	if (dataRaf != null){
    		try{
    			dataRaf.close();
    		}
    		catch(Exception e){}
    	}
    	mediaPlayer.release();
        super.onDestroy();
    }

	// Replaces every "---" with a line break
	private String makeLineBreaks(String result){
		int index;
		// Each pass replaces the first remaining "---"; for example, "a---b---c" becomes "a\nb\nc"
		// after two passes.
		while((index = result.indexOf("---")) != -1){
			result = result.substring(0, index) + "\n" + result.substring(index + 3);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private void buildGUI(){
        debugScroll = new ScrollView(this);
        debugScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 3 * barHeight));
        debugScroll.setPadding(0, 5, 0, 5);

        debugView = new TextView(this);
        debugView.setBackgroundColor(0xFFFFFFFF);
        debugView.setTextColor(0xFF000000);
        debugView.setTextSize(10);
        debugView.setLines(50);
        debugView.setPadding(10, 0, 10, 0);
        debugScroll.addView(debugView);

			// Fonts
			try{
				// Falls back to the default typeface when the asset cannot be loaded.
				phoneticFont = Typeface.createFromAsset(getAssets(), "CharisSILR.ttf");
			}
			catch(Exception e){
				phoneticFont = Typeface.DEFAULT;
			}

        baseDirection1 = new BaseDirection(this, false);
        // The second direction exists only when the change_base resource is non-empty; every later
        // use of baseDirection2 checks it against null or depends on this.
        if (! getResources().getString(R.string.change_base).equals("")){
        	baseDirection2 = new BaseDirection(this, true);
        }
        baseDirection = baseDirection1;

			// In- and out-animations
			flipInAnimation = new FlipAnimation(false, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			flipInAnimation.setDuration(500);
			// The incoming flip starts 500 ms late, which is exactly the outgoing duration, so the
			// two halves run one after the other.
			flipInAnimation.setStartOffset(500);
			flipOutAnimation = new FlipAnimation(true, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
			flipOutAnimation.setDuration(500);

			// An IllegalArgumentException raised while the flipper is detached from the window is
			// caught, and flipping is stopped instead of the exception propagating.
			baseFlipper = new ViewFlipper(this){
				@Override
				protected void onDetachedFromWindow(){
					try{
						super.onDetachedFromWindow();
					}
					catch(IllegalArgumentException e){
						stopFlipping();
					}
				}
			};
        baseFlipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        // The child order fixes the indices used by switchBase: child 0 is the first direction and
        // child 1 the second.
        baseFlipper.addView(baseDirection1.mainLayout);
        if (baseDirection2 != null){
        	baseFlipper.addView(baseDirection2.mainLayout);
        }
        baseFlipper.setInAnimation(flipInAnimation);
        baseFlipper.setOutAnimation(flipOutAnimation);

        totalLayout = new LinearLayout(this);
        totalLayout.setOrientation(LinearLayout.VERTICAL);
        if (debug){
            totalLayout.addView(debugScroll);
        }
        totalLayout.addView(baseFlipper);

			// In- and out-animations
			inFromLeftAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
			inFromLeftAnimation.setDuration(500);
			inFromLeftAnimation.setInterpolator(new AccelerateInterpolator());
			inFromRightAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
			inFromRightAnimation.setDuration(500);
			inFromRightAnimation.setInterpolator(new AccelerateInterpolator());
			outToLeftAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
			outToLeftAnimation.setDuration(500);
			outToLeftAnimation.setInterpolator(new AccelerateInterpolator());
			outToRightAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
			outToRightAnimation.setDuration(500);
			outToRightAnimation.setInterpolator(new AccelerateInterpolator());

        logoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        flipIcon = BitmapFactory.decodeResource(getResources(), R.drawable.flip_active);
        flipIconDown = BitmapFactory.decodeResource(getResources(), R.drawable.flip_activated);
        searchCross = BitmapFactory.decodeResource(getResources(), R.drawable.search_cross_active);
        searchCrossDown = BitmapFactory.decodeResource(getResources(), R.drawable.search_cross_activated);
        searchCrossDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.search_cross_disabled);
        mediaPlayer = new MediaPlayer();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE );

        setSizes(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
          synchronized(this){
        		if (! databaseOk){
        			terminateLoad = true;
        		}
	        proceedTerminatingDB();
	    	saveVariables(outState);
        }
    }

    @Override
    synchronized protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState.getBoolean("splashOver")){
    		restoreVariables(savedInstanceState);
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false shows no menu while the splash or download is still active.
    	if (! ready){
    		return false;
    	}
    	else{
        	SubMenu sizeMenu = menu.addSubMenu("tekst-størrelse");

        	sizeItem1 = sizeMenu.add("normal");
        	sizeItem2 = sizeMenu.add("større");
        	sizeItem3 = sizeMenu.add("størst");
        	aboutItem = menu.add("om os");
            exitItem = menu.add("luk");

            return true;
    	}
    }

	@TargetApi(5)
	@Override
	// Let the 'back' button go back in the history
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press is routed to onBackPressed; repeats from holding the key go to the
	    // default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	        onBackPressed();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	// Let the hardware 'back' button go back in the history if applicable
	public void onBackPressed(){
        if (! ready){
        	confirmCloseBook();
        }
        else if (baseDirection.popupDisplay != null){
        	baseDirection.popupDisplay.dismissPopups();
        }
        else if (baseDirection.historyIndex > 0){
        	gotoState(baseDirection.history.elementAt(baseDirection.historyIndex - 1), -1);
        }
        else if (parameters != null){
        	finish();
        }
        else{
        	confirmCloseBook();
        }
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == exitItem) {
            confirmCloseBook();
        }
        else if (item == sizeItem1){
        	setSizes(0);
        }
        else if (item == sizeItem2){
        	setSizes(1);
        }
        else if (item == sizeItem3){
        	setSizes(2);
        }
        else if (item == aboutItem){
        	// Opens about text number 1 as a new type-6 state.
        	gotoState(new State(6, 0, null, 1, 0, -1, 0), 0);
        }

		return super.onOptionsItemSelected(item);
    }
	
    /**
     * Maps the level to a pixel size per density: low density uses 12, 15 or 18; medium uses 20 or
     * 25, with level 2 keeping the starting value 30; every other density uses 24, 30 or 36. It
     * then applies the size to all seven text views of each direction.
     */
    private void setSizes(int size){
    	int bitSize = 30;
    	if (densityDpi == DisplayMetrics.DENSITY_LOW){
	    	if (size == 0){
	        	bitSize = 12;
	    	}
	    	else if (size == 1){
	        	bitSize = 15;
	    	}
	    	else{
	    		bitSize = 18;
	    	}
    	}
    	else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM){
	    	if (size == 0){
	        	bitSize = 20;
	    	}
	    	else if (size == 1){
	        	bitSize = 25;
	    	}
    	}
    	else{
	    	if (size == 0){
	        	bitSize = 24;
	    	}
	    	else if (size == 1){
	        	bitSize = 30;
	    	}
	    	else{
	    		bitSize = 36;
	    	}
    	}
    	baseDirection1.listDisplay1.setTextSize(bitSize);
    	baseDirection1.listDisplay2.setTextSize(bitSize);
    	baseDirection1.listDisplay3.setTextSize(bitSize);
    	baseDirection1.textDisplay1.setTextSize(bitSize);
    	baseDirection1.textDisplay2.setTextSize(bitSize);
    	baseDirection1.aboutDisplay1.setTextSize(bitSize);
    	baseDirection1.aboutDisplay2.setTextSize(bitSize);
    	if (baseDirection2 != null){
	    	baseDirection2.listDisplay1.setTextSize(bitSize);
	    	baseDirection2.listDisplay2.setTextSize(bitSize);
	    	baseDirection2.listDisplay3.setTextSize(bitSize);
	    	baseDirection2.textDisplay1.setTextSize(bitSize);
	    	baseDirection2.textDisplay2.setTextSize(bitSize);
	    	baseDirection2.aboutDisplay1.setTextSize(bitSize);
	    	baseDirection2.aboutDisplay2.setTextSize(bitSize);
    	}
    	currentSize = size;
    }
    
    private void confirmCloseBook(){
    	// The activity itself listens to both buttons; only the positive one has an effect, in
    	// onClick(DialogInterface, int).
    	new AlertDialog.Builder(this).setMessage("Luk ordbogen?").setPositiveButton("Ja", this).setNegativeButton("Nej", this).show();
    }
    
    public void onClick(DialogInterface dialog, int which) {
    	if (which == DialogInterface.BUTTON_POSITIVE){
    		// Setting terminateLoad first lets a running download stop at its next progress
    		// report.
    		terminateLoad = true;
    		finish();
    	}
    }

	// Popups
    public void setPopupDisplay(TextDisplay display){
    	// Stored on the current direction so that onBackPressed dismisses the popup before going
    	// back in history.
    	baseDirection.popupDisplay = display;
    }
    public void clearPopupDisplay(){
    	baseDirection.popupDisplay = null;
    }

	// Initialisations
	private void initialiseDatabases(){
		try{
			String[] parts = getApplicationContext().getString(R.string.base1).split("#");
			int version = Integer.parseInt(parts[1]);
			Integer.parseInt(parts[2]);

				File f = new File(Helpers.getSaveFilePath(this) + "/" + Helpers.getExpansionAPKFileName(this, true, version));
				dataRaf = new RandomAccessFile(f, "r");

			parts = getApplicationContext().getString(R.string.base1).split("#");
			int offset = Integer.parseInt(parts[3]);
			int size = Integer.parseInt(parts[4]);

			baseDirection1.database = new Database(this, dataRaf, offset, size, false);

			if (! getApplicationContext().getString(R.string.base2).equals("")){
				parts = getApplicationContext().getString(R.string.base2).split("#");
				offset = Integer.parseInt(parts[3]);
				size = Integer.parseInt(parts[4]);
				baseDirection2.database = new Database(this, dataRaf, offset, size, false);
			}

			if (! getApplicationContext().getString(R.string.base_sound).equals("")){
				parts = getApplicationContext().getString(R.string.base_sound).split("#");
				offset = Integer.parseInt(parts[3]);
				size = Integer.parseInt(parts[4]);
				soundbase = new Database(this, dataRaf, offset, size, true);
			}
		}
		catch(Exception e){
			Log.i("TEST>>", "exception: " + exception(e));
		}
	}

	// Splash status messages
	public void addSplashProgress(){
    	runOnUiThread(new Runnable(){
    		public void run(){
	    		splashStatus.setProgress(0);
    		}
    	});
	}
	/**
	 * The return value tells a long-running caller whether to keep going; it becomes false once
	 * loading has been cancelled.
	 */
	public boolean setSplashProgress(final int progress){
    	runOnUiThread(new Runnable(){
    		public void run(){
	    		splashStatus.setProgress(progress);
    		}
    	});
    	return ! terminateLoad;
	}
	public void removeSplashProgress(){
    	runOnUiThread(new Runnable(){
    		public void run(){
	    		splashStatus.setProgress(0);
    		}
    	});
	}

	// Database runnables
	public synchronized boolean continueThis(final int progress){
		carefulRunOnUiThread(new Runnable(){
			public void run(){
		    	baseDirection.progressBar.setProgress(progress);
			}
		});
		return (dbState == DB_RUNNING);
	}
    /**
     * Recording latestThread and starting the thread under one lock means the new worker's
     * canStart always finds itself as the latest. On a license violation the activity is finished,
     * but the worker is still started.
     */
    private void establishThread(Runnable runnable){
    	synchronized(this){
    		if (licenseViolation){
    			finish();
    		}
    		latestThread = new Thread(runnable);
    		latestThread.start();
    	}
    }
    /**
     * Example: worker A is RUNNING when B is started. B sets DB_STOPPING and waits; A's next
     * continueThis returns false, and A's canFinish sets DB_STOPPED and notifies; B wakes, takes
     * DB_RUNNING and returns true. If C was started meanwhile, B leaves the loop as a non-latest
     * thread, passes the notify on to C and returns false.
     */
    private boolean canStart(){
    	synchronized(this){
	    	try{
		    	// only the latest thread stops the running one and waits for it; an older one gives way below
		    	while(dbState != DB_STOPPED && Thread.currentThread() == latestThread){
		    		dbState = DB_STOPPING;
		    		wait();
		    	}
	    	}
	    	catch(Exception e){}
	    	if (Thread.currentThread() != latestThread){
	    		notify();
	    		return false;
	    	}
	    	else{
			    dbState = DB_RUNNING;
		    	return true;
	    	}
    	}
    }
    /**
     * Always releases the run by setting DB_STOPPED and waking a waiter. The result says whether
     * the worker was still RUNNING, meaning no newer worker asked it to stop, so its result may be
     * shown.
     */
    private boolean canFinish(){
    	synchronized(this){
	    	if (! continueThis(0)){
			    dbState = DB_STOPPED;
			    notify();
	    		return false;
	    	}
	    	else{
			    dbState = DB_STOPPED;
			    notify();
	    		return true;
	    	}
    	}
    }
    /**
     * Asks a running worker to stop and waits until its canFinish reports DB_STOPPED.
     */
    private void proceedTerminatingDB(){
    	synchronized(this){
	    	try{
		    	while(dbState != DB_STOPPED){
		    		dbState = DB_STOPPING;
		    		wait();
		    	}
	    	}
	    	catch(Exception e){}
    	}
    }
    /**
     * Posting under the activity lock keeps the post ordered with the dbState changes made in the
     * other synchronized sections.
     */
    private void carefulRunOnUiThread(Runnable runnable){
    	synchronized(this){
        	runOnUiThread(runnable);
    	}
    }
    private void waitAwhile(int milli){
    	try{
        	Thread.yield();
    		Thread.sleep(milli);
    	}
    	catch(Exception e){}
    }

	// Various runnable scripts
	public void textChanged(){
		establishThread(new Runnable(){
			public void run(){handleTextChanged();}
		});
	}
	/**
	 * lookup gives a non-negative index on a hit, and otherwise minus the insertion point minus
	 * one. For example, -6 becomes 5 and then 4, so the list shows the entry sorting just before
	 * the typed text; -1 becomes 0 and stays there. prefix is true only on a hit and decides
	 * whether the index is also passed as the highlighted line or -1 is passed.
	 */
	private void handleTextChanged(){
    	if (canStart()){
        	final String opslag = baseDirection.inbox.getText().toString();
        	String norm = baseDirection.database.charTable.order(opslag);
        	int i = lookup(norm);
        	final boolean prefix;
        	if (i >= 0){
        		prefix = true;
        	}
        	else{
        		prefix = false;
        		i = -i-1;
        		if (i > 0){
        			i--;
        		}
        	}
        	
        	if (canFinish()){
        		final State state = new State(1, 0, null, 0, i, prefix ? i : -1, -1);
    	    	carefulRunOnUiThread(new Runnable(){
    	    		public void run(){
    	    	    	// When the current view is not the alphabetic list, history is first reset
    	    	    	// to its first entry so the new list state is built from there.
    	    	    	if (baseDirection.history.elementAt(baseDirection.historyIndex).type != 1){
    	    	    		gotoState(null, -2);
    	    	    	}
    	    			gotoState(state, 0);
    	    		}
    	    	});
        	}
    	}
	}

	public void textCompleted(){
    	// Enter in the alphabetic list opens the highlighted line, or runs a full search when no
    	// line is highlighted.
    	if (baseDirection.history.elementAt(baseDirection.historyIndex).type == 1){
    		int cur = baseDirection.listDisplay1.getCurrentLine();
        	if (cur != -1){
        		baseDirection.listDisplay1.clickToEntry(cur, 0);
        	}
        	else{
        		startSearch();
        	}
    	}
	}

	public void startSearch(){
		establishThread(new Runnable(){
			public void run(){handleStartSearch();}
		});
	}
	/**
	 * The search runs in phases, and each phase begins with canStart and ends with canFinish, so a
	 * newer worker can cancel the search between phases. Words are joined with '&'. When that
	 * yields no match after discountMatches, the whole text is normalised as one string and
	 * matched by closeness instead. An empty normalised text only releases the run.
	 */
	private void handleStartSearch(){
    	if (canStart()){
        	String norm;
	    	String str = baseDirection.inbox.getText().toString();
	    	State locState;
	    	
	    	norm = normalise(str, false);
	    	
	    	if (norm.equals("")){
	    		canFinish();
	    	}
	    	else{
		    	MatchObject[] mo = search(norm);
		    	discountMatches(mo);
		    	// A type-2 state shows exact search hits; the type-3 state built below shows
		    	// closest matches.
		    	locState = new State(2, 0, mo, 0, 0, 0, -1);
		    	
		    	if (countMatches(mo) == 0){
		    		norm = baseDirection.database.charTable.normalise(str);
		    		// Each canFinish or canStart failure returns at once, because a newer worker
		    		// has taken over and this result would be stale.
		    		if (canFinish()){
		    			if (! norm.equals("")){
		    				if (canStart()){
				    			mo = getClosestMatch(norm);
				    			discountInnerMatches(mo);
				    			locState = new State(3, 0, mo, 0, 0, 0, -1);
		    				}
		    				else{
		    					return;
		    				}
		    			}
		    			else{
		    				return;
		    			}
		    		}
		    		else{
		    			return;
		    		}
		    	}
	    	
		    	if (canFinish()){
		    		final State state = locState;
			    	carefulRunOnUiThread(new Runnable(){
			    		public void run(){
			    			gotoState(state, 0);
			    		}
			    	});
		    	}
	    	}
    	}
	}
	
	public void clickToReference(final String addr, final int buttons, final int dir){
		establishThread(new Runnable(){
			public void run(){handleClickToReference(addr, buttons, dir);}
		});
	}
	/**
	 * The run is only claimed and released, which stops any running worker before the navigation
	 * is done on the UI thread.
	 */
	private void handleClickToReference(final String addr, final int buttons, final int dir){
		if (canStart()){
			if (canFinish()){
			    carefulRunOnUiThread(new Runnable(){
				public void run(){
					doClickToReference(addr, buttons, dir);
		}});}}
	}
	private void doClickToReference(String addr, int buttons, int dir){
		boolean inAbout;
    	if (baseDirection.history.elementAt(baseDirection.historyIndex).type >= 6){
    		inAbout = true;
    	}
    	else{
    		inAbout = false;
    	}
		
        String [] addr2 = addr.split(",");
		if (inAbout){
			if (addr2[0].equals("1")){
				int nr = Integer.parseInt(addr2[1]);
				gotoState(new State(baseDirection.history.elementAt(baseDirection.historyIndex).type == 6 ? 7 : 6, buttons, null, nr, 0, -1, -1), dir);
			}
			else{
				baseDirection.internetAddr = addr2[1];
				gotoState(new State(8, buttons, null, 0, 0 ,-1, -1), dir);
			}
		}
		else{
            int nr = Integer.parseInt(addr2[0]);
    		int line = (addr2.length == 1 ? 0 : Integer.parseInt(addr2[1]));
            if (dir == 2){
            	gotoState(new State(baseDirection.history.elementAt(baseDirection.historyIndex).type, buttons, null, nr, line, -1, -1), dir);
            }  
            else{
            	gotoState(new State(baseDirection.history.elementAt(baseDirection.historyIndex).type == 4 ? 5 : 4, buttons, null, nr, line, -1, -1), dir);
            }
		}
	}

	public void onSwipe(final String m){
		establishThread(new Runnable(){
			public void run(){handleOnSwipe(m);}
		});
	}
	private void handleOnSwipe(final String where){
		if (canStart()){
			if (canFinish()){
			    carefulRunOnUiThread(new Runnable(){
				public void run(){
					doOnSwipe(where);
		}});}}
	}
	/**
	 * Right goes back in history and left goes forward. Up and down move the highlighted line, by
	 * +1 and -1 respectively, in the list of the previous history entry, the list the current
	 * entry was opened from. They then record that list's new top and current line in the previous
	 * state.
	 */
	private void doOnSwipe(String where){
		if (where.equals("right")){
        	if (baseDirection.historyIndex > 0){
        		gotoState(baseDirection.history.elementAt(baseDirection.historyIndex - 1), -1);
        	}
		}
		else if (where.equals("left")){
        	if (baseDirection.historyIndex < baseDirection.history.size() - 1){
        		gotoState(baseDirection.history.elementAt(baseDirection.historyIndex + 1), +1);
        	}
		}
		else if (where.equals("up")){
    		int type = baseDirection.history.elementAt(baseDirection.historyIndex - 1).type;
    		ListDisplay listDisplay;
    		if (type == 1){
        		listDisplay = baseDirection.listDisplay1;
        	}
			else if (type == 2){
        		listDisplay = baseDirection.listDisplay2;
        	}
        	else{
        		listDisplay = baseDirection.listDisplay3;
        	}
    		int cur = listDisplay.getCurrentLine();
    		listDisplay.clickToEntry(cur + 1, 2);
    		State state = baseDirection.history.elementAt(baseDirection.historyIndex - 1);
    		state.pos2 = listDisplay.getTopLine();
    		state.cur1 = listDisplay.getCurrentLine();
		}
		else if (where.equals("down")){
    		int type = baseDirection.history.elementAt(baseDirection.historyIndex - 1).type;
    		ListDisplay listDisplay;
    		if (type == 1){
        		listDisplay = baseDirection.listDisplay1;
        	}
			else if (type == 2){
        		listDisplay = baseDirection.listDisplay2;
        	}
        	else{
        		listDisplay = baseDirection.listDisplay3;
        	}
    		int cur = listDisplay.getCurrentLine();
    		listDisplay.clickToEntry(cur - 1, 2);
    		State state = baseDirection.history.elementAt(baseDirection.historyIndex - 1);
    		state.pos2 = listDisplay.getTopLine();
    		state.cur1 = listDisplay.getCurrentLine();
		}
	}

	/**
	 * The splash image only ends the splash. Other views give haptic feedback and are shown
	 * pressed at once, except the title view, and their action runs through a worker so that it
	 * cancels any search in progress.
	 */
	public void onClick(final View v){
		if (v == splashMain){
	    	synchronized(this){
	    		splashOver = true;
	    	}
		}
		else{
    		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			if (v != baseDirection.titleView){
	    		((GButton) v).setButtonDown();
			}
			establishThread(new Runnable(){
				public void run(){handleOnClick(v);}
			});
		}
	}
	private void handleOnClick(final View v){
		if (canStart()){
			if (canFinish()){
			    carefulRunOnUiThread(new Runnable(){
				public void run(){
					doOnClick(v);
		}});}}
	}
	/**
	 * goButton starts another worker for the search. The down and up buttons step the originating
	 * list by +1 and -1, in the same way as the up and down swipes. The title view switches
	 * direction.
	 */
	private void doOnClick(View v){
		if (v == baseDirection.goButton){
        	startSearch();
		}
		else if (v == baseDirection.backButton){
        	if (baseDirection.historyIndex > 0){
        		gotoState(baseDirection.history.elementAt(baseDirection.historyIndex - 1), -1);
        	}
		}
		else if (v == baseDirection.forwardButton){
        	if (baseDirection.historyIndex < baseDirection.history.size() - 1){
        		gotoState(baseDirection.history.elementAt(baseDirection.historyIndex + 1), 1);
        	}
		}
		else if (v == baseDirection.downButton){
    		int type = baseDirection.history.elementAt(baseDirection.historyIndex - 1).type;
    		ListDisplay listDisplay;
    		if (type == 1){
        		listDisplay = baseDirection.listDisplay1;
        	}
			else if (type == 2){
        		listDisplay = baseDirection.listDisplay2;
        	}
        	else{
        		listDisplay = baseDirection.listDisplay3;
        	}
    		int cur = listDisplay.getCurrentLine();
    		listDisplay.clickToEntry(cur + 1, 2);
    		State state = baseDirection.history.elementAt(baseDirection.historyIndex - 1);
    		state.pos2 = listDisplay.getTopLine();
    		state.cur1 = listDisplay.getCurrentLine();
		}
		else if (v == baseDirection.upButton){
    		int type = baseDirection.history.elementAt(baseDirection.historyIndex - 1).type;
    		ListDisplay listDisplay;
    		if (type == 1){
        		listDisplay = baseDirection.listDisplay1;
        	}
			else if (type == 2){
        		listDisplay = baseDirection.listDisplay2;
        	}
        	else{
        		listDisplay = baseDirection.listDisplay3;
        	}
    		int cur = listDisplay.getCurrentLine();
    		listDisplay.clickToEntry(cur - 1, 2);
    		State state = baseDirection.history.elementAt(baseDirection.historyIndex - 1);
    		state.pos2 = listDisplay.getTopLine();
    		state.cur1 = listDisplay.getCurrentLine();
		}
		else if (v == baseDirection.titleView){
			switchBase();
		}
	}
	
	/**
	 * Fills the input box with the caret at the end and starts the same worker as typing would.
	 * Switching direction first makes the text go to the other direction's box.
	 */
	public void doLookup(String addr, boolean changeBase){
		if (changeBase){
			switchBase();
		}
		
    	baseDirection.inbox.setText(addr);
    	int len = addr.length();
    	baseDirection.inbox.setSelection(len, len);
    	textChanged();
	}

	/**
	 * Numbers 1 to 5 pick an about resource, and anything else gives an empty buffer. Line breaks
	 * are removed; for example, "a\r\nb" becomes "ab".
	 */
	public StringBuffer getAboutEntry(int nr){
		String resources = new String();
		
		if (nr == 1){
			resources = getResources().getString(R.string.about1);
		}
		else if (nr == 2){
			resources = getResources().getString(R.string.about2);
		}
		else if (nr == 3){
			resources = getResources().getString(R.string.about3);
		}
		else if (nr == 4){
			resources = getResources().getString(R.string.about4);
		}
		else if (nr == 5){
			resources = getResources().getString(R.string.about5);
		}

		StringBuffer result = new StringBuffer(resources);

		for(int i = 0; i < result.length(); i++){
			if ((result.charAt(i) == '\r') || (result.charAt(i) == '\n')){
				result.delete(i, i+1);
				// Stepping back re-checks the character that moved into position i, so runs such
				// as "\r\n" are fully removed.
				i--;
			}
		}

		return result;
	}
    public StringBuffer getEntry(int nr){
    	byte[] bIn = baseDirection.database.entryStorage.getBytes(nr);
    	// Entries are stored as bytes that go through the direction's decompression table, after
    	// which entities are decoded; getWheelEntry additionally strips popups and extra lines.
    	StringBuffer sIn = decompress(bIn);
    	decodeEntities(sIn);
    	return sIn;
    }
    public StringBuffer getWheelEntry(int nr){
    	byte[] bIn = baseDirection.database.entryStorage.getBytes(nr);
    	StringBuffer sIn = decompress(bIn);
    	decodeEntities(sIn);
    	removePopups(sIn);
    	return sIn;
    }
    /**
     * Expects the text to start with '{'. It scans from index 1 with a nesting counter and returns
     * the text up to the matching '}'. For "{b{i}x} rest" the inner brace raises the level at
     * index 2 and lowers it at 4, and the '}' at 6 ends the scan, giving "{b{i}x}".
     */
    public String getTitleEntry(StringBuffer sIn){
        int i, lev = 0;
        
    	for(i = 1; ; i++){
        	if (sIn.charAt(i) == '}'){
        		if (lev == 0){
        			break;
        		}
        		else{
        			lev--;
        		}
        	}
        	else if (sIn.charAt(i) == '{'){
        		lev++;
        	}
    	}
    	return sIn.substring(0, i+1);
    }
    /**
     * Edits markup in place: {p…} blocks go completely, together with one following space; {a…}
     * links keep only their text after '_' when the third character is '1', and otherwise go
     * completely; {s…} blocks go with their nesting; {c, {t and {r tags go up to their first '}'.
     * After the second counted {m tag, the rest is cut and "x" is appended.
     */
    private void removePopups(StringBuffer sIn){
        int i, j, lev = 0, lines = 0;
        
    	for(i = 0; i < sIn.length(); i++){
    		if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 'p')){
        		// The popup body starts after the first '_', and nesting is counted from there so
        		// that inner braces do not end the block early.
        		for(j = i + 2; sIn.charAt(j) != '_'; j++){}
                lev = 0;
                for(j++; ; j++){
                	if (sIn.charAt(j) == '}'){
                		if (lev == 0){
                			j++;
                			if ((j < sIn.length()) && (sIn.charAt(j) == ' ')){
                				j++;
                			}
                			sIn.delete(i, j);
                			i--;
                			break;
	                	}
                		else{
	                		lev--;
	                	}
                	}
                	else if (sIn.charAt(j) == '{'){
                		lev++;
                	}
                }
    		}
    		else if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 'a')){
        		for(j = i; sIn.charAt(j) != '_'; j++){}
        		int start = j + 1;
                lev = 0;
                for(j++; ; j++){
                	if (sIn.charAt(j) == '}'){
                		if (lev == 0){
                			int k = j + 1;
                			if (sIn.charAt(i+2) == '1'){
                				sIn.delete(j, k);
                    			sIn.delete(i, start);
                    			// Both deletions shift the kept text left to start at i, so i
                    			// moves to its last character, and the loop's i++ then goes past
                    			// it. For "{a1,5_word}" at i=0: start 6, j 10, result "word", i
                    			// becomes 3.
                    			i += j - start - 1;
                			}
                			else{
                    			if ((k < sIn.length()) && (sIn.charAt(k) == ' ')){
                    				k++;
                    			}
                    			sIn.delete(i, k);
	                			i--;
                			}
                			break;
	                	}
                		else{
	                		lev--;
	                	}
                	}
                	else if (sIn.charAt(j) == '{'){
                		lev++;
                	}
                }
    		}
    		else if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 's')){
                lev = 0;
                for(j = i+2; ; j++){
                	if (sIn.charAt(j) == '}'){
                		if (lev == 0){
                			break;
	                	}
                		else{
	                		lev--;
	                	}
                	}
                	else if (sIn.charAt(j) == '{'){
                		lev++;
                	}
                }
    			sIn.delete(i, j+1);
    			i--;
    		}
    		else if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 'c')){
    			j = sIn.indexOf("}", i);
    			sIn.delete(i, j+1);
    			i--;
    		}
    		else if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 't')){
    			j = sIn.indexOf("}", i);
    			sIn.delete(i, j+1);
    			i--;
    		}
    		else if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 'r')){
    			j = sIn.indexOf("}", i);
    			sIn.delete(i, j+1);
    			i--;
    		}
    		else if ((sIn.charAt(i) == '{') && (sIn.charAt(i+1) == 'm')){
	    		// A four-character {m tag directly before this one is dropped and uncounted, so
	    		// consecutive markers count as a single line.
	    		if ((i >= 4) && (sIn.charAt(i-4) == '{') && (sIn.charAt(i-3) == 'm')){
	    			sIn.delete(i-4, i);
	    			i -= 4;
	    			lines--;
	    		}
    			j = sIn.indexOf("}", i);
    			i = j;
    			lines++;
    			if (lines >= 2){
    				sIn.delete(j+1, sIn.length());
    				sIn.insert(j+1, "x");
    				break;
    			}
    		}
    	}
    }
    private StringBuffer decompress(byte[] bIn){
        StringBuffer sIn = new StringBuffer();
        int i;

		// Masking with 0xFF turns signed bytes into table indices 0 to 255; byte -1, for example,
		// reads entry 255.
		for(i = 0; i < bIn.length; i++){
	        sIn.append(baseDirection.database.decompressTable[(bIn[i] & 0xFF)]);
		}
		return sIn;
   }
    /**
     * Each entity from '&' to ';' is replaced by a single character: by deleting up to, but not
     * including, the ';' and then overwriting the ';'. For example, "&#x41;" becomes "A". Numeric
     * braces move up by 0xE800 so that they are not read as markup, U+02C8 becomes an apostrophe,
     * and unknown names become '?'. Every '&' must be followed by a ';'.
     */
    private void decodeEntities(StringBuffer sIn){
        int i = sIn.indexOf("&", 0), j;
        char next;
        
        while(i != -1){
        	j = sIn.indexOf(";", i);
        	if (sIn.charAt(i+1) == '#'){
                int code = (sIn.charAt(i+2) == 'x' || sIn.charAt(i+2) == 'X' ? Integer.parseInt(sIn.substring(i+3, j), 16) : Integer.parseInt(sIn.substring(i+2, j)));
                if ((code == 0x7b) || (code == 0x7d)){
                	code += 0xE800;
                }
                next = (code == 0x02c8 ? '\'' : (char) code);
        	}
        	else if (sIn.substring(i+1, j).equals("lt")){
        		next = '<';
        	}
        	else if (sIn.substring(i+1, j).equals("gt")){
        		next = '>';
        	}
        	else if (sIn.substring(i+1, j).equals("amp")){
        		next = '&';
        	}
        	else{
        		next = '?';
        	}
    		sIn.delete(i, j);
    		sIn.setCharAt(i, next);
        	// The search resumes after the replaced character, so an '&' produced by "&amp;" is
        	// not decoded again.
        	i = sIn.indexOf("&", i + 1);
        }
    }
    /**
     * A search record holds "{a…_" whose second comma field names an entry; for "{a1,42_", k is
     * 42. The beginning of that entry's text, cut before its first {m tag, is inserted before the
     * link, behind a "{m1}{ise} " prefix.
     */
    public StringBuffer getSearchWheelEntry(int nr){
    	byte[] bIn = baseDirection.database.searchStorage.getBytes(nr);
    	StringBuffer sIn = decompress(bIn);
    	decodeEntities(sIn);
    	int i = sIn.indexOf("{a");
    	int j = sIn.indexOf("_", i + 2);
    	int k = Integer.parseInt(sIn.substring(i+2, j).split(",")[1]);
    	StringBuffer sIn2 = getWheelEntry(k);
		j = sIn2.indexOf("{m");
		if (j == -1){
			j = sIn2.length();
		}
		sIn.insert(i, sIn2.substring(0, j));
		sIn.insert(i, "{m1}{ise} ");
    	
    	return sIn;
    }
	/**
	 * Splits the text into runs of characters that the direction's char table accepts as word or
	 * wildcard characters, normalises each run and drops empty results. The words are joined with
	 * '|' when orAllowed and '&' otherwise; for example, "ab, cd" gives "ab&cd" if both words
	 * normalise unchanged. Any exception yields "".
	 */
	public String normalise(String str, boolean orAllowed){
		Vector<String> words = new Vector<String>();
		String result = "";
		
		try{
			for(int i = 0, j; i != str.length(); i = j){
				for(; (i < str.length() ? ! baseDirection.database.charTable.isWordOrWild(str.charAt(i)) : false); i++){}
				for(j = i; (j < str.length() ? baseDirection.database.charTable.isWordOrWild(str.charAt(j)) : false); j++){}
				String word = baseDirection.database.charTable.normalise(str.substring(i, j));
				if (word.length() > 0){
					words.add(word);
				}
			}
			
			if (words.size() > 0){
				result += words.get(0);
				for(int i = 1; i < words.size(); i++){
					result += (orAllowed ? "|" : "&") + words.get(i);
				}
			}
		}
		catch(Exception e){
			debug("normalise: " + exception(e));
			result = "";
		}
		return result;
	}
    public int lookup(String search){
    	int i;
    	
    	try{
    		// A failed lookup falls back to index 0, the top of the list.
    		i = baseDirection.database.alphaIndex.lookup(search);
    	}
    	catch(Exception e){
    		i = 0;
    		debug("lookup: " + exception(e));
    	}
    	
    	return i;
    }
    public MatchObject[] getClosestMatch(String str){
        MatchObject[] result;
        
    	try{
    		result = baseDirection.database.searchIndex.getClosestMatch(str);
    	}
    	catch(Exception e){
    		result = new MatchObject[0];
    		debug("getClosestMatch: " + exception(e));
    	}
    	return result;
    }
    public MatchObject[] search(String str){
    	MatchObject[] result;
        
    	try{
    		result = new MatchObject[1];
    		// A single search result is wrapped in a one-element array so that it has the same
    		// shape as getClosestMatch results; a failure gives an empty array, which countMatches
    		// counts as 0.
    		result[0] = baseDirection.database.searchIndex.search(str);
    	}
    	catch(Exception e){
    		result = new MatchObject[0];
    		debug("search: " + exception(e));
    	}
    	return result;
    }
	public int countMatches(MatchObject[] mo){
        int result = 0, i;
		for(i = 0; i < mo.length; i++){
			result += mo[i].size();
		}
		
		return result;
	}
    /**
     * Walks each match set in index order. Records whose text has no comma before '_' are direct
     * hits; their number is marked in main. Records with a comma are cleared when their first
     * number is already marked by an earlier direct hit, so a secondary hit on an entry that was
     * found directly is dropped. Every 25 records it reports progress, for example 50 of 200 gives
     * 25, and it returns early when a newer worker wants to run.
     */
    public void discountMatches(MatchObject[] mo){
        MatchObject main;
        int i, j, k, cnt, maxCnt;
        
        if (continueThis(0)){
	        for(k = 0; k < mo.length; k++){
	        	main = new MatchObject(baseDirection.database.entryStorage.docCount());
	        	maxCnt = mo[k].size();
	        	for(i = mo[k].next(0), cnt = 0; i != -1; i = mo[k].next(i+1), cnt++){
	        		if ((cnt % 25 == 0) && (! continueThis(((int)(cnt * 100.0 / maxCnt))))){
	        			return;
	        		}
		            byte[] bIn = baseDirection.database.searchStorage.getBytes(i);
		            StringBuffer sIn = decompress(bIn);
		        	decodeEntities(sIn);
		        	String str = sIn.toString();
		        	// Numbers are read from four characters after the start of "{a"; d3 is the '_'
		        	// that ends them, and d2 the first comma, which counts only when it comes
		        	// before d3.
		        	int d1 = str.indexOf("{a") + 4;
		        	int d3 = str.indexOf("_", d1);
		        	int d2 = str.indexOf(",", d1);
		        	if ((d2 == -1) || (d2 > d3)){
			        	j = Integer.parseInt(str.substring(d1, d3));
		        		main.set(j);
		        	}
		        	else{
		        		j = Integer.parseInt(str.substring(d1, d2));
		        		if (main.test(j)){
		        			mo[k].clear(i);
		        		}
		        	}
	        	}
	        }
        }
    }
    /**
     * Clears every record that has a comma before '_', keeping only the direct hits of the
     * closest-match result, with the same progress and cancel checks as discountMatches.
     */
    public void discountInnerMatches(MatchObject[] mo){
        int i, k, cnt, maxCnt;
        
        if (continueThis(0)){
			for(k = 0; k < mo.length; k++){
	        	maxCnt = mo[k].size();
	        	for(i = mo[k].next(0), cnt = 0; i != -1; i = mo[k].next(i+1), cnt++){
	        		if ((cnt % 25 == 0) && (! continueThis(((int)(cnt * 100.0 / maxCnt))))){
	        			return;
	        		}
		            byte[] bIn = baseDirection.database.searchStorage.getBytes(i);
		            StringBuffer sIn = decompress(bIn);
		        	decodeEntities(sIn);
		        	String str = sIn.toString();
		        	int d1 = str.indexOf("{a") + 4;
		        	int d3 = str.indexOf("_", d1);
		        	int d2 = str.indexOf(",", d1);
		        	if ((d2 != -1) && (d2 <= d3)){
		        		mo[k].clear(i);
		        	}
	        	}
	        }
        }
    }

	// Send media
	public byte[] getSoundFile(String key){
		// Requires that a sound database was built, which happens only when base_sound is
		// non-empty.
		int inx = soundbase.soundIndex.searchOne(key);
		return soundbase.soundStorage.getBytes(inx);
	}
	
	// Goto given state
	private void gotoState(State state, int dir){
    	if (dir == -2){
    		state = baseDirection.history.elementAt(0);
    	}
    	
    	// Note current text row
    	State oldState = baseDirection.history.elementAt(baseDirection.historyIndex);
    	if (oldState.type == 1){
    		oldState.pos2 = baseDirection.listDisplay1.getTopLine();
    		oldState.cur1 = baseDirection.listDisplay1.getCurrentLine();
    	}
    	else if (oldState.type == 2){
    		oldState.pos2 = baseDirection.listDisplay2.getTopLine();
    		oldState.cur1 = baseDirection.listDisplay2.getCurrentLine();
    	}
    	else if (oldState.type == 3){
    		oldState.pos2 = baseDirection.listDisplay3.getTopLine();
    		oldState.cur1 = baseDirection.listDisplay3.getCurrentLine();
    	}
    	else if (oldState.type == 4){
    		oldState.cur1 = baseDirection.textDisplay1.getCurrentReference();
    		oldState.cur2 = baseDirection.textDisplay1.getSoftLine();
    		baseDirection.textDisplay1.dismissPopups();
    	}
    	else if (oldState.type == 5){
    		oldState.cur1 = baseDirection.textDisplay2.getCurrentReference();
    		oldState.cur2 = baseDirection.textDisplay2.getSoftLine();
    		baseDirection.textDisplay2.dismissPopups();
    	}
    	else if (oldState.type == 6){
    		oldState.cur1 = baseDirection.aboutDisplay1.getCurrentReference();
    		oldState.cur2 = baseDirection.aboutDisplay1.getSoftLine();
    		baseDirection.aboutDisplay1.dismissPopups();
    	}
    	else if (oldState.type == 7){
    		oldState.cur1 = baseDirection.aboutDisplay2.getCurrentReference();
    		oldState.cur2 = baseDirection.aboutDisplay2.getSoftLine();
    		baseDirection.aboutDisplay2.dismissPopups();
    	}
    	
    	// Remove buttons
    	if (oldState.buttons != 0){
    		baseDirection.bottomLayout.removeView(baseDirection.downButton);
			baseDirection.bottomLayout.removeView(baseDirection.upButton);
    	}
    	
    	// Update state
    	if (state.type == 1){
    		baseDirection.listDisplay1.setPosition(state.pos2, state.cur1);
    		// A dir 0 list update of the same type adds no history entry, so the current entry
    		// takes over the new position instead.
    		if (dir == 0){
	    		oldState.pos2 = state.pos2;
	    		oldState.cur1 = state.cur1;
    		}
    		baseDirection.titleView.setMessage("");
			baseDirection.inbox.requestFocus();
    	}
    	else if (state.type == 2){
    		// Result lists are refilled only for new navigation; back and forward reuse the
    		// content already loaded and only restore the position.
    		if (dir == 0){
    			baseDirection.listDisplay2.setContent(state.match);
    		}
    		baseDirection.listDisplay2.setPosition(state.pos2, state.cur1);
    		baseDirection.titleView.setMessage("{bMatch: " + countMatches(state.match) + "}");
    		inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	else if (state.type == 3){
    		if (dir == 0){
    			baseDirection.listDisplay3.setContent(state.match);
    		}
    		baseDirection.listDisplay3.setPosition(state.pos2, state.cur1);
    		baseDirection.titleView.setMessage("{bMatch: " + countMatches(state.match) + "}");
    		inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	else if (state.type == 4){
    		StringBuffer sb = getEntry(state.pos1);
			baseDirection.textDisplay1.setContent(sb, state.pos2, state.cur1);
    		if (state.cur2 != -1){
    			baseDirection.textDisplay1.setSoftLine(state.cur2);
    		}
    		baseDirection.titleView.setMessage(getTitleEntry(sb));
			inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	else if (state.type == 5){
    		StringBuffer sb = getEntry(state.pos1);
    		baseDirection.textDisplay2.setContent(sb, state.pos2, state.cur1);
    		if (state.cur2 != -1){
    			baseDirection.textDisplay2.setSoftLine(state.cur2);
    		}
    		baseDirection.titleView.setMessage(getTitleEntry(sb));
			inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	else if (state.type == 6){
    		baseDirection.aboutDisplay1.setContent(getAboutEntry(state.pos1), 0, state.cur1);
    		if (state.cur2 != -1){
    			baseDirection.aboutDisplay1.setSoftLine(state.cur2);
    		}
    		baseDirection.titleView.setMessage("");
			inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	else if (state.type == 7){
    		baseDirection.aboutDisplay2.setContent(getAboutEntry(state.pos1), 0, state.cur1);
    		if (state.cur2 != -1){
    			baseDirection.aboutDisplay2.setSoftLine(state.cur2);
    		}
    		baseDirection.titleView.setMessage("");
			inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	else if (state.type == 8){
    		if (dir == 0){
    			baseDirection.webView.clearView();
    			baseDirection.webView.loadUrl(baseDirection.internetAddr);
    			baseDirection.titleView.setMessage("{bInternet ...}");
    		}
			inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
    	}
    	
    	// Set buttons
    	if (state.buttons != 0){
			baseDirection.bottomLayout.addView(baseDirection.downButton);
			baseDirection.bottomLayout.addView(baseDirection.upButton);
			baseDirection.downButton.setEnabled((state.buttons & State.ENABLE_DOWN) != 0);
			baseDirection.upButton.setEnabled((state.buttons & State.ENABLE_UP) != 0);
    	}
    	
		// Flip views
		if (state.type != oldState.type){
			if ((dir != -1) && (dir != -2)){
		    	baseDirection.middleFlipper.setInAnimation(inFromRightAnimation);
		    	baseDirection.middleFlipper.setOutAnimation(outToLeftAnimation);
			}
			else{
		    	baseDirection.middleFlipper.setInAnimation(inFromLeftAnimation);
		    	baseDirection.middleFlipper.setOutAnimation(outToRightAnimation);
			}
	    	// Child index is type minus one, so type 4, for example, shows child 3; back and reset
	    	// slide in from the left, everything else from the right.
	    	baseDirection.middleFlipper.setDisplayedChild(state.type - 1);
		}

    	// Add state to history
		if ((dir == 0) && (state.type != oldState.type)){
	    	while(baseDirection.history.size() > baseDirection.historyIndex + 1){
	    		baseDirection.history.remove(baseDirection.history.size() - 1);
	    	}
	    	baseDirection.history.add(state);
			baseDirection.historyIndex++;
		}
		else if (dir == 2){
	    	while(baseDirection.history.size() > baseDirection.historyIndex){
	    		baseDirection.history.remove(baseDirection.history.size() - 1);
	    	}
	    	baseDirection.history.add(state);
		}
    	else if (dir == -2){
    		baseDirection.historyIndex = 0;
    	}
    	else if (dir == -1){
			baseDirection.historyIndex--;
    	}
    	else if (dir == 1){
			baseDirection.historyIndex++;
    	}
    	
		baseDirection.forwardButton.setEnabled(baseDirection.historyIndex < baseDirection.history.size() - 1);
		baseDirection.backButton.setEnabled(baseDirection.historyIndex > 0);
	}
	
	// Restore environment
	private void saveVariables(Bundle outState){
		// The direction flag and both directions' own data are saved, so that restoreVariables can
		// rebuild the same view and history.
		outState.putBoolean("splashOver", splashOver);
		outState.putBoolean("reverse", (baseDirection == baseDirection2));
		outState.putBoolean("license", licenseViolation);
		baseDirection1.saveDirection(outState);
    	if (baseDirection2 != null){
			baseDirection2.saveDirection(outState);
    	}
	    outState.putInt("currentSize", currentSize);
	    outState.putString("debugView", debugView.getText().toString());
	}
	private void restoreVariables(Bundle inState){
		debugView.setText(inState.getString("debugView"));
		boolean reverse = inState.getBoolean("reverse");
		licenseViolation = inState.getBoolean("license");
		// baseDirection points at each direction while that direction restores itself, and then
		// returns to the first direction.
		baseDirection = baseDirection1;
		baseDirection1.restoreDirection(inState);
		if (baseDirection2 != null){
			baseDirection = baseDirection2;
			baseDirection2.restoreDirection(inState);
		}
		baseDirection = baseDirection1;
		if (reverse){
			// The flip animations are removed for the switch, so a reversed direction reappears
			// without animating, and are then put back.
			baseFlipper.setInAnimation(null);
			baseFlipper.setOutAnimation(null);
			switchBase();
			baseFlipper.setInAnimation(flipInAnimation);
			baseFlipper.setOutAnimation(flipOutAnimation);
		}
        setSizes(inState.getInt("currentSize"));
        setContentView(totalLayout);
        splashOver = true;
		State state = baseDirection.history.elementAt(baseDirection.historyIndex);
		if (state.type != 1){
			// Posted to run after the current restore work, so that the keyboard stays hidden when
			// the restored view is not the alphabetic list.
			postHandler.post(new Runnable(){
				public void run(){
					inputMethodManager.hideSoftInputFromWindow(baseDirection.inbox.getWindowToken(), 0);
				}
			});
		}
	}

	/**
	 * Toggles between the two directions, which requires baseDirection2 to exist. It then
	 * re-applies focus and list position, or the viewport size of the visible text display, for
	 * the state now shown.
	 */
	private void switchBase(){
		baseDirection = (baseDirection == baseDirection1 ? baseDirection2 : baseDirection1);
		baseFlipper.setDisplayedChild(baseDirection == baseDirection1 ? 0 : 1);
		State state = baseDirection.history.elementAt(baseDirection.historyIndex);
		if (state.type == 1){
			baseDirection.inputFocus();
    		baseDirection.listDisplay1.setPosition(state.pos2, state.cur1);
		}
		else if (state.type == 4){
			baseDirection.textDisplay1.enforceViewportSize();
		}
		else if (state.type == 5){
			baseDirection.textDisplay2.enforceViewportSize();
		}
		else if (state.type == 6){
			baseDirection.aboutDisplay1.enforceViewportSize();
		}
		else if (state.type == 7){
			baseDirection.aboutDisplay2.enforceViewportSize();
		}
	}

	// Debug messages
	public void initMessage(final String message){
    	runOnUiThread(new Runnable(){
    		public void run(){
	    		splashStatus.setText(message);
	    	}
    	});
	}
    public void debug(final String message){
    	if (debug){
	    	carefulRunOnUiThread(new Runnable(){
	    		public void run(){
	        		// Newest messages are placed on top.
	        		debugView.setText(message + "\n" + debugView.getText());
	        	}
	    	});
    	}
    }
    public void resetDebug(){
    	if (debug){
	    	carefulRunOnUiThread(new Runnable(){
	    		public void run(){
	        		debugView.setText("");
	        	}
	    	});
    	}
    }
    public void timing(String msg){
		long time = System.currentTimeMillis();
		debug(msg + ": " + (time - lastTime));
		lastTime = time;
    }
	public String exception(Exception e){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        // Returns the message followed by the full stack trace for logging.
        return e.getMessage() + "\n" + baos.toString();
	}
}
