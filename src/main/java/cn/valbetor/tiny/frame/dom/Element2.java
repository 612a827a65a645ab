/*
 * Element node that keeps a parsed array of class names and offers recursive searches of its
 * descendants by id, attribute presence, exact attribute value, whitespace-separated attribute
 * word and tag name. Each search walks a snapshot of the children in order, tests each element
 * child, then appends that child's own matches, so results come in pre-order and never include the
 * element searched from. Rendering writes the tag with its attributes, then each child on its own
 * line, then the closing tag.
 */
package cn.valbetor.tiny.frame.dom;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 框架元素
 */
public class Element2 extends Node2
{

    /**
     * Filled only by setAttribute when the key is "class" in any letter case; null until then.
     */
    protected String[] classNames;

    protected volatile Object self = this;

    private HashMap<String, List> cache = new HashMap<>();

    private boolean hasChildren = false;

    public Element2 getElementById(final String id)
    {
        // The whole subtree is searched before the first match is taken, so this returns the first
        // pre-order element whose id equals the argument, or null.
        List<Element2> elements = getElementsByAttributeValue("id", id);
        return elements.size() > 0 ? elements.get(0) : null;
    }

    @Override
    public String render()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(indentString(indent));

        sb.append("<").append(tagName);

        // Attributes come out in HashMap iteration order, not insertion order, and each value is
        // written as given between double quotes.
        Set<String> keys = attributes.keySet();

        for (String key : keys)
        {
            String value = getAttribute(key);
            sb.append(" ").append(key).append("=\"").append(value).append("\"");

        }

        sb.append(">\n");
       
        // No indent is added here; each child's own indent field decides its prefix.
        for (Node2 node : children)
        {
            sb.append(node.render()).append("\n");
        }

        sb.append(indentString(indent));
        sb.append("</").append(tagName).append(">");

        return sb.toString();
    }

    public void setDocument(Document2 document)
    {
        this.document = document;
    }

    public Document2 getOwnerDocument()
    {
        return document;
    }

    @Override
    public void appendChild(Node2 node)
    {
        hasChildren = true;

        super.appendChild(node);
    }

    @Override
    public void setAttribute(String key, String value)
    {
        super.setAttribute(key, value);

        // The key match ignores case, so "Class" also fills classNames, while the attribute itself
        // is stored under the key as given.
        if (key.toLowerCase().equals("class"))
        {

            classNames = new String[1];

            // Split is on single whitespace characters: "a  b" gives ["a", "", "b"]; a tab-only
            // separator such as "a\tb" has no space, so it stays one name.
            if (value.contains(" "))
            {
               
                classNames = value.split("\\s");
            }
            else
            {
                
                classNames[0] = value;
            }
        }
    }

    public List<Element2> getElementsByAttributeWord(final String attribute, final String value)
    {

        List<Element2> findElements = new LinkedList<Element2>();

        // Looping over a clone of the child Vector keeps this walk independent of changes made to
        // children meanwhile.
        List<Node2> list = (List<Node2>) children.clone();

        for (Node2 node : list)
        {

            if (node instanceof Element2)
            {

                Element2 element = (Element2) node;

                if (element.hasAttributes())
                {

                    if (element.getAttribute(attribute) != null)
                    {
                        String attributeValue = element.getAttribute(attribute);
                            String values[] = new String[1];
                          
                        if (attributeValue.contains(" "))
                        {
                           
                            values = attributeValue.split("\\s");
                        }
                        else
                        {
 
                            values[0] = attributeValue;
                        }

                      
                        for (int i = 0, li = values.length; i < li;i++ )
                        {
                            String v = values[i];

                            // An element is added once per matching word, so class="a a" searched
                            // for "a" lists it twice.
                            if (v.equals(value))
                            {
                               
                                findElements.add((Element2) node);
                            }
                        }
                    }
                }

                // Recursion runs for every element child, matched or not, so descendants follow
                // their ancestor in the result.
                List<Element2> list1 = element.getElementsByAttributeWord(attribute, value);

                for (int i = 0; i < list1.size(); i++)
                {

                    findElements.add(list1.get(i));
                }

            }
        }

        return findElements;
    }

    public List<Element2> getElementsByAttributeValue(final String attribute, final String value)
    {

        List<Element2> findElements = new LinkedList<Element2>();

        List<Node2> list = (List<Node2>) children.clone();

        for (Node2 node : list)
        {
            if (node instanceof Element2)
            {

                Element2 element = (Element2) node;

                if (element.getAttribute(attribute) != null)
                {
                    String attributeValue = element.getAttribute(attribute);

                    // Whole-value, case-sensitive comparison; a null value never matches.
                    if (attributeValue.equals(value))
                    {

                        findElements.add((Element2) node);
                    }
                }

                List<Element2> list1 = element.getElementsByAttributeValue(attribute, value);

                for (int i = 0; i < list1.size(); i++)
                {

                    findElements.add(list1.get(i));
                }

            }
        }

        return findElements;
    }

    public List<Element2> getElementsByAttribute(String attribute)
    {

        List<Element2> findElements = new LinkedList<Element2>();

        List<Node2> list = (List<Node2>) children.clone();

        for (Node2 node : list)
        {
            if (node instanceof Element2)
            {

                Element2 element = (Element2) node;

                // Presence alone counts, so an attribute set to an empty string still matches.
                if (element.getAttribute(attribute) != null)
                {

                    findElements.add((Element2) node);
                }

                List<Element2> list1 = element.getElementsByAttribute(attribute);

                for (int i = 0; i < list1.size(); i++)
                {

                    findElements.add(list1.get(i));
                }

            }
        }

        return findElements;
    }

    public List<Element2> getElementsByTagName(String tagName)
    {

        List<Element2> findElements = new LinkedList<Element2>();

        List<Node2> list = (List<Node2>) children.clone();

        for (Node2 node : list)
        {
            if (node instanceof Element2)
            {

                Element2 element = (Element2) node;

                // Case-sensitive, so "DIV" does not match a tag stored as "div".
                if (element.getTagName().equals(tagName))
                {
                    
                    findElements.add((Element2) node);
                }

                List<Element2> list1 = element.getElementsByTagName(tagName);

                for (int i = 0; i < list1.size(); i++)
                {

                    findElements.add(list1.get(i));
                }

            }
        }

        return findElements;
    }

    /**
     * Returns the internal array itself, or null if no class attribute was ever set through
     * setAttribute.
     */
    public String[] getClassNames()
    {
        return classNames;
    }

    public String getLocalName()
    {
        return tagName;
    }

}
