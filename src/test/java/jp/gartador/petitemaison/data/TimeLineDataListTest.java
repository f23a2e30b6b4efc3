/*
 * Runs a timeline reply through Parse, remove_timeline and do_timeline_sort. It then checks that
 * an install entry leads, that the deleted entry is gone and that the rest run oldest date first,
 * and finally that a second sort adds nothing.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.gartador.petitemaison.R;

@RunWith(RobolectricTestRunner.class)
public class TimeLineDataListTest {

	// TIMELINE_REQUEST: a newer entry, a deleted one (image1_id -1) and an older one with an image
	private static final String TIMELINE = """
			<root>
			  <resource><id>4</id><author>manage</author><content>Thank you</content><reserve_date>2015-04-09</reserve_date>
			    <image1_id>0</image1_id></resource>
			  <resource><id>5</id><author>user</author><content> </content><reserve_date>2015-04-08</reserve_date>
			    <image1_id>-1</image1_id></resource>
			  <resource><id>3</id><author>user</author><content>Cut</content><reserve_date>2015-04-01</reserve_date>
			    <image1_id>21</image1_id><image2_id>22</image2_id></resource>
			</root>
			""";

	@Test
	public void timelineStartsWithTheInstallEntryThenRunsByDate() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TimeLineDataList timeline = new TimeLineDataList(ctx);
		timeline.init_param();
		timeline.Parse(TIMELINE);
		// Of the three parsed entries, id 5 carries image1_id -1 and is expected to be dropped;
		// with the install entry added, the list is back to three.
		timeline.remove_timeline();
		timeline.do_timeline_sort();

		assertEquals(3, timeline.getTimeline_Data().size());
		assertEquals(ctx.getString(R.string.timeline_install_txt), timeline.getTimeline_Data().get(0).getTimeLine_Comment());
		assertEquals(3, timeline.getTimeline_Data().get(1).getTimeLine_ID());
		assertEquals(22, timeline.getTimeline_Data().get(1).getTimeLine_Image01_ID());
		// The manage entry dated 2015-04-09 comes after the 2015-04-01 one, so entries run from
		// oldest to newest.
		assertEquals("manage", timeline.getTimeline_Data().get(2).getTimeLIne_Type());

		// sorting again adds no second install entry
		timeline.do_timeline_sort();
		// A second do_timeline_sort call must find the install entry already there and not add
		// another.
		assertEquals(3, timeline.getTimeline_Data().size());
	}
}
