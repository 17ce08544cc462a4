package com.dorderix.wormwars;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class GameActivity extends Activity implements SurfaceHolder.Callback {
	public SurfaceView topgad;
	public SurfaceHolder topholder;
	public Canvas topcanvas;
	private Bitmap topbitmap;
	private ByteBuffer topbuffer;
	private Rect topsrcrect;
	private Rect topdestrect;
	private int height;
	private int width;
	public static float dptopx;
	public static float mmtopx;
	public static float scaleby = 1.0f;
	public static int TOPWIDTH = 480;
	public static int TOPHEIGHT = 480;
	public static int SIDEWIDTH = 84;
	public static int SIDEHEIGHT = 240;
	public static int BOTTOMWIDTH = 240;
	public static int BOTTOMHEIGHT = 240;
	public static BottomView bottomgad;
	private LinearLayout bottomlayout;
	public SurfaceView leftgad;
	public SurfaceHolder leftholder;
	public Canvas leftcanvas;
	private Bitmap leftbitmap;
	private ByteBuffer leftbuffer;
	private Rect sidesrcrect;
	private Rect sidedestrect;

	public SurfaceView rightgad;
	public SurfaceHolder rightholder;
	public Canvas rightcanvas;
	private Bitmap rightbitmap;
	private ByteBuffer rightbuffer;

	public static int LEVELEDIT = 2;
	public static int TITLESCREEN = 3;
	public static int PLAYGAME = 1;
	public static int GAMEOVER = 0;

	private boolean paused = false;
	private TextView button_pause;
	private TextView button_gsound;
	private TextView label_say;
	private int saycolour = 0;
	
	private Handler thehandler = new Handler(Looper.getMainLooper());
	private int waiting = 0;
	private long waittill = 0;
	private long starttime, endtime, waitfor;
	public static long howlong;

	private Runnable thethread = new Runnable() {
		@Override
		public void run() {
			int bit,soundbits;
			// While paused, poll every 100 ms without running the engine or redrawing.
			if( paused ) {
				thehandler.removeCallbacks(thethread);
				thehandler.postDelayed(this, 100);
//				sync to timer
				return;
			}
			// A waiting engine starts a count of 100 ms ticks; any count of 1 or more skips the
			// frame below.
			if( getwaiting() )
				waiting = 1;
			if( waiting >= 1 ) {
				waiting++;
				// A move only ends the wait after about a second (10 ticks), so a move already
				// held does not skip it.
				if( waiting >= 10 && ( MainActivity.softmoved || MainActivity.hardmoved ) )
					waiting = 0;
//				sync to timer
				thehandler.removeCallbacks(thethread);
				// Once the wait is over on GAMEOVER the activity closes instead of running another
				// frame.
				if( waiting != 0 || getstatus() != GAMEOVER )
					thehandler.postDelayed(this, 100);
				else
					finish();
				return;
			}
			// busy-wait until the frame delay has passed
			while( SystemClock.elapsedRealtimeNanos() < waittill );
			starttime = SystemClock.elapsedRealtimeNanos();
              
			if( MainActivity.hardmoved ) {
				MainActivity.hardmoved = false;
				enqueue(MainActivity.hardx,MainActivity.hardy);
			}
			if( MainActivity.softmoved ) {
				MainActivity.softmoved = false;
				enqueue(MainActivity.softx,MainActivity.softy);
			}

			gameloop();

// sounds
			if( MainActivity.sound ) {
				if( ( soundbits = getsounds1() ) != 0 ) {
					// Bit n of getsounds1 plays sample n; only bits 0 to 30 are read.
					for( bit = 0; bit < 31; bit++ ) {
						if( 1 <<bit == ( soundbits &( 1 <<bit ) ) ) {
							// Stop a sample that is still sounding before its data is written
							// again, so it restarts from the beginning.
							if( MainActivity.playing[bit] )
								MainActivity.audio[bit].stop();
							byte[] finalbuff = getsoundbuffer(bit);
							MainActivity.audio[bit].write(finalbuff, 0, finalbuff.length);
							MainActivity.audio[bit].play();
							MainActivity.playing[bit] = true;
						}
					}
				}
				if( ( soundbits = getsounds2() ) != 0 ) {
					// Bit n of getsounds2 plays sample n + 31, up to SAMPLES - 1.
					for( bit = 0; bit < MainActivity.SAMPLES -31; bit++ ) {
						if( 1 <<bit == ( soundbits &( 1 <<bit ) ) ) {
							if( MainActivity.playing[bit + 31] )
								MainActivity.audio[bit + 31].stop();
							byte[] finalbuff = getsoundbuffer(bit + 31);
							MainActivity.audio[bit + 31].write(finalbuff, 0, finalbuff.length);
							MainActivity.audio[bit + 31].play();
							MainActivity.playing[bit + 31] = true;
						}
					}
				}
			}
// Update say text to label
			label_say.setText(new String(getsaystring(), StandardCharsets.ISO_8859_1));
			saycolour = getsaycolour();
			// Only colour indices 0, 6, 7, 10, 11, 14 and 15 are mapped; any other index shows as
			// white.
			if(saycolour == 0) {
				label_say.setTextColor(Color.BLACK);
			} else {
				if(saycolour == 6) {
					label_say.setTextColor(Color.argb(255,136,136,255)); // blue
				} else {
					if(saycolour == 7) {
						label_say.setTextColor(Color.argb(255,119,187,119)); // green
					} else {
						if(saycolour == 10) {
							label_say.setTextColor(Color.argb(255,255,85,85)); // red
						} else {
							if(saycolour == 11) {
								label_say.setTextColor(Color.argb(255,187,187,102)); // yellow
							} else {
								if(saycolour == 14) {
									label_say.setTextColor(Color.argb(255,255,136,255)); // magenta
								} else {
									if(saycolour == 15) {
										label_say.setTextColor(Color.WHITE);
									} else {
										label_say.setTextColor(Color.WHITE);
									}
								}
							}
						}
					}
                  		}
			}
			redrawscreen();

			DrawTop();
			DrawLeft();
			DrawRight();

			bottomgad.invalidate();
			leftgad.invalidate();
			rightgad.invalidate();
			endtime = SystemClock.elapsedRealtimeNanos();
			howlong = endtime - starttime;
			// getdelay() is in microseconds and elapsedRealtimeNanos() in nanoseconds, so multiply
			// by 1000. With a delay of 20000 and a 5 ms frame, waitfor is 20,000,000 - 5,000,000 =
			// 15,000,000 ns.
			waitfor = getdelay() * 1000;
			waitfor -= howlong;
			// The frame took longer than the delay, so run again straight away with no spin.
			if( waitfor < 0 ) {
				waitfor = 0;
				waittill = 0;
//				sync to timer
				thehandler.removeCallbacks(thethread);
				thehandler.postDelayed(this, waitfor);
			} else {
				// Post after 1 ms and let the busy-wait above close the gap to waittill, which is
				// finer than the handler's millisecond delay.
				waittill = endtime + waitfor;
//				sync to timer
				thehandler.removeCallbacks(thethread);
				thehandler.postDelayed(this, 1);
			}

		}
	};


	public native void enqueue(int x, int y);	// queue a movement input
	public native void newgame();		// please start a game
	public native void endgame();		// please end the game
	public native void gameloop();		// please run the engine for one frame
	public native byte[] getsaystring();		// what is the game saying
	public native byte[] getsoundbuffer(int s);	// sample data for a sound
	public native int getstatus();		// LEVELEDIT/TITLESCREEN/PLAYGAME/GAMEOVER
	public native int getdelay();		// how many microseconds to wait before the next frame
	public native int getsaycolour();		// colour index of the saystring
	public native boolean getwaiting();		// is the engine waiting before going on
	public native void setframebuffer(ByteBuffer thebuf, int wide, int tall);
	public native void setstatbuffers(ByteBuffer thebuf1, ByteBuffer thebuf2);
	public native int getsounds1();		// bitmask of samples 0 to 30 to play
	public native int getsounds2();		// bitmask of samples from 31 up to play
	public native void redrawscreen();		// please draw the top section into the frame buffer
	public native void csetoptions(int options);	// please do magnification, sound etc

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game);

		// Portrait, whichever way the device is held, so the layout sizes stay fixed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getsizes();
		topsrcrect = new Rect(0, 0, TOPWIDTH, TOPHEIGHT);
		topdestrect = new Rect(0, 0, (int)(TOPWIDTH * scaleby), (int)(TOPHEIGHT * scaleby));
		sidesrcrect = new Rect(0, 0, SIDEWIDTH, SIDEHEIGHT);
		sidedestrect = new Rect(0, 0, (int)(SIDEWIDTH * scaleby), (int)(SIDEHEIGHT * scaleby));

		button_pause=findViewById(R.id.button_pause);
		button_gsound=findViewById(R.id.button_gsound);
		label_say=findViewById(R.id.label_say);

		topgad=findViewById(R.id.topgad);
		bottomlayout=findViewById(R.id.bottomlayout);
		leftgad=findViewById(R.id.leftgad);
		bottomgad=findViewById(R.id.bottomgad);
		rightgad=findViewById(R.id.rightgad);
		// The bottom row is as wide as the top and as high as the pad, scaled the same as the top.
		bottomlayout.setLayoutParams(new LinearLayout.LayoutParams((int)(TOPWIDTH * scaleby),(int)(BOTTOMHEIGHT * scaleby)));





		topholder = topgad.getHolder();	// send a window that we can paint into
		topholder.addCallback(this);
