/*
 * Checks that MeasurementHelper caches the type drawable. The same instance comes back until a
 * locale change broadcast is delivered and run on the main looper, and after that a new instance
 * is built.
 */
package app.crash;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import at.ac.valvorix.commons.measurement.measurementhelpers.MdcDevSpecProfileScale;
import at.ac.valvorix.commons.measurement.measurementhelpers.MeasurementHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A locale change evicts the cached, language dependent resources. */
@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {

    @Test
    public void localeChangeEvictsTheTypeDrawableCache() {
        Drawable cached = MeasurementHelper.getTypeDrawable(MdcDevSpecProfileScale.MSMT_TYPE);
        // The same instance twice shows that the drawable is cached and not rebuilt on each call.
        assertSame(cached, MeasurementHelper.getTypeDrawable(MdcDevSpecProfileScale.MSMT_TYPE));

        // The qualifiers are switched to German before the broadcast, so rebuilt resources come
        // from another language.
        RuntimeEnvironment.setQualifiers("de");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Delivers the broadcast to its receiver, which evicts the cache.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotSame(cached, MeasurementHelper.getTypeDrawable(MdcDevSpecProfileScale.MSMT_TYPE));
    }
}
