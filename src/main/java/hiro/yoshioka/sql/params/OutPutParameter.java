package hiro.yoshioka.sql.params;

/**
 * An output parameter of a call: its index, its java.sql.Types code and the value it returned.
 */
public class OutPutParameter extends Parameter {

	public int datatype;

	private String fResult;

	public OutPutParameter(int index, int datatype) {
		super(index);
		this.datatype = datatype;
	}

	public void setResult(String result) {
		fResult = result;
	}

	public String getResult() {
		return fResult;
	}
}
