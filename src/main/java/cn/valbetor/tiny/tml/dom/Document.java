/*
 * Serves as the root of a TML tree: the constructor makes the document its own owner, and callers
 * register nodes, script elements and style elements in separate lists kept alongside the child
 * tree. The structure hash code is only stored and returned, and stays -1 until
 * setStructureHashCode runs. createElement and createTextElement build detached nodes that the
 * caller must still append. The two serializers emit the top-level children one per line.
 */
package cn.valbetor.tiny.tml.dom;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * xml文档
 *
 */
public class Document extends Element {
	/**
	 * 所有节点的集合
	 */
	protected Vector<Node> plainElements = new Vector<Node>();
	/**
	 * 所有js列表
	 */
	protected List<Element> scriptElements = new LinkedList<Element>();
	/**
	 * 所有style列表
	 */
	protected List<Element> styleElements = new LinkedList<Element>();
	/**
	 * 对应的DOM的HashCode
	 */
	protected int structureHashCode = -1;
	
	public Document(){
		this.ownerDocument = this;
	}
	
	/**
	 * 设置DOM结构的HashCode
	 * @param structureHashCode
	 */
	public void setStructureHashCode(int structureHashCode) {		
		this.structureHashCode = structureHashCode;
	}
	
	/**
	 * 获取DOM结构的HashCode
	 * @return
	 */
	public int getStructureHashCode(){
		return structureHashCode;
	}
	
	/**
	 * 添加js节点element
	 * @param element
	 */
	public void addScriptElement(Element element){
		scriptElements.add(element);
	}
	
	/**
	 * 取得文档中的js元素
	 * @return
	 */
	public List<Element> getScriptElements(){
		return scriptElements;
	}
	
	/**
	 * 添加style节点element
	 * @param element
	 */
	public void addStyleElement(Element element){
		styleElements.add(element);
	}
	
	/**
	 * 取得文档中的style元素
	 * @return
	 */
	public List<Element> getStyleElement(){
		return styleElements;
	}
	
	/**
	 * 添加所有节点的集合
	 * @param plainNode
	 */
	public void addToPlainElementList(Node plainNode){
		plainElements.add(plainNode);
	}
	
	/**
	 * 删除相应的元素
	 * @param plainNode
	 */
	public void removeFromPlanElementList(Node plainNode){
		plainElements.remove(plainNode);
	}

	/**
	 * 取得所有节点集合
	 * @return
	 */
	public Vector getPlainElementsList(){
		return plainElements;
	}
	
	@Override
	public Element getElementById(String eId){		
		return super.getElementById(eId);
	}
	
	/**
	 * 获取tml根节点
	 * @return
	 */
	public Node getDocumentElement(){
		// Searches the whole tree in document order and returns the first element named exactly
		// "tml"; with none present, get(0) on the empty LinkedList throws
		// IndexOutOfBoundsException.
		return (Node) getElementsByTagName("tml").get(0);
	}
	
	/**
	 * 创建Element标签
	 * @param tagName
	 * @return
	 */
	public Element createElement(String tagName){
		Element tempElement = new Element();
		tempElement.setNodeName(tagName);
		tempElement.setNodeType(Node.ELEMENT_NODE);
		// Copies every attribute the document itself currently holds into the new element; because
		// this goes through setAttributes, the element's parsed class name array is not built from
		// these copies.
		tempElement.setAttributes(this.attributes);
		return tempElement;
	}

	/**
	 * 创建文本节点
	 * @param text
	 * @return
	 */
	public TextNode createTextElement(String text){
		TextNode textNode = new TextNode();
		textNode.setNodeName("#text");
		textNode.setNodeType(Node.TEXT_NODE);
		textNode.appendData(text);
		return textNode;
	}
	
	/**
	 * 输出DOM结构字符串
	 */
	public String toNodeString(){
		StringBuilder sb = new StringBuilder();
		// indent returns an empty string whatever the level, so each child's text starts at column
		// zero and is followed by exactly one newline.
		for (Node node : children) {
			sb.append(indent(level) + node.toNodeString() + "\n");
		}
		return sb.toString();
	}
	
	public String toTMLString(){
		StringBuilder sb = new StringBuilder();
		for (Node node : children) {
			sb.append(indent(level) + node.toTMLString() + "\n");
		}
		return sb.toString();
	}

}
