/*
 * Stand-in for lotus.domino.DxlExporter: the DXL of the forms of a database, a paragraph a field
 * holding its name and the field.
 */
package lotus.domino;

import java.util.Map;

public class DxlExporter {

	public void setOutputDOCTYPE(boolean output) {
	}

	public void setConvertNotesBitmapsToGIF(boolean convert) {
	}

	public String exportDxl(NoteCollection collection) {
		StringBuilder dxl = new StringBuilder(
				"<?xml version='1.0' encoding='utf-8'?>\n<database xmlns='http://www.lotus.com/dxl'>\n");
		for (Form form : collection.database.forms) {
			dxl.append("<form name='").append(form.getName()).append("' alias='")
					.append(String.join("|", form.getAliases())).append("'><body><richtext>\n");
			for (Map.Entry<String, Integer> field : form.fields.entrySet()) {
				dxl.append("<par def='1'>").append(field.getKey()).append(": <field name='")
						.append(field.getKey()).append("' kind='editable'/></par>\n");
			}
			dxl.append("</richtext></body></form>\n");
		}
		return dxl.append("</database>\n").toString();
	}

	public void recycle() {
	}
}
