/*
 * Keeps one process-wide list of executed SQL statements, oldest use first, and persists it as XML
 * in history.xml through XMLEncoder and XMLDecoder. The instance loads the file when first
 * requested; addStatement appends a statement or moves a repeat to the end, and go and back walk
 * the list with a cursor that wraps at both ends. Statements are compared with whitespace removed,
 * which also drives the bind value lookups.
 */
package hiro.yoshioka.sql.util;

import hiro.yoshioka.ast.sql.util.BindInfo;
import hiro.yoshioka.sql.engine.TransactionRequest;
import hiro.yoshioka.util.StringUtil;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLHistroyManager {
	
	Log fLogger = LogFactory.getLog(getClass());

	/**
	 * A relative name, so the file resolves against the current working directory.
	 */
	String configFilename = "history.xml";

	private static SQLHistroyManager fSingle;

	ArrayList<SQLHistoryData> fHistoyList = new ArrayList<SQLHistoryData>();

	/**
	 * Cursor into the history list; addStatement and clear put it back to 0.
	 */
	int fPointer = 0;

	public static SQLHistroyManager getInstance() {
		if(fSingle == null) fSingle = new SQLHistroyManager();
		return fSingle;
	}

	private SQLHistroyManager() {
		load();
	}

	/**
	 * Reset pointer for moving history.
	 */
	private void resetPointer() {
		this.fPointer = 0;
	}

	/**
	 * @return list of history.
	 */
	public ArrayList<SQLHistoryData> getHistory() {
		return this.fHistoyList;
	}

	/**
	 * @return the next statement, or null when there is no history
	 */
	public String go() {
		if (this.fHistoyList.isEmpty()) return null;
		// Increments before reading, so from a reset cursor the first call returns index 1; with
		// three entries the cursor runs 1, 2, then 3 passes the last index and wraps to 0.
		this.fPointer++;
		if (this.fPointer > this.fHistoyList.size()-1) resetPointer();
		return this.fHistoyList.get(this.fPointer).getSQLStatement();
	}

	/**
	 * @return the previous statement, or null when there is no history
	 */
	public String back() {
		if (this.fHistoyList.isEmpty()) return null;
		this.fPointer--;
		// Stepping back from index 0 wraps to the last entry, index 2 of three.
		if (this.fPointer < 0) this.fPointer = this.fHistoyList.size()-1;
		return this.fHistoyList.get(this.fPointer).getSQLStatement();
	}

	public void addStatement(TransactionRequest req){
		try {
			if(StringUtil.isEmpty(req.getSQLStatement())) return;
			// Index of an entry with the same connection display string and statement, ignoring
			// whitespace, or -1.
			int same = this.checkSame(req.getConnectionProperties().getDisplayString(),req.getSQLStatement());
			
			StringBuffer buf = new StringBuffer();
			String[] binds = req.getBindStrings();
			// Joins binds with commas and trims the trailing one, so a and b become "a,b"; a value
			// that itself holds a comma is later split apart by getBindValue.
			for (int i = 0; binds != null && i < binds.length; i++) buf.append(binds[i]).append(",");
			if(buf.length() > 0) buf.setLength(buf.length()-1);

			// A repeat is removed and re-added at the end so the list stays ordered by last use;
			// its returned row count keeps its earlier value.
			if(same >= 0){
				SQLHistoryData data = this.fHistoyList.get(same);
				this.fHistoyList.remove(same);
				data.resetDate();
				data.fBindData = buf.toString();
				data.countUp();
				data.updatable = req.requestForUpdatable;
				this.fHistoyList.add(data);
				resetPointer();
				return;
			}
			SQLHistoryData record = new SQLHistoryData( 
					req.getConnectionProperties().getDisplayString(),
					req.getSQLStatement(), buf.toString(),
					req.getIDBTable() == null ? "" : req.getIDBTable().getName());
			record.updatable = req.requestForUpdatable;
			record.setReturnedRows(req.getReturnedRowCount());		
			this.fHistoyList.add(record);
			resetPointer();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private int checkSame(String displayString, String statement) {
		String key = displayString+":"+statement;
		for (int i = 0; i < this.fHistoyList.size(); i++) {
			String target = this.fHistoyList.get(i).getDisplayString()
			+":"+this.fHistoyList.get(i).getSQLStatement();
			if(whiteMatch(key,target)) return i;
		}
		return -1;
	}

	/**
	 * History will be saved in history.xml in execution directory.
	 */
	public boolean save(){
		XMLEncoder encoder = null;
		try {
			encoder =
				new XMLEncoder(
						new BufferedOutputStream(
								new FileOutputStream(getHistoryFile())));
			encoder.writeObject(this.fHistoyList);
			encoder.close();
			return true;
		} catch (Throwable e) {
			this.fLogger.error(e);
			return false;
		}
	}

	public void clear(){
		this.fHistoyList.clear();
		resetPointer();
	}

	public File getHistoryFile() {
		return  new File(this.configFilename);
	}

	public boolean load(){
		XMLDecoder decoder = null;
		try {
			decoder =
				new XMLDecoder(
						new BufferedInputStream(
								new FileInputStream(getHistoryFile())));
			this.fHistoyList = (ArrayList<SQLHistoryData>)decoder.readObject();
		} catch (FileNotFoundException | RuntimeException e) {
			this.fLogger.error(e);
			// A missing or unreadable file leaves an empty history instead of the previous list.
			clear();
			return false;
		} finally {
			if(decoder != null) decoder.close();
		}
		return true;
	}

	private boolean whiteMatch(String first, String second) {
		// Drops every whitespace run, so "select  a" and "selecta" count as equal too.
		return first.replaceAll("\\s+","").equals(second.replaceAll("\\s+", ""));
	}

	public String[] getBindValue(String target) {
		for (int i = 0; i < this.fHistoyList.size(); i++) {
			if(whiteMatch(target,this.fHistoyList.get(i).getSQLStatement()))
				return this.fHistoyList.get(i).fBindData.split(",");
		}
		return new String[0];
	}

	/**
	 * Set the value in history. This value has the same SQL statement.
	 */
	public void setBindValue(String target , BindInfo[] binds) {
		// Every matching entry is applied in turn, so a later match overwrites values set by an
		// earlier one; only as many binds as both arrays hold are set.
		for (int i = 0; i < this.fHistoyList.size(); i++) {
			if(whiteMatch(target,fHistoyList.get(i).getSQLStatement())){
				String [] bindValues  = this.fHistoyList.get(i).fBindData.split(",");
				for (int j = 0; binds != null && j < binds.length && j < bindValues.length; j++)
					binds[j].setValue(bindValues[j]);
			}
		}
	}

	public List<SQLHistoryData> getHistory(String string) {
		// A null filter returns the live list itself; otherwise a new list holds entries whose
		// statement contains the text, ignoring case.
		if (string == null) return this.fHistoyList;
		ArrayList<SQLHistoryData> retList = new ArrayList<SQLHistoryData>();
		for (int i = 0; i < this.fHistoyList.size(); i++) {
			if(this.fHistoyList.get(i).getSQLStatement().toUpperCase().indexOf(string.toUpperCase())>= 0)	
				retList.add(this.fHistoyList.get(i));
		}
		return retList;
	}

	public void remove(SQLHistoryData next) {
		this.fHistoyList.remove(next);
	}
}
