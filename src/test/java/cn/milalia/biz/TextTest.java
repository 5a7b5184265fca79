/*
 * Checks the two text formatters without a server: formatTimeAgo's wording for each time unit, and
 * formatDuration's clock format. setUp initializes MobSDK with an arbitrary key before each test.
 */
package cn.milalia.biz;

import static org.junit.Assert.assertEquals;

import cn.milalia.uploader.biz.upload.VideoUploadApi;

import com.mob.MobSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextTest {

	@Before
	public void setUp() {
		MobSDK.init(RuntimeEnvironment.getApplication(), "any");
	}

	@Test
	public void formatTimeAgoNamesEachUnit() {
		long now = System.currentTimeMillis();
		long minute = 60 * 1000L;
		assertEquals("Just now", MilaLiaApi.formatTimeAgo(now - 10 * 1000L));
		// 61 seconds reads as "1 minute", in the singular. 61 days reads as 2 months, and 400 days
		// as 1 year.
		assertEquals("1 minute ago", MilaLiaApi.formatTimeAgo(now - minute - 1000L));
		assertEquals("5 minutes ago", MilaLiaApi.formatTimeAgo(now - 5 * minute));
		assertEquals("2 hours ago", MilaLiaApi.formatTimeAgo(now - 2 * 60 * minute));
		assertEquals("3 days ago", MilaLiaApi.formatTimeAgo(now - 3 * 24 * 60 * minute));
		assertEquals("2 months ago", MilaLiaApi.formatTimeAgo(now - 61 * 24 * 60 * minute));
		assertEquals("1 year ago", MilaLiaApi.formatTimeAgo(now - 400 * 24 * 60 * minute));
	}

	@Test
	public void formatDurationGrowsHoursFromAnHour() {
		assertEquals("0:07", VideoUploadApi.formatDuration(7));
		assertEquals("2:05", VideoUploadApi.formatDuration(125));
		// 3609 s is 1 h 0 min 9 s. Hours appear without padding, while minutes and seconds get two
		// digits; under an hour there is no hour part, so 125 s gives 2:05.
		assertEquals("1:00:09", VideoUploadApi.formatDuration(3609));
	}
}
