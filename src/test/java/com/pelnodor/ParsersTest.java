/*
 * Feeds fixed JSON bodies straight to each response parser, as UTF-8 bytes as the loader would
 * pass them, and checks the results field by field. Parsers are grouped into three families.
 * Status answers carry a status flag and sometimes one value. Account answers build a User from
 * userData. List answers build lists while skipping or stopping at bad entries. Each family's edge
 * cases are tested side by side: empty body, missing status, error object and success.
 */
package com.pelnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.pelnodor.model.User;
import com.pelnodor.parser.CountryJSONParser;
import com.pelnodor.parser.LoginJSONParser;
import com.pelnodor.parser.LoginJSONParser.LoginResult;
import com.pelnodor.parser.MedicationJSONParser;
import com.pelnodor.parser.MedicationJSONParser.MedicationResult;
import com.pelnodor.parser.PDFJSONParser;
import com.pelnodor.parser.QAJSONParser;
import com.pelnodor.parser.QuestionJSONParser;
import com.pelnodor.parser.QuestionJSONParser.QuestionsResult;
import com.pelnodor.parser.RecoverJSONParser;
import com.pelnodor.parser.RecoverJSONParser.RecoverResult;
import com.pelnodor.parser.RegisterJSONParser;
import com.pelnodor.parser.TestImageJSONParser;
import com.pelnodor.parser.TestJSONParser;
import com.pelnodor.parser.UpdateJSONParser;
import com.quavilio.commons.loader.HttpDataLoader.DataLoaderParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers' rules, one method per family, each fed the body as the loader hands it on. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * Failure body shared by several checks: status 0 with an error object holding code 55 and its
	 * message.
	 */
	private static final String ERROR = "{\"status\":0,\"error\":{\"code\":55,\"message\":\"Wrong credentials\"}}";

	/** Status answers: empty body -1, no status null, the error object, the one value each carries. */
	@Test
	public void statusAnswers() {
		// An empty body gives a result with errorCode -1, not null; this holds for every status
		// parser.
		assertEquals(-1, parse(new UpdateJSONParser(), "").errorCode);
		assertEquals(-1, parse(new QAJSONParser(), "").errorCode);
		assertEquals(-1, parse(new RegisterJSONParser(), "").errorCode);
		assertEquals(-1, parse(new TestJSONParser(), "").errorCode);
		assertEquals(-1, parse(new TestImageJSONParser(), "").errorCode);
		assertEquals(-1, parse(new PDFJSONParser(), "").errorCode);

		// Without a status key the result is null, even when other fields or an error object are
		// present; text that isn't JSON is also null.
		assertNull(parse(new UpdateJSONParser(), "{\"link\":\"x\"}"));
		assertNull(parse(new TestImageJSONParser(), "{\"link\":\"x\",\"error\":{\"code\":24}}"));
		assertNull(parse(new TestJSONParser(), "not json"));

		// Status 0 reads as false, and the error object's code and message are copied into the
		// result.
		UpdateJSONParser.UpdateResult update = parse(new UpdateJSONParser(), ERROR);
		assertFalse(update.status);
		assertEquals(55, update.errorCode);
		assertEquals("Wrong credentials", update.errorMessage);
		assertEquals(24, parse(new PDFJSONParser(), "{\"status\":0,\"error\":{\"code\":24,\"message\":\"No data\"}}").errorCode);
		// Only status 1 counts as success; 2 reads as false.
		assertFalse(parse(new QAJSONParser(), "{\"status\":2}").status);

		assertTrue(parse(new QAJSONParser(), "{\"status\":1}").status);
		// On success each parser also reads its one extra field: recovery, total or link.
		assertEquals("K3Y", parse(new RegisterJSONParser(), "{\"status\":1,\"recovery\":\"K3Y\"}").recovery);
		assertEquals(17, parse(new TestJSONParser(), "{\"status\":1,\"total\":17}").total);
		assertEquals("http://h/a.png", parse(new TestImageJSONParser(), "{\"status\":1,\"link\":\"http://h/a.png\"}").link);
		assertEquals("http://h/r.txt", parse(new PDFJSONParser(), "{\"status\":1,\"link\":\"http://h/r.txt\"}").link);
	}

	/** Account answers: userData and the top-level recovery key into a user, the error object. */
	@Test
	public void accountAnswers() {
		// Login behaves like the status parsers on an empty body, but the recover parser returns
		// null for one.
		assertEquals(-1, parse(new LoginJSONParser(), "").errorCode);
		assertNull(parse(new LoginJSONParser(), "{\"login\":true}"));
		assertNull(parse(new RecoverJSONParser(), ""));

		// The user is built from userData plus the top-level recovery key: country becomes a
		// country whose id is the iso string, and gender "f" maps to FEMALE.
		LoginResult login = parse(new LoginJSONParser(), "{\"status\":1,\"login\":true,\"recovery\":\"R1\",\"userData\":{\"username\":\"ana\","
				+ "\"password\":\"pw\",\"born_year\":1980,\"ms_year\":2010,\"country\":\"SPA\",\"gender\":\"f\"}}");
		assertTrue(login.status && login.login);
		assertEquals("ana", login.user.getUserName());
		assertEquals("pw", login.user.getPassword());
		assertEquals(1980, login.user.getBirth());
		assertEquals(2010, login.user.getYearsMS());
		assertEquals("SPA", login.user.getCountry().getId());
		assertEquals(User.Gender.FEMALE, login.user.getGender());
		assertEquals("R1", login.user.getRecovery());

		LoginResult failed = parse(new LoginJSONParser(), ERROR);
		assertEquals(55, failed.errorCode);
		// On an error body the login flag stays false.
		assertFalse(failed.login);

		// A partial userData is still read; gender "m" maps to MALE and ms_year becomes the years
		// value.
		RecoverResult recover = parse(new RecoverJSONParser(), "{\"status\":1,\"recovery\":\"R2\",\"userData\":{\"gender\":\"m\",\"ms_year\":2001}}");
		assertEquals(User.Gender.MALE, recover.user.getGender());
		assertEquals(2001, recover.user.getYearsMS());
		assertEquals("R2", recover.user.getRecovery());
		assertEquals(44, parse(new RecoverJSONParser(), "{\"status\":0,\"error\":{\"code\":44,\"message\":\"Unknown phone\"}}").errorCode);
	}

	/** List answers: empty body -1, no status null, null entries skipped, a bad entry ends the list. */
	@Test
	public void listAnswers() {
		assertEquals(-1, parse(new CountryJSONParser(), "").errorCode);
		assertEquals(-1, parse(new QuestionJSONParser(), "").errorCode);
		assertEquals(-1, parse(new MedicationJSONParser(), "").errorCode);
		// List parsers also need status, even when the list key is present.
		assertNull(parse(new CountryJSONParser(), "{\"countries\":[]}"));
		assertNull(parse(new MedicationJSONParser(), "{\"medications\":[]}"));

		// Traced entries: SPA is kept, null is skipped, ARG is kept, and the entry without
		// "country" ends the list, so DEU is never read and the size is 2.
		CountryJSONParser.CountryResult countries = parse(new CountryJSONParser(),
				"{\"status\":1,\"countries\":[{\"isoCode\":\"SPA\",\"country\":\"Spain\"},null,{\"isoCode\":\"ARG\",\"country\":\"Argentina\"},{\"isoCode\":\"X\"},"
						+ "{\"isoCode\":\"DEU\",\"country\":\"Germany\"}]}");
		assertEquals(2, countries.countries.size());
		assertEquals("SPA", countries.countries.get(0).getId());
		assertEquals("Argentina", countries.countries.get(1).getName());
		assertTrue(parse(new CountryJSONParser(), "{\"status\":1,\"countries\":[]}").countries.isEmpty());

		QuestionsResult questions = parse(new QuestionJSONParser(), "{\"status\":1,\"questions\":[{\"id\":3,\"label\":\"Pet?\"}]}");
		assertEquals(3, questions.questions.get(0).getId());
		assertEquals("Pet?", questions.questions.get(0).getMessage());
		// A missing questions key leaves the list null, while an empty array gives an empty list.
		assertNull(parse(new QuestionJSONParser(), "{\"status\":1}").questions);

		// medication_code arrives as the string "12" and becomes the int id 12; a real from date
		// yields a positive value, while the all-zero to date is expected to yield a negative one.
		MedicationResult meds = parse(new MedicationJSONParser(), "{\"status\":1,\"medications\":[{\"medication_code\":\"12\",\"name\":\"A\","
				+ "\"dose\":\"1 mg\",\"from\":\"2026-01-02\",\"to\":\"0000-00-00\"}]}");
		assertEquals(12, meds.medications.get(0).getId());
		assertEquals("1 mg", meds.medications.get(0).getDosis());
		assertTrue(meds.medications.get(0).getFrom() > 0);
		assertTrue(meds.medications.get(0).getTo() < 0);
	}

	/**
	 * The loader argument is null, so these checks hold only for parsers that don't touch it.
	 */
	private static <T> T parse(DataLoaderParser<T> parser, String body) {
		return parser.onDataLoaderParser(null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), Xml.Encoding.UTF_8);
	}
}
