package hiro.yoshioka.sql.notes.reflect;

import hiro.yoshioka.classmanager.ClassManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * A Notes object, called by reflection through the public lotus.domino types, so that the Notes
 * classes are needed only at run time, loaded by the ClassManager.
 */
public class WolfObject {

	protected final ClassManager fClassManager;

	protected final Object fTarget;

	public WolfObject(ClassManager classManager, Object target) {
		fClassManager = classManager;
		fTarget = target;
	}

	/**
	 * Calls the method of that name that takes the arguments.
	 */
	protected Object invoke(String name, Object... args) throws IllegalAccessException,
			InvocationTargetException {
		Method method = findMethod(fTarget.getClass(), name, args);
		if (method == null) {
			throw new IllegalArgumentException("no method " + name + " in " + fTarget.getClass());
		}
		try {
			return method.invoke(fTarget, args);
		} catch (InvocationTargetException e) {
			// The Notes message stays readable through getMessage, as the callers show it.
			throw new InvocationTargetException(e.getTargetException(), e.getTargetException()
					.getMessage());
		}
	}

	private static Method findMethod(Class<?> type, String name, Object[] args) {
		if (type == null) {
			return null;
		}
		if (Modifier.isPublic(type.getModifiers())) {
			for (Method method : type.getMethods()) {
				if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
					return method;
				}
			}
		}
		for (Class<?> face : type.getInterfaces()) {
			Method method = findMethod(face, name, args);
			if (method != null) {
				return method;
			}
		}
		return findMethod(type.getSuperclass(), name, args);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i] == int.class ? Integer.class
					: types[i] == boolean.class ? Boolean.class : types[i];
			if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	protected String invokeString(String name, Object... args) throws IllegalAccessException,
			InvocationTargetException {
		return (String) invoke(name, args);
	}

	/**
	 * @return the strings of the Vector that the method gives
	 */
	protected Vector<String> invokeStrings(String name, Object... args)
			throws IllegalAccessException, InvocationTargetException {
		Vector<String> ret = new Vector<String>();
		Vector<?> values = (Vector<?>) invoke(name, args);
		if (values != null) {
			for (Object value : values) {
				ret.add(String.valueOf(value));
			}
		}
		return ret;
	}

	/**
	 * @return the documents of this collection or view, in its order, at most max of them when
	 *         max is over 0
	 */
	public Vector<WolfDocument> getDocuments(int max) throws IllegalAccessException,
			InvocationTargetException {
		Vector<WolfDocument> documents = new Vector<WolfDocument>();
		Object document = invoke("getFirstDocument");
		while (document != null && (max <= 0 || documents.size() < max)) {
			documents.add(new WolfDocument(fClassManager, document));
			document = invoke("getNextDocument", document);
		}
		return documents;
	}

	/**
	 * @return the document wrapped, or null for none
	 */
	protected WolfDocument wrapDocument(Object document) {
		return document == null ? null : new WolfDocument(fClassManager, document);
	}

	public void recycle() throws IllegalAccessException, InvocationTargetException {
		invoke("recycle");
	}
}
