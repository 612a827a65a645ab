/*
 * Lets page JavaScript run script through the element's document. Each call is posted to the
 * context's handler, and it is dropped if the element, its document or the document's script
 * executor is missing.
 */
package cn.valbetor.tiny.ui;

import android.webkit.JavascriptInterface;

import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class WebAppInterface {

	private TmlElement element;

	WebAppInterface(TmlElement element) {
		this.element = element;
	}

	@JavascriptInterface
	public void execute(final String js) {
		// WebView calls interface methods on a background thread, so the script is posted to run
		// through the handler.
		element.getContext().getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (element == null || element.getOwnerDocument() == null
						|| ((TmlDocument) element.getOwnerDocument())
								.getScriptExecutor() == null)
					return;
				((TmlDocument) element.getOwnerDocument()).getScriptExecutor()
						.execute(element, js);
			}
		});
	}
}
