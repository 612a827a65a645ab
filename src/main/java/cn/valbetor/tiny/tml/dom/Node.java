/*
 * Forms the base tree node. Each parent keeps its children in a Vector, and every child also holds
 * previous and next sibling links and its own index; the mutation methods keep these in step with
 * the Vector. Attributes live in a raw HashMap of strings. Path and id values are computed on
 * demand by walking up parentNode, so they change when a node moves or its siblings are
 * renumbered. resetId pushes those ids into the renderable views of TmlElement subtrees. indent
 * returns an empty string for any level, so serialized output has no indentation.
 */
package cn.valbetor.tiny.tml.dom;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.dom.impl.TextAreaElement;
import cn.valbetor.tiny.tml.dom.impl.RcTextElement;
import cn.valbetor.tiny.tml.dom.impl.InputElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.Input;
import cn.valbetor.tiny.ui.RcText;
import cn.valbetor.tiny.ui.TextArea;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * doc节点
 * 
 */
public class Node {
	
	public static final int UNKNOW = -1;
	public final static int COMMENT_NODE   = 1;
	public final static int ELEMENT_NODE = 2;
	public final static int TEXT_NODE = 3;
	public final static int DOCUMENT_TYPE_NODE = 0;

	protected int level;
	protected int index = 0;
	public int getIndex() {
		return index;
	}
	protected String path = "";
	/**
	 * id
	 */
	protected String mId;
	protected String nodeName;
	protected int nodeType = UNKNOW;
	protected String nodeValue;
	
	protected HashMap attributes = new HashMap();
	
	protected Node parentNode;
	protected Node previousSibling;
	protected Node nextSibling;
	protected URI baseURI;   
	public boolean hasAttributes(){
		return attributes.size() > 0;
	}

	protected Vector<Node> children = new Vector<Node>();
	protected Document ownerDocument;
	
