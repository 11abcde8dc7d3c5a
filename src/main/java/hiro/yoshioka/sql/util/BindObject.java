package hiro.yoshioka.sql.util;

/**
 * @introduction POJO to save binded object and it's SQLTypes.
 */
public class BindObject {
	
	public Object target;
	public int type;
	
	public BindObject(Object target , int type) {
		this.target = target;
		this.type = type;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(" TAR{");
		b.append(target).append("} TYPE{").append(SQLUtil.getTypeString(type))
		.append("} ");
		return b.toString();
	}
}
