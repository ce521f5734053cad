/*
 * Turns colours, given as strings or ints, into '#'-prefixed hex strings with a chosen alpha,
 * rates a colour's perceived brightness, and builds a list selector drawable. getLVSelector passes
 * the hex string from getColorWithOpacity to BitmapUtils for the bitmap, through a shared Bundle
 * under the key "Color".
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public final class ColorUtils {
   
   
   /**
    * One Paint is reused by every call, and it is reset after each read so nothing carries over.
    */
   private static Paint  pOpacityPaint = null;
   private static Bundle selectorBundle= null;
   
   
   
   
   /**
    * The int is a 0–255 alpha that replaces the colour's own alpha: 0xFF336699 with 120 gives
    * "#78336699".
    */
   private static String getColourOpacity( int opacityPercent, int colourValue ) {
      
      if( pOpacityPaint == null ) {
         
         pOpacityPaint = new Paint();
      }
      
      pOpacityPaint.setColor( colourValue );
      pOpacityPaint.setAlpha( opacityPercent );
      
      final String myFinalString = '#' + Integer.toHexString( pOpacityPaint.getColor() );
      pOpacityPaint.reset();
      return myFinalString;
   }
   
   /**
    * The weights sum to 1, so the result stays within 0–255: white gives 255, and pure red gives
    * sqrt(255² × 0.241) ≈ 125.
    */
   public static int getBrightness( int color ) {
      
      return ( int ) Math.sqrt( Color.red( color ) * Color.red( color ) * .241 + Color.green(  color )
            * Color.green( color ) * .691 + Color.blue(
                  color ) * Color.blue( color ) * .068 );
   }
   
   public static String getColorWithOpacity( int opacityPercent, String strColor ) {
      
      return getColourOpacity( opacityPercent, Color.parseColor( strColor ) );
   }
   
   public static String getintColorWithOpacity( int opacityPercent, int strColor ) {
      
      return getColourOpacity( opacityPercent, strColor );
   }
   
   /**
    * Returns null unless strColor starts with '#'; each call overwrites the shared Bundle's
    * "Color" entry.
    */
   public static Drawable getLVSelector( Context mContext, String strColor ) {
      
      Drawable drawable = null;
      
      if( selectorBundle == null ) {
         
         selectorBundle = new Bundle();
      }
      
      if( strColor != null ) {
         
         if( strColor.startsWith( "#" ) ) {
            
            selectorBundle.putString( "Color", getColorWithOpacity( 120, strColor ) );
            drawable = new BitmapDrawable( BitmapUtils.getBitmapFromApplicatioinFolder( mContext, "", selectorBundle ) );
         }
      }
      
      return drawable;
   }
   
}
