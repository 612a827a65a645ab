/*
 * Extends the basic tree node with class-name parsing, attribute and tag-name queries, and TML
 * output. The recursive queries share one pattern: for each element child, test it, add it if it
 * matches, then append everything the same query returns for that child. Results therefore come in
 * pre-order, each ancestor before its descendants. Most queries walk a shallow copy of the
 * children vector, so changes to the live list during the walk do not disturb the iterator.
 * appendChild and removeChild set the listUpdate flag before delegating; insertBefore does not.
 */
package cn.valbetor.tiny.tml.dom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * dom元素
 * 
 */
public class Element extends Node {

	protected String[] classNameArray;
	protected volatile Object treeLock = this;
	
	private HashMap<String, List> classNameFoundList = new HashMap<String, List>();
	/**
	 * 记录children是否有添加删除操作
	 */
	private boolean listUpdate = false;
	
	public Element(){

	}

	/**
	 * 为指定节点以children方式添加子节点
	 * @param newNode
	 */
	public void appendChild(Node newNode){
		//有添加动作，则子节点集合更新
		listUpdate = true;
		super.appendChild(newNode);
	}

	/**
	 * 在子节点前插入新的子节点
	 * @param newChild
	 * @param refChild
	 */
	public void insertBefore(Node newChild, Node refChild){
		super.insertBefore(newChild, refChild);
		
	}
	
	/**
	 * 删除某个子节点
	 * @param oldNode
	 * @return
	 */
	public Node removeChild(Node oldNode){
		//有删除动作，则子节点集合更新
		listUpdate = true;
		return super.removeChild(oldNode);
	}

	public String[] getClassNames(){
		return classNameArray;
	}

	/**
	 * 添加属性键值对集合，如class，href，id等标签属性
	 * @param attrName
	 * @param attrValue
	 */
	public void setAttribute(String attrName, String attrValue) {
		super.setAttribute(attrName, attrValue);
		// The class attribute name is matched case-insensitively, and the array is rebuilt on
		// every set. StringTokenizer splits on runs of whitespace, so "a  b" yields ["a", "b"]. A
		// value without a space, including "" or a tab-separated value, becomes a single entry.
		// attrName and attrValue must be non-null here. Class values added through setAttributes
		// bypass this method and leave the array unchanged.
		if (attrName.toLowerCase().equals("class")) {
			if(attrValue.contains(" ")){
				StringTokenizer stkz = new StringTokenizer(attrValue);
				classNameArray = new String[stkz.countTokens()];
				for(int i = 0; i < classNameArray.length; i++){
					classNameArray[i] = stkz.nextToken();
				}
			}else{
				classNameArray = new String[1];
				classNameArray[0] = attrValue;
			}
		} 
	}
	
	/**
	 * 得到相应Id的节点
	 * @param eId
	 * @return
	 */
	public Element getElementById(String eId) {
		List elementsByAttribute = getElementsByAttribute("id", eId);
		// Returns the first match in pre-order, or null when no descendant carries that exact id.
		return elementsByAttribute.size() > 0 ? (Element) elementsByAttribute.get(0) : null;
	}
	
