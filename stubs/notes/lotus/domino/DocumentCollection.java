/*
 * Stand-in for lotus.domino.DocumentCollection.
 */
package lotus.domino;

import java.util.List;

/**
 * Walks a fixed list, and lacks Domino's other collection methods such as getCount.
 */
public class DocumentCollection {

	private final List<Document> documents;

	DocumentCollection(List<Document> documents) {
		this.documents = documents;
	}

	public Document getFirstDocument() {
		return documents.isEmpty() ? null : documents.get(0);
	}

	public Document getNextDocument(Document document) {
		int next = documents.indexOf(document) + 1;
		return next < documents.size() ? documents.get(next) : null;
	}
}
