/*
 * Base tree node holding a tag name, attributes, children and sibling links, plus an indent used
 * only when rendering. appendChild is the only code shown that links a child in: it wires the
 * previous last child and the new node as siblings, stores the child's position in level and sets
 * its parent. getPath builds an identifier from these links, preferring a non-empty id attribute
 * over the parent chain.
 */
package cn.valbetor.tiny.frame.dom;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 元素组织对象
 */
public class Node2
{
   
    protected String tagName; 

    protected String namespace;
    
    protected URI baseUri;
    
    protected Node2 parent;
    
    protected Document2 document;
    
    protected Node2 nextSibling;
    
    protected Node2 prevSibling;
    
    protected int indent;
    
    /**
     * Starts at -1; Document2 sets 2 for elements and 3 for text nodes.
     */
    protected int index = -1;

    protected final Vector<Node2> children = new Vector<Node2>();
    
    protected final HashMap<String, String> attributes = new HashMap<String, String>();

    protected String label = "";

    protected int level = 0;
 
    public String render()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(indentString(indent));

        sb.append("<").append(tagName);

        sb.append(">\n");

        for (Node2 node : children)
        {
            sb.append(node.render()).append("\n");
        }

        sb.append(indentString(indent));
        sb.append("</").append(tagName).append(">");

        return sb.toString();
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void appendChild(Node2 node)
    {
        // Read before the add, so the new node links to the previous tail rather than to itself.
        Node2 cnode = getLastChild();

        if (cnode != null)
        {
            node.prevSibling = cnode;
            cnode.nextSibling = node; 
        }

        // Size before the add is the child's zero-based position, e.g. the third child gets level
        // 2.
        node.setLevel(children.size());

        children.add(node);
        node.setParent(this);
    }

    public void setAttribute(String key, String value)
    {
        attributes.put(key, value);
    }
    
    public void setBaseUri(URI baseUri)
    {
        this.baseUri = baseUri;
    }

    /**
     * Merges into the existing map: keys already present are overwritten and the rest are kept.
     */
    public void setAttributes(HashMap<String, String> attrs)
    {
        this.attributes.putAll(attrs);
    }
   
    public void setIndent(int indent)
    {
        this.indent = indent;
    }

    public void setParent(Node2 node)
    {
        parent = node;
    }

    /**
     * Four spaces per level; zero or a negative count gives an empty string.
     */
    protected String indentString(int indent)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++)
        {
            sb.append("    ");
        }
        return sb.toString();
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setTagName(String tag)
    {
        // Trimmed, so " div " is stored as "div"; a null tag throws NullPointerException.
        tagName = tag.trim();
    }

    public int getLevel()
    {
        return level;
    }

    public void setNamespace(String ns)
    {
        this.namespace = ns;
    }

    public String getAttribute(String key)
    {
        return this.attributes.get(key);
    }

    public boolean hasAttributes()
    {
        return this.attributes.size() > 0;
    }

    public URI getBaseUri()
    {
        return this.baseUri;
    }

    public Document2 getDocument()
    {
        return this.document;
    }

    public List<Node2> getChildren()
    {
        return children;
    }

    public Node2 getParent()
    {
        return parent;
    }

    public Node2 getLastChild()
    {
        return children.size() > 0 ? children.get(children.size() - 1) : null;
    }

    public String getTagName()
    {
        return tagName;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * 获取元素标识
     * 规则如下: 
     * 1:根节点获取为自标签名 + 标签序列, 示例:frame1
     * 2:子节点获取格式为:父节点标识 + '-' + 标签名 + 标签序列, 示例: frame1-div2 
     *   如果存在id属性 则默认id为标签标识 示例:指定id=container的属性，是父节点唯一标识的情况下,任何子节点都会忽略上级目录生成的标识而直接使用container作为标签标识
     */
    public String getPath()
    {
        // Example: a div without id at level 2 under a parent tagged "frame" yields "div2", and
        // its first child span yields "div2-span0". Recursion stops at a non-empty id, a null
        // parent or a parent tagged "frame".
        return getAttribute("id") != null && ! getAttribute("id").equals("") ? getAttribute("id") : getParent() != null && ! getParent().tagName.equals("frame") ? getParent().getPath() + "-" + getTagName() + getLevel(): getTagName() + getLevel();
    }

}
