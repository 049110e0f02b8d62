package color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Shader;

import androidx.core.content.res.ComplexColorCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A colour read from a resource: a gradient's shader, a selector's colour state list, or a plain
 * colour.
 */
public final class ComplexColor {
   public final Shader shader;
   public final ColorStateList colorStateList;
   public final int color;

   public ComplexColor(Shader shader, ColorStateList colorStateList, int color) {
      this.shader = shader;
      this.colorStateList = colorStateList;
      this.color = color;
   }

   /**
    * Inflates a selector (its colour state list and default colour) or a gradient (its shader);
    * any other root tag throws.
    */
   public static ComplexColor inflate(Resources resources, int id, Resources.Theme theme) throws IOException, XmlPullParserException {
      // This parser only finds the root tag and is then closed. Each branch opens a fresh parser
      // for the same id, because the inflaters read from the start.
      XmlResourceParser parser = resources.getXml(id);
      int type;
      // Skips the prolog. A document with no element leaves the tag null and ends in the throw.
      while((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
      }

      String tag = parser.getName();
      parser.close();
      if("selector".equals(tag)) {
         ColorStateList list = ColorStateList.createFromXml(resources, resources.getXml(id), theme);
         return new ComplexColor(null, list, list.getDefaultColor());
      } else if("gradient".equals(tag)) {
         // A gradient has no single colour, so color stays 0.
         return new ComplexColor(ComplexColorCompat.inflate(resources, id, theme).getShader(), null, 0);
      }

      throw new XmlPullParserException(resources.getResourceName(id) + ": unsupported complex color tag " + tag);
   }
}