	/**
	 * 得到包含某个class的节点集合
	 * @param className
	 * @return
	 */
	public List getElementsByClassNameHasValue(String className) {
		
		List temp = new LinkedList();
		// This query iterates the live children vector rather than a copy, unlike the other
		// recursive queries.
		List children = this.children;
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){ 
				if(((Element) node).getClassNames()!= null){
					for(int i = 0; i < ((Element) node).getClassNames().length; i++){
						// Exact, case-sensitive match. An element listing the same class twice is
						// added once.
						if(((Element) node).getClassNames()[i].equals(className)){
							temp.add(node);
							break;
						}
					}	
				}
					// Recursion happens for every element child, matched or not, so a match nested
					// under a non-matching element is still collected.
					List tmpList = ((Element)node).getElementsByClassNameHasValue(className);
					int tmpLen = tmpList.size();
					for(int i = 0; i < tmpLen; i++){
						temp.add(tmpList.get(i));
					}									
			}
		}
		
		return temp;
	}
	
	/**
	 * 查询含有某个属性值的所有元素
	 * @param attrName
	 * @param attrValue
	 * @return
	 */
	public List getElementsByAttributeHasValue(String attrName, String attrValue) {
		
		List temp = new LinkedList();
		//解决ConcurrentModificationException，使用children的复制集合来进行遍历查询
		List children = (List)this.children.clone();
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){
				if(((Element) node).hasAttributes() 
						&& ((Element) node).getAttribute(attrName) != null){
					
					String tmpAttr = ((Element) node).getAttribute(attrName);
					
					String[] valueArray = new String[1];

					// split("\\s") cuts at each single whitespace character, so "a  b" yields "a",
					// "", "b". A value containing a tab but no space skips splitting and is
					// matched as one string.
					if(tmpAttr.contains(" ")){
						valueArray = tmpAttr.split("\\s");
					}else{
						valueArray[0] = tmpAttr;
					}

					for(int i = 0; i < valueArray.length; i++){
						// Substring match: "btn" matches "btn-primary". An empty attrValue matches
						// every token. A node is added once, however many tokens match.
						if(valueArray[i].contains(attrValue)){
							temp.add(node);
							break;
						}
					}				}
					List tmpList = ((Element)node).getElementsByAttributeHasValue(attrName, attrValue);
					int tmpLen = tmpList.size();
					for(int i = 0; i < tmpLen; i++){
						temp.add(tmpList.get(i));
					}									
			}
		}
		
		return temp;
	}
	
	/**
	 * 查询含有某个属性的所有元素
	 * @param attrName
	 * @return
	 */
	public List getElementsByAttributeName(String attrName) {
		
		List temp = new LinkedList();
		//解决ConcurrentModificationException，使用children的复制集合来进行遍历查询
		List children = (List)this.children.clone();
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){
				// Only a non-null value counts: a key stored with a null value is treated as
				// absent, because the value is checked rather than the key.
				if(((Element) node).getAttribute(attrName) != null){
					temp.add(node);
				}
				List tmpList = ((Element)node).getElementsByAttributeName(attrName);
				int tmpLen = tmpList.size();
				for(int i = 0; i < tmpLen; i++){
					temp.add(tmpList.get(i));
				}									
			}
		}
		
		return temp;
	}
	
	/**
	 * 查询某个属性相应的所有元素(递归)
	 * @param attrName
	 * @param attrValue
	 * @return
	 */
	public List getElementsByAttribute(String attrName, String attrValue) {
		
		List temp = new LinkedList();
		//解决ConcurrentModificationException，使用children的复制集合来进行遍历查询
		List children = (List)this.children.clone();
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){
				if(((Element) node).getAttribute(attrName) != null 
						&& ((Element) node).getAttribute(attrName).equals(attrValue)){
					temp.add(node);
				}
				List tmpList = ((Element)node).getElementsByAttribute(attrName, attrValue);
				int tmpLen = tmpList.size();
				for (int i = 0; i < tmpLen; i++) {
					temp.add(tmpList.get(i));
				}
			} 
		}
		return temp;
	}
	
	/**
	 * 根据标签名，查询某个属性相应的所有元素(不递归实现)
	 * @param tagName
	 * @return
	 */
	public List getElementsByTagNameWithoutGrandson(String tagName) {
		
		List temp = new LinkedList();
		//解决ConcurrentModificationException，使用children的复制集合来进行遍历查询
		List children = (List)this.children.clone();
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){
				// Only direct children are examined; grandchildren are never reached, unlike
				// getElementsByTagName.
				if(((Element) node).getNodeName().equals(tagName)){
					temp.add(node);
				}
			}
		}
		return temp;
	}
	
	/**
	 * 根据标签名，取得其相应的所有元素(递归实现)
	 * @param tagName
	 * @return
	 */
	public List getElementsByTagName(String tagName) {
		
		List temp = new LinkedList();
		//解决ConcurrentModificationException，使用children的复制集合来进行遍历查询
		List children = (List)this.children.clone();
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){
				if(((Element) node).getNodeName().equals(tagName)){
					temp.add(node);
				}
				List tmpList = ((Element)node).getElementsByTagName(tagName);
				int tmpLen = tmpList.size();
				for (int i = 0; i < tmpLen; i++) {
					temp.add(tmpList.get(i));
				}
			} 
		}
		
		return temp;
	}
	
	/**
	 * 根据标签数组中非该标签名的所有元素
	 * @param tagNames
	 * @return
	 */
	public List<Element> getElementsByTagNameNotEqual(String[] tagNames) {
		
		List<Element> temp = new LinkedList<Element>();
		//解决ConcurrentModificationException，使用children的复制集合来进行遍历查询
		
		List children = (List)this.children.clone();
		
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if(node instanceof Element){
				boolean flag = false;
				// Every name is compared with no early exit, and any match excludes the child.
				// Only direct element children are checked: for children div, span and a text node
				// with tagNames {"span"}, the result is [div]. An empty array returns all element
				// children.
				for(String tagName : tagNames){
					if(tagName.equals(((Element) node).getNodeName())){
						flag = true;
					}
				}
				if(!flag){
					temp.add((Element) node);
				}
			}
		}
		
		return temp;
	}
	
	public void setOwnerDocument(Document doc){
		ownerDocument = doc;
	}
	
	/**
	 * 判断该节点是否含有某个属性
	 * @param attrName
	 * @return
	 */
	public boolean hasAttribute(String attrName){
		return attributes.containsKey(attrName);
	}
	
	/**
	 * 移除某个属性
	 * @param attrName
	 */
	public void removeAttribute(String attrName){
		// Removing the class attribute clears the parsed array even when the attribute was absent,
		// so getClassNames then returns null.
		if(hasAttribute(attrName))
			attributes.remove(attrName);
		if("class".equalsIgnoreCase(attrName))
			classNameArray = null;
	}
	
	public String getTagName() {
		return nodeName;
	}

	/**
	 * 输出DOM结构字符串
	 */
	public String toNodeString(){
		StringBuilder sb = new StringBuilder();
		sb.append(indent(level) + nodeName + "\n");

		for (Node n : children) {
			sb.append(n.toNodeString() + "\n");
		}
		
		return sb.toString();
		
	}
	
	public String toTMLString(){
		StringBuilder sb = new StringBuilder();
		sb.append(indent(level) + "<" + nodeName);
		
		// Attributes are written in HashMap iteration order, not insertion order. Values are
		// written as stored, with no escaping, and a null value prints as null.
		Set<String> keySet = attributes.keySet();
		for(String attrName : keySet){
			String attrValue = getAttribute(attrName);
			sb.append(" " + attrName + "=\"" + attrValue + "\"");
		}
		sb.append(">");

		// Children are concatenated with no separator, so text nodes sit directly against the
		// surrounding tags.
		for (Node n : children) {
			sb.append(n.toTMLString());
		}
		
		sb.append(indent(level) + "</"+ nodeName + ">");
		
		return sb.toString();
		
	}
	
}
