/*
 * Static helpers for reading drawable and color XML attributes. Each getter first asks the parser
 * whether the android-namespace attribute is present, reads the TypedArray only then, and
 * otherwise returns the caller's default. loadComplexColor also turns a plain color value straight
 * into a ComplexColor, inflates referenced resources and falls back to color 0 when the attribute
 * is absent or inflation fails.
 */
package color;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public final class ComplexColorUtils {
   /**
    * Returns a direct color int ComplexColor or the result of inflating the referenced resource
    * with the theme. An absent attribute, a logged inflate exception or a null inflate result each
    * yield a ComplexColor with null parts and color 0.
    */
   public static ComplexColor loadComplexColor(TypedArray array, XmlPullParser parser, Resources.Theme theme, String attrName, int index) {
      if(hasAndroidAttribute(parser, attrName)) {
         TypedValue value = new TypedValue();
         array.getValue(index, value);
         int type = value.type;
         // 28..31 are the plain color int value types
         if(type >= 28 && type <= 31) {
            return new ComplexColor(null, null, value.data);
         }

         Resources resources = array.getResources();
         int resourceId = array.getResourceId(index, 0);

         ComplexColor complexColor;
         // The labeled block lets the catch jump straight to the color-0 fallback after logging.
         inflate: {
            try {
               complexColor = ComplexColor.inflate(resources, resourceId, theme);
            } catch (Exception e) {
               Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
               break inflate;
            }

            if(complexColor != null) {
               return complexColor;
            }
         }
      }

      return new ComplexColor(null, null, 0);
   }

   /**
    * Returns attr itself when the theme resolves it to a nonzero resource id, otherwise
    * fallbackAttr; the result is an attribute id, not the resolved resource.
    */
   public static int resolveAttrOrFallback(Context context, int attr, int fallbackAttr) {
      Resources.Theme theme = context.getTheme();
      TypedValue value = new TypedValue();
      theme.resolveAttribute(attr, value, true);
      int result;
      if(value.resourceId != 0) {
         result = attr;
      } else {
         result = fallbackAttr;
      }

      return result;
   }

   /**
    * Presence in the parser, not in the TypedArray, decides whether the array is read at all.
    */
   public static float getFloatAttribute(TypedArray array, XmlPullParser parser, String attrName, int index, float defaultValue) {
      float result;
      if(!hasAndroidAttribute(parser, attrName)) {
         result = defaultValue;
      } else {
         result = array.getFloat(index, defaultValue);
      }

      return result;
   }

   public static int getIntAttribute(TypedArray array, XmlPullParser parser, String attrName, int index, int defaultValue) {
      int result;
      if(!hasAndroidAttribute(parser, attrName)) {
         result = defaultValue;
      } else {
         result = array.getInt(index, defaultValue);
      }

      return result;
   }

   /**
    * An absent attribute gives null, not an empty string.
    */
   public static String getStringAttribute(TypedArray array, XmlResourceParser parser, String attrName, int index) {
      String result;
      if(!hasAndroidAttribute(parser, attrName)) {
         result = null;
      } else {
         result = array.getString(index);
      }

      return result;
   }

   /**
    * Only null triggers the fallback index; an empty string is returned as it is.
    */
   public static String getStringOrFallback(TypedArray array, int index, int fallbackIndex) {
      String result = array.getString(index);
      if(result == null) {
         result = array.getString(fallbackIndex);
      }

      return result;
   }

   /**
    * Matches the attribute by local name in the android namespace only, so the same name in
    * another namespace does not count.
    */
   public static boolean hasAndroidAttribute(XmlPullParser parser, String attrName) {
      boolean result;
      if(parser.getAttributeValue("http://schemas.android.com/apk/res/android", attrName) != null) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * With a theme, styled attributes are obtained with no default style attribute or style
    * resource (both 0); without one, Resources.obtainAttributes reads the set without theme
    * lookups.
    */
   public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
      TypedArray result;
      if(theme == null) {
         result = resources.obtainAttributes(set, attrs);
      } else {
         result = theme.obtainStyledAttributes(set, attrs, 0, 0);
      }

      return result;
   }
}
