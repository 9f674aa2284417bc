/*
 * Drives an audio effects screen: an equalizer whose band sliders and preset spinner follow the
 * device's Equalizer, plus bass boost and virtualizer knobs and a music volume slider. One static
 * Equalizer is created lazily by getEqualizer, on the music service player's audio session when
 * there is one, and every part of the screen reads and writes it through that method. onCreate
 * binds views and listeners, obtains the bass boost and virtualizer, then builds the sliders,
 * which in turn build the spinner. Moving a slider or choosing a preset changes the effect, and
 * refreshBandSliders copies band levels back onto the sliders. The on/off state, chosen spinner
 * position, knob strengths and custom preset curves (as Gson JSON keyed by preset name) live in
 * the default shared preferences, while custom preset names are also kept in MusicDatabase.
 */
package com.fenbezo.musicplayer.equalizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;

public class EquaLizerScreen extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Static, so every instance of this screen and any caller of getEqualizer share one Equalizer;
	 * it stays null until getEqualizer first succeeds.
	 */
	private static Equalizer equalizer=null;
	
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Static so the last applied or saved settings outlive the screen; onCreate replaces it with a
	 * fresh Settings object each time.
	 */
	static Equalizer.Settings currentSettings=null;
	public static ArrayList<String> presetKeys;
	public static ArrayList<String> presetNames;
	TextView equalizerLabel;
	TextView bassText;
	TextView virtualizerText;
	ImageView onIndicator;
	ImageView offIndicator;
	ImageView editButton;
	ImageView saveButton;
	ImageView resetButton;
	RelativeLayout bottomBar;
	LinearLayout bandOptions;
	HorizontalScrollView bandScroll;
	TextView volumeText;
	TextView band1Text;
	TextView band2Text;
	TextView band3Text;
	TextView band4Text;
	TextView band5Text;
	boolean equalizerOn;
	RelativeLayout onOffToggle;
	/**
	 * Read from the "CountPrefs" preference only to build the default name offered in the save
	 * dialog.
	 */
	int customPresetCount;
	ImageView bassIcon;
	RelativeLayout bassContainer;
	RelativeLayout virtualizerContainer;
	
	
	/**
	 * The sliders of this instance of the screen.
	 */
	public VerticalSeekBarNew bandSeekBars[]=new VerticalSeekBarNew[10];
	private SeekBar volumeSeekBar=null;
	private AudioManager audioManager=null;
	
	/**
	 * One marker dot per band, shown or hidden from that band's slider position.
	 */
	ImageView bandDots[]=new ImageView[10];
	float[] bandGains=null;
	/**
	 * Assigned in setupPresetSpinner, so it is null until the slider setup has run at least one
	 * loop pass.
	 */
	public Spinner presetSpinner;
	public static int presetOffset=0;
	ArrayAdapter<String > presetAdapter; 
	/**
	 * Band count reported by the Equalizer; more than five selects the scrolling ten-slider
	 * layout.
	 */
	short bandCount;
	float touchX=0,touchY=0;
	
	float volumeScale=1;

	/**
	 * Creates the shared Equalizer on first call with priority 0. Any exception while attaching to
	 * the player's session is swallowed, so the method can return null and later calls will try
	 * again.
	 */
	public static Equalizer getEqualizer() {
		if(equalizer== null){
			// With a player, the equalizer follows that player's audio session; without one it
			// uses session 0, which on Android means the global output mix.
			if(MusicService.mediaPlayer!=null)
			{
				try {
					equalizer=new Equalizer(0,MusicService.mediaPlayer.getAudioSessionId());

				} catch (Exception e) {

				}
			}else{
				equalizer=new Equalizer(0,0);
			}
		}
		return equalizer;
	}
	
	boolean firstRun=true;

	/**
	 * Singleton converter; attach in onCreate must run before bindViews, which converts 250 dp
	 * into pixels for both knobs.
	 */
	com.fenbezo.musicplayer.equalizer.DpConverter dpConverter = com.fenbezo.musicplayer.equalizer.DpConverter.getInstance();
	
	/**
	 * Order matters: the equalizer must exist before the sliders read its bands, and prefs must be
	 * set before bindViews reads the on/off state from them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityTracker.trackActivity(this);
		
		// Gives the converter this activity before any dp-to-pixel conversion is asked for.
		dpConverter.attach(this);
		getEqualizer();
		// Replaces the shared settings with a new, empty Settings object each time the screen is
		// created.
		currentSettings=new Equalizer.Settings();
		
		setContentView(R.layout.equilizerscreen);
        prefs = PreferenceManager.getDefaultSharedPreferences(EquaLizerScreen.this);	
        prefsEditor = prefs.edit();
		
        /*
		 * Initialization and setting up views
		 * */
		
		bindViews();
		// Runs after bindViews because it attaches listeners to the views bound there; a null view
		// would fail here.
		bindClickListeners();
		
		/*
		 * Creates instance of bass boost and virtualizer
		 * */
		
		if(MusicService.getBassBoost()!=null){
			bassBoost=MusicService.getBassBoost();
		}else{
		try {
			// Made on session 0 only when the service has no bass boost; any failure is logged and
			// leaves the field null, which the knob and toggle handlers check.
			bassBoost=new android.media.audiofx.BassBoost(0, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		}
		
		if(MusicService.getVirtualizer()!=null){
			virtualizer=MusicService.getVirtualizer();
		}else{
		try {
			// Same fallback as the bass boost: session 0 when the service has none, null if the
			// platform refuses it.
			virtualizer=new Virtualizer(0, 0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		}
        /*
		 * Set up the band sliders and the spinner showing the different presets
		 * */
        setupBandSliders();
        
      
		// First launch only: the "Value" key is missing, so the "z" default matches, position 1
		// (the first built-in preset) is chosen, and "a" is stored so the branch never runs again.
		if(prefs.getString("Value", "z").equals("z")){
			presetSpinner.setSelection(1);
			prefsEditor.putString("Value", "a");
			prefsEditor.commit();
		}
	}
	
	/**
	 * Clears the shared visibility flag that other parts of the player read.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PlayerState.appVisible=false;
	}
	
	
	/**
	 * Sets the shared visibility flag back while this screen is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PlayerState.appVisible=true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Effects this screen made itself, because the service had none, go with it.
		if (bassBoost!=null && bassBoost!=MusicService.getBassBoost()) bassBoost.release();
		if (virtualizer!=null && virtualizer!=MusicService.getVirtualizer()) virtualizer.release();
	}

	/**
	 * Position 0 is the "Manual" entry, so leaving with hand-set bands first offers to save them;
	 * the activity only closes when a named preset is selected.
	 */
	@Override
	public void onBackPressed() {
		if (presetSpinner.getSelectedItemPosition()==0) {
			showSavePresetDialog();
		}else{
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Applies the stored on/off state, then binds one slider and dot per band from the narrow or
	 * wide layout and wires each slider to its band.
	 */
	private void setupBandSliders() {
		
    	
		// Defaults to on, the same default every other reader of "equilizer_on_off" uses.
		boolean equalizerOn=prefs.getBoolean("equilizer_on_off", true);
	
	if(equalizerOn){
		getEqualizer().setEnabled(true);
	}else{
		getEqualizer().setEnabled(false);
	}
		// Later loops and refreshBandSliders index sliders and dots by this count, so the arrays
		// must hold a slot for every band.
		bandCount=getEqualizer().getNumberOfBands();
		
		System.out.println("Bands = "+getEqualizer().getNumberOfBands());
    	bandScroll = (HorizontalScrollView) findViewById(R.id.eqScroll);
    	bandOptions = (LinearLayout) findViewById(R.id.equilizer_options);

    	// Band levels are in millibels; each slider runs from 0 to max minus min, and progress p
    	// means level min plus p.
    	final short minLevel = getEqualizer().getBandLevelRange()[0];
        final short maxLevel = getEqualizer().getBandLevelRange()[1];
        
        // The narrow layout has five slider ids and the wide one ten, matching the dot id arrays
        // below.
        final int seekBarIds[ ]={R.id.SeekBar01,R.id.SeekBar02,R.id.SeekBar03
        		,R.id.SeekBar04,R.id.SeekBar05};
        final int seekBarIdsWide[ ]={R.id.SeekBars01,R.id.SeekBars02,R.id.SeekBars03
            		,R.id.SeekBars04,R.id.SeekBars05,R.id.SeekBar06,R.id.SeekBar07
            		,R.id.SeekBar08,R.id.SeekBar09,R.id.SeekBar10};

        // Only one layout is visible: the scrolling one when there are more than five bands, the
        // fixed one otherwise.
        if(bandCount>5){
        	bandOptions.setVisibility(View.INVISIBLE);
    	}else{
    		bandScroll.setVisibility(View.GONE);
    	}
        
        
        final int dotids[]={R.id.equilizer_1_dot,R.id.equilizer_2_dot,
        		R.id.equilizer_3_dot,R.id.equilizer_4_dot,
        		R.id.equilizer_5_dot};
        final int wideDotIds[]={R.id.equilizers_1_dot,R.id.equilizers_2_dot,
        		R.id.equilizers_3_dot,R.id.equilizers_4_dot,
        		R.id.equilizers_5_dot,R.id.equilizer_6_dot,
        		R.id.equilizer_7_dot,R.id.equilizer_8_dot,
        		R.id.equilizer_9_dot,R.id.equilizer_10_dot};

        // Narrow layout path; each band i is bound to the i-th id from the five-entry arrays.
        if (bandCount<=5) {
        	for (short i = 0; i < bandCount; i++) {
            	bandDots[i]=(ImageView) findViewById(dotids[i]);
        		bandSeekBars[i]=(VerticalSeekBarNew)findViewById(seekBarIds[i]);
                // Example: a range of -1200 to 1200 gives max 2400, so progress 600 maps to level
                // -600.
                bandSeekBars[i].setMax(maxLevel - minLevel);
                bandSeekBars[i].setProgress(getEqualizer().getBandLevel(i));
                
                // Copied into a final local so each anonymous listener keeps its own band number.
                final int bandIndex=i;
                bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						try {
							// Applies the new level, for example progress 600 with minimum -1200
							// gives level -600.
							getEqualizer().setBandLevel((short)bandIndex, (short) (minLevel + progress));
							for (short i = 0; i < bandCount; i++) {
								// The id search finds the slider's position so the matching dot
								// can be toggled; it sets the same level a second time from a
								// fresh range lookup.
								if (seekBar.getId()==seekBarIds[i]) {
									getEqualizer().setBandLevel(i,(short) (getEqualizer().getBandLevelRange()[0]+progress));
									// The dot is hidden for progress 1490 through 1510 inclusive
									// and shown for any other value.
									if (progress >= 1490 && progress<=1510) {
										bandDots[i].setVisibility(View.GONE);
									}else{
										bandDots[i].setVisibility(View.VISIBLE);
									}
									break;
								}
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
				});
             /*touching a slider switches the spinner to the manual preset*/   
                
                bandSeekBars[i].setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Any touch on a slider moves the spinner to "Manual", so the selection no
						// longer claims a named preset.
						presetSpinner.setSelection(0);
						// Returning false leaves the event unconsumed so the seek bar still
						// handles the drag.
						return false;
					}
				});
                
                
                // Called on every pass of the loop, so the spinner and its lists are rebuilt once
                // per band and the last build is the one kept.
                setupPresetSpinner();
            }
        }else{
        	// Wide layout path for more than five bands, using the ten-entry id arrays.
        	for (short i = 0; i < bandCount; i++) {
            	bandDots[i]=(ImageView) findViewById(wideDotIds[i]);
            	bandSeekBars[i]=(VerticalSeekBarNew)findViewById(seekBarIdsWide[i]);
                bandSeekBars[i].setMax(maxLevel - minLevel);
                bandSeekBars[i].setProgress(getEqualizer().getBandLevel(i));
                
                final int bandIndex=i;
                bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						try {
							// Stops the horizontal scroll view from taking over the touch while a
							// vertical slider is being dragged.
							bandScroll.requestDisallowInterceptTouchEvent(true);
							getEqualizer().setBandLevel((short)bandIndex, (short) (minLevel + progress));
							for (short i = 0; i < bandCount; i++) {
								if (seekBar.getId()==seekBarIdsWide[i]) {
									getEqualizer().setBandLevel(i,(short) (getEqualizer().getBandLevelRange()[0]+progress));
									if (progress >= 1490 && progress<=1510) {
										bandDots[i].setVisibility(View.GONE);
									}else{
										bandDots[i].setVisibility(View.VISIBLE);
									}
									break;
								}
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
				});
             /*touching a slider switches the spinner to the manual preset*/   
                
                bandSeekBars[i].setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						presetSpinner.setSelection(0);
						return false;
					}
				});
                
                
                setupPresetSpinner();
            }
        }
        
    
		
	}
    
    
    
    
	/*Setting up spinner*/	