	protected String indent(int ind){
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	/**
	 * 为指定节点以children方式添加子节点
	 * @param newNode
	 */
	public void appendChild(Node newNode){
		// The current last child is fetched before the add, so it becomes the new node's previous
		// sibling.
		Node tmpLastChild = getLastChild();
		if(tmpLastChild != null){
			newNode.previousSibling = tmpLastChild;
			tmpLastChild.nextSibling = newNode;
		}
		children.add(newNode);
		int sz = children.size(); 
		// The size is read after the add, so it is at least 1 and the index is always size-1: a
		// node appended to a parent with two children gets index 2.
		newNode.setIndex(sz > 0 ? sz-1 : sz);
		newNode.setParentNode(this);
	}
	
	/**
	 * 删除某个子节点
	 * @param oldNode
	 * @return
	 */
	public Node removeChild(Node oldNode){
		// The neighbours are linked to each other and the remaining children are renumbered.
		// The removed node's parentNode keeps its old value.
		if(children.remove(oldNode)){
			Node prev = oldNode.previousSibling;
			Node next = oldNode.nextSibling;
			if(prev != null){
				prev.nextSibling = next;
			}
			if(next != null){
				next.previousSibling = prev;
			}
			oldNode.previousSibling = null;
			oldNode.nextSibling = null;
			for(int i=0;i< children.size(); i++){
				children.get(i).index = i;
			}
		}
		return oldNode;
	}
	
	public void setBaseURI(URI uri) {
		baseURI =uri;			
	}
	
	public URI getBaseURI() {
		return baseURI;			
	}
	
	public Document getOwnerDocument() {
		return ownerDocument;			
	}
	
	/**
	 * 是否有子节点
	 * @return
	 */
	public boolean hasChildNodes(){
		return children.size() > 0;
	}
	
	/**
	 * 取得当前对象的同级的下一个对象
	 * @return
	 */
	public Node getNextSibling(){
		return nextSibling;
	}
	
	/**
	 * 取得当前对象的同级的上一个对象
	 * @return
	 */
	public Node getPreviousSibling(){
		return previousSibling;
	}
	
	/**
	 * 获取子节点的列表
	 * @return
	 */
	public List<Node> getChildNodes(){
		return children;
	}
	
	public void setParentNode(Node node){
		parentNode = node;
	}
	
	public Node getParentNode() {
		return parentNode;
	}
	
	/**
	 * 用另外子节点替换旧的子节点
	 * @param newChild
	 * @param oldChild
	 * @return
	 */
	public Node replaceChild(Node newChild,Node oldChild){
		// newChild takes oldChild's list position, sibling links, parent and index.
		int tmpIdx = children.indexOf(oldChild);
		// oldChild must be a child of this node. Its own parent and sibling fields are left
		// unchanged after it is swapped out.
		newChild.previousSibling = oldChild.previousSibling;
		newChild.nextSibling = oldChild.nextSibling;
		if(newChild.previousSibling != null){
			newChild.previousSibling.nextSibling = newChild;
		}
		if(newChild.nextSibling != null){
			newChild.nextSibling.previousSibling = newChild;
		}
		children.set(tmpIdx, newChild);
		newChild.parentNode = this;
		newChild.index = tmpIdx;
		return oldChild;
	}
	
	/**
	 * 在子节点前插入新的子节点
	 * @param newChild
	 * @param refChild
	 */
	public void insertBefore(Node newChild, Node refChild){
		// Relies on refChild.index being current, so refChild must be a child of this node. After
		// the insert every child is renumbered: inserting before the child at index 1 shifts it
		// and each later child up by one.
		int tmpIdx = refChild.index;
		children.add(tmpIdx, newChild);
		newChild.parentNode = this;
		Node oldPrevious = refChild.previousSibling;
		newChild.nextSibling = refChild;
		newChild.previousSibling = oldPrevious;
		if(oldPrevious != null){
			oldPrevious.nextSibling = newChild;
		}
		refChild.previousSibling = newChild;
		
		for(int i=0;i< children.size(); i++){
			Node n = children.get(i);
			n.index = i;
		}
	}
	/**
	 * 取得第一个子标签
	 * @return
	 */
	public Node getFirstChild(){
		return children.size() > 0 ? children.get(0) : null;
	}
	
	/**
	 * 取得最后一个子标签
	 * @return
	 */
	public Node getLastChild(){
		return children.size() > 0 ? children.get(children.size()-1) : null;
	}
	
	
	public void setNodeName(String name){
		nodeName = name;
	}
	
	public String getNodeName(){
		return nodeName;
	}
	
	public void setNodeValue(String text){
		nodeValue = text;
		
	}
	
	public String getNodeValue(){
		return nodeValue;
	}
	
	public void setNodeType(int type){
		nodeType = type;
	}
	
	public int getNodeType(){
		return nodeType;
	}
	
	public void setLevel(int level){
		this.level = level;
	}

	/**
	 * 添加heml属性键值对集合，如class，href，id等标签属性
	 * @param attrMap
	 */
	public void setAttributes(HashMap attrMap){
		// Copies the entries into this node's own map, so later changes to attrMap are not seen
		// here, and existing keys are overwritten.
		this.attributes.putAll(attrMap);
	}
	
	/**
	 * 添加heml属性键值
	 * @param attrName
	 * @param attrValue
	 */
	public void setAttribute(String attrName,String attrValue){
		this.attributes.put(attrName,attrValue);
	}
	
	public boolean hasAttribute(String attrName){		
		return attributes.containsKey(attrName);
	}
	/**
	 * 取得相应的属性值
	 * @param attrName
	 * @return
	 */
	public String getAttribute(String attrName){		
		return (String) attributes.get(attrName);
	}
	/**
	 * 取得所有属性编码集合
	 * @return
	 */
	public HashMap getAttributes(){
		return attributes;
	}
	
	/**
	 * 输出DOM结构字符串
	 */
	public String toNodeString(){
		StringBuilder sb = new StringBuilder();
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node  node= (Node ) iterator.next();
			sb.append(
					indent(level)
					+node.toString()
					);
		}
		return sb.toString();
	}
	
