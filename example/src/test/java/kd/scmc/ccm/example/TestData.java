package kd.scmc.ccm.example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Engine;
import kd.scmc.ccm.business.check.CheckResult;

/**
 * Test data: empties every entity, then stores the rows of a data file from the test resources the way
 * the example does (so "@-45" is the date 45 days before today); and the figures tests compare.
 */
final class TestData {

	private TestData() {
	}

	static void load(String resource) {
		// Every entity is emptied first, so a test sees only the rows of the file it loads.
		for (String entity : Engine.entityKeys()) {
			Engine.delete(entity, new QFilter[0]);
		}
		try (InputStream in = TestData.class.getResourceAsStream("/" + resource)) {
			// The file is read as UTF-8 from the root of the test classpath.
			Main.importData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Wrapped as unchecked so that @BeforeEach methods need not declare IOException.
			throw new IllegalStateException(e);
		}
	}

	static String n(BigDecimal value) {
		// Gives comparable text: 800.00 becomes 800, and 1000, which strips to 1E+3, still prints
		// as 1000.
		return value.stripTrailingZeros().toPlainString();
	}

	/** "reducesum/balance" of a stored archive. */
	static String archive(long id) {
		DynamicObject a = QueryServiceHelper.queryOne("ccm_archive", "reducesum,balance", new QFilter("id", "=", id).toArray());
		return n(a.getBigDecimal("reducesum")) + "/" + n(a.getBigDecimal("balance"));
	}

	/** The result of a scheme for a bill, or null. */
	static CheckResult result(List<CheckResult> results, long schemeId, String billno) {
		// Takes the first match. billno must not be null, while a result without a billno simply
		// does not match.
		return results.stream().filter(r -> r.getSchemeId() == schemeId && billno.equals(r.getBillno())).findFirst()
				.orElse(null);
	}
}
