/*
 * Runs the title screen of the game. It loads saved settings into class-wide static fields, shows
 * them on labels, seek bars and toggle buttons, and writes them back on pause or on Quit. A level
 * file picked through the system picker is read in full and handed to native code by cloadfields.
 * After a config load, the packed option word reaches native code through csetoptions. onCreate
 * also builds one static-mode AudioTrack per sample slot, each sized by native getbufsize.
 */
package com.dorderix.wormwars;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
	/**
	 * Registered as a field initializer because AndroidX requires result launchers to be
	 * registered before the activity reaches STARTED. Only a RESULT_OK result is passed on to
	 * jloadfields.
	 */
	ActivityResultLauncher<Intent> ASLActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				if(result.getResultCode() == Activity.RESULT_OK) {
					Intent data = result.getData();
					jloadfields(data);
				}
			}
		});

	private TextView button_about;
	private TextView button_engraved;
	private TextView button_load;
	private TextView button_msound;
	private TextView button_quit;
	private TextView button_shuffle;
	private TextView button_start;
	private TextView button_tdworms;
	private TextView label_difficulty;
	private TextView label_worms;
	private SeekBar seekbar_difficulty;
	private SeekBar seekbar_worms;
	public static int hardx, hardy;
	public static int height, width;
	/**
	 * One track per sample slot, indexed 0 to SAMPLES-1. The array is static so that a new
	 * instance can release the previous set in onCreate.
	 */
	public static AudioTrack[] audio;
	public static String textline;
	public static int softx, softy;
	public static boolean engraved, hardmoved, magnified, shuffle, softmoved, sound, tdworms;
	/**
	 * Sizes both the audio and the playing arrays; each index from 0 to SAMPLES-1 is passed to
	 * getbufsize.
	 */
	public static int SAMPLES=37;
	public static boolean[] playing=new boolean[SAMPLES];
	/**
	 * These values match the seek bar progress values that writegadget_difficulty turns into label
	 * text.
	 */
	public static int DIFFICULTY_EASY, DIFFICULTY_NORMAL, DIFFICULTY_HARD, DIFFICULTY_VERYHARD;

	static {
		// Loads the native library before any native method can be called. The static block runs
		// once per process, so these defaults hold only until loadconfig overwrites them.
		System.loadLibrary("wormwars");

		DIFFICULTY_EASY=0;
		DIFFICULTY_NORMAL=1;
		DIFFICULTY_HARD=2;
		DIFFICULTY_VERYHARD=3;
		engraved=true;
		hardmoved=false;
		magnified=false;
		shuffle=false;
		softmoved=false;
		sound=true;
		tdworms=false;
		for(int i=0; i<SAMPLES; i++)playing[i]=false;
}
	/**
	 * Also fills the low two bits of the option word built by jsetoptions.
	 */
	public static int difficulty=0;
	public static int rivals=1;

	public native int getbufsize(int channel);
	/**
	 * A nonzero return means the level data could not be parsed. llen is the byte count of levels.
	 */
	public native int cloadfields(String path, int llen, byte[] levels );
	/**
	 * Receives the bit field packed by jsetoptions.
	 */
	public native void csetoptions(int options);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		for(int i = 0; i< SAMPLES; i++) playing[i]=false;
		button_load = findViewById(R.id.button_load);
		button_start = findViewById(R.id.button_start);
		label_difficulty =findViewById(R.id.label_difficulty);
		seekbar_difficulty=findViewById(R.id.seekbar_difficulty);
		label_worms =findViewById(R.id.label_worms);
		seekbar_worms=findViewById(R.id.seekbar_worms);
		button_shuffle=findViewById(R.id.button_shuffle);
		button_msound=findViewById(R.id.button_msound);
		button_tdworms=findViewById(R.id.button_tdworms);
		button_engraved=findViewById(R.id.button_engraved);
		button_about=findViewById(R.id.button_about);
		button_quit=findViewById(R.id.button_quit);
		int i;
		// Must run before the writegadget calls, so the widgets show the loaded values and not the
		// static defaults.
		loadconfig();
		writegadget_difficulty();
		writegadget_worms();
		writegadget_shuffle();
		writegadget_msound();
		writegadget_tdworms();
		writegadget_engraved();
		button_load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/octet-stream");
				ASLActivityResultLauncher.launch(intent);
			}
		});
		button_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,GameActivity.class);
				startActivity(intent);
			}
		});
		seekbar_difficulty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress value is used directly as one of the DIFFICULTY_* constants.
				difficulty=seekBar.getProgress();
				writegadget_difficulty();
		    }
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar){}
		    @Override
 		    public void onStopTrackingTouch(SeekBar seekBar){}
		});
		seekbar_worms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress value is used directly as the rival count, which jsetoptions packs
				// from bit 2 upward.
				rivals=seekBar.getProgress();
				writegadget_worms();
		    }
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
		});
		button_shuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle flips its static flag, then repaints its button from that flag.
				shuffle=!shuffle;
				writegadget_shuffle();
			}
		});
		button_msound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sound=!sound;
				writegadget_msound();
			}
		});
		button_tdworms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tdworms=!tdworms;
				writegadget_tdworms();
			}
		});
		button_engraved.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				engraved=!engraved;
				writegadget_engraved();
			}
		});
		button_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(MainActivity.this,AboutActivity.class);
				startActivity(intent);
			}
		});
		button_quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveconfig();
				finish();
				// finish alone would leave the process and its static state alive. exit ends the
				// process after the config has been saved.
				System.exit(0);
			}
		});
		// A recreated title screen releases the tracks of the one before.
		if(audio!=null)for(AudioTrack track:audio)if(track!=null)track.release();
		audio=new AudioTrack[SAMPLES];
		for(i=0;i<SAMPLES;i++)
		{
			// Native code supplies the byte size of sample i. In static mode the track buffer
			// holds the whole sample; for example, 11025 bytes is one second at 11025 Hz, 8-bit
			// mono.
			int sampleBuffer=getbufsize(i);
			audio[i] = new AudioTrack(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
					new AudioFormat.Builder().setSampleRate(11025)
					.setEncoding(AudioFormat.ENCODING_PCM_8BIT)
					.setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
					sampleBuffer, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
			if(audio[i] == null)
			    Toast.makeText(MainActivity.this,"Can't allocate guest channel "+i+
				"!",Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onPause()
	{
		// Leaving by back, home or a killed process keeps the settings too, not only Quit.
		super.onPause();
		saveconfig();
	}
	private void jloadfields(Intent data)
	{
		Uri uri=data.getData();
		// The path is used only as a name in messages and in the native call. The bytes themselves
		// come through the content resolver, which also serves content URIs that have no file
		// behind them.
		String path=uri.getPath();
        try(InputStream stream=getContentResolver().openInputStream(uri))
	    {
		// available() may report less than the file holds, so the stream is read to its end. The
		// byte count is passed with the path to the native parser.
		ByteArrayOutputStream whole=new ByteArrayOutputStream();
		byte[] buffer=new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for(int n;(n=stream.read(buffer))>0;)whole.write(buffer,0,n);
		buffer=whole.toByteArray();
		int llen=buffer.length;
		if(llen==0)Toast.makeText(MainActivity.this,path+
			"is zero-sized!",Toast.LENGTH_LONG).show();
		else
		{
		    // A nonzero result from the native parser is reported as a parse failure; zero counts
		    // as a loaded levelset.
		    if(cloadfields(path, llen, buffer)!=0)Toast.makeText(MainActivity.this,"Can't"+
				" parse "+path+
				"!",Toast.LENGTH_LONG).show();
		    else Toast.makeText(MainActivity.this,"Loaded levelset.",
			    Toast.LENGTH_SHORT).show();
		}
		    stream.close();
	    }
	    catch(IOException e)
	    {
			// Any read error lands here, including a failed open, with the stream already closed
			// by try-with-resources.
			Toast.makeText(MainActivity.this, "Can't load " + path + "!",
				Toast.LENGTH_LONG).show();
	    }
	}
	private void writegadget_difficulty()
	{
		// A value outside the four constants leaves the label text unchanged.
		if(difficulty== DIFFICULTY_EASY)label_difficulty.setText("Difficulty: Easy");
		else if(difficulty== DIFFICULTY_NORMAL)label_difficulty.setText("Difficulty: Normal");
		else if(difficulty== DIFFICULTY_HARD)label_difficulty.setText("Difficulty: Hard");
		else if(difficulty== DIFFICULTY_VERYHARD)label_difficulty.setText("Difficulty: Very Hard");
		// Moves the seek bar to match when the value came from loadconfig and not from the user.
		seekbar_difficulty.setProgress(difficulty);
	}
	private void writegadget_worms()
	{
		// The rival count is shown as a plain decimal number.
		label_worms.setText("Rivals: "+String.valueOf(rivals));
		seekbar_worms.setProgress(rivals);
	}
	private void writegadget_shuffle()
	{
		// A light background marks on and a dark one marks off; the other toggles use the same
		// pair of colors.
		if(shuffle == true)
		{
			button_shuffle.setBackgroundColor(Color.parseColor("#bbaaaa"));
			button_shuffle.setText("Levels: Shuffled");
		}
		else
		{
			button_shuffle.setBackgroundColor(Color.parseColor("#887777"));
			button_shuffle.setText("Levels: Ordered");
		}
	}
	private void writegadget_msound()
	{
		if(sound == true)
		{
			button_msound.setBackgroundColor(Color.parseColor("#bbaaaa"));
			button_msound.setText("Sound: On");
		}
		else
		{
			button_msound.setBackgroundColor(Color.parseColor("#887777"));
			button_msound.setText("Sound: Off");
		}
	}
	private void writegadget_tdworms()
	{
		if(tdworms == true)
		{
			button_tdworms.setBackgroundColor(Color.parseColor("#bbaaaa"));
			button_tdworms.setText("3D Worms: On");
		}
		else
		{
			button_tdworms.setBackgroundColor(Color.parseColor("#887777"));
			button_tdworms.setText("3D Worms: Off");
		}
	}
	private void writegadget_engraved()
	{
		if(engraved == true)
		{
			button_engraved.setBackgroundColor(Color.parseColor("#bbaaaa"));
			button_engraved.setText("Engraving: On");
		}
		else
		{
			button_engraved.setBackgroundColor(Color.parseColor("#887777"));
			button_engraved.setText("Engraving: Off");
		}
	}
	// Config file: version byte 1, then difficulty, rivals and one byte per flag.
	private void loadconfig()
	{
		// A missing file throws an IOException, which the empty catch absorbs, so the static
		// defaults stay in place.
		try(FileInputStream stream=openFileInput("WormWars.ini"))
		{
			// Any first byte other than 1 skips the rest, so a file of another layout is ignored.
			if(stream.read()==1){
				difficulty=stream.read();
				rivals=stream.read();
				if(stream.read()==1)shuffle=true;
				else shuffle=false;
				if(stream.read()==1)magnified=true;
				else magnified=false;
				if(stream.read()==1)sound=true;
				else sound=false;
				if(stream.read()==1)engraved=true;
				else engraved=false;
				if(stream.read()==1)tdworms=true;
				else tdworms=false;
				stream.close();
				// The option word reaches native code only after a config with version byte 1 has
				// been read.
				jsetoptions();
			}
			else
			{
				stream.close();
			}
		}
		catch(IOException e)
		{
		}
	}
	private void saveconfig()
	{
		try (FileOutputStream stream=openFileOutput("WormWars.ini", MODE_PRIVATE)) {
			// write(int) keeps only the low 8 bits, so difficulty and rivals are stored modulo
			// 256. The fields are written in the same order that loadconfig reads them.
			stream.write(1);
			stream.write(difficulty);
			stream.write(rivals);
			if (shuffle) stream.write(1);
			else stream.write(0);
			if (magnified) stream.write(1);
			else stream.write(0);
			if (sound) stream.write(1);
			else stream.write(0);
			if (engraved) stream.write(1);
			else stream.write(0);
			if (tdworms) stream.write(1);
			else stream.write(0);
			stream.close();
		} catch (IOException e) {
		}
	}
	// Packs the options into one bit field for the native side.
	private void jsetoptions()
	{
		// Difficulty sits in bits 0 to 1, rivals from bit 2, and the flags in bits 4 to 8. For
		// example, difficulty 2 and rivals 1 with sound and engraving on gives 2 + 4 + 64 + 128 =
		// 198.
		int w=0;
		w|=difficulty<<0;
		w|=rivals<<2;
		if(shuffle)w|=1<<4;
		if(magnified)w|=1<<5;
		if(sound)w|=1<<6;
		if(engraved)w|=1<<7;
		if(tdworms)w|=1<<8;
		csetoptions(w);
	}
}
