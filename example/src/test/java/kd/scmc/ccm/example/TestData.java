package kd.scmc.ccm.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Engine;

/**
 * Test data: empties every entity, then stores the rows of a data file from the test resources.
 * A value "@-45" (or "@+3", "@0") stands for the date that many days from today.
 */
final class TestData {

	private static final Pattern RELATIVE_DATE = Pattern.compile("\"@([+-]?\\d+)\"");

	private TestData() {
	}

	static void load(String resource) {
		for (String entity : Engine.entityKeys()) {
			Engine.delete(entity, new QFilter[0]);
		}
		try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = RELATIVE_DATE.matcher(json);
			StringBuffer out = new StringBuffer();
			while (m.find()) {
				Calendar day = Calendar.getInstance();
				day.add(Calendar.DATE, Integer.parseInt(m.group(1)));
				m.appendReplacement(out, "\"" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "\"");
			}
			m.appendTail(out);
			Engine.importData(new StringReader(out.toString()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