// here is a buffer to draw bytes into		
		topbuffer = ByteBuffer.allocateDirect(TOPWIDTH * TOPHEIGHT * 2);
// copy buffer into this map
		topbitmap = Bitmap.createBitmap( TOPWIDTH, TOPHEIGHT,Bitmap.Config.RGB_565);
// pass a pointer to that buffer to let C draw the main top gadget into
		setframebuffer(topbuffer, TOPWIDTH, TOPHEIGHT);

		leftholder = leftgad.getHolder();
		leftholder.addCallback(this);
// here is a buffer to draw bytes into		
		leftbuffer = ByteBuffer.allocateDirect(SIDEWIDTH * SIDEHEIGHT * 2);
// copy buffer into this map
		leftbitmap = Bitmap.createBitmap( SIDEWIDTH, SIDEHEIGHT,Bitmap.Config.RGB_565);

		rightholder = rightgad.getHolder();
		rightholder.addCallback(this);
// here is a buffer to draw bytes into		
		rightbuffer = ByteBuffer.allocateDirect(SIDEWIDTH * SIDEHEIGHT * 2);
// copy buffer into this map
		rightbitmap = Bitmap.createBitmap( SIDEWIDTH, SIDEHEIGHT,Bitmap.Config.RGB_565);
// pass pointers to the side buffers to let C draw the side gadgets into
		setstatbuffers(leftbuffer, rightbuffer);
			
