/*
 * Holds one CSS property and its value parts, and joins the parts into one space-separated string
 * that is cached until setValue replaces them.
 */
package cn.valbetor.tiny.frame.css;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Declaration2 implements Serializable
{
	final long serialVersionUID = -1807663520598210509L;
	private String property;
	private final List<String> values;
	private String joinedValue;

	public Declaration2(Rule2 parent)
	{
		this.values = new ArrayList<String>();
	}

	public String getProperty()
	{
		return this.property;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	public void addValue(String value)
	{
		this.values.add(value);
	}

	/**
	 * Replaces all values with one and drops the cached joined text.
	 */
	public void setValue(String value)
	{
		this.values.clear();
		this.values.add(value);
		this.joinedValue = null;
	}

	/**
	 * Returns the cached text when present. Otherwise it joins the values with single spaces and
	 * no trailing space, e.g. ["1px", "solid", "red"] gives "1px solid red", and no values give
	 * "".
	 */
	public String getJoinedValue(String property2)
	{
		if (this.joinedValue != null)
		{
			return this.joinedValue;
		}

		StringBuilder builder = new StringBuilder();
		int index = 0;
		Iterator<String> i = this.values.iterator();
		while (i.hasNext())
		{
			String value = i.next();

			index++;
			// Comparing the running count with the list size puts the separator only between
			// values.
			if (index == this.values.size())
			{
				builder.append(value);
			}
			else
			{
				builder.append(value).append(" ");
			}
		}

		this.joinedValue = builder.toString();

		return this.joinedValue;
	}
}
