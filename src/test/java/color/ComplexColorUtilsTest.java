/*
 * Builds attribute sets from framework attribute names and obtains typed arrays for five
 * attributes. It checks the ComplexColorUtils readers for colours, set-only values, fallbacks and
 * theme resolution. The last test recomputes the default CAM16 viewing conditions in double
 * precision and compares them with CamViewingConditions.
 */
package color;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour helpers on attribute sets built from the framework's own resources. */
@RunWith(RobolectricTestRunner.class)
public class ComplexColorUtilsTest
{
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The positions here are the indices the tests pass: 0 textColor, 1 alpha, 2 maxLines, 3 text,
	 * 4 hint.
	 */
	final int[] attrs = {android.R.attr.textColor, android.R.attr.alpha, android.R.attr.maxLines,
			android.R.attr.text, android.R.attr.hint};

	/**
	 * Takes name and value pairs; each name is looked up as an attr of the android package.
	 */
	XmlResourceParser parser(String... pairs)
	{
		org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		for (int i = 0; i < pairs.length; i += 2)
		{
			builder.addAttribute(context.getResources().getIdentifier(pairs[i], "attr", "android"), pairs[i + 1]);
		}
		return (XmlResourceParser) builder.build();
	}

	/**
	 * A null value builds an attribute set with no textColor at all.
	 */
	ComplexColor textColor(String value)
	{
		XmlResourceParser parser = (null == value) ? parser() : parser("textColor", value);
		TypedArray array = context.obtainStyledAttributes(parser, attrs);
		return ComplexColorUtils.loadComplexColor(array, parser, context.getTheme(), "textColor", 0);
	}

	/**
	 * A plain colour and a selector both load. An absent attribute and a layout reference both
	 * give colour 0 with no state list and no shader.
	 */
	@Test
	public void loadsPlainSelectorAbsentAndFailingColours()
	{
		assertEquals(0xff00ff00, textColor("#ff00ff00").color);
		ComplexColor selector = textColor("@android:color/primary_text_dark");
		assertEquals(context.getColorStateList(android.R.color.primary_text_dark).getDefaultColor(), selector.color);
		assertNotNull(selector.colorStateList);
		for (String none : new String[]{null, "@android:layout/simple_list_item_1"})
		{
			ComplexColor zero = textColor(none);
			assertEquals(0, zero.color);
			assertNull(zero.colorStateList);
			assertNull(zero.shader);
		}
	}

	/**
	 * Each reader returns the set value, and otherwise the given default, or null for text. The
	 * string fallback reads hint (index 4) when text (index 3) is absent.
	 */
	@Test
	public void namedAttributesOnlyWhenSet()
	{
		XmlResourceParser set = parser("alpha", "0.5", "maxLines", "3", "text", "hi");
		TypedArray array = context.obtainStyledAttributes(set, attrs);
		assertEquals(0.5f, ComplexColorUtils.getFloatAttribute(array, set, "alpha", 1, 1f), 0f);
		assertEquals(3, ComplexColorUtils.getIntAttribute(array, set, "maxLines", 2, 7));
		assertEquals("hi", ComplexColorUtils.getStringAttribute(array, set, "text", 3));
		assertEquals("hi", ComplexColorUtils.getStringOrFallback(array, 3, 4));

		XmlResourceParser empty = parser("hint", "fallback");
		array = context.obtainStyledAttributes(empty, attrs);
		assertEquals(1f, ComplexColorUtils.getFloatAttribute(array, empty, "alpha", 1, 1f), 0f);
		assertEquals(7, ComplexColorUtils.getIntAttribute(array, empty, "maxLines", 2, 7));
		assertNull(ComplexColorUtils.getStringAttribute(array, empty, "text", 3));
		assertEquals("fallback", ComplexColorUtils.getStringOrFallback(array, 3, 4));
	}

	/**
	 * maxLines is not set in the theme, so the fallback comes back. Without a theme, a ?attr
	 * reference stays TYPE_ATTRIBUTE.
	 */
	@Test
	public void themeAttributesResolveOnlyWithATheme()
	{
		assertEquals(android.R.attr.textColorPrimary, ComplexColorUtils.resolveAttrOrFallback(context,
				android.R.attr.textColorPrimary, android.R.attr.textColor));
		assertEquals(android.R.attr.textColor, ComplexColorUtils.resolveAttrOrFallback(context,
				android.R.attr.maxLines, android.R.attr.textColor));

		XmlResourceParser set = parser("textColor", "?android:attr/textColorPrimary");
		Resources resources = context.getResources();
		TypedValue value = new TypedValue();
		ComplexColorUtils.obtainAttributes(resources, null, set, attrs).getValue(0, value);
		assertEquals(TypedValue.TYPE_ATTRIBUTE, value.type);
		ComplexColorUtils.obtainAttributes(resources, context.getTheme(), set, attrs).getValue(0, value);
		assertNotEquals(TypedValue.TYPE_ATTRIBUTE, value.type);
	}

	@Test
	public void defaultViewingConditionsFollowCam16()
	{
		// CAM16 for D65 white, a background of L* 50, an adapting luminance of 200/pi times its Y,
		// and an average surround.
		double[] white = {95.047, 100.0, 108.883};
		double[][] m = {{0.401288, 0.650173, -0.051461}, {-0.250268, 1.204414, 0.045854}, {-0.002079, 0.048952, 0.953127}};
		// Yb = 100 * (66/116)^3 ≈ 18.42, La ≈ 63.66 * 0.1842 ≈ 11.73 and n ≈ 0.184. That gives FL
		// ≈ 0.388, D ≈ 0.845, Nbb ≈ 1.017 and z ≈ 1.909.
		double yb = 100 * Math.pow(66.0 / 116.0, 3), la = 200 / Math.PI * yb / 100, n = yb / 100;
		double k = 1 / (5 * la + 1);
		double fl = 0.2 * Math.pow(k, 4) * 5 * la + 0.1 * Math.pow(1 - Math.pow(k, 4), 2) * Math.cbrt(5 * la);
		double d = 1 - Math.exp((-la - 42) / 92) / 3.6;
		double nbb = 0.725 * Math.pow(1 / n, 0.2);
		double[] a = new double[3];
		// Each row takes the white's cone response, discounts it by D and compresses it by FL.
		for (int i = 0; i < 3; i++)
		{
			double w = m[i][0] * white[0] + m[i][1] * white[1] + m[i][2] * white[2];
			double f = Math.pow(fl * (d * 100 / w + 1 - d) * w / 100, 0.42);
			a[i] = 400 * f / (f + 27.13);
		}
		CamViewingConditions c = CamViewingConditions.DEFAULT_CONDITIONS;
		assertEquals(fl, c.fl, 1e-5);
		assertEquals(Math.pow(fl, 0.25), c.fourthRootFl, 1e-5);
		assertEquals(1.48 + Math.sqrt(n), c.zFactor, 1e-5);
		assertEquals(nbb, c.nbb, 1e-5);
		assertEquals(nbb, c.ncb, 1e-5);
		assertEquals(0.69, c.surroundFactor, 1e-5);
		// Weights 2, 1 and 0.05 combine the responses; the wider tolerance covers float rounding.
		assertEquals((2 * a[0] + a[1] + 0.05 * a[2]) * nbb, c.achromaticResponse, 1e-3);
		// This field is checked against n, Yb/100, not against La.
		assertEquals(n, c.adaptingLuminance, 1e-6);
	}
}
