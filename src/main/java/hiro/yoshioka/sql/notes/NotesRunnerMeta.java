/*
 * Reads metadata from Notes databases through the Wolf wrapper classes and returns it as a DBRoot
 * tree. call() first runs initClass and createSession, then takes one of two paths. Without a
 * table it walks the database directory, turning each capturing-target database into a DBSchema:
 * forms become NotesDBTable entries, and views optionally become DBTable entries with columns
 * sampled from their first and last documents. With a table it fills only that table's columns
 * from the form of the same name. setDDL attaches form definitions parsed from a DXL export of the
 * design elements, setColumns adds columns from a document's items, and the session is recycled in
 * a finally block.
 */
package hiro.yoshioka.sql.notes;

import hiro.yoshioka.classmanager.ClassManager;
import hiro.yoshioka.sql.notes.ddl.Database;
import hiro.yoshioka.sql.notes.ddl.Form;
import hiro.yoshioka.sql.notes.ddl.NotesDXLParser2;
import hiro.yoshioka.sql.notes.reflect.WolfACL;
import hiro.yoshioka.sql.notes.reflect.WolfDBDirectory;
import hiro.yoshioka.sql.notes.reflect.WolfDatabase;
import hiro.yoshioka.sql.notes.reflect.WolfDocument;
import hiro.yoshioka.sql.notes.reflect.WolfDxlExporter;
import hiro.yoshioka.sql.notes.reflect.WolfForm;
import hiro.yoshioka.sql.notes.reflect.WolfItem;
import hiro.yoshioka.sql.notes.reflect.WolfNoteCollection;
import hiro.yoshioka.sql.notes.reflect.WolfView;
import hiro.yoshioka.sql.params.ConnectionProperties;
import hiro.yoshioka.sql.resource.DBRoot;
import hiro.yoshioka.sql.resource.DBSchema;
import hiro.yoshioka.sql.resource.DBTable;
import hiro.yoshioka.sql.resource.IDBSchema;
import hiro.yoshioka.sql.resource.IDBTable;
import hiro.yoshioka.sql.resource.notes.ItemType;
import hiro.yoshioka.sql.resource.notes.NotesDBColumn;
import hiro.yoshioka.sql.resource.notes.NotesDBTable;
import hiro.yoshioka.util.FileUtil;
import hiro.yoshioka.util.StringUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * Get Meta information のためにLotusNotes APIのラッパーを実行するためのクラス
 */
public class NotesRunnerMeta extends AbsNotesRunner implements Callable<DBRoot>{


	ConnectionProperties connectionProperties;
	/**
	 * When set, call() refreshes only this table's columns and returns the table's existing root
	 * instead of building a new one.
	 */
	IDBTable onlyTable;

	public NotesRunnerMeta(ClassManager classManager,ConnectionProperties cp){
		this(classManager,cp,null);
	}
	public NotesRunnerMeta(ClassManager classManager,ConnectionProperties cp,IDBTable table){
		super(classManager,cp);
		this.connectionProperties = cp;
		onlyTable = table;
	}


