package hiro.yoshioka.sql.engine;

import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.params.OutPutParameter;
import hiro.yoshioka.sql.params.Parameter;

/**
 * Calls a procedure or a function, given as a JDBC call escape such as "{ ? = call F(?) }", with
 * its input values and its output parameters, which receive the results.
 */
public class CallRequest extends TransactionRequest {

	private final Parameter[] fInputs;

	private final OutPutParameter[] fOutputs;

	public CallRequest(ConnectionProperties properties, String callStatement, Parameter[] inputs,
			OutPutParameter[] outputs) {
		super(SQLOperationType.PREPARED_CALL, properties, callStatement);
		fInputs = inputs;
		fOutputs = outputs;
	}

	public Parameter[] getInputParameters() {
		return fInputs;
	}

	public OutPutParameter[] getOutPutParameters() {
		return fOutputs;
	}

	@Override
	protected Object getDoneArgObject() {
		return fOutputs;
	}
}
