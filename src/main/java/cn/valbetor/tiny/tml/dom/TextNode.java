package cn.valbetor.tiny.tml.dom;

/**
 * 
 * 节点文本
 * 
 */
public class TextNode extends Node {

	protected StringBuilder text = new StringBuilder();
	
	public TextNode() {

	}

	public void appendData(String dt) {
		text.append(dt);
		setNodeValue(text.toString());
	}
	
	/**
	 * 取得节点内部的文本
	 * @return
	 */
	public String getData(){
		// Replaces the literal "&nbsp;" with a space, so "a&nbsp;b" reads as "a b".
		// getDataOriginal keeps the raw text.
		return text.toString().replaceAll("&nbsp;", " ");
	}
	
	public String getDataOriginal(){
		return text.toString();
		
	}
	
	/**
	 * 清空文本内容
	 */
	public void clearData(){
		text.delete(0, text.length());
	}
	
	/**
	 * 取得内部文本的长度
	 * @return
	 */
	public int getLength(){
		// Measures the raw text, so each "&nbsp;" counts as six characters.
		return text.toString().length();
	}
	
	
	/**
	 * 输出DOM结构字符串
	 */
	public String toNodeString(){
		StringBuilder sb = new StringBuilder();
		sb.append(indent(level) + nodeName);	
		return sb.toString();
	}
	
	public String toTMLString(){
		StringBuilder sb = new StringBuilder();
		// Writes the raw text, so any "&nbsp;" in it is output unchanged.
		sb.append(indent(level) + this.getDataOriginal());
		
		return sb.toString();
		
	}
	
}
