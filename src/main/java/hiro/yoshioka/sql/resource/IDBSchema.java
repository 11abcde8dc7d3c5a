package hiro.yoshioka.sql.resource;

/**
 * A schema (a Mongo DB, a Notes database). Its children are its tables, views and synonyms;
 * procedures, triggers and sequences have names of their own.
 */
public interface IDBSchema extends IDBResource {

	IDBTable[] getTables();

	/**
	 * @return the table of that name, or null
	 */
	IDBTable getTable(String name);

	void putTable(IDBTable table);

	IDBTable[] getSynonyms();

	void putProcedure(IDBTable procedure);

	/**
	 * @return the procedures that are not functions
	 */
	IDBTable[] getProcedures();

	IDBTable[] getFunctions();

	/**
	 * @return the procedure or function of that name, or null
	 */
	IDBTable getProcedure(String name);

	void putTrigger(IDBTrigger trigger);

	IDBTrigger[] getTriggers();

	IDBTrigger getTrigger(String name);

	void putSequence(IDBSequence sequence);

	IDBSequence[] getSequences();
}