	@Override
	public DBRoot call() throws Exception {
		initClass();
		createSession();
		DBRoot root = null;
		try{
			String p  = wolf_session.getPlatform();
			String nv = wolf_session.getNotesVersion();
			System.out.println("Current Platform : "+p);
			System.out.println("Current Domino Version: "+nv);

			if(onlyTable == null){
				WolfDBDirectory wolf_directory = wolf_session.getDbDirectory("");
				WolfDatabase wolf_database = wolf_directory.getFirstDatabase(1247);
				root = new DBRoot(this.userid);
				// The user id is appended in brackets when present, e.g. user "abc" gives
				// "lotus.domino.Database[abc]".
				if(StringUtil.isEmpty(userid)){
					root.setName("lotus.domino.Database");
				}else{
					root.setName("lotus.domino.Database"+"["+userid+"]");
				}
				root.setPropertyValue("DatabaseProductName", "Lotus");

				int tot = 0;
				// Each pass handles one database. The finally block recycles it and fetches the
				// next, so a continue or an exception still advances the loop, which ends when the
				// directory returns null.
				while(wolf_database != null){

					DBSchema schema = null;
					try{


						String categories = wolf_database.getCategories();
						String title = wolf_database.getTitle();
						String filePath = wolf_database.getFilePath();
						String templateName = wolf_database.getTemplateName();
						String url = wolf_database.getURL();
						Integer currentAccessLevel = wolf_database.getCurrentAccessLevel();
						String fileName = wolf_database.getFileName();
						String server = wolf_database.getServer();

						// Databases rejected by the connection's filter on categories, path and
						// title are skipped before any schema is made; the continue still runs the
						// finally block.
						if(connectionProperties.isCapturingTarget(categories, filePath, title) == false)continue;

						// Schemas are keyed by title, so two databases with the same title share
						// one schema and the later one's properties replace the earlier ones.
						schema = (DBSchema)root.getResource(title);
						if(schema == null){
							schema = new DBSchema(root);
							schema.setName(title);
							schema.setComment(filePath);
							root.putResource(title,schema);
						}
						System.out.println("CAT["+categories+"]");
						System.out.println("TITLE["+title+"]");
						System.out.println("    "+templateName);
						System.out.println("    "+url);
						System.out.println("FPATH["+filePath+"]");
						System.out.println("    getCurrentAccessLevel:"+currentAccessLevel);
						Properties prop = new Properties();
						prop.setProperty("categories",categories);
						prop.setProperty("currentAccessLevel",String.valueOf(currentAccessLevel));
						prop.setProperty("fileName",fileName);
						prop.setProperty("filePath", filePath);
						prop.setProperty("server",server);
						prop.setProperty("templateName",templateName);
						schema.setProperties(prop);
						// tot counts accepted databases, including ones that then fail to open.
						tot++;

						if(!wolf_database.isOpen()){
							try{
								// When opening fails the schema stays in the root, its comment
								// becomes "Out:" plus the message, and its forms and views are not
								// read.
								wolf_database.open();
							}catch(Exception e){
								schema.setComment("Out:"+e.getMessage());
								e.printStackTrace();
								continue;
							}
						}
						//ACL
						System.out.println("=== ACL");
						// The ACL is only printed, then recycled at once.
						WolfACL wolf_acl = wolf_database.getACL();
						System.out.println(wolf_acl.toHtmlString());
						wolf_acl.recycle();

						Vector<WolfForm> forms = wolf_database.getForms();
						for(WolfForm wolf_form:forms){
							// Each form becomes a table of type "TABLE" named after the form, with
							// its aliases added below.
							NotesDBTable table  = new NotesDBTable(schema);
							table.setTableType("TABLE");
							table.setName(wolf_form.getName());
							schema.putTable(table);
							prop = new Properties();
							Vector<String> readers = wolf_form.getReaders();
							System.out.println("Form readers="+readers);
							if(readers == null || readers.size()==0){
								prop.setProperty("Readers","Nothing");
							}else{
								prop.setProperty("Readers",readers.toString());
							}

							for(String alias:wolf_form.getAliases()){
								table.addAlias(alias);
							}

							System.out.println("=====================================");
							System.out.println(table.getName());

							// Without column capture the forms become empty tables whose columns
							// can later be filled by the single-table path.
							if(connectionProperties.isCaptureWithColumnInfo()){
								for(String fieldName:wolf_form.getFields()){
									NotesDBColumn col = new NotesDBColumn(table);
									col.setName(fieldName);
									ItemType type = wolf_form.getFieldType(fieldName);
									col.setItemType(type);
									System.out.println("  ["+fieldName+"] "+type);
									table.putResource(fieldName, col);
								}
							}
							wolf_form.recycle();
						}

						// Runs after all forms are in the schema because setDDL matches form
						// definitions against the tables already there.
						if(connectionProperties.isCaptureWithDDL() ){
							setDDL(wolf_database,schema);
						}

						if(connectionProperties.isCaptureWithViewInfo()){
							Vector<WolfView> views = wolf_database.getViews();
							for(WolfView wolf_view:views){
								DBTable view = new DBTable(schema);
								view.setTableType("VIEW");
								view.setName(wolf_view.getName());
								System.out.println("View"+view.getName() +" Readers"+wolf_view.getReaders());
								view.setPropertyValue("database", title);
								schema.putTable(view);
								try{
									// Views with no columns, or whose column count cannot be read,
									// stay in the schema without columns.
									if(wolf_view.getColumnCount() <=0)continue;
								}catch(Exception e){
									continue;
								}
								// Columns are sampled from two documents; setColumns skips names
								// already present, so the last document only adds item names the
								// first lacked.
								setColumns(wolf_view.getFirstDocument(),view);
								setColumns(wolf_view.getLastDocument(),view);
								wolf_view.recycle();
							}
						}
					}catch(Exception e){
						System.err.println(e.getMessage());
						e.printStackTrace();
					}finally{
						wolf_database.recycle();
						wolf_database = wolf_directory.getNextDatabase();
					}
					System.out.println("["+tot+"]=========================================");
				}

				wolf_database = null;


			}else{
				// In single-table mode no schemas are created and the table's existing root is
				// returned.
				root = onlyTable.getRoot();

				try{
					WolfDatabase wolf_database = getDatabaseByTable(onlyTable);
					if(!wolf_database.isOpen()){
						try{
							wolf_database.open();
						}catch(Exception e){
							// If opening fails the parent schema's comment records the error, but
							// reading the forms is still attempted.
							onlyTable.getParent().setComment("Out:"+e.getMessage());
							e.printStackTrace();
						}
					}

					Vector<WolfForm> forms = wolf_database.getForms();
					for(WolfForm wolf_form:forms){
						System.out.println("fn="+wolf_form.getName()+"/tar="+onlyTable.getName());
						// Only the form whose name equals the table name exactly is used; aliases
						// are not compared, and other forms are recycled and skipped.
						if(!wolf_form.getName().equals(onlyTable.getName())){
							wolf_form.recycle();
							continue;
						}

						for(String fieldName:wolf_form.getFields()){
							NotesDBColumn col = new NotesDBColumn(onlyTable);
							col.setName(fieldName);
							ItemType type = wolf_form.getFieldType(fieldName);
							col.setItemType(type);
							System.out.println("  ["+fieldName+"] "+type);
							onlyTable.putResource(fieldName, col);
						}
						wolf_form.recycle();
					}
				}catch(Exception e){
					// Failures are printed and the root is still returned, possibly with the
					// table's columns only partly filled.
					e.printStackTrace();
				}

			}


		}finally{
			System.out.println("session recycle");
			// Runs whether call() returns or throws, so the session is released after either path.
			wolf_session.recycle();
			System.out.println("session recycled");

		}
		System.out.println("ret="+root);
		return root;
	}

