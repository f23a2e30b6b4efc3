/*
 * Parses a two-record reservation reply and checks two things: the first record's date and its
 * start and end times read back as local time with the right weekday, and the second record, whose
 * date uses slashes, ends up with no dates.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.petitemaison.common.method.CommonMethod;

@RunWith(RobolectricTestRunner.class)
public class ReserveDataListTest {

	// A reservation as RESERVE_REQUEST answers, then one whose date is in the wrong form.
	private static final String XML = "<root>"
			+ "<resource><id>7</id><author>user</author><content>Cut</content>"
			+ "<reserve_date>2015-04-10</reserve_date><reserve_time_start>10:30:00</reserve_time_start>"
			+ "<reserve_time_end>11:00:00</reserve_time_end><modified>2015-04-01 09:00:00</modified></resource>"
			+ "<resource><id>8</id><author>user</author><content>Color</content>"
			+ "<reserve_date>2015/04/11</reserve_date><reserve_time_start>10:00:00</reserve_time_start></resource>"
			+ "</root>";

	@Test
	public void reservationTimesAreLocalAndShownWithTheirWeekday() throws Exception {
		ReserveDataList list = new ReserveDataList();
		list.init_param();
		list.Parse(XML);

		ReserveDataList.ReserveData reserve = list.getReserve_Data().get(0);
		Date start = reserve.getReserve_Date_Start();
		// SimpleDateFormat formats in the default time zone, so this matches only if the reply's
		// 10:30:00 was read as local wall-clock time.
		assertEquals("2015/04/10 10:30", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(start));
		assertEquals("2015/04/10 11:00", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(reserve.getReserve_Date_End()));

		// the weekday as HistoryFragment shows it next to the date
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start.getTime());
		// 2015-04-10 was a Friday, so this checks the label getWeekDay gives for Calendar.FRIDAY.
		assertEquals("金", CommonMethod.getWeekDay(cal.get(Calendar.DAY_OF_WEEK)));

		// a date that does not parse leaves the reservation without dates
		ReserveDataList.ReserveData bad = list.getReserve_Data().get(1);
		// Both the reserve date and the start date are expected to be null, not just left at some
		// default.
		assertNull(bad.getResreve_Date());
		assertNull(bad.getReserve_Date_Start());
	}
}
