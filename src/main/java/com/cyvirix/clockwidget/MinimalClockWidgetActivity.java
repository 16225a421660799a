/*
 * Hosts the settings screen for an analog clock widget. Every color, size, text position,
 * resolution, launch target and background image setting is loaded from the "MinimalClock"
 * preferences into fields. Spinners and seek bars edit those fields, and after each edit a preview
 * bitmap is redrawn through MinimalClockWidgetRenderer. The colors and sizes spinners only choose
 * which field the shared seek bars edit; the seek bar listeners write the value back and trigger
 * the redraw. A handler also redraws the preview every ten seconds between onStart and onStop, and
 * nothing is persisted until the Save menu item writes all fields back.
 */
package com.cyvirix.clockwidget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvirix.minimalclock2.ActivityHolder;
import com.cyvirix.minimalclock2.ActivityPickerDialog;
import com.cyvirix.minimalclock2.MinimalClockWidgetApplication;
import com.cyvirix.minimalclock2.MinimalClockWidgetRenderer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Listens to its own spinners for item selection, to its buttons for clicks and to the activity
 * picker dialog for the picked name. Each handler tells its sources apart by the view tags set in
 * onCreate, not by view IDs.
 */
public class MinimalClockWidgetActivity extends Activity
  implements AdapterView.OnItemSelectedListener, View.OnClickListener,
  ActivityPickerDialog.ActivityPickerCallback
{
  private static final String TAG = "com.cyvirix.clockwidget.MinimalClockWidgetActivity";

  // re-use this
  private Handler handler = new Handler();

  // for getting dimensions
  private long maxBytes;

  private AdView adView;

  // views
  private Spinner colors;
  private Spinner sizes;
  private Spinner positions;
  private Spinner resolutions;

  /**
   * Shows the value being edited while a seek bar is touched: a hex ARGB string for colors, a
   * percentage for lengths and a plain number for widths.
   */
  private TextView textView;
  private ImageView imageView;

  // activity
  private EditText activity;
  private Button pick;
  private Button clear;

  // background
  private EditText bg;
  private Button pickBg;
  private Button clearBg;
  /**
   * String form of the chosen background document URI, or null when none is chosen. It is passed
   * to every preview render and saved as BackgroundURI, while bg only shows its last path segment.
   */
  private String bgURI;

  // display options
  private SeekBar alpha;
  private SeekBar red;
  private SeekBar green;
  private SeekBar blue;

  private SeekBar length;
  private SeekBar width;

  /**
   * One listener instance serves all four color seek bars and another serves both size seek bars;
   * each reads the bar's tag to know which component or dimension moved.
   */
  private ColorChangeListener colorChangeListener;
  private SizeChangeListener sizeChangeListener;

  // local settings
  private SharedPreferences sharedPreferences;

  // settings
  private int background;
  /**
   * Each color field holds a packed ARGB int as built by Color.argb, edited one 0-255 component at
   * a time through the alpha, red, green and blue bars.
   */
  private int hours;
  private int minutes;
  private int hourMarks;
  private int minuteMarks;
  private int center;
  private int text;
  private int outline;

  /**
   * Lengths come from the length bar, whose maximum is 100, and are displayed as percentages;
   * widths come from the width bar, whose maximum is 10. The center and the outline have only a
   * width.
   */
  private int hoursLength;
  private int hoursWidth;
  private int minutesLength;
  private int minutesWidth;
  private int hourMarksLength;
  private int hourMarksWidth;
  private int minuteMarksLength;
  private int minuteMarksWidth;
  private int centerWidth;
  private int outlineWidth;

  /**
   * Holds the positions spinner index as is; the renderer receives the index, not a label. The
   * default is 2.
   */
  private int textPosition;

  /**
   * Likewise holds the resolutions spinner index, default 1, which is passed straight to the
   * renderer.
   */
  private int resolution;

  /**
   * A single instance, so that onStop can remove exactly the callback that onStart and the
   * runnable itself posted.
   */
  private UpdateRunnable updateRunnable = new UpdateRunnable();

  /**
   * Order matters here: views and listeners are wired first, then fields are loaded from
   * preferences, and only then are seek bars and spinners positioned. As a result, the listeners
   * fired by those setProgress and setSelection calls already see the loaded values.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    Log.d( TAG, "onCreate" );

    super.onCreate( savedInstanceState );

    setContentView( R.layout.activity );

    // for getting dimensions
    Display display = getWindowManager().getDefaultDisplay();

    // Byte budget handed to the renderer: one and a half times a screen-sized bitmap at 4 bytes
    // per pixel. For a 1080 by 1920 display that is 1080 * 1920 * 4 = 8294400 bytes, times 1.5 =
    // 12441600.
    maxBytes = ( long )( display.getWidth() * display.getHeight() * 4 * 1.5f );

    // views
    textView = ( TextView )findViewById( R.id.text );
    imageView = ( ImageView )findViewById( R.id.image );
    
    // onItemSelected compares against these tags; a spinner without a matching tag is ignored
    // there.
    colors = ( Spinner )findViewById( R.id.colors );
    colors.setTag( "colors" );
    colors.setOnItemSelectedListener( this );

    sizes = ( Spinner )findViewById( R.id.sizes );
    sizes.setTag( "sizes" );
    sizes.setOnItemSelectedListener( this );

    positions = ( Spinner )findViewById( R.id.positions );
    positions.setTag( "positions" );
    positions.setOnItemSelectedListener( this );
    
    resolutions = ( Spinner )findViewById( R.id.resolutions );
    resolutions.setTag( "resolutions" );
    resolutions.setOnItemSelectedListener( this );

    // listeners
    colorChangeListener = new ColorChangeListener();

    // The maximum of 255 matches the 0-255 range of one ARGB component, so a bar's progress can be
    // stored into a color unchanged.
    alpha = ( SeekBar )findViewById( R.id.alpha );
    alpha.setTag( "a" );
    alpha.setMax( 255 );
    alpha.setOnSeekBarChangeListener( colorChangeListener );

    red = ( SeekBar )findViewById( R.id.red );
    red.setTag( "r" );
    red.setMax( 255 );
    red.setOnSeekBarChangeListener( colorChangeListener );

    green = ( SeekBar )findViewById( R.id.green );
    green.setTag( "g" );
    green.setMax( 255 );
    green.setOnSeekBarChangeListener( colorChangeListener );

    blue = ( SeekBar )findViewById( R.id.blue );
    blue.setTag( "b" );
    blue.setMax( 255 );
    blue.setOnSeekBarChangeListener( colorChangeListener );

    // listeners
    sizeChangeListener = new SizeChangeListener();

    // SizeChangeListener checks the tags "l" and "t"; the length bar spans 0-100 and the width bar
    // spans 0-10.
    length = ( SeekBar )findViewById( R.id.length );
    length.setTag( "l" );
    length.setMax( 100 );
    length.setOnSeekBarChangeListener( sizeChangeListener );

    width = ( SeekBar )findViewById( R.id.width );
    width.setTag( "t" );
    width.setMax( 10 );
    width.setOnSeekBarChangeListener( sizeChangeListener );
    
    // activity
    activity = ( EditText )findViewById( R.id.activity );
    
    // The four buttons share onClick, which branches on these tag strings.
    pick = ( Button )findViewById( R.id.pick_activity );
    pick.setTag( "pick" );
    pick.setOnClickListener( this );
    
    clear = ( Button )findViewById( R.id.clear_activity );
    clear.setTag( "clear" );
    clear.setOnClickListener( this );
    
    // bg
    bg = ( EditText )findViewById( R.id.background );
    
    pickBg = ( Button )findViewById( R.id.pick_background_image );
    pickBg.setTag( "pick_bg" );
    pickBg.setOnClickListener( this );
    
    clearBg = ( Button )findViewById( R.id.clear_background_image );
    clearBg.setTag( "clear_bg" );
    clearBg.setOnClickListener( this );

    // get local settings
    sharedPreferences = getSharedPreferences( "MinimalClock", MODE_PRIVATE );

    // Each key falls back to a default when absent, as on first launch. The same defaults are
    // repeated in the Reset branch of onOptionsItemSelected, so a change to one belongs in both.
    background = sharedPreferences.getInt( "Background",
      Color.argb( 128, 0, 0, 0 ) );
    hours = sharedPreferences.getInt( "Hours",
      Color.argb( 255, 248, 248, 248 ) );
    minutes = sharedPreferences.getInt( "Minutes",
      Color.argb( 255, 248, 248, 248 ) );
    hourMarks = sharedPreferences.getInt( "HourMarks",
      Color.argb( 255, 248, 248, 248 ) );
    minuteMarks = sharedPreferences.getInt( "MinuteMarks",
      Color.argb( 255, 128, 128, 128 ) );
    center = sharedPreferences.getInt( "Center",
      Color.argb( 255, 248, 248, 248 ) );
    text = sharedPreferences.getInt( "Text",
      Color.argb( 255, 128, 128, 128 ) );
    outline = sharedPreferences.getInt( "Outline",
      Color.argb( 255, 248, 248, 248 ) );
    hoursLength = sharedPreferences.getInt( "HoursLength", 50 );
    hoursWidth = sharedPreferences.getInt( "HoursWidth", 3 );
    minutesLength = sharedPreferences.getInt( "MinutesLength", 75 );
    minutesWidth = sharedPreferences.getInt( "MinutesWidth", 2 );
    hourMarksLength = sharedPreferences.getInt( "HourMarksLength", 16 );
    hourMarksWidth = sharedPreferences.getInt( "HourMarksWidth", 1 );
    minuteMarksLength = sharedPreferences.getInt( "MinuteMarksLength", 8 );
    minuteMarksWidth = sharedPreferences.getInt( "MinuteMarksWidth", 1 );
    centerWidth = sharedPreferences.getInt( "CenterWidth", 4 );
    outlineWidth = sharedPreferences.getInt( "OutlineWidth", 1 );

    textPosition = sharedPreferences.getInt( "TextPosition", 2 );
    resolution = sharedPreferences.getInt( "Resolution", 1 );
    // activity
    activity.setText( sharedPreferences.getString( "Activity", "com.cyvirix.minimalclock2" ) );
    // Only the last path segment is shown to the user: for a path ending in "/photos/cat.jpg" the
    // field shows "cat.jpg". The full string stays in bgURI.
    bgURI = sharedPreferences.getString( "BackgroundURI", null );
    if ( bgURI != null )
    {
      Uri uri = Uri.parse( bgURI );
      String strings[] = uri.getPath().split("/");
      bg.setText( strings[ strings.length - 1 ] );
    }

    // The color bars start on the background color and the size bars on the hour hand, which are
    // the first entries of the colors and sizes switches. The listeners fired by these calls read
    // the spinners' current positions to decide which field receives each value.
    alpha.setProgress( Color.alpha( background ) );
    red.setProgress( Color.red( background ) );
    green.setProgress( Color.green( background ) );
    blue.setProgress( Color.blue( background ) );

    length.setProgress( hoursLength );
    width.setProgress( hoursWidth );

    // Positions the spinners on the loaded indices, which onItemSelected stores back unchanged.
    positions.setSelection( textPosition );
    resolutions.setSelection( resolution );

    try
    {
      // banner ads

      // AdView
      adView = ( AdView )findViewById( R.id.ad );

      // A failure anywhere in finding the view or building and loading the ad request is only
      // logged, so the settings screen still works without the banner.
      AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice( "B3EEABB8EE11C2BE770B684D95219ECB" )
        .addTestDevice( "FF80F6DE1601DBDDD687EDE2ED3CAE2D" )
        .build();
      adView.loadAd( adRequest );
    }
    catch ( Exception e )
    {
      Log.w( TAG, "error loading banner ad: " + e.getMessage() );
    }
  }

  @Override
  protected void onStart()
  {
    Log.d( TAG, "onStart" );

    super.onStart();

    // The first preview refresh is scheduled ten seconds out; UpdateRunnable then reposts itself,
    // so the loop runs until onStop removes it.
    handler.postDelayed( updateRunnable, 10 * 1000 );

    // send analytics
    MinimalClockWidgetApplication application =
      ( MinimalClockWidgetApplication )getApplication();
    // Reports a screen view named after this class to the application's app tracker on each start.
    Tracker tracker = application.getTracker(
      MinimalClockWidgetApplication.TrackerName.APP_TRACKER );
    tracker.setScreenName( getClass().getName() );
    tracker.send( new HitBuilders.AppViewBuilder().build() );
  }
  
  @Override
  protected void onStop()
  {
    Log.d( TAG, "onStop" );

    super.onStop();

    // Stops the ten-second refresh loop while the activity is not visible; without this the
    // handler would keep redrawing a hidden preview.
    handler.removeCallbacks( updateRunnable );
  }

  @Override
  public void onClick( View view )
  {
    Log.d( TAG, "onClick" );

    // These are separate ifs rather than else-ifs, but the four tags are distinct, so at most one
    // branch runs per click.
    if ( "pick".equals( view.getTag() ) )
    {
      // Building the app list queries the package manager for every launcher entry, so the work
      // runs in an AsyncTask. The chosen name arrives later through onActivityPicked.
      new ActivityPickerTask().execute();
    }
    if ( "clear".equals( view.getTag() ) )
    {
      // Clearing leaves an empty field, which Save stores as an empty string rather than restoring
      // the default.
      activity.setText( "" );
    }
    if ( "pick_bg".equals( view.getTag() ) )
    {
      // Opens the system document picker for any image type. ACTION_OPEN_DOCUMENT returns a URI on
      // which onActivityResult can take a persistable read grant.
      Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );

      intent.setType( "image/*" );

      // result is handled in onActivityResult with request code 42
      startActivityForResult( intent, 42 );
    }
    if ( "clear_bg".equals( view.getTag() ) )
    {
      // Only the in-memory value is cleared; the saved background stays until Save stores the null
      // bgURI.
      bg.setText( "" );
      bgURI = null;
    }
  }

  /**
   * Callback from ActivityPickerDialog. It only fills the text field; the name is persisted only
   * on Save.
   */
  @Override
  public void onActivityPicked( String activityName )
  {
    Log.d( TAG, "onActivityPicked" );

    activity.setText( activityName );
  }
  
  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    // Other request codes and cancelled picks are ignored, and a null intent or null data URI also
    // leaves the current background untouched.
    if ( requestCode == 42 && resultCode == RESULT_OK )
    {
      if( data != null )
      {
        Uri uri = data.getData();

        if ( uri != null )
        {
          // The full, undecoded URI string is kept, because both the renderer and the saved
          // preference take this string.
          bgURI = data.getDataString();

          Log.d( TAG, "" + bgURI );

          // The display name is the last "/" segment of the URL-decoded string, so an encoded
          // separator also splits. For a string ending in "%2Fcat.jpg" the field shows "cat.jpg".
          String strings[] = URLDecoder.decode( bgURI ).split("/");
          bg.setText( strings[ strings.length - 1 ] );
  
          // update image
          runOnUiThread( new Runnable()
            {
              @Override
              public void run()
              {
                imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
                  MinimalClockWidgetActivity.this, maxBytes,
                  background, hours, minutes,
                  hourMarks, minuteMarks, center, text,
                  outline, hoursLength, hoursWidth,
                  minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
                  minuteMarksLength, minuteMarksWidth, centerWidth,
                  outlineWidth, textPosition, resolution, bgURI ) );
              }
            } );

          // Keeps read access to the document after the app restarts, so the BackgroundURI saved
          // on Save can still be opened later.
          getContentResolver().takePersistableUriPermission( data.getData(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    Log.d( TAG, "onCreateOptionsMenu" );

    // The inflated items are handled by ID in onOptionsItemSelected.
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate( R.menu.activity, menu );

    return true;
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    Log.d( TAG, "onOptionsItemSelected" );

    SharedPreferences.Editor editor;

    switch ( item.getItemId() )
    {
      // Save writes every field under the same keys onCreate reads, then closes the screen.
      case R.id.save:

        // save
        editor = sharedPreferences.edit();

        editor.putInt( "Background", background );
        editor.putInt( "Hours", hours );
        editor.putInt( "Minutes", minutes );
        editor.putInt( "HourMarks", hourMarks );
        editor.putInt( "MinuteMarks", minuteMarks );
        editor.putInt( "Center", center );
        editor.putInt( "Text", text );
        editor.putInt( "Outline", outline );
        editor.putInt( "HoursLength", hoursLength );
        editor.putInt( "HoursWidth", hoursWidth );
        editor.putInt( "MinutesLength", minutesLength );
        editor.putInt( "MinutesWidth", minutesWidth );
        editor.putInt( "HourMarksLength", hourMarksLength );
        editor.putInt( "HourMarksWidth", hourMarksWidth );
        editor.putInt( "MinuteMarksLength", minuteMarksLength );
        editor.putInt( "MinuteMarksWidth", minuteMarksWidth );
        editor.putInt( "CenterWidth", centerWidth );
        editor.putInt( "OutlineWidth", outlineWidth );

        editor.putInt( "TextPosition", textPosition );
        editor.putInt( "Resolution", resolution );
        // activity
        String activityName = activity.getText().toString();
        // getText().toString() does not return null, so the else branch handles only an empty
        // field, storing "" rather than the default package name.
        if ( activityName != null && !activityName.isEmpty() )
        {
          editor.putString( "Activity", activityName );
        }
        else
        {
          // allow empty
          editor.putString( "Activity", "" );
        }
        // bg
        editor.putString( "BackgroundURI", bgURI );

        // commit writes synchronously, so the values are stored before finish closes the activity.
        // Passing a null bgURI to putString removes the key, so the next onCreate falls back to
        // its null default.
        editor.commit();

        // toast saved message
        Toast.makeText( this, R.string.activity_toast_saved, Toast.LENGTH_SHORT )
          .show();

        finish();

        break;
      // Opens the store listing for this package through the market scheme. When no app handles
      // that scheme, ActivityNotFoundException triggers the web page fallback.
      case R.id.rate:
        String packageName = getPackageName();

        try
        {
          startActivity( new Intent( Intent.ACTION_VIEW,
            Uri.parse( "market://details?id=" + packageName ) ) );
        }
        catch ( ActivityNotFoundException anfe )
        {
          startActivity( new Intent( Intent.ACTION_VIEW,
            Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName ) ) );
        }

        break;
      // Reset restores the onCreate defaults in memory only; nothing is written until Save.
      case R.id.reset:

        // set default settings
        background = Color.argb( 128, 0, 0, 0 );
        hours = Color.argb( 255, 248, 248, 248 );
        minutes = Color.argb( 255, 248, 248, 248 );
        hourMarks = Color.argb( 255, 248, 248, 248 );
        minuteMarks = Color.argb( 255, 128, 128, 128 );
        center = Color.argb( 255, 248, 248, 248 );
        text = Color.argb( 255, 128, 128, 128 );
        outline = Color.argb( 255, 248, 248, 248 );
        hoursLength = 50;
        hoursWidth = 3;
        minutesLength = 75;
        minutesWidth = 2;
        hourMarksLength = 16;
        hourMarksWidth = 1;
        minuteMarksLength = 8;
        minuteMarksWidth = 1;
        centerWidth = 4;
        outlineWidth = 1;
        textPosition = 2;
        resolution = 1;
        activity.setText( "com.cyvirix.minimalclock2" );
        bg.setText( "" );
        bgURI = null;

        // update views
        setSeekBarProgressForColor( colors.getSelectedItemPosition() );
        // Reloads the seek bars for whichever entries the colors and sizes spinners currently
        // show, so the bars display the reset values. Their listeners receive the same values
        // back.
        setSeekBarProgressForSize( sizes.getSelectedItemPosition() );
        positions.setSelection( textPosition );
        resolutions.setSelection( resolution );

        // toast reset message
        Toast.makeText( this, R.string.activity_toast_reset, Toast.LENGTH_SHORT )
          .show();

        // Redraws once everything is reset, after the positions and resolutions spinners have been
        // reselected.
        runOnUiThread( new Runnable()
          {
            @Override
            public void run()
            {
              imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
                MinimalClockWidgetActivity.this, maxBytes,
                background, hours, minutes,
                hourMarks, minuteMarks, center, text,
                outline, hoursLength, hoursWidth,
                minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
                minuteMarksLength, minuteMarksWidth, centerWidth,
                outlineWidth, textPosition, resolution, bgURI ) );
            }
          } );

        break;
      // Cancel closes without writing, so all edits made since the screen opened are dropped.
      case R.id.cancel:

        finish();

        break;
      default:
        break;
    }

    // Returns true even for unhandled IDs, so every menu event is consumed here.
    return true;
  }
  
  /**
   * Each setProgress call that moves a bar reaches ColorChangeListener, which rebuilds the
   * selected color with that component. Since the value came from that same color, the field ends
   * unchanged and the preview is redrawn.
   */
  private void setSeekBarProgressForColorComponents( int color )
  {
    Log.d( TAG, "setSeekBarProgressForColorComponents" );

    alpha.setProgress( Color.alpha( color ) );
    red.setProgress( Color.red( color ) );
    green.setProgress( Color.green( color ) );
    blue.setProgress( Color.blue( color ) );
  }

  /**
   * Positions follow the colors order: 0 background, 1 hours, 2 minutes, 3 hour marks, 4 minute
   * marks, 5 center, 6 text, 7 outline. ColorChangeListener uses the same order, so both switches
   * must change together; any other position leaves the bars as they are.
   */
  private void setSeekBarProgressForColor( int position )
  {
    // no Log
    switch ( position )
    {
      case 0:
        setSeekBarProgressForColorComponents( background );
        break;
      case 1:
        setSeekBarProgressForColorComponents( hours );
        break;
      case 2:
        setSeekBarProgressForColorComponents( minutes );
        break;
      case 3:
        setSeekBarProgressForColorComponents( hourMarks );
        break;
      case 4:
        setSeekBarProgressForColorComponents( minuteMarks );
        break;
      case 5:
        setSeekBarProgressForColorComponents( center );
        break;
      case 6:
        setSeekBarProgressForColorComponents( text );
        break;
      case 7:
        setSeekBarProgressForColorComponents( outline );
        break;
      default:
        break;
    }
  }

  /**
   * Positions follow the sizes order: 0 hours, 1 minutes, 2 hour marks, 3 minute marks, 4 center,
   * 5 outline. This matches the switch in SizeChangeListener.
   */
  private void setSeekBarProgressForSize( int position )
  {
    // no Log
    switch ( position )
    {
      case 0:
        length.setEnabled( true );
        length.setProgress( hoursLength );
        width.setProgress( hoursWidth );
        break;
      case 1:
        length.setEnabled( true );
        length.setProgress( minutesLength );
        width.setProgress( minutesWidth );
        break;
      case 2:
        length.setEnabled( true );
        length.setProgress( hourMarksLength );
        width.setProgress( hourMarksWidth );
        break;
      case 3:
        length.setEnabled( true );
        length.setProgress( minuteMarksLength );
        width.setProgress( minuteMarksWidth );
        break;
      case 4:
        // The center and the outline have no length, so the length bar is disabled and zeroed.
        // SizeChangeListener ignores "l" for positions 4 and 5, so this zero is stored nowhere.
        length.setEnabled( false );
        length.setProgress( 0 );
        width.setProgress( centerWidth );
        break;
      case 5:
        length.setEnabled( false );
        length.setProgress( 0 );
        width.setProgress( outlineWidth );
        break;
      default:
        break;
    }
  }

  /**
   * Selecting a colors or sizes entry only reloads the seek bars for that field. A positions or
   * resolutions entry stores the index and redraws the preview right away.
   */
  @Override
  public void onItemSelected( AdapterView< ? > spinner, View view, int position, long id )
  {
    Log.d( TAG, "onItemSelected" );

    if ( "colors".equals( spinner.getTag() ) )
    {
      setSeekBarProgressForColor( position );
    }
    if ( "sizes".equals( spinner.getTag() ) )
    {
      setSeekBarProgressForSize( position );
    }
    if ( "positions".equals( spinner.getTag() ) )
    {
      textPosition = position;
      
      runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
              MinimalClockWidgetActivity.this, maxBytes,
              background, hours, minutes,
              hourMarks, minuteMarks, center, text,
              outline, hoursLength, hoursWidth,
              minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
              minuteMarksLength, minuteMarksWidth, centerWidth,
              outlineWidth, textPosition, resolution, bgURI ) );
          }
        } );
    }
    if ( "resolutions".equals( spinner.getTag() ) )
    {
      resolution = position;
      
      runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
              MinimalClockWidgetActivity.this, maxBytes,
              background, hours, minutes,
              hourMarks, minuteMarks, center, text,
              outline, hoursLength, hoursWidth,
              minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
              minuteMarksLength, minuteMarksWidth, centerWidth,
              outlineWidth, textPosition, resolution, bgURI ) );
          }
        } );
    }
  }

  /**
   * Only logs; every setting keeps its last value.
   */
  @Override
  public void onNothingSelected( AdapterView< ? > spinner )
  {
    Log.d( TAG, "onNothingSelected" );
  }

  /**
   * Redraws the preview every ten seconds so that the shown time stays current. onStart posts it,
   * it reposts itself, and onStop removes it.
   */
  private class UpdateRunnable implements Runnable
  {
    @Override
    public void run()
    {
      runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
              MinimalClockWidgetActivity.this, maxBytes,
              background, hours, minutes,
              hourMarks, minuteMarks, center, text,
              outline, hoursLength, hoursWidth,
              minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
              minuteMarksLength, minuteMarksWidth, centerWidth,
              outlineWidth, textPosition, resolution, bgURI ) );
          }
        } );

      // Reposting from inside run keeps the loop going. removeCallbacks in onStop also drops this
      // pending post, because it is the same instance.
      handler.postDelayed( this, 10 * 1000 );
    }
  }

  /**
   * Replaces one component of a packed ARGB color and keeps the others; an unknown component tag
   * returns the color rebuilt unchanged. Example: color (255, 248, 248, 248), component "r" and
   * progress 100 give (255, 100, 248, 248).
   */
  private int getColorForComponentFromSeekBar(
    int color, String component, int progress )
  {
    Log.d( TAG, "getColorForComponentFromSeekBar" );

    int a = Color.alpha( color );
    int r = Color.red( color );
    int g = Color.green( color );
    int b = Color.blue( color );

    if ( "a".equals( component ) )
    {
      a = progress;
    }
    if ( "r".equals( component ) )
    {
      r = progress;
    }
    if ( "g".equals( component ) )
    {
      g = progress;
    }
    if ( "b".equals( component ) )
    {
      b = progress;
    }

    return Color.argb( a, r, g, b );
  }

  /**
   * Formats a color as "#AARRGGBB" in lowercase hex, each component padded to two digits. Example:
   * Color.argb(128, 0, 0, 0) gives alpha "80" and three "0" strings padded to "00", so
   * "#80000000".
   */
  private String generateHexFromColor( int color )
  {
    StringBuilder builder = new StringBuilder();

    builder.append( "#" );

    // toHexString drops leading zeros, so a component under 16 yields one digit and needs the "0"
    // prefix. Components never exceed 255, so two digits always suffice.
    String hex = Integer.toHexString( Color.alpha( color ) );

    if ( hex.length() == 1 )
    {
      builder.append( "0" );
    }

    builder.append( hex );

    hex = Integer.toHexString( Color.red( color ) );

    if ( hex.length() == 1 )
    {
      builder.append( "0" );
    }

    builder.append( hex );

    hex = Integer.toHexString( Color.green( color ) );

    if ( hex.length() == 1 )
    {
      builder.append( "0" );
    }

    builder.append( hex );

    hex = Integer.toHexString( Color.blue( color ) );

    if ( hex.length() == 1 )
    {
      builder.append( "0" );
    }

    builder.append( hex );

    return builder.toString();
  }

  /**
   * Writes the moved component into whichever color the colors spinner currently selects, shows
   * the color's hex form, then redraws the preview.
   */
  private class ColorChangeListener implements SeekBar.OnSeekBarChangeListener
  {
    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
      Log.d( TAG, "onProgressChanged" );

      // The target field comes from the spinner position at the moment of the change. Because the
      // spinner switches first, reloading the bars writes the new field's own values back to it.
      switch ( colors.getSelectedItemPosition() )
      {
        case 0:
          background = getColorForComponentFromSeekBar(
            background, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( background ) );
          break;
        case 1:
          hours = getColorForComponentFromSeekBar(
            hours, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( hours ) );
          break;
        case 2:
          minutes = getColorForComponentFromSeekBar(
            minutes, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( minutes ) );
          break;
        case 3:
          hourMarks = getColorForComponentFromSeekBar(
            hourMarks, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( hourMarks ) );
          break;
        case 4:
          minuteMarks = getColorForComponentFromSeekBar(
            minuteMarks, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( minuteMarks ) );
          break;
        case 5:
          center = getColorForComponentFromSeekBar(
            center, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( center ) );
          break;
        case 6:
          text = getColorForComponentFromSeekBar(
            text, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( text ) );
          break;
        case 7:
          outline = getColorForComponentFromSeekBar(
            outline, seekBar.getTag().toString(), progress );
          textView.setText( generateHexFromColor( outline ) );
          break;
        default:
          break;
      }

      // Redraws on every progress change, including changes made by setProgress calls, using all
      // current settings.
      runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
              MinimalClockWidgetActivity.this, maxBytes,
              background, hours, minutes,
              hourMarks, minuteMarks, center, text,
              outline, hoursLength, hoursWidth,
              minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
              minuteMarksLength, minuteMarksWidth, centerWidth,
              outlineWidth, textPosition, resolution, bgURI ) );
          }
        } );
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
      Log.d( TAG, "onStartTrackingTouch" );

      // The value label appears only while a finger is on a bar; changes made by code update its
      // text without showing it.
      textView.setVisibility( View.VISIBLE );
    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
      Log.d( TAG, "onStopTrackingTouch" );

      textView.setVisibility( View.INVISIBLE );
    }
  }

  /**
   * Writes the moved bar's value into the length or the width of the element the sizes spinner
   * selects; tag "l" means length and "t" means width.
   */
  private class SizeChangeListener implements SeekBar.OnSeekBarChangeListener
  {
    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
      Log.d( TAG, "onProgressChanged" );

      switch ( sizes.getSelectedItemPosition() )
      {
        case 0:
          if ( "l".equals( seekBar.getTag() ) )
          {
            hoursLength = progress;
            textView.setText( progress + " %" );
          }
          if ( "t".equals( seekBar.getTag() ) )
          {
            hoursWidth = progress;
            textView.setText( progress + "" );
          }
          break;
        case 1:
          if ( "l".equals( seekBar.getTag() ) )
          {
            minutesLength = progress;
            textView.setText( progress + " %" );
          }
          if ( "t".equals( seekBar.getTag() ) )
          {
            minutesWidth = progress;
            textView.setText( progress + "" );
          }
          break;
        case 2:
          if ( "l".equals( seekBar.getTag() ) )
          {
            hourMarksLength = progress;
            textView.setText( progress + " %" );
          }
          if ( "t".equals( seekBar.getTag() ) )
          {
            hourMarksWidth = progress;
            textView.setText( progress + "" );
          }
          break;
        case 3:
          if ( "l".equals( seekBar.getTag() ) )
          {
            minuteMarksLength = progress;
            textView.setText( progress + " %" );
          }
          if ( "t".equals( seekBar.getTag() ) )
          {
            minuteMarksWidth = progress;
            textView.setText( progress + "" );
          }
          break;
        // The center and the outline accept only a width; length changes, such as the zero set
        // when these entries are chosen, are ignored.
        case 4:
          if ( "t".equals( seekBar.getTag() ) )
          {
            centerWidth = progress;
            textView.setText( progress + "" );
          }
          break;
        case 5:
          if ( "t".equals( seekBar.getTag() ) )
          {
            outlineWidth = progress;
            textView.setText( progress + "" );
          }
          break;
        default:
          break;
      }

      // The preview is redrawn even when nothing was stored, such as after a length change on the
      // center or the outline.
      runOnUiThread( new Runnable()
        {
          @Override
          public void run()
          {
            imageView.setImageBitmap( MinimalClockWidgetRenderer.getBitmap(
              MinimalClockWidgetActivity.this, maxBytes,
              background, hours, minutes,
              hourMarks, minuteMarks, center, text,
              outline, hoursLength, hoursWidth,
              minutesLength, minutesWidth, hourMarksLength, hourMarksWidth,
              minuteMarksLength, minuteMarksWidth, centerWidth,
              outlineWidth, textPosition, resolution, bgURI ) );
          }
        } );
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar )
    {
      Log.d( TAG, "onStartTrackingTouch" );

      textView.setVisibility( View.VISIBLE );
    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar )
    {
      Log.d( TAG, "onStopTrackingTouch" );

      textView.setVisibility( View.INVISIBLE );
    }
  }

  /**
   * Runs in three steps on two threads. onPreExecute shows a blocking progress dialog on the main
   * thread, doInBackground collects launcher entries off that thread, and onPostExecute dismisses
   * the dialog and opens the picker.
   */
  private class ActivityPickerTask extends
    AsyncTask< Void, Void, List< ActivityHolder > >
  {
    private ProgressDialog dialog;

    @Override
    protected void onPreExecute()
    {
      dialog = new ProgressDialog( MinimalClockWidgetActivity.this );

      dialog.setMessage( "Getting activities..." );
      dialog.setIndeterminate( true );
      // The dialog is not cancelable, so the form stays covered while the list is built;
      // onPostExecute dismisses it.
      dialog.setCancelable( false );
      dialog.show();
    }

    @Override
    protected List doInBackground( Void... args )
    {
      PackageManager packageManager = getPackageManager();
      List< ActivityHolder > activities = new ArrayList< ActivityHolder >();
      // ACTION_MAIN with CATEGORY_LAUNCHER matches the entries a home-screen launcher lists. Each
      // match yields one holder keyed only by package name, so a package with several launcher
      // entries appears several times.
      Intent intent = new Intent();
      intent.setAction( Intent.ACTION_MAIN );
      intent.addCategory( Intent.CATEGORY_LAUNCHER );

      List< ResolveInfo > resolveInfos = packageManager.queryIntentActivities(
        intent, 0 );

      for ( ResolveInfo resolveInfo : resolveInfos )
      {
        ActivityHolder activityHolder = new ActivityHolder();

        activityHolder.setPackageName( resolveInfo.activityInfo.packageName );

        // The icon, label and version lookups each have their own try, so a failure leaves only
        // that property unset and the holder is still added.
        try
        {
          activityHolder.setIcon( packageManager
            .getApplicationIcon( activityHolder.getPackageName() ) );
        }
        catch ( Exception e )
        {
          // no Log
        }

        try
        {
          ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
            resolveInfo.activityInfo.packageName, 0 );

          activityHolder.setLabel( applicationInfo.loadLabel( packageManager )
            .toString() );
        }
        catch ( Exception e )
        {
          // no Log
        }

        try
        {
          PackageInfo packageInfo = packageManager.getPackageInfo(
            resolveInfo.activityInfo.packageName, 0 );

          activityHolder.setVersion( packageInfo.versionName );
          // lastUpdateTime is in milliseconds since the epoch, which is what the Date constructor
          // takes.
          activityHolder.setUpdated( new Date( packageInfo.lastUpdateTime ) );
        }
        catch ( Exception e )
        {
          // no Log
        }

        activities.add( activityHolder );
      }

      // sort
      Collections.sort( activities );

      // The list reaches the dialog already sorted by ActivityHolder's own comparison.
      return activities;
    }

    @Override
    protected void onPostExecute( List< ActivityHolder > activityHolders )
    {
      if ( dialog != null )
      {
        dialog.dismiss();
      }

      // The activity is passed twice: as the dialog's context and as the ActivityPickerCallback
      // that receives the chosen name in onActivityPicked.
      new ActivityPickerDialog( MinimalClockWidgetActivity.this,
        MinimalClockWidgetActivity.this, activityHolders ).show();
    }
  }
}
