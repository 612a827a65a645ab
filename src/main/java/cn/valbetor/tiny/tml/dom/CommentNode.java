package cn.valbetor.tiny.tml.dom;

public class CommentNode extends TextNode {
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
		sb.append(indent(level));
		sb.append("<!--");
		// Uses getData, so every "&nbsp;" in the comment is written as a plain space, unlike
		// TextNode output.
		sb.append(this.getData());
		sb.append("-->");
		
		return sb.toString();
		
	}

}