// send our initial preferences
		jsetoptions();
		writegadget_pause();
		writegadget_gsound();
      
// pause/unpause gadget
		button_pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paused = !paused;
				writegadget_pause();
			}
		});

		button_gsound.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.sound = !MainActivity.sound;
				jsetoptions();
				writegadget_gsound();
			}
		});

// click main gadget
		topgad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap during a wait ends it at once rather than after the tick count.
				if(waiting >= 1) { // stop waiting, exit if the game is over
					waiting = 0;
					if( getstatus() == GAMEOVER ) {
						thehandler.removeCallbacks(thethread);
						finish();
					}
				} else {           // else toggle magnification
					MainActivity.magnified = !MainActivity.magnified;
					jsetoptions();
					// The paused loop does not redraw, so show the new magnification here.
					if(paused) {
						redrawscreen();
						DrawTop();
					}
				}
			}
		});

		newgame();

		thehandler.removeCallbacks(thethread);
		thehandler.postDelayed(thethread,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Let the engine end the game and stop the frames before the activity goes away.
        thehandler.removeCallbacks(thethread);
        endgame();
        paused = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	int key = event.getKeyCode() - KeyEvent.KEYCODE_DPAD_UP;
	// The D-pad picks a pad cell as a touch would, before a focused view can take the key: up is
	// column 1 row 0, left column 0 row 1, and the centre fires or jumps.
	if(key < 0 || key > 4)
		return super.dispatchKeyEvent(event);
	if(event.getAction() == KeyEvent.ACTION_DOWN) {
		MainActivity.hardx = new int[] {1, 1, 0, 2, 1}[key];
		MainActivity.hardy = new int[] {0, 2, 1, 1, 1}[key];
		MainActivity.hardmoved = true;
	}
	return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);
	// Rebuild the activity so getsizes() and the scaled rects are worked out again for the new
	// configuration.
	recreate();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	if( holder == topholder )
		DrawTop();
	else {
		if( holder == leftholder )
			DrawLeft();
		else {
			if( holder == rightholder )
				DrawRight();
		}
	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void DrawTop() {
	// lockCanvas returns null while the surface is not ready, and the frame is then skipped.
	topcanvas = topholder.lockCanvas();
	if(topcanvas != null) {
		((Buffer) topbuffer).rewind(); // prepare to iterate some colours
		topbitmap.copyPixelsFromBuffer(topbuffer); // copy the pixels into the bitmap
		topcanvas.drawBitmap(topbitmap, topsrcrect, topdestrect, null);
		topholder.unlockCanvasAndPost(topcanvas);
	}
    }
    private void DrawLeft() {
	leftcanvas = leftholder.lockCanvas();
	if(leftcanvas != null) {
		((Buffer) leftbuffer).rewind(); // prepare to iterate some colours
		leftbitmap.copyPixelsFromBuffer(leftbuffer); // copy the pixels into the bitmap
		leftcanvas.drawBitmap(leftbitmap, sidesrcrect, sidedestrect, null);
		leftholder.unlockCanvasAndPost(leftcanvas);
	}
    }
    private void DrawRight() {
	rightcanvas = rightholder.lockCanvas();
	if(rightcanvas != null) {
		((Buffer) rightbuffer).rewind(); // prepare to iterate some colours
		rightbitmap.copyPixelsFromBuffer(rightbuffer); // copy the pixels into the bitmap
		rightcanvas.drawBitmap(rightbitmap, sidesrcrect, sidedestrect, null);
		rightholder.unlockCanvasAndPost(rightcanvas);
	}
    }

    /**
     * Works out scaleby from the usable window size. The shorter side, never less than 480, sets
     * it, so scaleby is at least 1. For a 1080 x 2000 window, scaleby is 1080 / 480 = 2.25 and the
     * top area is drawn at 1080 x 1080.
     */
    private void getsizes() {
// resolution
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
		WindowInsets insets = metrics.getWindowInsets();
		Insets isystemBars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
		width = metrics.getBounds().width() - isystemBars.left - isystemBars.right;
		height = metrics.getBounds().height() - isystemBars.top - isystemBars.bottom;
		dptopx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
		mmtopx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.0f, getResources().getDisplayMetrics());
	} else {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		height = displayMetrics.heightPixels;
		width = displayMetrics.widthPixels;
		dptopx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, displayMetrics);
		mmtopx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.0f, displayMetrics);
	}
	int wide = width;
	int tall = height;
	if(wide < TOPWIDTH)
		wide = TOPWIDTH;
	if(tall < TOPHEIGHT)
		tall = TOPHEIGHT;
	if(wide >= tall)
		scaleby = tall / (float) TOPHEIGHT;
	else
		scaleby = wide / (float) TOPWIDTH;
    }

    /**
     * Packs the options into one int: difficulty from bit 0, rivals from bit 2, then flags 0x10 to
     * 0x100. Difficulty must stay below 4 and rivals below 4, or they spill into the next field.
     */
    private void jsetoptions() {
	int tobits = 0;
	tobits |= MainActivity.difficulty << 0;
	tobits |= MainActivity.rivals << 2;
	
	if(MainActivity.shuffle)
		tobits |= 0x10;
	if(MainActivity.magnified)
		tobits |= 0x20;
	if(MainActivity.sound)
		tobits |= 0x40;
	if(MainActivity.engraved)
		tobits |= 0x80;
	if(MainActivity.tdworms)
		tobits |= 0x100;
	csetoptions(tobits);
    }

    private void writegadget_pause() {
        if( paused ) {
		button_pause.setBackgroundColor(Color.parseColor("#bbaaaa"));
		button_pause.setText("Unpause");
	} else {
		button_pause.setBackgroundColor(Color.parseColor("#887777"));
		button_pause.setText("Pause");
	}
    }

    private void writegadget_gsound() {
        if( MainActivity.sound ) {
		button_gsound.setBackgroundColor(Color.parseColor("#bbaaaa"));
		button_gsound.setText("Sound: On");
	} else {
		button_gsound.setBackgroundColor(Color.parseColor("#887777"));
		button_gsound.setText("Sound: Off");
	}
    }

}
