/*
 * Stores a schema's tables, views and synonyms as DBResource children, and its procedures,
 * triggers and sequences in separate insertion-ordered maps keyed by getUName. Lookups in those
 * maps upper-case the name they are given, so they find an entry only when its getUName matches
 * that upper-cased form.
 */
package hiro.yoshioka.sql.resource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schema. Its tables, views and synonyms are its children; procedures, triggers and sequences
 * are kept apart, since their names may be those of tables.
 */
public class DBSchema extends DBResource implements IDBSchema {

	private static final long serialVersionUID = 999920147852L;

	/**
	 * Holds both procedures and functions; putting an entry again under the same UName replaces
	 * the old value but keeps its original position in the order.
	 */
	private final Map<String, IDBTable> fProcedures = new LinkedHashMap<String, IDBTable>();

	private final Map<String, IDBTrigger> fTriggers = new LinkedHashMap<String, IDBTrigger>();

	private final Map<String, IDBSequence> fSequences = new LinkedHashMap<String, IDBSequence>();

	public DBSchema(DBRoot root) {
		super(root);
	}

	@Override
	public IDBTable[] getTables() {
		return listResources().stream().filter(IDBTable.class::isInstance)
				.toArray(IDBTable[]::new);
	}

	@Override
	public IDBTable getTable(String name) {
		return (IDBTable) getResource(name);
	}

	@Override
	public void putTable(IDBTable table) {
		putResource(table.getName(), table);
	}

	@Override
	public IDBTable[] getSynonyms() {
		// Unlike getTables, this casts every child to IDBTable, so it relies on all of the
		// schema's children being tables.
		return listResources().stream().filter(r -> ((IDBTable) r).isSynonym())
				.toArray(IDBTable[]::new);
	}

	@Override
	public void putProcedure(IDBTable procedure) {
		fProcedures.put(procedure.getUName(), procedure);
	}

	@Override
	public IDBTable[] getProcedures() {
		// isFunction splits the shared map; for example, three entries, one of them with procedure
		// type procedureReturnsResult, give two procedures here and one function in getFunctions.
		return fProcedures.values().stream().filter(p -> !p.isFunction())
				.toArray(IDBTable[]::new);
	}

	@Override
	public IDBTable[] getFunctions() {
		return fProcedures.values().stream().filter(IDBTable::isFunction)
				.toArray(IDBTable[]::new);
	}

	@Override
	public IDBTable getProcedure(String name) {
		// The name is upper-cased so that, for example, "emp_proc" finds an entry stored under
		// "EMP_PROC".
		return fProcedures.get(name.toUpperCase());
	}

	@Override
	public void putTrigger(IDBTrigger trigger) {
		fTriggers.put(trigger.getUName(), trigger);
	}

	@Override
	public IDBTrigger[] getTriggers() {
		// Returns a new array each call, in the order the triggers were put.
		return fTriggers.values().toArray(new IDBTrigger[fTriggers.size()]);
	}

	@Override
	public IDBTrigger getTrigger(String name) {
		return fTriggers.get(name.toUpperCase());
	}

	@Override
	public void putSequence(IDBSequence sequence) {
		fSequences.put(sequence.getUName(), sequence);
	}

	@Override
	public IDBSequence[] getSequences() {
		return fSequences.values().toArray(new IDBSequence[fSequences.size()]);
	}

	@Override
	public void setComment(String str) {
		this.comment = str;
	}

	@Override
	public boolean contain(String name) {
		return containKeyInNameOrComment(name);
	}
}