private void setupPresetSpinner() {

		// New lists each call; the static field is what the save and edit dialogs later read and
		// change.
		presetNames=new ArrayList<String>();
		presetKeys= new ArrayList<String>();
		presetAdapter=new ArrayAdapter<String>(this, R.layout.custom_spinner_item_small, presetNames);
		presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		presetSpinner=(Spinner) findViewById(R.id.spinner);

            	// Spinner order: position 0 is "Manual", built-in preset i sits at position i+1,
            	// and custom names from the database follow. With five built-in presets, positions
            	// 1 to 5 are built-in and 6 is the first custom one.
            	for (short i = 0; i < getEqualizer().getNumberOfPresets(); i++) {
                    if (i==0) {
                        presetNames.add("Manual");
                    }
                    presetNames.add(getEqualizer().getPresetName(i));
                }
        // Custom preset names come from the database in the order it returns them.
        MusicDatabase ss = MusicDatabase.getInstance(this);
        ArrayList<String> preset = ss.getPresets();
        for (int i = 0; i < preset.size(); i++) {
            presetNames.add(preset.get(i));
        }
        presetSpinner.setAdapter(presetAdapter);
        // Restores the last named preset; setting a selection also fires onItemSelected, which
        // applies that preset.
        presetSpinner.setSelection(prefs.getInt("spinner_item", 1));
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				// "Manual" applies nothing and keeps the current band levels.
				if (pos!=0) {
                    // check if selected preset is a built in preset
                    if (pos>0 && pos<=getEqualizer().getNumberOfPresets()) {
                        // if selected preset is built in preset get corresponding preset
                        // and set it as current preset
                        short index = (short) (pos-1);
                        // Skips usePreset when the equalizer already reports this preset as
                        // current.
                        if(getEqualizer().getCurrentPreset()!=index) {
                            try {
                                getEqualizer().usePreset(index);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }

                        }
                        // Re-enables the equalizer after a preset change if the user's stored
                        // state is on but the effect reports disabled.
                        if(prefs.getBoolean("equilizer_on_off", true) && !getEqualizer().getEnabled()){
                            getEqualizer().setEnabled(true);
                        }
                    }else{
                        // obtains persisted settings object of current preset and sets it to equalizer
                        currentSettings =new Gson().fromJson(
                                prefs.getString(presetNames.get(pos), ""),
                                Equalizer.Settings.class);
                        // A custom preset's curve is the Gson JSON saved under its name by the
                        // save dialog.
                        try {
                            getEqualizer().setProperties(currentSettings);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs for every position, including "Manual", so the sliders always match the
                // equalizer afterwards.
                refreshBandSliders();
				// "Manual" is never stored as the remembered item, so restoring the selection
				// always lands on a named preset.
				if(prefsEditor!=null && pos!=0){
					prefsEditor.putInt("spinner_item", pos);
					prefsEditor.commit();
				}
                // The displayed name is stored for every selection, "Manual" included.
                String presetName = presetNames.get(pos);
                prefsEditor.putString("presetname", presetName);
                prefsEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
}

	/**
	 * Binds the top bar and volume views, shows the stored on/off state, and builds the bass and
	 * virtualizer knobs with their listeners.
	 */
	private void bindViews() {    	
		equalizerLabel=(TextView) findViewById(R.id.equilizerText);
		bassText=(TextView) findViewById(R.id.bass_text);
		virtualizerText=(TextView) findViewById(R.id.vertulizer_text);
		onIndicator= (ImageView) findViewById(R.id.equilizer_ON);
		offIndicator=(ImageView) findViewById(R.id.equilizer_OFF);
		editButton=(ImageView) findViewById(R.id.equilizer_edit);
		saveButton=(ImageView) findViewById(R.id.equilizer_save);
		resetButton=(ImageView) findViewById(R.id.equilizer_reset);
		bottomBar=(RelativeLayout) findViewById(R.id.btm);
		volumeText=(TextView) findViewById(R.id.equilizer_volume);
		band1Text=(TextView) findViewById(R.id.SeekBar01_text);
		band2Text=(TextView) findViewById(R.id.SeekBar02_text);
		band3Text=(TextView) findViewById(R.id.SeekBar03_text);
		band4Text=(TextView) findViewById(R.id.SeekBar04_text);
		band5Text=(TextView) findViewById(R.id.SeekBar05_text);
		onOffToggle=(RelativeLayout) findViewById(R.id.equilizer_ON_OFF);
		
		// Without prefs the field keeps its default false and the screen shows off.
		if(prefs!=null){
			equalizerOn=prefs.getBoolean("equilizer_on_off",true);
		}
		
		if (equalizerOn) {
			onIndicator.setVisibility(View.VISIBLE);
			offIndicator.setVisibility(View.GONE);
		}else{
			onIndicator.setVisibility(View.GONE);
			offIndicator.setVisibility(View.VISIBLE);
		}
		
		//get seekbar reference
		try {
			// Everything from here to the knob listeners is in one try block, so a failure in any
			// step logs and skips all later steps, knobs included.
			volumeSeekBar=(SeekBar) findViewById(R.id.equilizer_volume_SeekBar);
        	audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
			volumeSeekBar.setMax(audioManager.getStreamMaxVolume
					(AudioManager.STREAM_MUSIC));
			volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
				// Sets the music stream directly to the slider value, whose range is the stream's
				// 0 to maximum; flag 0 shows no system volume UI.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);	
			}
		});
		
			
							
    	/* bass boost knob */
		bassIcon=(ImageView) findViewById(R.id.bass_rotation);
		bassContainer=(RelativeLayout) findViewById(R.id.b);
        virtualizerContainer=(RelativeLayout) findViewById(R.id.vertualizer_options_rotation);
        
       // Both knobs use the same stator and rotor drawables and a 250 dp square converted to
       // pixels.
       com.fenbezo.musicplayer.equalizer.RotaryKnobView bassKnob=
             new com.fenbezo.musicplayer.equalizer.RotaryKnobView(this, R.drawable.stator, R.drawable.rotoron,
                            R.drawable.rotoron, dpConverter.dpToPx(250), dpConverter.dpToPx(250));
				
	        RelativeLayout.LayoutParams params=new RelativeLayout
	        		.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // Centers the knob inside its container.
	        params.addRule(RelativeLayout.CENTER_IN_PARENT);
	        bassContainer.addView(bassKnob, params);
	        
	       /* virtualizer */
	        
	        com.fenbezo.musicplayer.equalizer.RotaryKnobView virtualizerKnob=
	                new com.fenbezo.musicplayer.equalizer.RotaryKnobView(this, R.drawable.stator, R.drawable.rotoron,
	                               R.drawable.rotoron, dpConverter.dpToPx(250), dpConverter.dpToPx(250));
						
				   RelativeLayout.LayoutParams vparams=new RelativeLayout
			        		.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				   vparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			        virtualizerContainer.addView(virtualizerKnob, vparams);
		
		
		// Only knob value changes act; toggles are ignored.
		bassKnob.setOnKnobChangeListener(new com.fenbezo.musicplayer.equalizer.RotaryKnobView.OnKnobChangeListener() {
			
			@Override
			public void onKnobToggled(boolean on) {				
			}
			
			@Override
			public void onKnobChanged(int size) {
				if (prefs!=null) {
					// The stored on/off state is read on each change, so turning the knob while
					// off keeps the effect disabled but still sets its strength.
					equalizerOn=prefs.getBoolean("equilizer_on_off", true);
					if (bassBoost!=null) {
                        if (equalizerOn) {
                            bassBoost.setEnabled(true);
                        }else{
                            bassBoost.setEnabled(false);
                        }
						try {
							// Knob value times ten gives the strength, so a value of 50 sets
							// strength 500.
							bassBoost.setStrength((short) (size*10));
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
						// The same scaled strength is stored under "bbstrength".
						prefsEditor.putInt("bbstrength", size*10);	
					prefsEditor.commit();
					}
				}
				
			}
		});
        
                    
		// Mirrors the bass knob: the virtualizer follows the on/off state and gets the value times
		// ten, stored under "vstrength".
		virtualizerKnob.setOnKnobChangeListener(new com.fenbezo.musicplayer.equalizer.RotaryKnobView.OnKnobChangeListener() {
			
			@Override
			public void onKnobToggled(boolean on) {
			}
			
			@Override
			public void onKnobChanged(int size) {
				if (prefs!=null) {
					equalizerOn=prefs.getBoolean("equilizer_on_off", true);
					if (virtualizer!=null) {
                        if (equalizerOn) {
                            virtualizer.setEnabled(true);
                        }else{
                            virtualizer.setEnabled(false);
                        }
						try {
							virtualizer.setStrength((short) (size*10));
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
						prefsEditor.putInt("vstrength", size*10);
						prefsEditor.commit();
					}
				}
			}
		});

        }catch (Exception e) {
			// Logs and leaves any views not yet set up as they are.
			e.printStackTrace();
		}
	
	}
	
/*Binding viwes to the functions*/	
private void bindClickListeners() {
    	
    	// All four views share this activity's onClick, which switches on the view id.
    	onOffToggle.setOnClickListener(this);
    	saveButton.setOnClickListener(this);
    	editButton.setOnClickListener(this);
    	resetButton.setOnClickListener(this);
	}

	/**
	 * Routes the toggle, edit, reset and save views; any other id does nothing.
	 */
	@Override
	public void onClick(View v) {
    	/*Click handler for views*/
		switch (v.getId()) {
		case R.id.equilizer_ON_OFF:
			if (prefs!=null) {
				// Flips the stored state: on turns the equalizer, bass boost and virtualizer off
				// and shows the off indicator, and off does the reverse, then the new state is
				// saved.
				equalizerOn=prefs.getBoolean("equilizer_on_off",true);
				if (equalizerOn) {
					getEqualizer().setEnabled(false);
					onIndicator.setVisibility(View.GONE);
					offIndicator.setVisibility(View.VISIBLE);
					// Either effect is null on a device that could not create it.
					if (bassBoost!=null) bassBoost.setEnabled(false);
					if (virtualizer!=null) virtualizer.setEnabled(false);
					prefsEditor.putBoolean("equilizer_on_off", false);
					prefsEditor.commit();
				}else{
					getEqualizer().setEnabled(true);
					onIndicator.setVisibility(View.VISIBLE);
					offIndicator.setVisibility(View.GONE);
					if (bassBoost!=null) bassBoost.setEnabled(true);
					if (virtualizer!=null) virtualizer.setEnabled(true);
					prefsEditor.putBoolean("equilizer_on_off", true);
					prefsEditor.commit();
				}
			}
			break;

		// Opens the list for deleting custom presets.
		case R.id.equilizer_edit:
			showEditPresetDialog(this);
			break;
			
		// Clears bands and bass strength back to zero.
		case R.id.equilizer_reset:
			resetEqualizer();
			break;

			case R.id.equilizer_save:
				showSavePresetDialog();
			break;
		default:
			break;
		}	
	}
    
  
    
    /**
     * Selects "Manual" first so the zeroed bands aren't described as a named preset, then zeroes
     * each band and the bass strength and redraws the sliders; the virtualizer is left as it is.
     */
    public void resetEqualizer() {
		presetSpinner.setSelection(0);
			
				// Uses the static field directly, so nothing changes if the equalizer was never
				// created.
				if (equalizer!=null) {
					for (int i = 0; i < bandCount; i++) {
						equalizer.setBandLevel((short)i,(short)0);
					}
				}
		
			if(bassBoost !=null){
				bassBoost.setStrength((short) (0));
			}
			
		refreshBandSliders();
	}
    
    
    
    /**
     * Maps each band level back to slider progress, the inverse of the slider listener: level -600
     * with lower bound -1200 gives progress 600.
     */
    void refreshBandSliders(){
        short numberOfBands = getEqualizer().getNumberOfBands();
        final short lowerEqualizerBandLevel = getEqualizer().getBandLevelRange()[0];

        for (short i = 0; i < numberOfBands; i++) {
            bandSeekBars[i].setProgress(getEqualizer().getBandLevel(i)-lowerEqualizerBandLevel);
        }
    }

    int lastSpinnerPosition=0;
	
	/**
	 * Either the service's shared instance or one made on session 0 by onCreate; null if creation
	 * failed.
	 */
	BassBoost bassBoost=null;
	Virtualizer virtualizer=null;
	
	
	/* all dialog box functions */

	void showSavePresetDialog(){
        // Offers a name for the current curve and saves it as a custom preset, or restores the
        // remembered selection on cancel.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);


        // The default name is "Custom" while the counter is 0, else "Custom" plus the counter, for
        // example "Custom1".
        customPresetCount=prefs.getInt("CountPrefs", 0);

        if(customPresetCount>0){
        	input.setText("Custom"+customPresetCount);    
        }else{
        	input.setText("Custom");
        }
        
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);
		alert.setTitle(getResources().getString(R.string.save_preset))
				.setMessage(getResources().getString(R.string.save_cur_preset_as))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
			
			/*pop up to save custom preset set */	
			@Override
			public void onClick(DialogInterface dialog, int which) {
                String editTextValue = input.getText().toString();
                // "Manual" and the built-in presets keep their names: a curve saved under one of
                // them would only select that entry.
                int namedPosition = presetNames.indexOf(editTextValue);
                // Indexes 0 to the built-in count are "Manual" and the built-ins, so only an
                // unused name or an existing custom name passes; empty or reserved names get the
                // toast.
                if (editTextValue.length()>0 && (namedPosition < 0 || namedPosition > getEqualizer().getNumberOfPresets())) {

                // An existing custom name is overwritten in place and bumps the counter. Trace:
                // the first save stores count 1, the next default "Custom1" is new and leaves it
                // at 1, and saving "Custom1" again finds it and raises it to 2.
                if(presetNames.contains(editTextValue)){
                	presetNames.set(presetNames.indexOf(editTextValue), editTextValue);

                    int cp=prefs.getInt("CountPrefs", 0);
    				prefsEditor.putInt("CountPrefs", cp+1);
    				prefsEditor.commit();
                }else{
                	presetNames.add(editTextValue);
                    MusicDatabase ss = MusicDatabase.getInstance(EquaLizerScreen.this);
                    ss.addPreset(editTextValue);
                }

                // The list size is stored under "size"; new names also go to the database so
                // setupPresetSpinner lists them next time.
                prefsEditor.putInt("size",presetNames.size());
				prefsEditor.commit();
                // The live equalizer settings become the preset's curve, stored as JSON under its
                // name.
                currentSettings=getEqualizer().getProperties();
                String settings=new Gson().toJson(currentSettings);
                prefsEditor.putString(editTextValue, settings);
                prefsEditor.commit();
                // Selecting the saved entry fires onItemSelected, which reapplies the just-saved
                // JSON and remembers the position.
                presetSpinner.setSelection(presetNames.indexOf(editTextValue));

                // Raises the counter from 0 to 1 after the first save, so the next default name
                // carries a number.
                int cp=prefs.getInt("CountPrefs", 0);
                if(cp==0){
                    prefsEditor.putInt("CountPrefs", cp+1);
                    prefsEditor.commit();
                }

                }else{
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.please_enter_preset_name), Toast.LENGTH_SHORT).show();
                }
			}
		}).setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	// Cancel goes back to the last remembered named preset, default position
                    	// 1.
                    	presetSpinner.setSelection(prefs.getInt("spinner_item", 1));
                        dialog.cancel();
                    }
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
    
    int pendingDeleteIndex;
	/**
	 * Lists every preset name; Manual and built-in entries are refused, and a custom entry can be
	 * deleted after a confirmation.
	 */
	void showEditPresetDialog(final Context context) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
		View customView = ((Activity) context).getLayoutInflater().inflate(R.layout.edit_preset, null);
		dialogBuilder.setTitle(getResources().getString(R.string.edit_preset));
		dialogBuilder.setView(customView);
		ListView list = (ListView) customView.findViewById(R.id.lv);
		// The list is backed by the same static name list as the spinner, so removing from it
		// affects both.
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,presetNames));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				pendingDeleteIndex=position;

					// Positions 0 to the built-in count are "Manual" and the built-ins; only later
					// positions can be deleted.
					if(position<getEqualizer().getNumberOfPresets()+1 ){
					
					Toast.makeText(getApplicationContext(),
							presetNames.get(position)+" "+getResources().getString(R.string.can_not_be_delete),
							Toast.LENGTH_SHORT).show();
				
					
				} else{
					
					
					AlertDialog.Builder alert = new AlertDialog.Builder(
														EquaLizerScreen.this);

													// The negative button carries the delete action and
													// the positive button only closes the dialog.
													alert.setTitle(getResources().getString(R.string.delete)+" ?")
														.setMessage(""+presetNames.get(position))
														.setCancelable(true)
														.setNegativeButton(getResources()
																.getString(R.string.delete),
																		new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(DialogInterface dialog, int which) {
																			
																			MusicDatabase ss = MusicDatabase.getInstance(EquaLizerScreen.this);
							
																// Preferences and the list change only if the
																// database reports the name removed.
																if (ss.removePreset(presetNames.get(position))){
																	
																	Toast.makeText(getApplicationContext(),
																			presetNames.get(pendingDeleteIndex)+getResources().getString(R.string.preset_deleted_successfully),
																			Toast.LENGTH_SHORT).show();
										
																	// A deleted preset is also removed from the
																	// preferences and from the shared list, and both
																	// adapters over it are told so the spinner and
																	// this list update.
																	prefsEditor.remove(presetNames.get(position));
																	// Keeps the remembered position pointing at the same
																	// entry: deleting it falls back to 1, and a later
																	// entry moves down by one, so remembered 7 becomes 6
																	// when 6 is deleted.
																	int selected = prefs.getInt("spinner_item", 1);
																	if (selected >= position) {
																		prefsEditor.putInt("spinner_item", selected == position ? 1 : selected - 1);
																	}
																	prefsEditor.commit();
																	// Removed after the preference key, which was read
																	// by name from this same position.
																	presetNames.remove(pendingDeleteIndex);
																	presetAdapter.notifyDataSetChanged();
																	((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
																	
																}else {
																	Toast.makeText(getApplicationContext(),
																			getResources().getString(R.string.not_deleted),
																			Toast.LENGTH_SHORT).show();
																}
														}
														})
														.setPositiveButton(
																getResources().getString(R.string.cancel),
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {

																	}
																});
													AlertDialog alertDialog = alert.create();
													alertDialog.show();
						
				}
			
			}
		});
		// Shows the list dialog; the confirmation dialogs are opened from its item clicks.
		dialogBuilder.create().show();
	}
}
