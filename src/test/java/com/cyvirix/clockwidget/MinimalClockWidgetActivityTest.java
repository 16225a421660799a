/*
 * Checks the settings screen and a placed widget together under Robolectric. Stored preferences
 * are seeded first and the opened screen must reflect them. An image is then picked through a
 * faked activity result, saved from the menu, and an "UPDATE" broadcast makes the widget provider
 * redraw from what was saved. Screen and widget share state only through the "MinimalClock"
 * preferences, so every step reads or writes that one store.
 */
package com.cyvirix.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvirix.minimalclock2.MinimalClockWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MinimalClockWidgetActivityTest
{
  /**
   * The same application context the screen and the provider resolve, so preferences written here
   * are the ones they read.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences =
    context.getSharedPreferences( "MinimalClock", Context.MODE_PRIVATE );

  @Test
  public void aPickedBackgroundIsPreviewedSavedAndShownByTheWidget() throws Exception
  {
    // Alpha 128 leaves the background translucent, which assertShowsRed relies on. The stored
    // BackgroundURI shows that the field displays only the last path segment, "old.png".
    preferences.edit().putInt( "Background", Color.argb( 128, 10, 20, 30 ) )
      .putString( "Activity", "com.example.notes" )
      .putString( "BackgroundURI", "file:///sdcard/old.png" ).commit();
    ShadowAppWidgetManager widgets = shadowOf( AppWidgetManager.getInstance( context ) );
    // The widget is placed before the screen opens, so the final broadcast has an id to redraw.
    int appWidgetId = widgets.createWidget( MinimalClockWidgetProvider.class,
      com.cyvirix.minimalclock2.R.layout.widget );
    Activity activity = open();
    assertEquals( 10, ( ( SeekBar )activity.findViewById( R.id.red ) ).getProgress() );
    assertEquals( "com.example.notes", text( activity, R.id.activity ) );
    assertEquals( "old.png", text( activity, R.id.background ) );

    // The space in the name checks that the field shows the decoded segment "my photo.png" rather
    // than an escaped form.
    File image = new File( context.getFilesDir(), "my photo.png" );
    Bitmap red = Bitmap.createBitmap( 300, 200, Bitmap.Config.ARGB_8888 );
    red.eraseColor( Color.RED );
    FileOutputStream os = new FileOutputStream( image );
    red.compress( Bitmap.CompressFormat.PNG, 100, os );
    os.close();
    // The pick button starts a chooser for a result; the shadow records that request instead of
    // launching anything.
    activity.findViewById( R.id.pick_background_image ).performClick();
    ShadowActivity.IntentForResult request =
      shadowOf( activity ).getNextStartedActivityForResult();
    assertEquals( 42, request.requestCode );
    assertEquals( "image/*", request.intent.getType() );
    // Answers the recorded request as a picker would, returning the file URI with RESULT_OK.
    shadowOf( activity ).receiveResult( request.intent, Activity.RESULT_OK,
      new Intent().setData( Uri.fromFile( image ) ) );

    // The new name and the red preview show before saving; nothing is stored yet.
    assertEquals( "my photo.png", text( activity, R.id.background ) );
    assertShowsRed( ( ImageView )activity.findViewById( R.id.image ) );

    // Saving finishes the screen and stores the URI string exactly as Uri.fromFile builds it, with
    // the picked app left unchanged.
    shadowOf( activity ).clickMenuItem( R.id.save );
    assertTrue( activity.isFinishing() );
    assertEquals( Uri.fromFile( image ).toString(), preferences.getString( "BackgroundURI", null ) );
    assertEquals( "com.example.notes", preferences.getString( "Activity", null ) );

    // The broadcast is only queued. Idling the main looper delivers it, and the provider's
    // onUpdate redraws every placed id from the saved settings.
    context.sendBroadcast( new Intent( "UPDATE" ) );
    shadowOf( Looper.getMainLooper() ).idle();
    assertShowsRed( ( ImageView )widgets.getViewFor( appWidgetId ) );
  }

  @Test
  public void cancelClosesWithoutStoringAnything()
  {
    // Moving a bar before cancelling checks that even a changed setting is dropped.
    Activity activity = open();
    ( ( SeekBar )activity.findViewById( R.id.red ) ).setProgress( 255 );

    shadowOf( activity ).clickMenuItem( R.id.cancel );

    assertTrue( activity.isFinishing() );
    // Nothing was seeded in this test, so an empty store proves cancel wrote no key at all.
    assertTrue( preferences.getAll().isEmpty() );
  }

  private Activity open()
  {
    // setup() runs the lifecycle through resume; idling afterwards lets work posted during start
    // run before any assert.
    Activity activity = Robolectric.buildActivity( MinimalClockWidgetActivity.class ).setup().get();
    shadowOf( Looper.getMainLooper() ).idle();
    return activity;
  }

  private static String text( Activity activity, int id )
  {
    return ( ( TextView )activity.findViewById( id ) ).getText().toString();
  }

  /** The red image shows through the translucent face, left of its center. */
  private static void assertShowsRed( ImageView imageView )
  {
    Bitmap face = ( ( BitmapDrawable )imageView.getDrawable() ).getBitmap();
    // Samples down and to the left of the center. On a 256 px face that is x = 128 - 32 = 96, y =
    // 128 + 32 = 160.
    int pixel = face.getPixel( face.getWidth() / 2 - face.getWidth() / 8, face.getHeight() / 2 + face.getHeight() / 8 );
    // Full alpha there, although the background has alpha 128, shows that the opaque image lies
    // under the face. Red is only required above 100 because the translucent background colour
    // blends into it.
    assertEquals( 255, Color.alpha( pixel ) );
    assertTrue( Color.red( pixel ) > 100 );
  }
}
