/*
 * Checks the conversions the micro-apps rest on: Morse encoding, entity decoding, MA10 time and
 * date parsing, and countdown text. It also checks pausing a countdown in Ma10IntentService,
 * driven on the main looper.
 */
package net.dravafen.papertrell.components.microapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import net.dravafen.papertrell.components.microapp.morsecode.MorseCodeMessage;
import net.dravafen.papertrell.utils.TextUtils;

/** The rules the micro-apps rest on. */
@RunWith(RobolectricTestRunner.class)
public class MicroAppRulesTest {

	@Test
	public void morseCodeSeparatesLettersBySpaceAndWordsBySlash() {
		assertEquals("... --- ...", MorseCodeMessage.toMorseCode("sos"));
		// In "Hi 20", the gap between words becomes " / ", and the upper-case H encodes as four
		// dots.
		assertEquals(".... .. / ..--- -----", MorseCodeMessage.toMorseCode("Hi 20"));
	}

	@Test
	public void searchSnippetDecodesEveryEntityPastANonDecimalOne() {
		// The hex entity &#x2014; is kept as written, while the named and decimal entities after
		// it are still decoded.
		assertEquals("Tides &#x2014; high & low, the \"keeper\" said \u201cwait\u201d",
				TextUtils.unescape("Tides &#x2014; high &amp; low, the &quot;keeper&quot; said &#8220;wait&#8221;"));
	}

	@Test
	public void timerIntervalsAndAlarmDatesConvert() {
		MA10 ma10 = new MA10();
		// 1 h 30 min 5 s = 3,600,000 + 1,800,000 + 5,000 = 5,405,000 ms.
		assertEquals(5405000L, ma10.convertTimeformatToMillis("01:30:05"));
		assertEquals(12 * 3600000L, ma10.convertTimeformatToMillis("12:00:00"));
		Calendar cal = Calendar.getInstance();
		// The day comes first in the date string: the month field comes out as 2, which is March
		// counted from zero, and getDateFromMillis pads day and month back to two digits.
		cal.setTimeInMillis(ma10.convertDateTimeFormatToMillis("5/3/2031", "14:30:00"));
		assertEquals(2, cal.get(Calendar.MONTH));
		assertEquals("05/03/2031", Ma10IntentService.getDateFromMillis(cal.getTimeInMillis()));
		// 3725 s = 3600 + 120 + 5, so 1 h, 2 min, 5 s, shown as 01:02:05.
		assertEquals("01:02:05", MA10Adapter.getCountdownStringValues(3725));
	}

	@Test
	public void pausingATimerReportsTheTimeLeft() {
		Ma10IntentService service = Robolectric.buildIntentService(Ma10IntentService.class).create().get();
		service.onHandleIntent(new Intent().putExtra("id", "x").putExtra("interval", 10000L));
		// 3.5 s into a 10 s countdown leaves 6.5 s; the 1000 ms delta accepts anything from 6000
		// to 8000.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(3500, TimeUnit.MILLISECONDS);
		assertEquals(7000L, Ma10IntentService.getCountOf("x"), 1000);

		// A second intent for the same id without an interval pauses that countdown. The last
		// broadcast carries eventtype 4 and the time left, and the id's count drops to 0.
		service.onHandleIntent(new Intent().putExtra("id", "x"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent paused = sent.get(sent.size() - 1);
		assertEquals(4, paused.getIntExtra("eventtype", 0));
		assertEquals(7000L, paused.getLongExtra("timeRemainingForResume", 0), 1000);
		assertEquals(0, Ma10IntentService.getCountOf("x"));
	}
}
