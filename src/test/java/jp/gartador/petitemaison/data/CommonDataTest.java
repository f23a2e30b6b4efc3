/*
 * Parses small XML replies with CommonData: result replies with their ids, name-value records
 * grouped by id, and member replies where several writes for one id compete.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonDataTest {

	@Test
	public void resultReplyGivesOkTheNewIdAndTheMemberNumber() throws Exception {
		CommonData ok = new CommonData();
		ok.Parse("<root><result>ok</result><id>45</id><users_id>42</users_id></root>");
		assertEquals("ok", ok.getResult());
		assertEquals("45", ok.getID());
		// The member number 42 is zero-padded to seven digits and keyed by the new id 45.
		assertEquals("0000042", ok.getValue_Users().get("45"));

		CommonData error = new CommonData();
		error.Parse("<root><error>used</error></root>");
		// An error reply puts its error text where the result is read.
		assertEquals("used", error.getResult());
	}

	@Test
	public void nameValueRecordsAreKeptPerId() throws Exception {
		CommonData values = new CommonData();
		values.Parse("""
				<root>
				  <resource><id>3</id><name>gender</name><value>女性</value></resource>
				  <resource><id>4</id><name>age</name></resource>
				</root>
				""");
		// Records are grouped by id, and within each id the name maps to the value.
		assertEquals("女性", values.getValue_Map().get("3").get("gender"));
		// a record without a value is not kept
		assertEquals(null, values.getValue_Map().get("4"));
	}

	@Test
	public void memberReplyKeepsTheLaterWriteWhicheverComesFirst() throws Exception {
		CommonData users = new CommonData();
		users.Parse("""
				<root>
				  <resource><id>3</id><name>gender</name><value>女性</value>
				    <created>2015-04-01 10:00:20</created><modified>2015-04-01 10:00:20</modified></resource>
				  <resource><id>3</id><name>gender</name><value>男性</value>
				    <created>2015-04-01 10:00:00</created><modified>2015-04-01 10:00:00</modified></resource>
				</root>
				""", true);
		assertEquals("女性", users.getValue_Map().get("3").get("gender"));
	}
}
