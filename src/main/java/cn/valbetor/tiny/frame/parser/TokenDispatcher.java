/*
 * Replays a token list in order as HtmlHandler callbacks between startDocument and endDocument,
 * mapping each type code to one call. An attribute name token is held in attribute until its value
 * token arrives, and both then go to addAttribute together.
 */
package cn.valbetor.tiny.frame.parser;

import cn.valbetor.tiny.frame.lexer.Token;

import java.util.List;

public class TokenDispatcher {
	/**
	 * Not reset, so a second dispatch sends only the start and end calls.
	 */
	private int index = 0;
	private final List<Token> tokens;
	private final HtmlHandler handler;

	public TokenDispatcher(final List<Token> tokens, final HtmlHandler handler)
			{
		this.tokens = tokens;
		this.handler = handler;
	}

	private Token nextToken() {
		Token result = null;
		if (index < tokens.size()) {
			result = tokens.get(index);
			index++;
		}
		return result;
	}

	/**
	 * Walks through a series of tokens and dispatches them to an
	 * <code>HtmlHandler</code>.
	 */
	public void dispatch() {
		handler.startDocument();

		String attribute = null;

		while (true) {
			final Token token = nextToken();

			if (token == null) {
				break;
			}

			switch (token.type) {
			case 4:
				// 表示新的标签
				handler.startElement(token.value.trim());
				break;
			case 5:
				// 表示标签结束,如果上一个标签有未输出的属性，则输出
				if (attribute != null) {
					handler.addAttribute(attribute, null);
				}
				handler.endElement(token.value);
				break;
			case 6:
				// 注释的值
				handler.addText(token.value);
				break;
			case 2:
				handler.startComment();
				break;
			case 3:
				handler.endComment();
				break;
			case 7:
				// 表示属性名
				attribute = token.value;
				break;
			case 8:
				String value = token.value;
				// 表示属性值
				handler.addAttribute(attribute, value);
				attribute = null;
				break;
			// Line-break tokens, type -1, land here and are skipped.
			default:
				break;
			}
		}

		handler.endDocument();
	}
}
