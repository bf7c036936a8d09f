package com.taltavia.dom.util;

import org.w3c.dom.Node;

/**
 * Walks a DOM subtree in document order, telling the visitor where each node starts and ends.
 */
public class TreeTraversal {

	public interface Visitor {
		void visitStart(Node node) throws Exception;

		void visitEnd(Node node) throws Exception;
	}

	private final Visitor visitor;

	public TreeTraversal(Visitor visitor) {
		this.visitor = visitor;
	}

	public void traverse(Node node) throws Exception {
		visitor.visitStart(node);
		for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
			traverse(ch);
		}
		visitor.visitEnd(node);
	}
}
