/*
 * Stand-in for the Sybase jConnect driver: jdbc:sybase:Tds:host:port/db on H2, which has no Sybase
 * mode and so takes the close MSSQLServer one.
 */
package standin.sybase;

import standin.H2Standin;

public class SybDriver extends H2Standin {

	@Override
	protected String prefix() {
		return "jdbc:sybase:";
	}

	@Override
	protected String mode() {
		return "MSSQLServer";
	}

	@Override
	protected String database(String url) {
		return url.replaceAll(".*/", "");
	}
}