	/**
	 * デザイン要素をDXL出力し、フォーム定義を各テーブルへ設定する。
	 * @param wolf_database
	 * @param schema
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 */
	private void setDDL(WolfDatabase wolf_database, IDBSchema schema) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		WolfNoteCollection wolf_noteCollection = null;
		WolfDxlExporter wolf_dxlExporter = null;
		try {
			// The collection selects every design element except the Help About document and must
			// be built before it is exported.
			wolf_noteCollection = wolf_database.createNoteCollection(false);
			wolf_noteCollection.selectAllDesignElements(true);
			wolf_noteCollection.setSelectHelpAbout(false);
			wolf_noteCollection.buildCollection();
			// The exporter omits the DOCTYPE and converts Notes bitmaps to GIF.
			wolf_dxlExporter = wolf_session.createDxlExporter();
			wolf_dxlExporter.setOutputDOCTYPE(false);
			wolf_dxlExporter.setConvertNotesBitmapsToGIF(true);

			String dxl = wolf_dxlExporter.exportDxl(wolf_noteCollection);

			// The exported DXL is also written as UTF-8 to a fixed local file path.
			FileUtil.writeFile(new File("c:/hoho.dxl"),dxl,"UTF-8");

			// Names and aliases of every table go into the set so the parser can match a form by
			// either; the LinkedHashSet drops duplicates and keeps insertion order.
			Set<String> formSet = new LinkedHashSet<>();

			for(IDBTable tbl:schema.getTables()){
				formSet.add(tbl.getName());
				formSet.add(tbl.getAlias());
			}


			Database db = NotesDXLParser2.parseDxl(dxl,formSet);

			for(IDBTable tbl:schema.getTables()){
				// Lookup tries the table name first and the alias second; tables with no matching
				// form are left unchanged.
				Form form = db.getFrom(tbl.getName());
				if(form == null)form = db.getFrom(tbl.getAlias());
				if(form != null){
					((NotesDBTable)tbl).setForm(form);
				}
			}

			return  ;


		} catch (Exception e1) {
			e1.printStackTrace();
			return ;
		}finally{
			if(wolf_noteCollection != null)wolf_noteCollection.recycle();
			if(wolf_dxlExporter != null)wolf_dxlExporter.recycle();
		}
	}

	private void setColumns(WolfDocument documentInstance,IDBTable table) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MalformedURLException, SecurityException, ClassNotFoundException, NoSuchMethodException {
		// A null document, such as from an empty view, adds nothing.
		if(documentInstance == null)return;
		Vector<WolfItem> items = documentInstance.getItems();
		for(WolfItem itemInstance:items){
			String itemName = itemInstance.getName();
			// The first item seen for a name wins, so its type and rich-text flag are kept even if
			// a later document differs.
			if(table.getResource(itemName)!=null)continue;
			NotesDBColumn col = new NotesDBColumn(table);
			col.setName(itemName);
			col.setItemType(itemInstance.getType());
			col.setRichText(itemInstance.isRichText());
			table.putResource(itemName, col);
		}
	}

}
