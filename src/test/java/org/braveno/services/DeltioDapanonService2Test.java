/*
 * Checks that DeltioDapanonService2 builds the expected XML, both directly and through
 * TestConnection, and that it logs in with the deltio.db.password property. STATEMENT is compared
 * as exact text, so element order and the namespace declaration must match.
 */
package org.braveno.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Runs against the stand-in database that stubs/start-db.sh loads from stubs/master6.sql. */
class DeltioDapanonService2Test {

	/**
	 * For example, row(1201, 1, 595) gives listValueId 1201, result 1 and listCategoryId 595.
	 */
	private static String row(int erotima, int result, int category) {
		return "<Kps6MhniaioPlhrothta><listValueId>" + erotima + "</listValueId><result>" + result
				+ "</result><listCategoryId>" + category + "</listCategoryId></Kps6MhniaioPlhrothta>";
	}

	/** The rows of MIS 5079923, subproject 204037, by ID_EROTHMA; subproject 204038's row is left out. */
	private static final String STATEMENT = "<DioikhtikhEpalhthefsh xmlns:ddd=\"http://TargetNamespace.com/ddd_PUTPOST_request\">"
			+ row(1200, 0, 590) + row(1201, 1, 595) + row(1202, 1, 596) + row(1203, 1, 607) + row(1204, 0, 610)
			+ "</DioikhtikhEpalhthefsh>";

	@Test
	void initExpenditureStatementListsTheSubprojectsRowsInOrder() throws Exception {
		assertEquals(STATEMENT, DeltioDapanonService2.initExpenditureStatement().xmlText());
	}

	@Test
	void testConnectionBuildsTheSameStatementThroughTheRemoteBean() {
		assertEquals(STATEMENT, DeltioDapanonService2.TestConnection().xmlText());
	}

	@Test
	void logsInWithThePasswordOfTheSettings() {
		String password = System.getProperty("deltio.db.password");
		// For the call to throw, the property must be read when the call connects, not fixed
		// earlier.
		System.setProperty("deltio.db.password", "not the password");
		try {
			assertThrows(RuntimeException.class, DeltioDapanonService2::initExpenditureStatement);
		} finally {
			// The old value is restored in finally so that the other tests still log in. If the
			// property was unset, setProperty with null throws here.
			System.setProperty("deltio.db.password", password);
		}
	}
}