	/**
	 * 在没有包含textNode的情况获取DOM树的结构
	 * @return DOM树结构
	 */
	public String toStructureString() {
		StringBuilder sb = new StringBuilder();
		// Each node appends its name, its class in brackets and a slash, then its children in
		// order, with no closing marker. Text nodes are included: a div with class "a b" holding
		// one child named "#text" gives "div[a b]/#text[]/".
		sb.append(nodeName +"["+(getAttribute("class") != null ? getAttribute("class") : "")+"]");
		sb.append("/");
		 for (Node node: children) {
			 sb.append(node.toStructureString());
		 }
		 return sb.toString();

	}
	
	public String toTMLString(){
		StringBuilder sb = new StringBuilder();
		sb.append(indent(level) + "<" + nodeName);
		sb.append(">");
		
		for (Node n : children) {
			sb.append(n.toTMLString());
		}
		
		sb.append(indent(level) + "</"+ nodeName + ">");
		
		return sb.toString();
		
	}

	public String getTextContent() {
		return null;
	}
	
	public String getDeepPath() {
		// Unlike getPath, the node's own segment has no index: a div whose parent's path is
		// "/tml[0]/body[1]" yields "/tml[0]/body[1]/div".
		return (getParentNode() == null || getParentNode() instanceof Document) 
							? ("/" + getNodeName()) : getParentNode().getPath() + "/" + getNodeName();  
	}
	/**
	 * 获取DOM结构完整索引
	 * @return
	 */
	public String getPath(){
		// Indexes count all children, text nodes included: a body at index 1 under a tml element
		// at index 0, whose parent is a Document, yields "/tml[0]/body[1]".
		return (getParentNode() == null || getParentNode() instanceof Document)
				? ("/" + getNodeName() + "[" + getIndex() + "]")
				: getParentNode().getPath()	 + "/" + getNodeName() + "[" + getIndex() + "]";
	}
	
	public void setIndex(int id){
		this.index = id;
	}
	
	/**
	 * 获取节点id
	 * @return
	 */
	public String getId(){
		// A non-empty id attribute wins. Otherwise the id is the parent's id plus "-", the node
		// name and the index. When there is no parent or the parent is named "tml", "body" stays
		// "body" and any other node gets name plus index. So a body under tml is "body", its child
		// div at index 2 without an id is "body-div2", and that div's span at index 0 is
		// "body-div2-span0".
		String id = "";
		if(getAttribute("id") != null && !getAttribute("id").equals("")){
			id = getAttribute("id");
			mId = id;
		}else{
			if(getParentNode() != null && !getParentNode().nodeName.equals("tml"))
			{
				id = getParentNode().getId() + "-" + getNodeName() + getIndex();
			}else{
				id = getNodeName().equals("body") ? getNodeName() : (getNodeName() + getIndex());
			}
			mId = id;
		}
		
		return id;
		
	}	
	
	public void resetId(){
		// Only TmlElement nodes are handled. For text, input and text-area children, the id goes
		// onto the inner view; any other child with a renderable recurses. Children with no
		// renderable, and their subtrees, are skipped. The node's own renderable is updated after
		// its children.
		if(this instanceof TmlElement){
			List<Node> childNodes = this.getChildNodes();
			if(childNodes.size() > 0){
				for (Node node : childNodes) {
					if(node instanceof TmlElement){
						Box baseRender = ((TmlElement)node).getRenderable();
						if(baseRender != null){
							if(node instanceof RcTextElement){
								((RcText)baseRender).getTextView().setContentDescription(node.getId());
							}else if(node instanceof InputElement){
								((Input)baseRender).getEditText().setContentDescription(node.getId());
							}else if(node instanceof TextAreaElement){
								((TextArea)baseRender).getEditText().setContentDescription(node.getId());
							}else{
								node.resetId();
							}
						}
					}
				}
			}
			
			if(((TmlElement)this).getRenderable() != null){
				((TmlElement)this).getRenderable().setContentDescription(this.getId());				
			}
		}
	}
	
	public void printPath(){
		StringBuilder sb = new StringBuilder();
		for (Node node : children) {
			node.printPath();
		}
	}

}
